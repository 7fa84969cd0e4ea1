/*
 * Tests of the music share paths. like_url is driven through update, share_url and post_message
 * through insert, and all three through delete. The cursors the provider returns are then compared
 * with what graphGet reads from GraphServer. Each test starts from a fresh server, so likes, links
 * and posts from one test never reach another.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music share jobs, through the provider and the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest extends GraphHostTest {

    /**
     * GraphServer makes one object per new URL, with category Website. So liking this URL twice
     * leaves a single liked object.
     */
    private static final String SONG = "http://music.example/songs/42";

    private int like(String url, Boolean liked) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // ContentValues.put(String, Boolean) stores the flag as a Boolean. Passing null would
        // leave the key present with a null value.
        values.put("is_liked", liked);
        values.put("message", "Listen");
        return app.getContentResolver().update(Uri.parse(ROOT + "music_share/like_url"), values, null, null);
    }

    private Cursor likeOf(String urlOrId) {
        // The URL holds ':' and '/', so it is encoded into a single path segment. Otherwise it
        // would split into several segments.
        Cursor cursor = query("music_share/like_url/" + Uri.encode(urlOrId));
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void likeAndUnlikeAUrl() {
        assertEquals(1, like(SONG, true));
        Cursor cursor = likeOf(SONG);
        assertEquals("1", value(cursor, "is_liked"));
        assertEquals(SONG, value(cursor, "url"));

        // Unliking still returns a row for the URL. That row has is_liked "0" and the URL itself
        // as its _id.
        assertEquals(1, like(SONG, false));
        cursor = likeOf(SONG);
        assertEquals("0", value(cursor, "is_liked"));
        assertEquals(SONG, value(cursor, "_id"));
    }

    @Test
    public void likeUrlListsEveryLike() {
        like(SONG, true);
        like("http://music.example/albums/7", true);
        Cursor cursor = query("music_share/like_url");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(SONG, value(cursor, "url"));
        assertEquals("Website", value(cursor, "category"));
        assertEquals("1", value(cursor, "is_liked"));
        // date_created is read as milliseconds, and must fall within one minute before now.
        assertTrue(System.currentTimeMillis() - Long.parseLong(value(cursor, "date_created")) < 60000);
    }

    @Test
    public void likeIsFoundByItsId() {
        like(SONG, true);
        Cursor all = query("music_share/like_url");
        all.moveToFirst();
        String id = value(all, "_id");

        Cursor cursor = likeOf(id);
        assertEquals(id, value(cursor, "_id"));
        assertEquals(SONG, value(cursor, "url"));
        assertEquals("1", value(cursor, "is_liked"));

        // Id "1" is the seeded "me" object, which was never liked. It still answers one row, with
        // is_liked "0".
        assertEquals("0", value(likeOf("1"), "is_liked"));
    }

    @Test
    public void shareUrlSharesAndReadsLinks() {
        Uri shared = insert("music_share/share_url", "url", SONG, "message", "Hear this",
                "name", "Song 42", "description", "A fine song");
        // The returned URI is ROOT, then music_share/share_url/, then the id the server gave the
        // new link.
        String id = shared.getLastPathSegment();
        assertEquals(ROOT + "music_share/share_url/" + id, shared.toString());

        Cursor cursor = query("music_share/share_url");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(id, value(cursor, "_id"));
        assertEquals(SONG, value(cursor, "url"));
        assertEquals("Song 42", value(cursor, "name"));
        assertEquals("Hear this", value(cursor, "message"));
        assertEquals("A fine song", value(cursor, "description"));

        cursor = query("music_share/share_url/" + id);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Song 42", value(cursor, "name"));
    }

    @Test
    public void postMessagePostsToTheFeed() throws Exception {
        Uri post = insert("music_share/post_message", "message", "Playing now");
        String id = post.getLastPathSegment();
        assertEquals(ROOT + "music_share/post_message/" + id, post.toString());
        // graphGet reads the post back from GraphServer by the id the provider returned.
        assertEquals("Playing now", new JSONObject(graphGet(id)).getString("message"));
    }

    @Test
    public void deleteRemovesPostsAndLinks() throws Exception {
        String post = insert("music_share/post_message", "message", "Playing now").getLastPathSegment();
        String link = insert("music_share/share_url", "url", SONG, "name", "Song").getLastPathSegment();

        assertEquals(1, app.getContentResolver().delete(Uri.parse(ROOT + "music_share/post_message/" + post), null, null));
        assertEquals(1, app.getContentResolver().delete(Uri.parse(ROOT + "music_share/share_url/" + link), null, null));
        // Both objects are gone from the server, so a GET for either id answers a 404 error body.
        assertTrue(new JSONObject(graphGet(post)).has("error"));
        assertTrue(new JSONObject(graphGet(link)).has("error"));
        assertEquals(0, query("music_share/share_url").getCount());
    }

    @Test
    public void incompleteRequestsChangeNothing() {
        ContentValues noLikedFlag = new ContentValues();
        noLikedFlag.put("url", SONG);
        // Without is_liked the update count is 0. The checks below add an insert without url or
        // message giving null, a delete of an unknown id or of the list path giving 0, and, at the
        // end, no like recorded at all.
        assertEquals(0, app.getContentResolver().update(Uri.parse(ROOT + "music_share/like_url"), noLikedFlag, null, null));
        assertNull(insert("music_share/share_url", "message", "No url"));
        assertNull(insert("music_share/post_message", "name", "No message"));
        assertEquals(0, app.getContentResolver().delete(Uri.parse(ROOT + "music_share/post_message/999"), null, null));
        assertEquals(0, app.getContentResolver().delete(Uri.parse(ROOT + "music_share/like_url"), null, null));
        assertEquals(0, query("music_share/like_url").getCount());
    }
}
