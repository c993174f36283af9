/*
 * Tests the query layer on three seeded users: ann (karma 3), bob (5, admin) and cy (1,
 * moderator). Filters, or-groups, sorting and paging go through EntityManagerSQL. Update, delete
 * and multi-type selects go through QueryBuilderSQL. Relation traversals reach down to
 * SQLQueryEngine's raw SQL, and entities are also read from JSON-style maps. The one test that
 * adds users deletes them again, keeping the name lists elsewhere exact.
 */
package persist.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import persist.TestSchema;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.query.filter.Filter;
import persist.query.json.PersistenceIteratorJSON;
import persist.query.json.QueryResultJSON;
import persist.query.sql.QueryBuilderSQL;
import persist.query.sql.util.SQLQueryEngine;
import persist.query.sql.util.Traversal;
import persist.relation.PRelation;
import persist.util.PersistenceUtil;
import persist.util.StringUtil;
import test.model.ent.BClip;
import test.model.ent.BPost;
import test.model.ent.BTag;
import test.model.ent.BUser;
import test.model.ent.impl.BClipImpl;
import test.model.ent.impl.BPostImpl;
import test.model.ent.impl.BTagImpl;
import test.model.ent.impl.BUserImpl;
import test.model.rel.BClipfeaturesBUser;
import test.model.rel.BPosttaggedBTag;
import test.model.rel.BUserwritesBPost;
import test.model.rel.impl.BClipfeaturesBUserImpl;
import test.model.rel.impl.BPosttaggedBTagImpl;

public class QueryTest extends TestSchema {

    private static EntityManagerSQL em;
    private static QueryBuilder qb;

    @BeforeClass
    public static void setUp() throws Exception {
        em = new EntityManagerSQL(conn);
        qb = new QueryBuilderSQL(conn);
        em.add(new BUserImpl("ann", 3, false, BUser.Role.MEMBER));
        em.add(new BUserImpl("bob", 5, true, BUser.Role.MEMBER));
        em.add(new BUserImpl("cy", 1, false, BUser.Role.MODERATOR));
    }

    private static List<String> names(Iterator<BUser> it) {
        List<String> l = new ArrayList<>();
        it.forEachRemaining(u -> l.add(u.getName()));
        return l;
    }

    private static Filter<BUser> users() {
        return new Filter<>(BUser.class);
    }

    @Test
    public void negatedFilters() {
        // Bounds go in as strings; 2 to 4 holds only ann's karma 3, so the negation leaves bob and
        // cy.
        assertEquals(List.of("bob", "cy"), names(em.get(users().notwithin("karma", "2", "4"))));
        assertEquals(List.of("ann"), names(em.get(users().within("karma", "2", "4"))));
        // * acts as a wildcard: a* matches only ann.
        assertEquals(List.of("bob", "cy"), names(em.get(users().unlike("name", "a*"))));
        assertEquals(List.of("ann"), names(em.get(users().like("name", "a*"))));
    }

    @Test
    public void orGroupsSortingAndPaging() {
        // Reads as name = ann OR (role = MODERATOR), sorted by karma descending: ann (3) before cy
        // (1).
        Filter<BUser> either = users().eq("name", "ann").or().group().eq("role", "MODERATOR").descending("karma");
        assertEquals(List.of("ann", "cy"), names(em.get(either)));
        // Offset 1 with up to 5 rows skips ann and leaves cy.
        assertEquals(List.of("cy"), names(em.get(either, 1, 5)));
        assertEquals(List.of("bob", "ann", "cy"), names(em.get(users().descending("karma"))));
        // Successive conditions are joined by AND: karma above 3 and admin leaves only bob.
        assertEquals(List.of("bob"), names(em.get(users().gt("karma", "3").eq("admin", "true"))));
        assertEquals(List.of("ann"), names(em.get(users().ge("karma", "2").le("karma", "4"))));
        // role("u") ties the filter to the alias given in select; karma at most 3 matches ann and
        // cy.
        assertEquals(2, qb.select(BUser.class, "u").where(users().role("u").le("karma", "3")).count());
    }

    @Test
    public void updateAndDeleteByFilter() {
        em.add(new BUserImpl("dee", 7, false, BUser.Role.MEMBER));
        qb.update(BUser.class).set("karma", "8").set("name", "dee's").where(users().eq("name", "dee")).execute();
        assertEquals(List.of("dee's"), names(em.get(users().eq("karma", "8"))));
        BUser eve = new BUserImpl("eve", 8, false, BUser.Role.MEMBER);
        em.add(eve);
        Delete delete = qb.delete();
        // One Delete is reused for two statements, first by entity, then by filter.
        delete.entity(eve).execute();
        delete.entity(users().eq("name", "dee's")).execute();
        // Both dee's, raised to karma 8, and eve, added with 8, must be gone.
        assertEquals(0, em.count(users().eq("karma", "8")));
    }

    @Test
    public void failedQueriesThrow() {
        Filter<BUser> wrongType = users().eq("karma", "many");
        // The filter builds although "many" is not a number; the error shows only when the query
        // runs, for get and for count.
        assertThrows(QueryException.class, () -> em.get(wrongType));
        assertThrows(QueryException.class, () -> em.count(wrongType));
    }

    @Test(expected = QueryException.class)
    public void unknownAttribute() {
        // An unknown attribute is rejected while the filter is built, before any query runs.
        users().eq("colour", "red");
    }

