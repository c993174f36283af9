/*
 * Extends the many-to-many SQL relation with index-aware reads, removals and inserts. Each one is
 * delegated to the inherited relation manager, with the relation class as key. Every operation
 * comes in two forms. One takes a session user and first asks the inherited access checker for
 * read or update permission, throwing AccessException if it is refused. The other goes straight to
 * the manager.
 */
package persist.relation.sql;

import java.sql.Connection;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.entity.PEntity;
import persist.relation.OrderedRelationMM;

import session.SessionUser;

public class OrderedRelationMMSQL<T extends PEntity, U extends PEntity> extends RelationMMSQL<T, U> implements OrderedRelationMM<T, U> {
	/**
	 * Kept here as well because the superclass field is private; it holds the same class object
	 * that is passed to super.
	 */
	private final Class<? extends OrderedRelationMM> relClass;

	public <V extends OrderedRelationMM> OrderedRelationMMSQL(Connection conn, Class<V> relClass){
		// Falls back to the default access checker for the permission-checked methods.
		this(conn, relClass, AccessChecker.getDefaultChecker());
	}
	
	public <V extends OrderedRelationMM> OrderedRelationMMSQL(Connection conn, Class<V> relClass, AccessChecker checker){
		super(conn,relClass,checker);
		this.relClass=relClass;
	}

	//Permission functions
	@Override
	public T getFrom(U uObj, SessionUser user, int index) {
		// Only the uObj end is checked, and the index reaches the manager unchanged, so any range
		// handling for it happens there.
		if(checker.hasReadPermission(user, uObj))
			return rm.findFromMM(relClass, uObj,index);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public U getTo(T tObj, SessionUser user, int index) {
		if(checker.hasReadPermission(user, tObj))
			return rm.findToMM(relClass, tObj,index);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public void removeFrom(U uObj, SessionUser user, int index) {
		if(checker.hasUpdatePermission(user, uObj))
			rm.removeFromMM(relClass,uObj,index);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}

	@Override
	public void removeTo(T tObj, SessionUser user, int index) {
		if(checker.hasUpdatePermission(user, tObj))
			rm.removeToMM(relClass, tObj, index);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());

	}

	@Override
	public void add(T tObj, U uObj, int index, SessionUser user) {
		// Both ends need update permission; && stops at the first refusal, so uObj is not checked
		// when tObj fails.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insertMM(relClass, tObj, uObj, index);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());

	}

	//No permission functions
	@Override
	public T getFrom(U uObj, int index) {
		// Unchecked variant: there is no access checker call, so callers must do any permission
		// check themselves.
		return rm.findFromMM(relClass, uObj,index);
	}

	@Override
	public U getTo(T tObj, int index) {
		return rm.findToMM(relClass, tObj,index);
	}

	@Override
	public void removeFrom(U uObj, int index) {
		rm.removeFromMM(relClass,uObj,index);
	}

	@Override
	public void removeTo(T tObj, int index) {
		rm.removeToMM(relClass, tObj, index);
	}

	@Override
	public void add(T tObj, U uObj, int index) {
		rm.insertMM(relClass, tObj, uObj, index);
	}
}
