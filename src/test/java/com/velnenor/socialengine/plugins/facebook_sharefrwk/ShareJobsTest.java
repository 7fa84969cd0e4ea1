/*
 * Tests of the share paths: users, me, locations, albums and image, all through the provider and
 * GraphServer. They check the column mapping, paging with more_token, etag reuse, and the null
 * answers for a bad token or incomplete input. For writes, the result is checked on both sides:
 * the URI the provider returns, and the object graphGet reads from the server.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share framework jobs, through the provider and the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends GraphHostTest {

    @Test
    public void usersListsTheFriends() {
        Cursor cursor = query("share/users");
        // There are 30 friends, but the server pages at 25 by default, so the first cursor holds
        // 25 rows.
        assertEquals(25, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("100", value(cursor, "_id"));
        assertEquals("Friend 0", value(cursor, "name"));
        assertEquals("100", value(cursor, "user_id"));
        assertEquals("Friend 0", value(cursor, "full_name"));
        // The thumbnail URL is built on graph.facebook.com from the user id, whatever server URL
        // is in use.
        assertEquals("https://graph.facebook.com/100/picture?type=large", value(cursor, "thumbnail_image"));
    }

    @Test
    public void userAndMeReadOneUser() {
        Cursor cursor = query("share/users/107");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Friend 7", value(cursor, "name"));

        cursor = query("share/me");
        cursor.moveToFirst();
        assertEquals("1", value(cursor, "_id"));
        assertEquals("Ann Me", value(cursor, "full_name"));
    }

    @Test
    public void locationsAreTheNearPlaces() {
        // From this centre, Cafe at latitude 59.33 is 0.0001° away, about 11 m. Far at 59.34 is
        // 0.0099° away, about 1101 m. Only Cafe falls within the radius.
        Cursor cursor = query("share/locations?latitude=59.3301&longitude=18.07");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("300", value(cursor, "_id"));
        assertEquals("Cafe", value(cursor, "name"));
        assertEquals("Sweden", value(cursor, "country"));
    }

    @Test
    public void albumsStartWithTheDefaultAndLeaveOutClosedOnes() {
        Cursor cursor = query("share/albums");
        // There are two rows. The default mobileuploads row comes first, then album 200. Album 201
        // has can_upload false and is left out.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("mobileuploads", value(cursor, "_id"));
        assertEquals(app.getString(R.string.default_album_name), value(cursor, "title"));
        cursor.moveToNext();
        assertEquals("200", value(cursor, "_id"));
        assertEquals("Holidays", value(cursor, "title"));
        assertEquals("Summer", value(cursor, "description"));
    }

    @Test
    public void albumInsertCreatesAnAlbum() throws Exception {
        Uri album = insert("share/albums", "title", "Trip", "description", "By train");
        String id = album.getLastPathSegment();
        assertEquals(ROOT + "share/albums/" + id, album.toString());
        JSONObject stored = new JSONObject(graphGet(id));
        assertEquals("Trip", stored.getString("name"));
        assertEquals("By train", stored.getString("description"));
    }

    private String image(String bytes) throws Exception {
        File file = File.createTempFile("image", ".jpg");
        file.deleteOnExit();
        Files.writeString(file.toPath(), bytes);
        return Uri.fromFile(file).toString();
    }

    @Test
    public void imageShareUploadsToTheSharedAlbum() throws Exception {
        // The encoded space in "100, 101" checks that each user id is trimmed before it becomes a
        // tag_uid. location_id 300 becomes the photo's place.
        Uri picture = insert("share/image?to_users=100,%20101&location_id=300",
                "image_url", image("first image"), "title", "At the cafe");
        String photoId = picture.getPathSegments().get(0);
        assertEquals("https://graph.facebook.com/" + photoId + "/picture", picture.toString());
        JSONObject photo = new JSONObject(graphGet(photoId));
        assertEquals("At the cafe", photo.getString("name"));
        assertEquals("[{\"tag_uid\":\"100\"},{\"tag_uid\":\"101\"}]", photo.getJSONArray("tags").toString());
        assertEquals("300", photo.getString("place"));
        assertEquals("first image", graphGet(photoId + "/picture"));
        String albumId = photo.getString("album");
        // The first upload created an album named album_title_txt and put the photo in it.
        assertEquals(app.getString(R.string.album_title_txt), new JSONObject(graphGet(albumId)).getString("name"));

        // images takes a comma-joined, encoded list of file URIs. Uploading several returns the
        // album's page URL instead of a picture URL, and it reuses the album made above.
        Uri album = insert("share/image?images=" + Uri.encode(image("second") + "," + image("third")),
                "title", "More");
        assertEquals("https://www.facebook.com/" + albumId, album.toString());

        // The default row that share/albums lists first takes uploads to the same album.
        Uri chosen = insert("share/image?album_id=mobileuploads", "image_url", image("fourth"), "title", "Mine");
        // album_id mobileuploads sends the photo to that same album.
        assertEquals(albumId, new JSONObject(graphGet(chosen.getPathSegments().get(0))).getString("album"));
    }

    @Test
    public void moreTokenReadsTheNextPage() throws Exception {
        String more = query("share/users").getExtras().getString("more_token");
        Cursor cursor = query("share/users?more_token=" + Uri.encode(more));
        // The next page starts at offset 25. It holds the last 5 friends and no further
        // more_token.
        assertEquals(5, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Friend 25", value(cursor, "name"));
        assertNull(cursor.getExtras().getString("more_token"));

        // A cursor holding encoded '+', '&' and '=' comes back as it was sent.
        OnlineCursor paged = new OnlineCursor(new String[] {"_id"});
        // The next URL carries a percent-encoded after cursor. After handlePaging, Uri.encode and
        // extractPaging, the cursor comes back decoded to its original characters.
        Util.handlePaging(paged, new JSONObject().put("paging", new JSONObject()
                .put("next", "https://graph.example/1/friends?limit=25&after=QQ%2Bw%26x%3D")));
        String token = paged.getExtras().getString("more_token");
        assertEquals("QQ+w&x=", Util.extractPaging(Uri.parse(ROOT + "share/users?more_token=" + Uri.encode(token))).get("after"));
    }

    @Test
    public void unchangedListComesBackEmptyWithItsEtag() {
        // The etag is the server's ETag for the first page's body.
        String etag = query("share/users").getExtras().getString("etag_out");
        assertNotNull(etag);
        // Sending that etag back makes the server answer 304. The cursor is then empty but still
        // carries the same etag.
        Cursor cursor = query("share/users?etag_in=" + Uri.encode(etag));
        assertEquals(0, cursor.getCount());
        assertEquals(etag, cursor.getExtras().getString("etag_out"));
    }

    @Test
    public void rejectedOrMissingTokenGivesNull() {
        // The server rejects this token with a 400 OAuthException. The provider returns null, and
        // the first broadcast it sends is INVALID_TOKEN.
        AccountManager.get(app).setAuthToken(account, "ordinary", "expired");
        assertNull(query("share/users"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.sonyericsson.facebook.intent.action.INVALID_TOKEN", broadcast.getAction());

        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // With no account there is no token to send, and the provider returns null.
        assertNull(query("share/me"));
    }

    @Test
    public void insertsWithoutTitleOrImageGiveNull() {
        assertNull(insert("share/albums", "description", "No title"));
        assertNull(insert("share/image", "title", "No image"));
        // Still two albums: the insert without a title created nothing on the server.
        assertEquals(2, query("share/albums").getCount());
    }
}
