/*
 * Builds SQL condition fragments and table lists for one step of a query path through a model
 * relation. Traversals form a doubly linked chain: each constructor links itself as the next of
 * its predecessor. serialize() resets the table set and calls appendToPath() to join this step to
 * the previous one, or, for the first step, to join the relation's own ends. It then adds
 * constraints from a fixed from/to entity or an index, and at the end of the chain with no fixed
 * entity it joins to the far table. getTables() is meaningful only after serialize() has run.
 */
package persist.query.sql.util;

import java.util.HashSet;
import java.util.Set;

import persist.core.model.ModelEntity;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.query.QueryException;

/**
 * The class orchestrates the serialization logic of a query traversal.
 *
 */
public class Traversal {

	/**
	 * Links of the chain; next is filled in only when a later traversal is constructed with this
	 * one as its previous.
	 */
	private final Traversal previous;
	private Traversal next;

	private final ModelRelation relation;
	/**
	 * Optional fixed endpoints; when one is set, serialize constrains that side to its id instead
	 * of joining further, and from wins when both are set.
	 */
	private PEntity from, to;
	
	private final boolean forward;
	/**
	 * When true, tables are aliased by the lowercased role names, so the table set holds entries
	 * like "<type> <role>" and conditions qualify columns with the alias.
	 */
	private boolean useRoles;
	
	/**
	 * Optional ordered position; null means no index constraint is written.
	 */
	protected Integer index;
	
	/**
	 * Null until serialize runs; each call replaces it with a fresh set, which appendToPath also
	 * adds to.
	 */
	private Set<String> tables;
	
	/**
	 * Constructor defines whether or not this traversal
	 * uses path roles as the tables or the actual type names.
	 * @param previous The previous traversal, or null if this is the first.
	 * @param relation The relation/path that this traversal passes through.
	 * @param forward Direction in which this traversal passes through its relation.
	 * @param useRoles Should be true for any traversal that is defined 
	 *  using a role.
	 */
	protected Traversal(Traversal previous, ModelRelation relation, boolean forward, boolean useRoles) { 
		this.previous = previous;
		// Registers this traversal as the predecessor's next, replacing any next it already held.
		if (previous != null)
			previous.setNext(this);
		
		this.next = null;
		
		this.relation = relation;
		this.from = null;
		this.to = null;
		
		this.forward = forward;
		
		this.index = null;
		
		this.useRoles = useRoles;
		
		this.tables = null;
	}
	/**
	 * Convenience constructor for a traversal that does not use roles.
	 */
	protected Traversal(Traversal previous, ModelRelation relation, boolean forward) {
		this(previous, relation, forward, false);
	}
	
	/* ACCESSOR/MUTATORS */
	public ModelRelation getRelation() {
		return relation;
	}
	
	public boolean usesRoles() {
		return this.useRoles;
	}
	
	public void setRoleUsage(boolean useRoles) {
		this.useRoles = useRoles;
	}
	
	public void setFrom(PEntity from) {
		// Requires an exact class match, so a subclass instance is rejected with a QueryException;
		// a null argument fails on getClass().
		if (relation.from.impl.equals(from.getClass())) {
			this.from = from;
		} else
			throw new QueryException("Type mismatch: " 
					+ relation.from.impl.getSimpleName() + " != " 
					+ from.getClass().getSimpleName());
	}
	public void setTo(PEntity to) {
		if (relation.to.impl.equals(to.getClass())) {
			this.to = to;
		} else
			throw new QueryException("Type mismatch: " 
					+ relation.to.impl.getSimpleName() + " != " 
					+ to.getClass().getSimpleName());
	}
	public PEntity getFrom() {
		return this.from;
	}
	public PEntity getTo() {
		return this.to;
	}
	
	public void setIndex(Integer index) {
		this.index = index;
	}
	
	private void setNext(Traversal next) {
		this.next = next;
	}
	
	public Traversal getPrevious() {
		return this.previous;
	}
	
	public Traversal getNext() {
		return this.next;
	}
	
	public Set<String> getTables() {
		return this.tables;
	}
	
	/**
	 * Returns the joiner for the next clause: empty while the builder is empty, so the first
	 * clause gets no leading AND.
	 */
	private String and(StringBuilder builder) {
		return (builder.length() > 0)? " AND " : "";
	}
	
