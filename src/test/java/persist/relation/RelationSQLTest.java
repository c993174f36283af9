/*
 * Exercises the model's relation classes on the SQL schema: one-to-one, one-to-many, many-to-one
 * and many-to-many relations, some ordered and some joining users to users. A relation object is
 * built on the class-wide connection and answers add, remove, exists, count and get calls from
 * either end. Ordered relations keep zero-based positions per list, and the tests trace how
 * inserts at an index, appends, removals and moves shift them.
 */
package persist.relation;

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
import persist.entity.PEntity;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.query.ModificationException;
import persist.query.filter.Filter;
import test.model.ent.BClip;
import test.model.ent.BPhoto;
import test.model.ent.BPost;
import test.model.ent.BProfile;
import test.model.ent.BTag;
import test.model.ent.BUser;
import test.model.ent.impl.BClipImpl;
import test.model.ent.impl.BPhotoImpl;
import test.model.ent.impl.BPostImpl;
import test.model.ent.impl.BProfileImpl;
import test.model.ent.impl.BTagImpl;
import test.model.ent.impl.BUserImpl;
import test.model.rel.BClipfeaturesBUser;
import test.model.rel.BPostshowsBPhoto;
import test.model.rel.BPosttaggedBTag;
import test.model.rel.BProfilewearsBTag;
import test.model.rel.BUserfollowsBUser;
import test.model.rel.BUserhasBProfile;
import test.model.rel.BUsermentorsBUser;
import test.model.rel.BUserwritesBPost;
import test.model.rel.impl.BClipfeaturesBUserImpl;
import test.model.rel.impl.BPostshowsBPhotoImpl;
import test.model.rel.impl.BPosttaggedBTagImpl;
import test.model.rel.impl.BUserfollowsBUserImpl;
import test.model.rel.impl.BUserhasBProfileImpl;
import test.model.rel.impl.BUsermentorsBUserImpl;
import test.model.rel.impl.BUserwritesBPostImpl;

public class RelationSQLTest extends TestSchema {

    private static EntityManagerSQL em;

    @BeforeClass
    public static void setUp() throws Exception {
        em = new EntityManagerSQL(conn);
    }

    private static BUser user(String name, int karma) {
        BUser u = new BUserImpl(name, karma, false, BUser.Role.MEMBER);
        em.add(u);
        return u;
    }

    private static BPost post(String title) {
        BPost p = new BPostImpl(title, "", new Date(), 0, 0, (short) 0, null);
        // The fresh writer, named after the post (such as P-writer), fills the required writes
        // relation at insert.
        em.add(p, Map.of(BUserwritesBPost.class, user(title + "-writer", 0)));
        return p;
    }

    private static <T extends PEntity> List<Long> ids(Iterator<T> it) {
        List<Long> l = new ArrayList<>();
        it.forEachRemaining(e -> l.add(e.getId()));
        return l;
    }

    /**
     * Gives the same list shape as the iterator form, so expected and actual ids compare with
     * equals.
     */
    private static List<Long> ids(PEntity... entities) {
        List<Long> l = new ArrayList<>();
        for (PEntity e : entities) {
            l.add(e.getId());
        }
        return l;
    }

