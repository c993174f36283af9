/*
 * Drives the model's service classes as a client would: each call takes a session id and answers a
 * map holding either an "error" text or a result under a key such as "post", "tag", "list" or
 * "message". One user is created and logged in once for the class, and every call here uses that
 * session. The managers are checked for lookups by unique values.
 */
package persist.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import persist.TestSchema;
import persist.util.StringUtil;
import session.SessionManager;
import test.model.BAuthentication;
import test.model.ent.BPhoto;
import test.model.ent.BPost;
import test.model.ent.BUser;
import test.model.ent.impl.BEntityFactoryImpl;
import test.model.mng.BPhotoManager;
import test.model.mng.BPostManager;
import test.model.mng.BUserManager;
import test.model.svc.BPostService;
import test.model.svc.BTagService;

public class ServiceTest extends TestSchema {

    private static BUser ann;
    private static String ssid;

    @BeforeClass
    public static void setUp() throws Exception {
        ann = new BEntityFactoryImpl(conn).createUser("ann", 1, true, BUser.Role.MEMBER);
        // The id of this session is the first argument of every service call below.
        ssid = SessionManager.getManager().login(new BAuthentication("ann")).getId();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> response, String key) {
        // Fails on any error entry, using its text as the message; String.valueOf copes with a
        // null one. Returns the nested map under key, which may be null.
        assertNull(String.valueOf(response.get("error")), response.get("error"));
        return (Map<String, Object>) response.get(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void crudThroughService() {
        BPostService posts = new BPostService();
        Date published = new Date(1700000000123L);
        Map<String, Object> post = map(posts.create(ssid, "Hi", "body", published, 1L, 2f, (short) 3, null), "post");
        long id = (Long) post.get("postId");
        // Dates leave the service as strings in StringUtil.formatDate's format.
        assertEquals(StringUtil.formatDate(published), post.get("published"));

        assertEquals("Hi", map(posts.get(ssid, id), "post").get("title"));
        assertTrue(((List<Map<String, Object>>) posts.list(ssid, 0, 10).get("list")).stream().anyMatch(p -> p.get("postId").equals(id)));
        assertEquals("Bye", map(posts.update(ssid, id, "Bye", "b", published, 1L, 2f, (short) 3, "x".getBytes()), "post").get("title"));
        // The cover goes in as bytes and comes back as a string, so "x".getBytes() reads back as
        // "x".
        assertEquals("x", map(posts.get(ssid, id), "post").get("cover"));
        // create took no writer argument, yet the post's writer is ann, the session's user.
        assertEquals("ann", map(posts.getUserwrites(ssid, id), "user").get("name"));

        assertEquals("removed", posts.remove(ssid, id).get("message"));
        // After removal get still answers without an error, but with a null post.
        assertNull(map(posts.get(ssid, id), "post"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void relationThroughService() {
        BPostService posts = new BPostService();
        long post = (Long) map(posts.create(ssid, "T", "b", new Date(), 0L, 0f, (short) 0, null), "post").get("postId");
        long tag = (Long) map(new BTagService().create(ssid, "news"), "tag").get("tagId");
        // Relation calls answer only a "message": "added" here and "removed" below.
        assertEquals("added", posts.addTaggedTag(ssid, post, tag).get("message"));
        List<Map<String, Object>> tags = (List<Map<String, Object>>) posts.getTaggedTag(ssid, post).get("list");
        assertEquals("news", tags.get(0).get("label"));
        assertEquals("removed", posts.removeTaggedTag(ssid, post, tag).get("message"));
        assertTrue(((List<?>) posts.getTaggedTag(ssid, post).get("list")).isEmpty());
    }

    @Test
    public void unknownSessionAnswersAnError() {
        Map<String, Object> response = new BPostService().get("no such session", 1);
        // An unknown session gives the error "Not logged in" rather than an exception.
        assertEquals("Not logged in", response.get("error"));
    }

    @Test
    public void managersFindByUniques() {
        assertEquals(ann.getId(), new BUserManager(conn).getByName("ann").getId());
        // The factory's last argument links the new photo to ann.
        BPhoto photo = new BEntityFactoryImpl(conn).createPhoto("c", "u", ann);
        BPhotoManager photos = new BPhotoManager(conn);
        assertEquals(photo.getId(), photos.getByCaptionAndUrl("c", "u").getId());
        assertNull(photos.getByCaptionAndUrl("c", "v"));
        assertEquals(1, photos.count());

        Date day = new Date(1741944600250L);
        BPost post = new BEntityFactoryImpl(conn).createPost("dated", "b", day, 0, 0, (short) 0, null, ann);
        assertEquals(post.getId(), new BPostManager(conn).getByTitleAndPublished("dated", day).getId());
    }
}
