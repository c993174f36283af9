/*
 * Builds a query filter for one entity type as a list of constraint groups. Comparison methods add
 * to the current group, and group() opens a new group tagged with the AND/OR state last set by
 * and() or or(). Consumers read back the groups, the sort attribute and direction, and the role.
 * Setters return this so calls chain. The constructor and clear() each create a first AND group,
 * so currentGroup is always set.
 */
package persist.query.filter;

import java.util.ArrayList;
import java.util.List;

import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;

public class Filter<T extends PEntity> {

	/**
	 * null means no role, which hasRole() reports as false.
	 */
	private String role = null;
	/**
	 * AND (true) or OR (false) tag for the next group that group() opens.
	 */
	private boolean constraintOp;

	private final List<ConstraintGroup> groups;
	private ConstraintGroup currentGroup;

	private String sortAttribute;
	private boolean ascending;
	public final ModelEntity<T> type;

	public enum FilterOperator {
		LT, LE, EQ, NE, GE, GT, WITHIN, NOTWITHIN, LIKE, UNLIKE, SORTASC, SORTDESC
	}

	public Filter(Class<T> entityClass) {
		groups = new ArrayList<ConstraintGroup>();
		constraintOp = true;
		type = ModelIndex.getEntity(entityClass);
		currentGroup = new ConstraintGroup(type, true);
		groups.add(currentGroup);
		sortAttribute = null;
		ascending = true;
	}

	/**
	 * True only if every group is empty, so a filter with just a sort or a role still counts as
	 * empty.
	 */
	public boolean isEmpty() {
		for (ConstraintGroup cg : groups)
			if (!cg.isEmpty()) return false;
		return true;
	}

	public boolean hasRole() {
		return role != null;
	}

	/**
	 * Shorthand for eq on the model's key, so id("7") equals eq(type.key, "7").
	 */
	public Filter<T> id(String value) {
		addConstraint(type.key, value, FilterOperator.EQ);
		return this;
	}

	public Filter<T> lt(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.LT);
		return this;
	}

	public Filter<T> le(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.LE);
		return this;
	}

	public Filter<T> eq(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.EQ);
		return this;
	}

	public Filter<T> ne(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.NE);
		return this;
	}

	public Filter<T> ge(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.GE);
		return this;
	}

	public Filter<T> gt(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.GT);
		return this;
	}

	public Filter<T> within(String attribute, String lower, String upper) {
		addRangedConstraint(attribute, lower, upper, FilterOperator.WITHIN);
		return this;
	}

	public Filter<T> notwithin(String attribute, String lower, String upper) {
		addRangedConstraint(attribute, lower, upper, FilterOperator.NOTWITHIN);
		return this;
	}

	public Filter<T> like(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.LIKE);
		return this;
	}

	public Filter<T> unlike(String attribute, String value) {
		addConstraint(attribute, value, FilterOperator.UNLIKE);
		return this;
	}

	/**
	 * Only one sort is kept; a later ascending or descending call replaces both attribute and
	 * direction.
	 */
	public Filter<T> ascending(String attribute) {
		ascending = true;
		sortAttribute = attribute;
		return this;
	}

	public Filter<T> descending(String attribute) {
		ascending = false;
		sortAttribute = attribute;
		return this;
	}

	public Filter<T> role(String role) {
		this.role = role;
		return this;
	}

	public String role() {
		return role;
	}

	public String sortAttribute() {
		return sortAttribute;
	}

	public boolean ascending() {
		return ascending;
	}

	/**
	 * Example: eq(a,x).or().group().eq(b,y) leaves a in the first AND group and puts b in a new OR
	 * group. The flag stays OR for later groups until and() is called.
	 */
	public Filter<T> group() {
		currentGroup = new ConstraintGroup(type, constraintOp);
		groups.add(currentGroup);
		return this;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect this filter.
	 */
	public List<ConstraintGroup> getGroups() {
		return groups;
	}

	private void addConstraint(String attribute, String value, FilterOperator op) {
		currentGroup.addConstraint(attribute, value, op);
	}

	private void addRangedConstraint(String attribute, String lowerValue, String upperValue, FilterOperator op) {
		currentGroup.addRangedConstraint(attribute, lowerValue, upperValue, op);
	}

	public Filter<T> or() {
		constraintOp = false;
		return this;
	}

	public Filter<T> and() {
		constraintOp = true;
		return this;
	}

	public boolean isAnd() {
		return constraintOp;
	}

	public boolean sorts() {
		return sortAttribute != null;
	}

	/**
	 * Restores the constructor's state, keeping the final type.
	 */
	public Filter<T> clear() {
		groups.clear();
		this.role = null;
		this.constraintOp = true;
		this.sortAttribute = null;
		currentGroup = new ConstraintGroup(this.type, true);
		groups.add(this.currentGroup);
		return this;
	}
}
