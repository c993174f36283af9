/*
 * Declares storing, updating, fetching, counting and deleting of entities by id, by class or by
 * Filter. The multi-result reads return an Iterator, and the paged forms take an offset and limit.
 */
package persist.entity.manage;

import java.util.Iterator;
import java.util.Map;

import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.PRelation;

/**
 * Main interface for persisting, removing, retrieving components
 */
public interface EntityManager {

    public <T extends PEntity> void add(T entity);

    /**
     * Each entry pairs a relation class with the related entity, used to fill in foreign keys when
     * inserting.
     */
    public <T extends PEntity> void add(T entity,
            Map<Class<? extends PRelation>, PEntity> foreignKeys);

    public <T extends PEntity> void update(T entity);

    public <T extends PEntity> T get(long id, Class<T> type);

    public <T extends PEntity> Iterator<T> get(Filter<T> filter);

    public <T extends PEntity> Iterator<T> get(Class<T> type);

    public <T extends PEntity> Iterator<T> get(Filter<T> filter, int offset, int limit);

    public <T extends PEntity> Iterator<T> get(Class<T> type, int offset, int limit);

    public <T extends PEntity> long count(Filter<T> filter);

    public <T extends PEntity> void remove(T entity);

    public <T extends PEntity> void remove(long id, Class<T> type);

    public <T extends PEntity> void remove(Filter<T> filter);
}