 	public String serialize() {
		StringBuilder condition = new StringBuilder();
		// Must exist before appendToPath runs, because that method adds to this set.
		this.tables = new HashSet<String>();
		String fromRole = relation.fromRole.toLowerCase();
		String toRole = relation.toRole.toLowerCase();
		// Qualifiers for columns, either the role alias or the prefixed type name.
		String toEndpoint = (useRoles)? toRole : relation.to.prefixedName;
		String fromEndpoint = (useRoles)? fromRole : relation.from.prefixedName;
		String propName = relation.foreignKey;
		
		switch (relation.type) {
		// Many-to-many constraints go on the join table named by longName, whose columns are the
		// lowercased roles.
		case ManyToMany:
			// Append the condition logic that passes through this relation
			condition.append(appendToPath());
			
			// Writes the qualifier only if a from, to or index clause follows, so it never
			// dangles.
			if (from != null || to != null || index != null)
				condition.append(and(condition) + relation.longName + ".");
			this.tables.add(relation.longName);
			
			if (from != null) {
				condition.append(fromRole + "=" + from.getId());
			} else if (to != null) {
				condition.append(toRole + "=" + to.getId());
			}

			if (index != null) {
				// index is the join table's position column; it needs its own qualifier only when
				// an id clause came first.
				condition.append((from != null || to != null ? " AND " + relation.longName + "." : "") + "index=" + index);
			}
			
			// With no fixed entity and no later step, the join table is joined to the far end's
			// key, chosen by direction: forward reaches relation.to.
			if (from == null && to == null && next == null) {
				// join the relation table to its other end
				final ModelEntity other = forward ? relation.to : relation.from;
				final String otherRole = forward ? toRole : fromRole;
				condition.append(and(condition) + relation.longName + "." + otherRole + "="
						+ (useRoles ? otherRole : other.prefixedName) + "." + other.key);
				this.tables.add(other.prefixedName + (useRoles ? " " + otherRole : ""));
			}
			break;
		// One-to-many keeps the foreign key on the to side, so columns here are qualified by the
		// to table.
		case OneToMany:
			// Append the condition logic that passes through this relation
			condition.append(appendToPath());
			
			// Example without roles, no previous, from set with id 5: appendToPath adds nothing,
			// so the result is "<to>.<foreignKey>=5".
			condition.append(and(condition) + toEndpoint + ".");
			this.tables.add((useRoles)? 
				relation.to.prefixedName + " " + toRole : relation.to.prefixedName);
			
			if (from != null) {
				condition.append(propName + "=" + from.getId());
			} else if (to != null) {
				condition.append(relation.to.key + "=" + to.getId());
			}

			if (index != null) {
				// The ordered position lives in a column named after the foreign key with an Index
				// suffix.
				condition.append((from != null || to != null ? " AND " + toEndpoint + "." : "") + propName + "Index=" + index);
			}
			
			if (from == null && to == null && next == null) {
				// The qualifier is repeated only after an index clause, because the one appended
				// above already covers the first column. With index 3 and nothing else set:
				// "<to>.<fk>Index=3 AND <to>.<fk>=<from>.<key>".
				condition.append((index != null ? " AND " + toEndpoint + "." : "") + propName + "=" + fromEndpoint + "." + relation.from.key);
				this.tables.add((useRoles)? 
						relation.from.prefixedName + " " + fromRole : relation.from.prefixedName);
			}
			break;
		// One-to-one and many-to-one keep the foreign key on the from side, so the two tables swap
		// roles relative to the one-to-many case.
		case OneToOne:
		case ManyToOne:
			// Append the condition logic that passes through this relation
			condition.append(appendToPath());
			
			condition.append(and(condition) + fromEndpoint + ".");
			this.tables.add((useRoles)? 
				relation.from.prefixedName + " " + fromRole : relation.from.prefixedName);
			
			if (from != null) {
				condition.append(relation.from.key + "=" + from.getId());
			} else if (to != null) {
				condition.append(propName + "=" + to.getId());
			}

			if (index != null) {
				condition.append((from != null || to != null ? " AND " + fromEndpoint + "." : "") + propName + "Index=" + index);
			}
			
			if (from == null && to == null && next == null) {
				condition.append((index != null ? " AND " + fromEndpoint + "." : "") + propName + "=" + toEndpoint + "." + relation.to.key);
				this.tables.add((useRoles)? relation.to.prefixedName + " " + toRole : relation.to.prefixedName);
			}
			break;
		default: break;
		}
		
		return condition.toString();
	}

