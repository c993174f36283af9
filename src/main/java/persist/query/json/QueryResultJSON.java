package persist.query.json;

import java.util.List;
import java.util.Map;

import persist.core.model.ModelEntity;
import persist.query.QueryResult;

public class QueryResultJSON implements QueryResult<List<Map<String, Object>>> {

	private final List<Map<String, Object>> results;
	private final ModelEntity type;


	/**
	 * Public constructor for QueryResult
	 * @param results The results via JSON structures (a list of maps of key value pairs representing the JSON objects)
	 * @param type The entity type the results represent
	 */
	public QueryResultJSON(List<Map<String, Object>> results, ModelEntity type) {
		this.results = results;
		this.type = type;
	}

	@Override
	public List<Map<String, Object>> getResult() {
		return results;
	}

	@Override
	public ModelEntity getType() {
		return type;
	}
}
