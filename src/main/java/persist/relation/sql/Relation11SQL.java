/*
 * Reads and changes a one-to-one relation between T and U. Each instance builds its own
 * RelationManagerSQL over the given connection and uses it for every query. Lookups, adds and
 * removals each come in a plain form and a session-user form. The session-user form consults the
 * access checker first and throws AccessException naming the relation class when refused. The
 * exists check has only a plain form.
 */
package persist.relation.sql;

import java.sql.Connection;

import persist.access.AccessChecker;
import persist.access.AccessException;
import persist.entity.PEntity;
import persist.relation.Relation11;
import persist.relation.RelationManager;

import session.SessionUser;

public class Relation11SQL<T extends PEntity, U extends PEntity> implements Relation11<T, U>  {
	private final RelationManager rm;
	private final Class<? extends Relation11> relClass;
	private final AccessChecker checker;

	public <V extends Relation11> Relation11SQL(Connection conn, Class<V> relClass){
		// Without an explicit checker, the one returned by AccessChecker.getDefaultChecker() is
		// used.
		this(conn,relClass,AccessChecker.getDefaultChecker());
	}
	
	public <V extends Relation11> Relation11SQL(Connection conn, Class<V> relClass, AccessChecker checker){
		// A new manager is created per instance, so no manager is shared between relation objects.
		rm = new RelationManagerSQL(conn);
		this.relClass=relClass;
		
		this.checker=checker;
	}
	
	//Permission methods
	@Override
	public T getFrom(U uObj, SessionUser user) {
		// Only uObj, the side the lookup starts from, needs read permission.
		if(checker.hasReadPermission(user, uObj))
			return rm.findFrom11(relClass, uObj);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public U getTo(T tObj, SessionUser user) {
		// Only tObj, the side the lookup starts from, needs read permission.
		if(checker.hasReadPermission(user, tObj))
			return rm.findTo11(relClass, tObj);
		else throw new AccessException("Permission denied to read on relation "+relClass.getSimpleName());
	}

	@Override
	public void add(T tObj, U uObj, SessionUser user) {
		// Both entities need update permission; the && stops at the first refusal.
		if(checker.hasUpdatePermission(user, tObj) && checker.hasUpdatePermission(user, uObj))
			rm.insert11(relClass, tObj, uObj);
		else throw new AccessException("Permission denied to add relation "+relClass.getSimpleName());
	}

	@Override
	public void remove(T tObj, SessionUser user) {
		// Removal is addressed by tObj alone, so only tObj's update permission is checked.
		if(checker.hasUpdatePermission(user, tObj))
			rm.remove11(relClass, tObj);
		else throw new AccessException("Permission denied to remove relation "+relClass.getSimpleName());
	}

	//No permission methods
	@Override
	public T getFrom(U uObj) {
		return rm.findFrom11(relClass, uObj);
	}

	@Override
	public U getTo(T tObj) {
		return rm.findTo11(relClass, tObj);
	}

	@Override
	public void add(T tObj, U uObj) {
		rm.insert11(relClass, tObj, uObj);		
	}

	@Override
	public void remove(T tObj) {
		rm.remove11(relClass, tObj);
	}
	
	@Override
	public boolean exists(T tObj, U uObj) {
		// No permission is checked here, because there is no session-user form of exists.
		return rm.exists11(relClass, tObj, uObj);
	}
}