    @Test
    public void multiSelectYieldsPairs() {
        em.add(new BTagImpl("x"));
        // Selecting two types yields arrays with one entity per type, in the order the types were
        // given.
        Iterator<PEntity[]> pairs = qb.select(BUser.class, BTag.class).listResults();
        assertTrue(pairs.hasNext());
        PEntity[] pair = pairs.next();
        assertTrue(pair[0] instanceof BUser);
        assertEquals("x", ((BTag) pair[1]).getLabel());
    }

    private static BPost post(String title, String writer) {
        BPost p = new BPostImpl(title, "", new Date(), 0, 0, (short) 0, null);
        em.add(p, Map.of(BUserwritesBPost.class, em.get(users().eq("name", writer)).next()));
        return p;
    }

    private static BTag tag(String label) {
        BTag t = new BTagImpl(label);
        em.add(t);
        return t;
    }

    private static List<String> labels(Iterator<BTag> it) {
        List<String> l = new ArrayList<>();
        it.forEachRemaining(t -> l.add(t.getLabel()));
        return l;
    }

    /**
     * Skips the builder: it fixes one end of a relation traversal plus index 0 and runs the SQL
     * that SQLQueryEngine produces. It returns the first column of the first row, which callers
     * compare with an id, and fails if no row comes back.
     */
    private static <T extends PEntity> long firstAtIndexZero(Class<T> type, Class<? extends PRelation> relation, PEntity from, PEntity to) throws SQLException {
        SQLQueryEngine<T> qe = new SQLQueryEngine<>(type);
        Traversal traversal = qe.addTraversal(ModelIndex.getRelation(relation));
        if (from != null) {
            traversal.setFrom(from);
        } else {
            traversal.setTo(to);
        }
        traversal.setIndex(0);
        ResultSet rs = PersistenceUtil.queryDB(conn, qe.getQuery());
        assertTrue(rs.next());
        return rs.getLong(1);
    }

    @Test
    public void manyToManyTraversalsAndDistinctCounts() throws SQLException {
        // p and q are ann's and r is bob's; the tags then link p to red and blue, q to red, and r
        // to green.
        BPost p = post("p", "ann"), q = post("q", "ann"), r = post("r", "bob");
        BTag red = tag("red"), blue = tag("blue"), green = tag("green");
        BPosttaggedBTag tagged = new BPosttaggedBTagImpl(conn);
        tagged.add(p, red);
        tagged.add(p, blue);
        tagged.add(q, red);
        tagged.add(r, green);
        // Red is linked from two posts, but distinct lists it once.
        assertEquals(List.of("red", "blue", "green"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).distinct().listResults()));
        BUser ann = em.get(users().eq("name", "ann")).next();
        // Ann's posts p and q reach red, blue and red again, yet the expected list holds red once.
        assertEquals(List.of("red", "blue"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).traverseFrom(BUserwritesBPost.class, ann).listResults()));
        // The where filter applies to BPost, the type crossed on the way, so only q's tag red
        // remains.
        assertEquals(List.of("red"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).where(new Filter<>(BPost.class).eq("title", "q")).listResults()));

        Select<BUser> writers = qb.select(BUser.class).traverse(BUserwritesBPost.class).distinct();
        assertEquals(List.of("ann", "bob"), names(writers.listResults()));
        // The count matches the two distinct writers, not the three posts.
        assertEquals(2, writers.count());

        // a traversal with both an endpoint and an index
        BClip clip = new BClipImpl(3, "http://x/c");
        em.add(clip);
        new BClipfeaturesBUserImpl(conn).add(clip, ann);
        // Each call fixes one end and expects the first linked entity: p among the posts tagged
        // red, p among ann's posts, and the clip featuring ann.
        assertEquals(p.getId(), firstAtIndexZero(BPost.class, BPosttaggedBTag.class, null, red));
        assertEquals(p.getId(), firstAtIndexZero(BPost.class, BUserwritesBPost.class, ann, null));
        assertEquals(clip.getId(), firstAtIndexZero(BClip.class, BClipfeaturesBUser.class, null, ann));
    }

    @Test
    public void entitiesFromJson() {
        Map<String, Object> user = new HashMap<>(Map.of("userId", 7, "name", "eve", "karma", 2, "admin", true, "role", "MODERATOR"));
        Date published = new Date(1700000000123L);
        Map<String, Object> post = new HashMap<>(Map.of("postId", "9", "title", "t", "body", "b", "published", StringUtil.formatDate(published),
                "views", 1, "rating", 1.5, "priority", 2, "cover", "xy"));

        // The id comes from the key userId, and role and admin are converted from their map
        // values.
        BUser eve = new PersistenceIteratorJSON<BUser>(new QueryResultJSON(List.of(user), ModelIndex.getEntity(BUser.class))).next();
        assertEquals(7, eve.getId());
        assertEquals(BUser.Role.MODERATOR, eve.getRole());
        assertTrue(eve.isAdmin());
        Map<String, Object> bare = new HashMap<>(post);
        bare.put("cover", null);
        // Rows are read in list order: first the copy with a null cover, then the original.
        Iterator<BPost> posts = new PersistenceIteratorJSON<BPost>(new QueryResultJSON(List.of(bare, post), ModelIndex.getEntity(BPost.class)));
        assertNull(posts.next().getCover());
        BPost got = posts.next();
        assertEquals(published, got.getPublished());
        assertEquals(1.5f, got.getRating(), 0);

        Map<String, Object> boss = new HashMap<>(user);
        boss.put("role", "BOSS");
        Iterator<BUser> rest = new PersistenceIteratorJSON<BUser>(new QueryResultJSON(List.of(boss, user), ModelIndex.getEntity(BUser.class)));
        // An unknown enum name fails as QueryException already in hasNext, before next is called.
        assertThrows(QueryException.class, rest::hasNext);
    }
}
