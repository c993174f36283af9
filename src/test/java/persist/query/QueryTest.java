package persist.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import persist.util.StringUtil;
import test.model.ent.BPost;
import test.model.ent.BTag;
import test.model.ent.BUser;
import test.model.ent.impl.BPostImpl;
import test.model.ent.impl.BTagImpl;
import test.model.ent.impl.BUserImpl;
import test.model.rel.BPosttaggedBTag;
import test.model.rel.BUserwritesBPost;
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
        assertEquals(List.of("bob", "cy"), names(em.get(users().notwithin("karma", "2", "4"))));
        assertEquals(List.of("ann"), names(em.get(users().within("karma", "2", "4"))));
        assertEquals(List.of("bob", "cy"), names(em.get(users().unlike("name", "a*"))));
        assertEquals(List.of("ann"), names(em.get(users().like("name", "a*"))));
    }

    @Test
    public void orGroupsSortingAndPaging() {
        Filter<BUser> either = users().eq("name", "ann").or().group().eq("role", "MODERATOR").descending("karma");
        assertEquals(List.of("ann", "cy"), names(em.get(either)));
        assertEquals(List.of("cy"), names(em.get(either, 1, 5)));
        assertEquals(List.of("bob", "ann", "cy"), names(em.get(users().descending("karma"))));
        assertEquals(List.of("bob"), names(em.get(users().gt("karma", "3").eq("admin", "true"))));
        assertEquals(2, qb.select(BUser.class, "u").where(users().role("u").le("karma", "3")).count());
    }

    @Test
    public void updateAndDeleteByFilter() {
        em.add(new BUserImpl("dee", 7, false, BUser.Role.MEMBER));
        qb.update(BUser.class).set("karma", "8").where(users().eq("name", "dee")).execute();
        assertEquals(List.of("dee"), names(em.get(users().eq("karma", "8"))));
        qb.delete().entity(users().eq("name", "dee")).execute();
        assertEquals(0, em.count(users().eq("name", "dee")));
    }

    @Test(expected = QueryException.class)
    public void unknownAttribute() {
        users().eq("colour", "red");
    }

    @Test
    public void multiSelectYieldsPairs() {
        em.add(new BTagImpl("x"));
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

    @Test
    public void manyToManyTraversalsAndDistinctCounts() {
        BPost p = post("p", "ann"), q = post("q", "ann"), r = post("r", "bob");
        BTag red = tag("red"), blue = tag("blue"), green = tag("green");
        BPosttaggedBTag tagged = new BPosttaggedBTagImpl(conn);
        tagged.add(p, red);
        tagged.add(p, blue);
        tagged.add(q, red);
        tagged.add(r, green);
        assertEquals(List.of("red", "blue", "green"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).distinct().listResults()));
        BUser ann = em.get(users().eq("name", "ann")).next();
        assertEquals(List.of("red", "blue"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).traverseFrom(BUserwritesBPost.class, ann).listResults()));
        assertEquals(List.of("red"), labels(qb.select(BTag.class).traverse(BPosttaggedBTag.class).where(new Filter<>(BPost.class).eq("title", "q")).listResults()));

        Select<BUser> writers = qb.select(BUser.class).traverse(BUserwritesBPost.class).distinct();
        assertEquals(List.of("ann", "bob"), names(writers.listResults()));
        assertEquals(2, writers.count());
    }

    @Test
    public void entitiesFromJson() {
        Map<String, Object> user = new HashMap<>(Map.of("userId", 7, "name", "eve", "karma", 2, "admin", true, "role", "MODERATOR"));
        Date published = new Date(1700000000123L);
        Map<String, Object> post = new HashMap<>(Map.of("postId", "9", "title", "t", "body", "b", "published", StringUtil.formatDate(published),
                "views", 1, "rating", 1.5, "priority", 2, "cover", "xy"));

        BUser eve = new PersistenceIteratorJSON<BUser>(new QueryResultJSON(List.of(user), ModelIndex.getEntity(BUser.class))).next();
        assertEquals(7, eve.getId());
        assertEquals(BUser.Role.MODERATOR, eve.getRole());
        assertTrue(eve.isAdmin());
        Map<String, Object> bare = new HashMap<>(post);
        bare.put("cover", null);
        Iterator<BPost> posts = new PersistenceIteratorJSON<BPost>(new QueryResultJSON(List.of(bare, post), ModelIndex.getEntity(BPost.class)));
        assertNull(posts.next().getCover());
        BPost got = posts.next();
        assertEquals(published, got.getPublished());
        assertEquals(1.5f, got.getRating(), 0);
    }
}
