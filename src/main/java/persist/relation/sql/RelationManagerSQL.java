/*
 * Implements relation lookups, links, unlinks, existence checks and counts over one JDBC
 * connection, driven by ModelRelation metadata that ModelIndex returns for each relation class.
 * Most reads go through the private select helper, which builds a Select on the From or To entity
 * type and traverses the relation from the given entity, optionally pinned to an index. Links and
 * unlinks go through the QueryBuilder insert and delete builders, while index shifts, foreign-key
 * nulling and existence checks are hand-built SQL sent through PersistenceUtil on the same
 * connection. For ordered relations, inserts place the new link at a position, and removals end
 * with renumber, which rewrites the remaining positions as 0, 1, 2 and so on.
 */
package persist.relation.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import persist.core.PersistenceException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.query.ModificationException;
import persist.query.QueryBuilder;
import persist.query.QueryException;
import persist.query.Select;
import persist.query.filter.Filter;
import persist.query.sql.QueryBuilderSQL;
import persist.relation.OrderedRelation1M;
import persist.relation.OrderedRelationM1;
import persist.relation.OrderedRelationMM;
import persist.relation.Relation11;
import persist.relation.Relation1M;
import persist.relation.RelationM1;
import persist.relation.RelationMM;
import persist.relation.RelationManager;
import persist.util.PersistenceUtil;

public class RelationManagerSQL implements RelationManager {

	/**
	 * Builder for the selects, inserts and deletes; it is created over conn, so its statements and
	 * the raw SQL below share one connection.
	 */
	private final QueryBuilder query;
	/**
	 * Used directly for the hand-written UPDATE and SELECT strings that the builder does not
	 * cover.
	 */
	private final Connection conn;

	public RelationManagerSQL(Connection _conn) {
		conn = _conn;
		query = new QueryBuilderSQL(conn);
	}