    @Test
    public void orderedOneToManyKeepsIndexes() {
        BPost p = post("P");
        BPhoto cat = new BPhotoImpl("cat", "u"), dog = new BPhotoImpl("dog", "u"), bird = new BPhotoImpl("bird", "u"), fish = new BPhotoImpl("fish", "u");
        for (BPhoto photo : new BPhoto[] {cat, dog, bird, fish}) {
            em.add(photo);
        }
        BPostshowsBPhoto shows = new BPostshowsBPhotoImpl(conn);
        shows.add(p, cat);
        shows.add(p, dog);
        // Inserting at index 0 shifts the others up: bird, cat, dog.
        shows.add(p, bird, 0);
        assertEquals(ids(bird, cat, dog), ids(shows.getTo(p, null)));
        // Removing position 1 drops cat, and the list closes up to bird, dog.
        shows.remove(p, 1);
        assertEquals(ids(bird, dog), ids(shows.getTo(p, null)));
        // Without an index the photo is appended.
        shows.add(p, fish);
        assertEquals(ids(bird, dog, fish), ids(shows.getTo(p, null)));
        assertEquals(dog.getId(), shows.getTo(p, 1).getId());
        // A photo has a single post, so getFrom takes no index or filter and returns one entity.
        assertEquals(p.getId(), shows.getFrom(dog).getId());
        assertTrue(shows.exists(p, dog));
        assertFalse(shows.exists(p, cat));

        // Removal by the photo alone is enough since it has at most one post; fish then moves down
        // to index 1.
        shows.remove(bird);
        assertEquals(ids(dog, fish), ids(shows.getTo(p, null)));
        assertEquals(fish.getId(), shows.getTo(p, 1).getId());
    }

    @Test
    public void movesBetweenOrderedLists() {
        BPost a = post("A"), b = post("B");
        BPhoto x = new BPhotoImpl("x", "u"), y = new BPhotoImpl("y", "u"), z = new BPhotoImpl("z", "u");
        for (BPhoto photo : new BPhoto[] {x, y, z}) {
            em.add(photo);
        }
        BPostshowsBPhoto shows = new BPostshowsBPhotoImpl(conn);
        shows.add(a, x);
        shows.add(a, y);
        // Adding x to b moves it there, since a photo belongs to one post; a keeps y.
        shows.add(b, x);
        shows.add(a, z);
        assertEquals(ids(y, z), ids(shows.getTo(a, null)));
        assertEquals(ids(x), ids(shows.getTo(b, null)));
        // Adding y to a again moves it to the end rather than duplicating it: z, y.
        shows.add(a, y);
        assertEquals(ids(z, y), ids(shows.getTo(a, null)));
        assertEquals(y.getId(), shows.getTo(a, 1).getId());

        BUser chemistry = user("chemistry", 0), biology = user("biology", 0);
        BClip ben = new BClipImpl(1, "ben"), dan = new BClipImpl(2, "dan");
        em.add(ben);
        em.add(dan);
        BClipfeaturesBUser features = new BClipfeaturesBUserImpl(conn);
        features.add(ben, chemistry);
        features.add(dan, chemistry);
        // ben moves from chemistry to biology at index 0, so dan becomes chemistry's first clip.
        features.add(ben, biology, 0);
        assertEquals(dan.getId(), features.getFrom(chemistry, 0).getId());
        assertEquals(ids(ben), ids(features.getFrom(biology, null)));
    }

    @Test
    public void orderedManyToOneKeepsIndexes() {
        BUser star = user("star", 0);
        BClip a = new BClipImpl(1, "a"), b = new BClipImpl(2, "b"), c = new BClipImpl(3, "c");
        for (BClip clip : new BClip[] {a, b, c}) {
            em.add(clip);
        }
        BClipfeaturesBUser features = new BClipfeaturesBUserImpl(conn);
        features.add(a, star);
        features.add(b, star);
        // Inserting c at 0 gives c, a, b, so a is at index 1.
        features.add(c, star, 0);
        assertEquals(ids(c, a, b), ids(features.getFrom(star, null)));
        assertEquals(a.getId(), features.getFrom(star, 1).getId());
        assertEquals(star.getId(), features.getTo(b).getId());
        assertTrue(features.exists(b, star));

        // Removing index 0 drops c; removing a's link then leaves b alone at index 0.
        features.remove(star, 0);
        features.remove(a);
        assertEquals(ids(b), ids(features.getFrom(star, null)));
        assertEquals(b.getId(), features.getFrom(star, 0).getId());
        assertEquals(1, features.countFrom(star, null));
    }

