/*
 * Mutable description of one condition on a single attribute. It holds an operator, which is EQ
 * until changed, a comparison value, and an optional second value. It also holds a flag that
 * chooses conjunctive (AND, the default) or OR combination.
 */
package persist.query.filter;

public class AttributeConstraint {

	private final String attribute;
	private Filter.FilterOperator op;
	private String value;
	private String rangeValue;
	private boolean and;

	public AttributeConstraint(String attribute) {
		this.attribute = attribute;
		this.op = Filter.FilterOperator.EQ;
		this.value = null;
		this.rangeValue = null;
		this.and = true;
	}

	public boolean isAnd() {
		return and;
	}

	/**
	 * true selects AND and false selects OR; the constructor starts with true.
	 */
	public void setConjunctiveOperator(boolean and) {
		this.and = and;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setOperator(Filter.FilterOperator op) {
		this.op = op;
	}

	public Filter.FilterOperator getOperator() {
		return op;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Second value slot, which stays null until set.
	 */
	public void setRangeValue(String value) {
		rangeValue = value;
	}

	public String getRangeValue() {
		return rangeValue;
	}
}
