/*
 * Implements a many-to-one relation: many T point to one U. So getFrom yields an iterator of T for
 * a U, while getTo yields the single U of a T. Each call is delegated to a RelationManagerSQL over
 * the given connection, keyed by the relation class. Overloads with a SessionUser check read or
 * update permission through the access checker first and throw AccessException when it is refused.
 * The rest, countFrom and exists included, skip the check.
 */
package persist.relation.sql;

import java.sql.Connection;
import java.util.Iterator;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.RelationM1;
import persist.relation.RelationManager;

import session.SessionUser;

public class RelationM1SQL<T extends PEntity, U extends PEntity> implements RelationM1<T, U> {
	protected final RelationManager rm;
	private final Class<? extends RelationM1> relClass;
	protected final AccessChecker checker;

	public <V extends RelationM1> RelationM1SQL(Connection conn, Class<V> relClass){
		this(conn,relClass,AccessChecker.getDefaultChecker());
	}
	
	public <V extends RelationM1> RelationM1SQL(Connection conn, Class<V> relClass, AccessChecker checker){
		// Each instance builds its own manager over conn, and every method below uses it.
		rm = new RelationManagerSQL(conn);
		this.relClass=relClass;
		
		this.checker=checker;
	}
	
	@Override
	public long countFrom(U uObj, Filter<T> filter) {
		return rm.countFromM1(relClass,uObj,filter);
	}

	//Permission functions
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, SessionUser user) {
		if(checker.hasReadPermission(user, uObj)){
			// The caller's filter gets the permission restrictions after the read check on uObj
			// and before the query, which receives that same filter.
			checker.addFilterPermissions(user, filter);
			return rm.findFromM1(relClass, uObj, filter);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, SessionUser user, int offset, int limit) {
		if(checker.hasReadPermission(user, uObj)){
			checker.addFilterPermissions(user, filter);
			return rm.findFromM1(relClass, uObj, filter, offset, limit);
		}
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public U getTo(T tObj, SessionUser user) {
		if(checker.hasReadPermission(user, tObj))
			return rm.findToM1(relClass, tObj);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}
	
	@Override
	public void add(T tObj, U uObj, SessionUser user) {
		// Needs update permission on both objects; tObj is checked first, and && skips uObj when
		// that check fails.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insertM1(relClass, tObj, uObj);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}
	
	@Override
	public void remove(T tObj, SessionUser user) {
		// Removal is keyed by the T alone, so only its update permission is checked.
		if(checker.hasUpdatePermission(user, tObj))
			rm.removeM1(relClass, tObj);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}
	
	//No permission functions
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter) {
		return rm.findFromM1(relClass, uObj, filter);
	}
	
	@Override
	public Iterator<T> getFrom(U uObj, Filter<T> filter, int offset, int limit) {
		return rm.findFromM1(relClass, uObj, filter, offset, limit);
	}
	
	@Override
	public U getTo(T tObj) {
		return rm.findToM1(relClass, tObj);
	}
	
	@Override
	public void add(T tObj, U uObj) {
		rm.insertM1(relClass, tObj, uObj);		
	}
	
	@Override
	public void remove(T tObj) {
		rm.removeM1(relClass, tObj);
	}
	
	@Override
	public boolean exists(T tObj, U uObj) {
		// The existence test makes no permission check.
		return rm.existsM1(relClass, tObj, uObj);
	}
}