    @Test
    public void selfManyToManyWithRoles() {
        BUser ann = user("ann", 5), bob = user("bob", 1), cy = user("cy", 1);
        BUserfollowsBUser follows = new BUserfollowsBUserImpl(conn);
        follows.add(ann, bob);
        follows.add(cy, bob);
        assertEquals(ids(ann, cy), ids(follows.getFrom(bob, null)));
        // The filter applies to the followers, so only ann, with karma 5, passes.
        assertEquals(ids(ann), ids(follows.getFrom(bob, new Filter<>(BUser.class).gt("karma", "2"))));
        assertEquals(ids(bob), ids(follows.getTo(ann, null)));
        // exists is directional: cy follows bob but not ann.
        assertFalse(follows.exists(cy, ann));
        assertTrue(follows.exists(cy, bob));
        assertEquals(2, follows.countFrom(bob, null));

        // Removal names both ends because a user may follow many.
        follows.remove(ann, bob);
        assertEquals(ids(cy), ids(follows.getFrom(bob, null)));
    }

    @Test
    public void orderedSelfOneToManyBothWays() {
        BUser mentor = user("mentor", 0), mentee = user("mentee", 0);
        BUsermentorsBUser mentors = new BUsermentorsBUserImpl(conn);
        // Both ends are users, so the method picks the direction: getTo gives mentees, getFrom the
        // mentor.
        mentors.add(mentor, mentee);
        assertEquals(ids(mentee), ids(mentors.getTo(mentor, null)));
        assertEquals(mentor.getId(), mentors.getFrom(mentee).getId());
    }

    @Test
    public void orderedManyToMany() {
        BPost p = post("Q"), q = post("R");
        BTag t = new BTagImpl("t");
        em.add(t);
        BPosttaggedBTag tagged = new BPosttaggedBTagImpl(conn);
        tagged.add(p, t);
        // Inserting q at 0 in t's list of posts gives q, p.
        tagged.add(q, t, 0);
        assertEquals(ids(q, p), ids(tagged.getFrom(t, null)));
        assertEquals(p.getId(), tagged.getFrom(t, 1).getId());
        assertEquals(ids(t), ids(tagged.getTo(p, null)));
        assertTrue(tagged.exists(p, t));

        // removeFrom drops index 0 of t's list of posts, which is q.
        tagged.removeFrom(t, 0);
        assertEquals(ids(p), ids(tagged.getFrom(t, null)));
        assertEquals(p.getId(), tagged.getFrom(t, 0).getId());
        // q is appended after p; removeTo then drops index 0 of p's own tag list, t, which also
        // takes p out of t's list.
        tagged.add(q, t);
        tagged.removeTo(p, 0);
        assertEquals(q.getId(), tagged.getFrom(t, 0).getId());
        // The link is already gone, so this call is expected to pass without throwing.
        tagged.remove(p, t);
        assertFalse(tagged.exists(p, t));
    }

    @Test
    public void oneToOne() {
        BUser ann = user("ann1", 0);
        BProfile profile = new BProfileImpl("hi", null);
        BTag badge = new BTagImpl("badge");
        em.add(badge);
        // The profile's wears link to the badge is supplied with the insert, like a post's writer.
        em.add(profile, Map.of(BProfilewearsBTag.class, badge));
        BUserhasBProfile has = new BUserhasBProfileImpl(conn);
        has.add(ann, profile);
        assertEquals(profile.getId(), has.getTo(ann).getId());
        assertNull(has.getTo(ann).getMood());
        assertEquals(ann.getId(), has.getFrom(profile).getId());
        assertTrue(has.exists(ann, profile));

        // Removing by the user alone clears the one-to-one link; both directions then yield null.
        has.remove(ann);
        assertNull(has.getTo(ann));
        assertNull(has.getFrom(profile));
    }

    @Test(expected = ModificationException.class)
    public void requiredRelationCannotBeRemoved() {
        BPost p = post("S");
        // writes is required, so taking the writer from a post throws ModificationException.
        new BUserwritesBPostImpl(conn).remove(p);
    }
}
