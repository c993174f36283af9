/*
 * Reads and changes a one-to-many relation whose many side is held in indexed positions. Every
 * query goes to the manager `rm` inherited from Relation1MSQL, with the inherited `checker`. Each
 * operation has a plain form that calls the manager directly. It also has a form that first asks
 * the checker about a session user and throws AccessException naming the relation class when
 * refused.
 */
package persist.relation.sql;

import java.sql.Connection;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.access.DefaultAccessChecker;
import persist.entity.PEntity;
import persist.relation.OrderedRelation1M;

import session.SessionUser;

public class OrderedRelation1MSQL<T extends PEntity, U extends PEntity> extends Relation1MSQL<T, U> implements OrderedRelation1M<T, U> {
	/**
	 * Kept with the ordered type so that every manager call below is keyed by the concrete
	 * relation class given to the constructor.
	 */
	private final Class<? extends OrderedRelation1M> relClass;

	public <V extends OrderedRelation1M> OrderedRelation1MSQL(Connection conn, Class<V> relClass){
		this(conn, relClass, new DefaultAccessChecker());
	}
	
	public <V extends OrderedRelation1M> OrderedRelation1MSQL(Connection conn, Class<V> relClass, AccessChecker checker){
		super(conn,relClass,checker);
		this.relClass=relClass;
	}

	@Override
	public U getTo(T tObj, int index) {
		return rm.findTo1M(relClass, tObj,index);
	}

	@Override
	public void remove(T tObj, int index) {
		rm.remove1M(relClass,tObj,index);
	}

	@Override
	public void add(T tObj, U uObj, int index) {
		rm.insert1M(relClass, tObj, uObj, index);
	}

	@Override
	public U getTo(T tObj, SessionUser user, int index) {
		// Reading needs permission only on tObj, the entity the lookup starts from.
		if(checker.hasReadPermission(user, tObj))
			return rm.findTo1M(relClass, tObj,index);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public void remove(T tObj, SessionUser user, int index) {
		if(checker.hasUpdatePermission(user, tObj))
			rm.remove1M(relClass,tObj,index);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}

	@Override
	public void add(T tObj, U uObj, int index, SessionUser user) {
		// Adding needs update permission on both entities; the && skips the uObj check once tObj
		// is refused.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insert1M(relClass, tObj, uObj, index);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}
}