	/**
	 * From <- 1 -* To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> T findFrom1M(Class<V> relation, U entity) {
		// Every public method except removeM1 and remove1M checks for a null entity before any
		// metadata is resolved. Those two check later, inside findToM1 or findFrom1M and the
		// private remove helpers.
		if (entity == null) {
			throw new PersistenceException("findFrom1M: no object given");
		}

		// The relation class is resolved to its ModelRelation. selectFrom then selects the From
		// type and traverses towards the given To entity, so at most one From is expected.
		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		return select.singleResult();
	}

	/**
	 * From <- M -1 To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> U findToM1(Class<V> relation, T entity) {
		if (entity == null) {
			throw new PersistenceException("findToM1: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		// Mirror of findFrom1M: selectTo selects the To type and traverses from the given From
		// entity.
		Select<U> select = selectTo(rel, rel.toRole, entity);

		return select.singleResult();
	}

	/**
	 * From <- 1[0..1] -1 To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation11> T findFrom11(Class<V> relation, U entity) {
		if (entity == null) {
			throw new PersistenceException("findFrom11: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		// Same lookup as findFrom1M; the one-to-one case is served by the same select helper.
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		return select.singleResult();
	}

	/**
	 * From <- 1[0..1] -1 To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation11> U findTo11(Class<V> relation, T entity) {
		if (entity == null) {
			throw new PersistenceException("findTo11: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity);

		return select.singleResult();
	}

	/**
	 * From <- 1 -* To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> Iterator<T> findFromM1(Class<V> relation,
			U entity, Filter<T> filter) {
		// The -1 offset and limit are forwarded unchanged to listResults; their meaning is decided
		// by the Select implementation.
		return findFromM1(relation, entity, filter, -1, -1);
	}

	/**
	 * From <- M -1 To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> Iterator<U> findTo1M(Class<V> relation,
			T entity, Filter<U> filter) {
		return findTo1M(relation, entity, filter, -1, -1);
	}

	/**
	 * From <- M -* To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> Iterator<T> findFromMM(Class<V> relation,
			U entity, Filter<T> filter) {
		return findFromMM(relation, entity, filter, -1, -1);
	}

	/**
	 * From <- M -* To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> Iterator<U> findToMM(Class<V> relation,
			T entity, Filter<U> filter) {
		return findToMM(relation, entity, filter, -1, -1);
	}

	/**
	 * From <- 1 -* To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> Iterator<T> findFromM1(Class<V> relation,
			U entity, Filter<T> filter, int offset, int limit) {
		if (entity == null) {
			throw new PersistenceException("findFromM1: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		// When From and To are the same entity, the select helper aliases the selected side by its
		// role, so the filter is given that role and its columns resolve against that alias.
		if ((filter != null) && rel.from.equals(rel.to)) {
			filter.role(rel.fromRole);
		}

		select.where(filter);

		// The filter has already been bound to the select, so paging applies to the filtered set.
		return select.listResults(offset, limit);
	}

	/**
	 * From <- M -1 To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> Iterator<U> findTo1M(Class<V> relation, T entity,
			Filter<U> filter, int offset, int limit) {
		if (entity == null) {
			throw new PersistenceException("findTo1M: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity);

		if ((filter != null) && rel.from.equals(rel.to)) {
			// Self-relation case for the To side: the filter is bound to toRole, matching the
			// alias selectTo uses.
			filter.role(rel.toRole);
		}

		select.where(filter);

		return select.listResults(offset, limit);
	}

	/**
	 * From <- M -* To | find from given to
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> Iterator<T> findFromMM(Class<V> relation,
			U entity, Filter<T> filter, int offset, int limit) {
		if (entity == null) {
			throw new PersistenceException("findFromMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		if ((filter != null) && rel.from.equals(rel.to)) {
			filter.role(rel.fromRole);
		}

		select.where(filter);

		return select.listResults(offset, limit);
	}

	/**
	 * From <- M -* To | find to given from
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> Iterator<U> findToMM(Class<V> relation, T entity,
			Filter<U> filter, int offset, int limit) {
		if (entity == null) {
			throw new PersistenceException("findToMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity);

		if ((filter != null) && rel.from.equals(rel.to)) {
			filter.role(rel.toRole);
		}

		select.where(filter);

		return select.listResults(offset, limit);
	}

	/**
	 * From -[i] 1 -* To | find from object given to and index <br>
	 * SELECT empKey FROM deptEmp WHERE deptKey = <key> AND deptIx = <ix> OR
	 * SELECT deptKey FROM emp WHERE empKey = <key>
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationM1> T findFromM1(Class<V> relation, U entity,
			int index) {
		if (entity == null) {
			throw new PersistenceException("findFromM1: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		// The index overload of selectFrom adds traverse(rel.cls, index), so the result is the
		// From found at that position, or whatever singleResult yields when none matches.
		Select<T> select = selectFrom(rel, rel.fromRole, entity, index);

		return select.singleResult();
	}

	/**
	 * From -[i] 1 -* To | find to given from and index <br>
	 * SELECT empKey FROM deptEmp WHERE deptKey = <key> AND deptIx = <ix> OR
	 * SELECT deptKey FROM emp WHERE empKey = <key>
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelation1M> U findTo1M(Class<V> relation, T entity,
			int index) {
		if (entity == null) {
			throw new PersistenceException("findTo1M: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		// Same as the From variant, pinned to the position on the To side.
		Select<U> select = selectTo(rel, rel.toRole, entity, index);

		return select.singleResult();
	}

	/**
	 * From -[i] W *- To | find from object given to and index<br>
	 * SELECT empKey FROM deptEmp WHERE deptKey = <key> AND empIx = <ix> OR SELECT
	 * deptKey FROM emp WHERE empKey = <key>
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM> T findFromMM(Class<V> relation, U entity,
			int index) {
		if (entity == null) {
			throw new PersistenceException("findFromMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity, index);

		return select.singleResult();
	}

	/**
	 * From -[i] W *- To | find to given from and index<br>
	 * SELECT empKey FROM deptEmp WHERE deptKey = <key> AND empIx = <ix> OR SELECT
	 * deptKey FROM emp WHERE empKey = <key>
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM> U findToMM(Class<V> relation, T entity,
			int index) {
		if (entity == null) {
			throw new PersistenceException("findToMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity, index);

		return select.singleResult();
	}

	/**
	 * For ordered relations the new From is appended after the existing ones. For example, if
	 * entityU already has three Froms at positions 0, 1 and 2, entityT is inserted at position 3.
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> void insertM1(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("insertM1: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insertM1: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		if (rel.ordered) {
			// This reads entityT's current To before the insert. After the insert, renumber
			// compacts that old To's list, closing the gap entityT leaves if it moved there from
			// another To.
			PEntity to = findToM1(relation, entityT);
			// The count is taken before the insert, so it equals the next free position.
			long count = query.select(rel.from.type).traverseTo(relation, entityU).count();

			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
			renumber(rel, to);
		} else {
			query.insert().relation(entityT, rel.cls, entityU).execute();
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation11> void insert11(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("insert11: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insert11: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		query.insert().relation(entityT, rel.cls, entityU).execute();
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> void insert1M(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("insert1M: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insert1M: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		if (rel.ordered) {
			// This reads entityU's current From before linking. After the insert, renumber closes
			// the gap in that old From's list.
			PEntity from = findFrom1M(relation, entityU);
			// The count of Tos already under entityT is used as the append position, for example 0
			// when the list is empty.
			long count = query.select(rel.to.type).traverseFrom(relation, entityT).count();

			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
			renumber(rel, from);
		} else {
			query.insert().relation(entityT, rel.cls, entityU).execute();
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> void insertMM(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("insertMM: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insertMM: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		if (rel.ordered) {
			// The new link is appended after the Froms already linked to entityU. No renumber
			// follows, because a many-to-many link removes nothing from another list.
			long count = query.select(rel.from.type).traverseTo(relation, entityU).count();

			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
		} else {
			query.insert().relation(entityT, rel.cls, entityU).execute();
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationM1> void insertM1(Class<V> relation,
			T entityT, U entityU, int index) {
		if (entityT == null) {
			throw new PersistenceException("insertM1: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insertM1: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		PEntity to = findToM1(relation, entityT);
		// Sorting by the position column in descending order lets the loop below walk from the
		// highest position down, with i tracking each row's current position.
		Filter<T> filter = new Filter<>(rel.from.type).descending(rel.foreignKey + "Index");
		Select<T> select = query.select(rel.from.type).traverseTo(relation, entityU).where(filter);
		long count = select.count();

		// An index past the end is clamped to an append at position count. Index equal to count
		// takes the else branch, where no row satisfies i >= index, so it also ends up appended at
		// count.
		if (index > count) {
			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
		} else {
			// Worked example: count 3 with rows at positions 2, 1 and 0, and index 1. When i is 2
			// the row is set to 3, when i is 1 it is set to 2, the row at 0 is left alone, and the
			// new link goes in at 1.
			int i = (int) count - 1;
			Iterator<T> froms = select.listResults();

			while (froms.hasNext()) {
				T from = froms.next();

				if (i >= index) {
					// The position column of the From table is named foreignKey plus "Index", the
					// same column renumber rewrites.
					String update = " UPDATE " + rel.from.prefixedName + " SET "
							+ rel.foreignKey + "Index = " + (i + 1) + " WHERE "
							+ rel.from.key + " = " + from.getId();
					try {
						PersistenceUtil.updateDB(conn, update);
					} catch (PersistenceException ex) {
						throw new ModificationException(ex);
					}
				}

				i--;
			}

			query.insert().relation(entityT, rel.cls, entityU, index).execute();
		}
		// Compacts the list of entityT's previous To, read before any change was made.
		renumber(rel, to);
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelation1M> void insert1M(Class<V> relation,
			T entityT, U entityU, int index) {
		if (entityT == null) {
			throw new PersistenceException("insert1M: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insert1M: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		PEntity from = findFrom1M(relation, entityU);
		// Same descending walk as insertM1, applied to the Tos under entityT.
		Filter<U> filter = new Filter<>(rel.to.type).descending(rel.foreignKey + "Index");
		Select<U> select = query.select(rel.to.type).traverseFrom(relation, entityT).where(filter);
		long count = select.count();

		// Past-the-end indexes append at count, as in insertM1.
		if (index > count) {
			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
		} else {
			int i = (int) count - 1;
			Iterator<U> tos = select.listResults();

			while (tos.hasNext()) {
				U to = tos.next();

				if (i >= index) {
					// Each To at or above index is moved up by one in its own table's position
					// column.
					String update = " UPDATE " + rel.to.prefixedName + " SET "
							+ rel.foreignKey + "Index = " + (i + 1)
							+ " WHERE " + rel.to.key + " = " + to.getId();
					try {
						PersistenceUtil.updateDB(conn, update);
					} catch (PersistenceException ex) {
						throw new ModificationException(ex);
					}
				}

				i--;
			}

			query.insert().relation(entityT, rel.cls, entityU, index).execute();
		}
		// Closes the gap in the list of entityU's previous From, read before the insert.
		renumber(rel, from);
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM> void insertMM(Class<V> relation,
			T entityT, U entityU, int index) {
		if (entityT == null) {
			throw new PersistenceException("insertMM: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("insertMM: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);

		/*
		 * The following has no filter applied: filter is only applied to a class based
		 * on a Role (inverted Role name) but this restricts our selection as it works
		 * on To-element objects and not on relations. Hence, we cannot use a filter.
		 */
		Select<T> select = query.select(rel.from.type).traverseTo(relation, entityU);
		// The count is taken with a null filter, so it covers every From linked to entityU.
		long count = countFromMM(relation, entityU, null);

