/*
 * Builds the list of attribute constraints for one model entity, all sharing the group's single
 * AND/OR flag. Each add method first checks that the entity has the attribute and throws
 * QueryException otherwise, so a failed call leaves the group unchanged; callers read the results
 * through getConstraints and isAnd.
 */
package persist.query.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import persist.core.model.ModelEntity;
import persist.query.QueryException;

public class ConstraintGroup {

	private final ModelEntity entity;
	private final List<AttributeConstraint> constraints;
	/**
	 * When true the group is conjunctive; the same flag is copied onto every constraint the group
	 * creates.
	 */
	private final boolean constraintOp;

	protected ConstraintGroup(ModelEntity entity, boolean constraintOp) {
		this.entity = entity;
		this.constraintOp = constraintOp;
		constraints = new ArrayList<AttributeConstraint>();
	}

	/**
	 * Iterates the live list, so adding constraints during iteration makes the iterator fail.
	 */
	public Iterator<AttributeConstraint> getConstraints() {
		return constraints.iterator();
	}

	public boolean isEmpty() {
		return constraints.isEmpty();
	}

	public boolean isAnd() {
		return constraintOp;
	}

	private void addConstraint(AttributeConstraint constraint) {
		constraints.add(constraint);
	}

	protected void addConstraint(String attribute, String value, Filter.FilterOperator op) {
		if (entity.hasAttribute(attribute))
		{
			AttributeConstraint ac = new AttributeConstraint(attribute);
			ac.setValue(value);
			ac.setOperator(op);
			ac.setConjunctiveOperator(constraintOp);

			addConstraint(ac);
		}
		else
		{
			// attribute does not apply to the queried entity
			throw new QueryException(entity.prefixedName + " does not have an attribute named '" + attribute + "'");
		}
	}

	/**
	 * The lower bound is stored as the value and the upper as the range value; duplicate
	 * attributes are not checked.
	 */
	protected void addRangedConstraint(String attribute, String lowerValue, String upperValue, Filter.FilterOperator op) {
		if (entity.hasAttribute(attribute))
		{
			AttributeConstraint ac = new AttributeConstraint(attribute);
			ac.setValue(lowerValue);
			ac.setRangeValue(upperValue);
			ac.setOperator(op);
			ac.setConjunctiveOperator(constraintOp);

			addConstraint(ac);
		}
		else
		{
			// attribute does not apply to the queried entity
			throw new QueryException(entity.prefixedName + " does not have an attribute named '" + attribute + "'");
		}
	}
}
