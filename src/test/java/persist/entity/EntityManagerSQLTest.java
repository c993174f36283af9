/*
 * Exercises EntityManagerSQL on the schema TestSchema loads: entities are added, read back by id
 * or Filter, updated, counted and removed, checking that stored values survive the round trip. All
 * tests share one manager and the same tables, so totals such as the tag count below assume no
 * other test here adds tags.
 */
package persist.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import persist.TestSchema;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.query.filter.Filter;
import test.model.ent.BPhoto;
import test.model.ent.BPost;
import test.model.ent.BTag;
import test.model.ent.BUser;
import test.model.ent.impl.BPhotoImpl;
import test.model.ent.impl.BPostImpl;
import test.model.ent.impl.BTagImpl;
import test.model.ent.impl.BUserImpl;
import test.model.rel.BUserwritesBPost;
import test.model.rel.impl.BUserwritesBPostImpl;

public class EntityManagerSQLTest extends TestSchema {

    private static EntityManagerSQL em;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs after TestSchema.loadSchema, since JUnit runs a superclass's @BeforeClass methods
        // first, so conn is already open.
        em = new EntityManagerSQL(conn);
    }

    static <T> List<T> list(Iterator<T> it) {
        List<T> l = new ArrayList<>();
        it.forEachRemaining(l::add);
        return l;
    }

    @Test
    public void userWithEnumBooleanAndQuote() {
        // The apostrophe must survive the insert and also the string comparison in the name filter
        // below.
        BUser bob = new BUserImpl("bob's", 3, true, BUser.Role.MODERATOR);
        em.add(bob);
        // add writes the generated id back onto the same object, and the later lookups rely on it.
        assertTrue(bob.getId() > 0);

        BUser got = em.get(bob.getId(), BUser.class);
        assertEquals("bob's", got.getName());
        assertEquals(3, got.getKarma());
        assertTrue(got.isAdmin());
        assertEquals(BUser.Role.MODERATOR, got.getRole());
        assertEquals(bob.getId(), list(em.get(new Filter<>(BUser.class).eq("name", "bob's"))).get(0).getId());

        got.setKarma(9);
        got.setAdmin(false);
        em.update(got);
        got = em.get(bob.getId(), BUser.class);
        assertEquals(9, got.getKarma());
        assertFalse(got.isAdmin());
        // The id filter takes its value as a string, hence the concatenation with an empty string.
        assertEquals(1, em.count(new Filter<>(BUser.class).id(bob.getId() + "")));

        em.remove(got);
        assertNull(em.get(bob.getId(), BUser.class));
    }

    @Test
    public void postWithEveryTypeAndRequiredOneToMany() {
        BUser ann = new BUserImpl("ann", 1, false, BUser.Role.MEMBER);
        em.add(ann);
        Date published = new Date(1700000000123L);
        // 12345678901 exceeds the int maximum 2147483647, so views needs a 64-bit column; the
        // cover bytes span 0, 1 and 255, held as -1 in a signed Java byte.
        BPost post = new BPostImpl("Hello", "it's a body", published, 12345678901L, 4.5f, (short) 2, new byte[] {0, 1, (byte) 255});
        // The map names the writer that is linked to the post in the same add call.
        em.add(post, Map.of(BUserwritesBPost.class, ann));

        BPost got = em.get(post.getId(), BPost.class);
        assertEquals("Hello", got.getTitle());
        assertEquals("it's a body", got.getBody());
        // Date.equals compares milliseconds, so the 123 ms part must survive storage.
        assertEquals(published, got.getPublished());
        assertEquals(12345678901L, got.getViews());
        // 4.5 is exact in binary floating point, so a delta of 0 suffices.
        assertEquals(4.5f, got.getRating(), 0);
        assertEquals(2, got.getPriority());
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, got.getCover());

        BUserwritesBPost writes = new BUserwritesBPostImpl(conn);
        assertEquals(ann.getId(), writes.getFrom(got).getId());
        assertEquals(post.getId(), list(writes.getTo(ann, null)).get(0).getId());
        assertEquals(1, writes.countTo(ann, null));
    }

    @Test
    public void childOfAbstractParent() {
        BPhoto cat = new BPhotoImpl("cat", "http://x/cat.png");
        em.add(cat);
        BPhoto got = em.get(cat.getId(), BPhoto.class);
        assertEquals("cat", got.getCaption());
        assertEquals("http://x/cat.png", got.getUrl());

        got.setUrl("http://x/cat2.png");
        em.update(got);
        assertEquals(1, em.count(new Filter<>(BPhoto.class).eq("url", "http://x/cat2.png")));

        // Removal by id and class needs no loaded entity; the count by caption then confirms the
        // row is gone.
        em.remove(cat.getId(), BPhoto.class);
        assertEquals(0, em.count(new Filter<>(BPhoto.class).eq("caption", "cat")));
    }

    @Test
    public void pagesAndFilters() {
        for (String label : new String[] {"a", "b", "c"}) {
            em.add(new BTagImpl(label));
        }
        // The numbers are offset and count: skipping one of a, b, c and taking one yields b, in
        // insertion order.
        List<BTag> page = list(em.get(BTag.class, 1, 1));
        assertEquals(1, page.size());
        assertEquals("b", page.get(0).getLabel());
        assertEquals(2, list(em.get(new Filter<>(BTag.class).ne("label", "a"), 0, 5)).size());

        em.remove(new Filter<>(BTag.class).eq("label", "c"));
        assertEquals(2, list(em.get(BTag.class)).size());
    }
}