		if (index > count) {
			query.insert().relation(entityT, rel.cls, entityU, (int) count).execute();
		} else {
			// Positions are assigned by listing order here, with i counting up from 0, unlike the
			// descending walk in the other indexed inserts.
			int i = 0;
			Iterator<T> froms = select.listResults();

			while (froms.hasNext()) {
				T from = froms.next();

				if (i >= index) {
					// Many-to-many positions live in the join table named rel.longName, in a
					// column named index. The row is chosen by the lowercased role columns holding
					// the From and To ids.
					String update = " UPDATE " + rel.longName + " SET index = " + (i + 1) + " WHERE "
							+ rel.fromRole.toLowerCase() + " = " + from.getId() + " AND "
							+ rel.toRole.toLowerCase() + " = " + entityU.getId();
					try {
						PersistenceUtil.updateDB(conn, update);
					} catch (PersistenceException ex) {
						throw new ModificationException(ex);
					}
				}

				i++;
			}

			// The new link takes the freed position. No renumber follows; the shift above has
			// already made room.
			query.insert().relation(entityT, rel.cls, entityU, index).execute();
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> boolean existsM1(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("existsM1: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("existsM1: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		long tid = entityT.getId();
		long uid = entityU.getId();

		// The link lives in the From table: the row with tid as its key must carry uid in the
		// foreign-key column.
		String select = " SELECT * FROM " + rel.from.prefixedName + " WHERE " + rel.from.prefixedName + "."
				+ rel.from.key + " = " + tid + " AND " + rel.from.prefixedName + "." + rel.foreignKey + " = " + uid;
		try {
			// isBeforeFirst is true only when the result has at least one row. Closing the
			// Statement through try-with-resources also closes its ResultSet under JDBC rules.
			ResultSet rs = PersistenceUtil.queryDB(conn, select);

			try (Statement stmt = rs.getStatement()) {
				return rs.isBeforeFirst();
			}
		} catch (PersistenceException ex) {
			// Both the utility's exception and JDBC errors are reported as QueryException.
			throw new QueryException(ex);
		} catch (SQLException sqe) {
			throw new QueryException(sqe);
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation11> boolean exists11(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("exists11: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("exists11: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		long tid = entityT.getId();
		long uid = entityU.getId();

		// Same check as existsM1; the one-to-one link is also held in the From table's foreign-key
		// column.
		String select = " SELECT * FROM " + rel.from.prefixedName + " WHERE " + rel.from.prefixedName + "."
				+ rel.from.key + " = " + tid + " AND " + rel.from.prefixedName + "." + rel.foreignKey + " = " + uid;
		try {
			ResultSet rs = PersistenceUtil.queryDB(conn, select);

			try (Statement stmt = rs.getStatement()) {
				return rs.isBeforeFirst();
			}
		} catch (PersistenceException ex) {
			throw new QueryException(ex);
		} catch (SQLException sqe) {
			throw new QueryException(sqe);
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> boolean exists1M(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("exists1M: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("exists1M: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		long tid = entityT.getId();
		long uid = entityU.getId();

		// For one-to-many the foreign key sits on the To table, so the row keyed by uid must point
		// at tid.
		String select = " SELECT * FROM " + rel.to.prefixedName + " WHERE " + rel.to.prefixedName + "." + rel.to.key
				+ " = " + uid + " AND " + rel.to.prefixedName + "." + rel.foreignKey + " = " + tid;
		try {
			ResultSet rs = PersistenceUtil.queryDB(conn, select);

			try (Statement stmt = rs.getStatement()) {
				return rs.isBeforeFirst();
			}
		} catch (PersistenceException ex) {
			throw new QueryException(ex);
		} catch (SQLException sqe) {
			throw new QueryException(sqe);
		}
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> boolean existsMM(Class<V> relation, T entityT,
			U entityU) {

		if (entityT == null) {
			throw new PersistenceException("existsMM: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("existsMM: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		long tid = entityT.getId();
		long uid = entityU.getId();
		// The join table name is built by concatenating the From prefixed name, the relation name
		// and the To prefixed name, and the columns are the lowercased role names.
		String table = rel.from.prefixedName + rel.name + rel.to.prefixedName;

		String select = " SELECT * FROM " + table + " WHERE " + table + "." + rel.fromRole.toLowerCase() + " = " + tid
				+ " AND " + table + "." + rel.toRole.toLowerCase() + " = " + uid;
		try {
			ResultSet rs = PersistenceUtil.queryDB(conn, select);

			try (Statement stmt = rs.getStatement()) {
				return rs.isBeforeFirst();
			}
		} catch (PersistenceException ex) {
			throw new QueryException(ex);
		} catch (SQLException sqe) {
			throw new QueryException(sqe);
		}
	}

	/**
	 * From <- 1 -* To<br>
	 * UPDATE emp SET deptKey = NULL WHERE empKey = <from key>
	 */
	private <T extends PEntity, V extends RelationM1> void removeM0(Class<V> relation, T entity) {
		if (entity == null) {
			throw new PersistenceException("removeM0: no object given");
		}

		// Unlinking is left to the delete builder, addressed by the entity and the relation class.
		query.delete().relation(entity, relation).execute();
	}

	/**
	 * From <- 0..1 -* To<br>
	 * UPDATE emp SET deptKey = NULL WHERE empKey = <from key>
	 */
	@Override
	public <T extends PEntity, V extends RelationM1> void removeM1(Class<V> relation, T entity) {
		ModelRelation rel = ModelIndex.getRelation(relation);

		// Unlinking is refused for non-nullable relations before any lookup or change.
		if (!rel.nullable) {
			throw new ModificationException("removeM1: " + relation.getSimpleName() + " is not nullable");
		}

		// The old To must be read before the link is removed, because afterwards it can no longer
		// be found through this entity. For unordered relations null is passed, and renumber does
		// nothing.
		PEntity to = rel.ordered ? findToM1(relation, entity) : null;
		removeM0(relation, entity);
		renumber(rel, to);
	}

	/**
	 * From <- 1[0..1] -1 To<br>
	 * UPDATE dept SET empKey = NULL WHERE deptKey = <to key>
	 */
	@Override
	public <T extends PEntity, V extends Relation11> void remove11(Class<V> relation, T entity) {
		if (entity == null) {
			throw new PersistenceException("remove11: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		long uid = entity.getId();

		// Sets the foreign key to NULL on the From row whose key equals the given entity's id. No
		// index column is touched, since this relation kind is not renumbered.
		String update = new StringBuilder().append(" UPDATE ").append(rel.from.prefixedName).append(" SET ")
				.append(rel.foreignKey).append(" = NULL").append(" WHERE ").append(rel.from.key).append(" = ").append(uid)
				.toString();

		try {
			PersistenceUtil.updateDB(conn, update);
		} catch (PersistenceException ex) {
			throw new ModificationException(ex);
		}
	}

	/**
	 * From <[0..]- 1 To<br>
	 * UPDATE emp SET deptKey = NULL WHERE deptKey = <to key>
	 */
	private <U extends PEntity, V extends Relation1M> void remove0M(Class<V> relation, U entity) {
		if (entity == null) {
			throw new PersistenceException("remove0M: no object given");
		}

		// The argument order of relation(relation, entity) differs from removeM0 and selects the
		// other side for the delete builder.
		query.delete().relation(relation, entity).execute();
	}

	/**
	 * From <[0..]- 1 To<br>
	 * UPDATE emp SET deptKey = NULL WHERE deptKey = <to key>
	 */
	@Override
	public <U extends PEntity, V extends Relation1M> void remove1M(Class<V> relation, U entity) {
		ModelRelation rel = ModelIndex.getRelation(relation);

		if (!rel.nullable) {
			throw new ModificationException("remove1M: " + relation.getSimpleName() + " is not nullable");
		}

		// The From is read before unlinking, so renumber can compact its remaining Tos afterwards.
		PEntity from = rel.ordered ? findFrom1M(relation, entity) : null;
		remove0M(relation, entity);
		renumber(rel, from);
	}

	/**
	 * From <-[0..]- M -0..]* To<br>
	 * DELETE deptEmp WHERE deptKey = <from key> AND empKey = <to key>
	 */
	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> void removeMM(Class<V> relation, T entityT,
			U entityU) {
		if (entityT == null) {
			throw new PersistenceException("removeMM: no T object given");
		}

		if (entityU == null) {
			throw new PersistenceException("removeMM: no U object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		query.delete().relation(entityT, relation, entityU).execute();
		// After the join row is deleted, the Froms still linked to entityU are renumbered when the
		// relation is ordered.
		renumber(rel, rel.ordered ? entityU : null);
	}

	/**
	 * From <- 1 -*[<ix>] To<br>
	 * UPDATE emp SET deptKey = NULL, deptIx = NULL WHERE empKey = <from key>
	 */
	@Override
	public <T extends PEntity, V extends OrderedRelationM1> void removeM1(Class<V> relation, T entity, int index) {
		if (entity == null) {
			throw new PersistenceException("removeM1: no object given");
		}

		// Deletes the link at the given position, then renumbers the list of the same entity so
		// later positions shift down by one.
		query.delete().relation(relation, entity, index).execute();
		renumber(ModelIndex.getRelation(relation), entity);
	}

	/**
	 * From <- 1 -*[<ix>] To<br>
	 * emp SET deptKey = NULL WHERE deptKey = <to key> and deptIx = <ix>
	 */
	@Override
	public <U extends PEntity, V extends OrderedRelation1M> void remove1M(Class<V> relation, U entity, int index) {
		if (entity == null) {
			throw new PersistenceException("removeFrom1M: no object given");
		}

		query.delete().relation(entity, relation, index).execute();
		renumber(ModelIndex.getRelation(relation), entity);
	}

	/**
	 * From <- W *- *[<ix>] To<br>
	 * DELETE FROM deptEmp WHERE empKey = <to key> AND empIx = <ix>
	 */
	@Override
	public <U extends PEntity, V extends OrderedRelationMM> void removeFromMM(Class<V> relation, U entityU, int index) {
		if (entityU == null) {
			throw new PersistenceException("removeFromMM: no U object given");
		}

		// A null From lets the delete builder match the link by entityU and index alone.
		query.delete().relation(null, relation, entityU, index).execute();
		renumber(ModelIndex.getRelation(relation), entityU);
	}

	/**
	 * From <- W *- *[<ix>] To<br>
	 * DELETE FROM empDept WHERE fromKey = <from key> AND deptIx = <ix>
	 */
	@Override
	public <T extends PEntity, V extends OrderedRelationMM> void removeToMM(Class<V> relation, T entityT, int index) {
		if (entityT == null) {
			throw new PersistenceException("removeToMM: no T object given");
		}

		// The To at this position is looked up before the delete, because the row that would
		// identify it is gone afterwards. If none is found, renumber receives null and does
		// nothing.
		PEntity entityU = findToMM(relation, entityT, index);
		query.delete().relation(entityT, relation, null, index).execute();
		renumber(ModelIndex.getRelation(relation), entityU);
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationM1> long countFromM1(Class<V> relation, U entity,
			Filter<T> filter) {
		if (entity == null) {
			throw new PersistenceException("countFromM1: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		// Unlike the find methods, the filter is not bound to a role here, even for
		// self-relations.
		select.where(filter);

		// count runs on the filtered traversal, so the result is the number of related Froms that
		// pass the filter.
		return select.count();
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends Relation1M> long countTo1M(Class<V> relation, T entity,
			Filter<U> filter) {
		if (entity == null) {
			throw new PersistenceException("countTo1M: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity);

		select.where(filter);

		return select.count();
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> long countFromMM(Class<V> relation, U entity,
			Filter<T> filter) {
		if (entity == null) {
			throw new PersistenceException("countFromMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<T> select = selectFrom(rel, rel.fromRole, entity);

		select.where(filter);

		return select.count();
	}

	@Override
	public <T extends PEntity, U extends PEntity, V extends RelationMM> long countToMM(Class<V> relation, T entity,
			Filter<U> filter) {
		if (entity == null) {
			throw new PersistenceException("countToMM: no object given");
		}

		ModelRelation rel = ModelIndex.getRelation(relation);
		Select<U> select = selectTo(rel, rel.toRole, entity);

		select.where(filter);

		return select.count();
	}

	/**
	 * Numbers the ordered side of a relation from 0 again after a removal, lowest index first
	 */
	private <E extends PEntity> void renumber(ModelRelation rel, PEntity entity) {
		// A null entity means there is no list to compact. Callers rely on this when a relation is
		// unordered or a lookup found nothing.
		if (entity == null) {
			return;
		}

		boolean oneToMany = rel.type == ModelRelation.RelationType.OneToMany;
		boolean manyToMany = rel.type == ModelRelation.RelationType.ManyToMany;
		// Many-to-many positions are in the join table's index column. Otherwise the column is the
		// foreign key name plus "Index" on the entity table.
		String index = manyToMany ? "index" : rel.foreignKey + "Index";
		// For OneToMany the positions live on the To side and are listed from the owning entity.
		// For every other type the From side is listed towards the entity.
		ModelEntity<E> side = oneToMany ? rel.to : rel.from;
		Select<E> select = query.select(side.type).where(new Filter<>(side.type).ascending(index));
		Iterator<E> it = (oneToMany ? select.traverseFrom(rel.cls, entity) : select.traverseTo(rel.cls, entity)).listResults();

		// Rows are visited in ascending position order and given 0, 1, 2 and so on, so positions
		// 0, 2 and 3 become 0, 1 and 2. Each branch of the expression calls it.next() exactly
		// once, so one row is consumed per iteration.
		for (int i = 0; it.hasNext(); i++) {
			String update = manyToMany
					? " UPDATE " + rel.longName + " SET index = " + i + " WHERE " + rel.fromRole.toLowerCase() + " = "
							+ it.next().getId() + " AND " + rel.toRole.toLowerCase() + " = " + entity.getId()
					: " UPDATE " + side.prefixedName + " SET " + index + " = " + i + " WHERE " + side.key + " = "
							+ it.next().getId();
			try {
				PersistenceUtil.updateDB(conn, update);
			} catch (PersistenceException ex) {
				throw new ModificationException(ex);
			}
		}
	}

	private <E extends PEntity, F extends PEntity> Select<E> selectFrom(ModelRelation rel, String role, F entity) {
		// A null index means the select helper adds no position constraint.
		return select(true, rel, role, entity, null);
	}

	private <E extends PEntity, F extends PEntity> Select<E> selectTo(ModelRelation rel, String role, F entity) {
		return select(false, rel, role, entity, null);
	}

	private <E extends PEntity, F extends PEntity> Select<E> selectFrom(ModelRelation rel, String role, F entity,
			int index) {
		return select(true, rel, role, entity, index);
	}

	private <E extends PEntity, F extends PEntity> Select<E> selectTo(ModelRelation rel, String role, F entity,
			int index) {
		return select(false, rel, role, entity, index);
	}

	private <E extends PEntity, F extends PEntity> Select<E> select(boolean from, ModelRelation rel, String role,
			F entity, Integer index) {

		// Roles are lowercased because they serve as aliases and as join column names in lowercase
		// form.
		role = role.toLowerCase();
		Select<E> select;

		// Only a self-relation passes the role as an alias, so that both ends of the same type can
		// be told apart in the query.
		if (rel.from.type.equals(rel.to.type)) {
			select = query.select(from ? rel.from.type : rel.to.type, role);
		} else {
			select = query.select(from ? rel.from.type : rel.to.type);
		}

		// Selecting the From side walks the relation towards the given entity, and selecting the
		// To side walks from it.
		if (from) {
			select.traverseTo(rel.cls, entity);
		} else {
			select.traverseFrom(rel.cls, entity);
		}

		if (index != null) {
			// With an index, the traversal is pinned to that position on the relation. The int
			// overloads box it into this Integer.
			select.traverse(rel.cls, index);
		}

		return select;
	}
}
