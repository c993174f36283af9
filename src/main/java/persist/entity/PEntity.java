/*
 * Contract for persisted entities: a long identifier with getter and setter.
 */
package persist.entity;

public interface PEntity {

    public long getId();

    public void setId(long id);
}
