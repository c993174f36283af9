package persist.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import persist.TestSchema;
import persist.access.AccessException;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.query.CreationException;
import persist.query.filter.Filter;
import test.model.ent.BCredit;
import test.model.ent.BEntityFactory;
import test.model.ent.BPhoto;
import test.model.ent.BPost;
import test.model.ent.BProfile;
import test.model.ent.BTag;
import test.model.ent.BUser;
import test.model.ent.impl.BEntityFactoryImpl;
import test.model.rel.BRelationFactory;
import test.model.rel.impl.BRelationFactoryImpl;

/**
 * Each create call stores the entity and links its creator; the last argument is the acting user
 * that the checker judges.
 */
public class FactoryTest extends TestSchema {

    private static BEntityFactory entities;
    private static BRelationFactory relations;

    @BeforeClass
    public static void setUp() throws Exception {
        entities = new BEntityFactoryImpl(conn);
        relations = new BRelationFactoryImpl(conn);
    }

    @Test
    public void createsWithTheCreatorAndRelates() {
        BUser admin = entities.createUser("root", 1, true, BUser.Role.MODERATOR);
        // The creator passed last becomes the post's writer, as the assertion below shows.
        BPost post = entities.createPost("t", "b", new Date(), 0, 0, (short) 0, null, admin);
        assertTrue(post.getId() > 0);
        assertEquals(admin.getId(), relations.getBUserwritesBPost().getFrom(post).getId());

        BTag tag = entities.createTag("news", admin);
        relations.getBPosttaggedBTag().add(post, tag);
        assertEquals(tag.getId(), relations.getBPosttaggedBTag().getTo(post, null).next().getId());
    }

    @Test
    public void requiredOrderedAndOneToOneRelations() {
        BUser admin = entities.createUser("admin", 1, true, BUser.Role.MEMBER);
        entities.createPost("first", "b", new Date(), 0, 0, (short) 0, null, admin);
        BPost second = entities.createPost("second", "b", new Date(), 0, 0, (short) 0, null, admin);
        // Index 1 is the second post written, so the writes list keeps insertion order and counts
        // from 0.
        assertEquals(second.getId(), relations.getBUserwritesBPost().getTo(admin, 1).getId());

        BTag badge = entities.createTag("badge", admin);
        BProfile profile = entities.createProfile("bio", BProfile.Mood.CALM, badge, admin);
        // A one-to-one getTo returns a single entity, not an iterator.
        assertEquals(badge.getId(), relations.getBProfilewearsBTag().getTo(profile).getId());
    }

    @Test
    public void requiredRelationToAnAbstractEntityTakesOneChild() {
        BUser admin = entities.createUser("critic", 1, true, BUser.Role.MEMBER);
        BPhoto photo = entities.createPhoto("cap", "u", admin);
        // One entity argument is null and the other the photo; a credit needs exactly one of them
        // filled.
        entities.createCredit("first", null, photo, admin);
        BCredit second = entities.createCredit("second", null, photo, admin);
        assertEquals(second.getId(), relations.getBPhotocreditsBCredit().getTo(photo, 1).getId());
        assertEquals(photo.getId(), relations.getBPhotocreditsBCredit().getFrom(second).getId());
        try {
            // With both left null the required relation has no target, so creation must throw
            // CreationException.
            entities.createCredit("nobody's", null, null, admin);
            fail("stored a credit without its required media");
        } catch (CreationException expected) {
        }
    }

    @Test
    public void refusedCreateStoresNothing() {
        // A non-admin member, whom the checker refuses when creating tags.
        BUser member = entities.createUser("member", 1, false, BUser.Role.MEMBER);
        try {
            entities.createTag("spam", member);
            fail("created a tag that the checker refuses");
        } catch (AccessException expected) {
            // A refused create must leave no row behind.
            assertEquals(0, new EntityManagerSQL(conn).count(new Filter<>(BTag.class).eq("label", "spam")));
        }
    }
}