	/**
	 * Returns the join between this step and the previous one; for the first step it instead joins
	 * the relation's own ends, unless a fixed entity makes serialize constrain that side directly.
	 */
	private String appendToPath() {
		StringBuilder condition = new StringBuilder();
		
		String fromProp, toProp;
		// Linking columns of this relation as seen from its from side and its to side; for
		// many-to-many these are the join table's role columns.
		switch (relation.type) {
		case OneToMany:
			fromProp = relation.foreignKey;
			toProp = relation.to.key;
			break;
		case OneToOne:
		case ManyToOne:
			fromProp = relation.from.key;
			toProp = relation.foreignKey;
			break;
		default:
			fromProp = relation.fromRole;
			toProp = relation.toRole;
			break;
		}
		
		if (previous != null) {
			final ModelRelation prevRel = previous.relation;

			// Each step is represented by the table that holds its linking columns, as chosen by
			// getConnector.
			final String fromTable = getConnector(prevRel);
			final String toTable = getConnector(relation);
			String pFromProp, pToProp;
			switch (previous.relation.type) {
			case OneToMany:
				pFromProp = previous.relation.foreignKey;
				pToProp = previous.relation.to.key;
				break;
			case OneToOne:
			case ManyToOne:
				pFromProp = previous.relation.from.key;
				pToProp = previous.relation.foreignKey;
				break;
			default:
				pFromProp = previous.relation.fromRole.toLowerCase();
				pToProp = previous.relation.toRole.toLowerCase();
				break;
			}
			
			// No join is written when the connector tables are equal or either pair of property
			// names is equal.
			if (!fromTable.equals(toTable) 
					&& !pFromProp.equals(fromProp) 
					&& !pToProp.equals(toProp)) 
			{
				// The previous step's column is pFromProp when both steps run the same direction
				// and pToProp when they differ; this step's column is fromProp when forward, else
				// toProp.
				if (previous.forward) {
					if (forward)
						condition.append(fromTable + "." + pFromProp + "=" + toTable + "." + fromProp);
					else
						condition.append(fromTable + "." + pToProp + "=" + toTable + "." + toProp);
				} else {
					if (forward)
						condition.append(fromTable + "." + pToProp + "=" + toTable + "." + fromProp);
					else
						condition.append(fromTable + "." + pFromProp + "=" + toTable + "." + toProp);
				}
			}
		} else {
			final String fromRole = relation.fromRole.toLowerCase();
			final String toRole = relation.toRole.toLowerCase();
			
			final String fromTable, toTable;
			fromTable = (useRoles)? fromRole : relation.from.prefixedName;
			toTable = (useRoles)? toRole : relation.to.prefixedName;
			
			String propName;
			switch (relation.type) {
			// Forward starts from the from entity's key, backward from the to entity's key; only
			// the join table is registered here.
			case ManyToMany:
				if (forward)
					condition.append(relation.longName + "." + fromRole + "=" + fromTable + "." + relation.from.key);
				else
					condition.append(relation.longName + "." + toRole + "=" + toTable + "." + relation.to.key);
				this.tables.add(relation.longName);
				break;
			case OneToMany:
				propName = relation.foreignKey;
				// Skipped when a from entity is fixed, since serialize then constrains the foreign
				// key to its id directly.
				if (from == null) {
					condition.append(toTable + "." + propName + "=" + fromTable + "." + relation.from.key);
					
					this.tables.add((useRoles)? 
						relation.from.prefixedName + " " + fromRole : relation.from.prefixedName);
					this.tables.add((useRoles)? 
						relation.to.prefixedName + " " + toRole : relation.to.prefixedName);
				}
				break;
			case OneToOne:
			case ManyToOne:
				propName = relation.foreignKey;
				// Skipped when a to entity is fixed, since serialize then constrains the foreign
				// key to that id directly.
				if (to == null) {
					condition.append(fromTable + "." + propName + "=" + toTable + "." + relation.to.key);

					this.tables.add((useRoles)? 
						relation.from.prefixedName + " " + fromRole : relation.from.prefixedName);
					this.tables.add((useRoles)? 
						relation.to.prefixedName + " " + toRole : relation.to.prefixedName);
				}
				break;
			default: break;
			}
		}
		
		return condition.toString();
	}
	
	/**
	 * Returns the table or alias holding a relation's linking columns: the to side for
	 * one-to-many, the from side for one-to-one and many-to-one, and the join table otherwise.
	 */
	private String getConnector(ModelRelation relation) {
		final String connector; 
		
		switch (relation.type) {
		case OneToMany:
			connector = (useRoles)? relation.toRole.toLowerCase() : relation.to.prefixedName;
			break;
		case OneToOne:
		case ManyToOne:
			connector = (useRoles)? relation.fromRole.toLowerCase() : relation.from.prefixedName;
			break;
		default:
			connector = relation.longName;
			break;
		}
		
		
		return connector;
	}
}
