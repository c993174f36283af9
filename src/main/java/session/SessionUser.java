/*
 * Declares SessionUser as an interface that adds no members to PEntity.
 */
package session;

import persist.entity.PEntity;

public interface SessionUser extends PEntity {

}
