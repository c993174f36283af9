/*
 * Implements a many-to-many relation in which both directions return iterators: T to many U
 * through getTo, and U to many T through getFrom. Every operation is a one-line delegation to a
 * RelationManagerSQL created over the given connection and keyed by the relation class. Methods
 * taking a SessionUser first ask the access checker for permission, throwing AccessException when
 * it is refused. Reads need read permission on the starting object, while add and remove need
 * update permission on both objects. The user-less overloads and the count and exists methods go
 * straight to the manager.
 */
package persist.relation.sql;

import java.sql.Connection;
import java.util.Iterator;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.RelationMM;
import persist.relation.RelationManager;

import session.SessionUser;

public class RelationMMSQL<T extends PEntity, U extends PEntity> implements RelationMM<T, U> {
	
	/**
	 * Protected so that subclasses such as the ordered variant call the same manager.
	 */
	protected final RelationManager rm;
	private final Class<? extends RelationMM> relClass;
	protected final AccessChecker checker;

	public <V extends RelationMM> RelationMMSQL(Connection conn, Class<V> relClass){
		// The two-argument form uses the default access checker.
		this(conn,relClass,AccessChecker.getDefaultChecker());
	}
	
	public <V extends RelationMM> RelationMMSQL(Connection conn, Class<V> relClass, AccessChecker checker){
		rm = new RelationManagerSQL(conn);
		this.relClass=relClass;
		
		this.checker=checker;
	}

	@Override
	public long countTo(T tObj, Filter<U> filter) {
		// Counts take no user and make no permission check.
		return rm.countToMM(relClass, tObj, filter);
	}

	@Override
	public long countFrom(U uObj, Filter<T> filter) {
		return rm.countFromMM(relClass, uObj, filter);
	}
	
	//Permission methods
	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, SessionUser user) {
		if(checker.hasReadPermission(user, tObj)){
			// The checker sees the filter before the query, and the same object is passed to the
			// manager, so any restriction it adds applies to the results.
			checker.addFilterPermissions(user, filter);
			return rm.findToMM(relClass, tObj,filter);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());		
	}
	
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, SessionUser user) {
		if(checker.hasReadPermission(user, uObj)){
			checker.addFilterPermissions(user, filter);
			return rm.findFromMM(relClass, uObj,filter);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());		
	}

	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, SessionUser user, int offset, int limit) {
		if(checker.hasReadPermission(user, tObj)){
			checker.addFilterPermissions(user, filter);
			return rm.findToMM(relClass, tObj,filter,offset,limit);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, SessionUser user, int offset, int limit) {
		if(checker.hasReadPermission(user, uObj)){
			checker.addFilterPermissions(user, filter);
			return rm.findFromMM(relClass, uObj,filter,offset,limit);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public void add(T tObj, U uObj, SessionUser user) {
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insertMM(relClass, tObj, uObj);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}

	@Override
	public void remove(T tObj, U uObj, SessionUser user) {
		// Unlike the one-sided relations, removing a many-to-many link names both ends, so both
		// need update permission.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.removeMM(relClass, tObj, uObj);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}

	//No permission methods
	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter) {
		return rm.findToMM(relClass, tObj,filter);
	}

	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter) {
		return rm.findFromMM(relClass, uObj,filter);
	}

	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, int offset, int limit) {
		// offset and limit are passed through for paging with no checks here.
		return rm.findToMM(relClass, tObj,filter,offset,limit);
	}

	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, int offset, int limit) {
		return rm.findFromMM(relClass, uObj,filter,offset,limit);
	}
	
	@Override
	public void add(T tObj, U uObj) {
		rm.insertMM(relClass, tObj, uObj);
	}

	@Override
	public void remove(T tObj, U uObj) {
		rm.removeMM(relClass, tObj, uObj);
	}
	
	@Override
	public boolean exists(T tObj, U uObj) {
		return rm.existsMM(relClass, tObj, uObj);
	}
}
