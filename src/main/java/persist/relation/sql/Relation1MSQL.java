/*
 * Implements a one-to-many relation: a T leads to many U, and a U leads back to a single T. Every
 * call is delegated to a RelationManagerSQL built over the given connection and keyed by the
 * relation class. Methods taking a SessionUser check read or update permission through the access
 * checker before delegating, and throw AccessException on refusal. The overloads without a user,
 * along with countTo and exists, call the manager directly.
 */
package persist.relation.sql;

import java.sql.Connection;
import java.util.Iterator;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.Relation1M;
import persist.relation.RelationManager;

import session.SessionUser;

public class Relation1MSQL<T extends PEntity, U extends PEntity> implements Relation1M<T, U>  {
	protected final RelationManager rm;
	private final Class<? extends Relation1M> relClass;
	protected final AccessChecker checker;

	public <V extends Relation1M> Relation1MSQL(Connection conn, Class<V> relClass){
		this(conn,relClass,AccessChecker.getDefaultChecker());
	}
	
	public <V extends Relation1M> Relation1MSQL(Connection conn, Class<V> relClass, AccessChecker checker){
		// Each instance builds its own manager over conn, and every method below uses it.
		rm = new RelationManagerSQL(conn);
		this.relClass=relClass;
		
		this.checker=checker;
	}
	
	@Override
	public long countTo(T tObj, Filter<U> filter) {
		// Takes no user and makes no permission check; the filter goes to the manager as given.
		return rm.countTo1M(relClass,tObj, filter);
	}

	//Permission functions
	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, SessionUser user) {
		if(checker.hasReadPermission(user, tObj)){
			// Runs only after the read check passes. The same filter object is then handed to the
			// manager, so any restriction the checker places on it applies to the query.
			checker.addFilterPermissions(user, filter);
			return rm.findTo1M(relClass, tObj,filter);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, SessionUser user, int offset, int limit) {
		if(checker.hasReadPermission(user, tObj)){
			checker.addFilterPermissions(user, filter);
			// offset and limit go to the manager unchanged for paging.
			return rm.findTo1M(relClass, tObj,filter,offset,limit);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public T getFrom(U uObj, SessionUser user) {
		if(checker.hasReadPermission(user, uObj))
			return rm.findFrom1M(relClass, uObj);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public void add(T tObj, U uObj, SessionUser user) {
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insert1M(relClass, tObj, uObj);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}

	@Override
	public void remove(U uObj, SessionUser user) {
		// Only the U end is checked, since a U is removed from its single owner without naming the
		// T.
		if(checker.hasUpdatePermission(user, uObj))
			rm.remove1M(relClass, uObj);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}
	
	//No permission functions
	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter) {
		return rm.findTo1M(relClass, tObj,filter);
	}

	@Override
	public Iterator<U> getTo(T tObj, Filter<U> filter, int offset, int limit) {
		return rm.findTo1M(relClass, tObj,filter,offset,limit);
	}
	
	@Override
	public T getFrom(U uObj) {
		return rm.findFrom1M(relClass, uObj);
	}

	@Override
	public void add(T tObj, U uObj) {
		rm.insert1M(relClass, tObj, uObj);		
	}

	@Override
	public void remove(U uObj) {
		rm.remove1M(relClass, uObj);
	}

	@Override
	public boolean exists(T tObj, U uObj) {
		return rm.exists1M(relClass, tObj, uObj);
	}
}
