/*
 * Reads and changes a many-to-one relation in which each many-side entity uObj reaches a
 * positioned entry by index. Calls go to the inherited manager `rm`, and permission checks go to
 * the inherited `checker`. Each operation has a plain form and a session-user form. The
 * session-user form checks permission first and throws AccessException naming the relation class
 * when refused.
 */
package persist.relation.sql;

import java.sql.Connection;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.access.DefaultAccessChecker;
import persist.entity.PEntity;
import persist.relation.OrderedRelationM1;

import session.SessionUser;

public class OrderedRelationM1SQL<T extends PEntity, U extends PEntity> extends RelationM1SQL<T, U> implements OrderedRelationM1<T, U> {
	/**
	 * Kept with the ordered type so that every manager call below is keyed by the concrete
	 * relation class given to the constructor.
	 */
	private final Class<? extends OrderedRelationM1> relClass;

	public <V extends OrderedRelationM1> OrderedRelationM1SQL(Connection conn, Class<V> relClass){
		this(conn, relClass, new DefaultAccessChecker());
	}
	
	public <V extends OrderedRelationM1> OrderedRelationM1SQL(Connection conn, Class<V> relClass, AccessChecker checker){
		super(conn,relClass,checker);
		this.relClass=relClass;
	}

	@Override
	public T getFrom(U uObj, int index) {
		return rm.findFromM1(relClass, uObj,index);
	}

	@Override
	public void remove(U uObj, int index) {
		rm.removeM1(relClass,uObj,index);
	}

	@Override
	public void add(T tObj, U uObj, int index) {
		rm.insertM1(relClass, tObj, uObj, index);
	}

	//Permission functions
	@Override
	public T getFrom(U uObj, SessionUser user, int index) {
		// Only uObj is checked, because the lookup starts from it; the returned T is not checked.
		if(checker.hasReadPermission(user, uObj))
			return rm.findFromM1(relClass, uObj, index);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public void remove(U uObj, SessionUser user, int index) {
		// Removal is addressed by uObj and index alone, so only uObj's update permission is
		// checked, not that of the entity stored at that position.
		if(checker.hasUpdatePermission(user, uObj))
			rm.removeM1(relClass, uObj, index);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
		
	}

	@Override
	public void add(T tObj, U uObj, int index, SessionUser user) {
		// Both ends need update permission; if tObj is refused, uObj is never checked.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insertM1(relClass, tObj, uObj, index);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}
}
