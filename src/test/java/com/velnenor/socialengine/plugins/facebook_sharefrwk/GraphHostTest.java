/*
 * Base for the provider tests that need the Graph: each test gets its own GraphServer on a free
 * local port, and the plug-in's FacebookProxy is sent to it through the facebook.graph.url
 * property. startGraph has to run before any provider call, because the proxy reads that property
 * each time it opens a connection. stopGraph clears the property and stops the server. Subclasses
 * call the provider through the ContentResolver with query and insert, and use graphGet to read
 * back what the server now holds.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.facebook.proxy.api.FacebookProxy;

import graphserver.GraphServer;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Signs the account in and points the plug-in at a Graph stand-in seeded with a user, 30 friends,
 * two places (one beyond 1000 m of the test's centre) and two albums (one that can't take uploads).
 */
public abstract class GraphHostTest {

    /**
     * Path and query are appended as they are, so callers must encode any value that holds
     * reserved characters.
     */
    static final String ROOT = "content://com.velnenor.socialengine.plugins.facebook_sharefrwk/";
    /**
     * This is the only token the server accepts. Any other token gets a 400 OAuthException answer.
     */
    static final String TOKEN = "token-1";

    final Application app = RuntimeEnvironment.getApplication();
    final Account account = new Account(".", Util.ACCOUNT_TYPE);
    GraphServer graph;

    @Before
    public void startGraph() throws Exception {
        JSONArray friends = new JSONArray();
        // This gives ids 100 to 129 and names Friend 0 to Friend 29. Thirty is more than the
        // server's page of 25, so the friend list comes back in two pages.
        for (int i = 0; i < 30; i++) {
            friends.put(new JSONObject().put("id", Integer.toString(100 + i)).put("name", "Friend " + i));
        }
        JSONObject seed = new JSONObject()
                .put("me", new JSONObject("{id:'1',name:'Ann Me'}"))
                .put("friends", friends)
                .put("places", new JSONArray("[{id:'300',name:'Cafe',location:{latitude:59.33,"
                        + "longitude:18.07,country:'Sweden'}},{id:'301',name:'Far',location:"
                        + "{latitude:59.34,longitude:18.07,country:'Sweden'}}]"))
                .put("albums", new JSONArray("[{id:'200',name:'Holidays',description:'Summer',"
                        + "can_upload:true},{id:'201',name:'Profile',can_upload:false}]"));
        graph = new GraphServer(Set.of(TOKEN), seed.toString());
        // This must be set before the first provider call, because FacebookProxy builds every
        // request URL from this property.
        System.setProperty("facebook.graph.url", graph.url());
        shadowOf(AccountManager.get(app)).addAccount(account);
        // ShareJobsTest overwrites this "ordinary" token with a rejected one to check what happens
        // on an invalid token.
        AccountManager.get(app).setAuthToken(account, "ordinary", TOKEN);
    }

    @After
    public void stopGraph() {
        // Clearing the property sends later tests back to FacebookProxy's default base URL instead
        // of a server that has stopped.
        System.clearProperty("facebook.graph.url");
        graph.stop();
    }

    Cursor query(String pathAndQuery) {
        return app.getContentResolver().query(Uri.parse(ROOT + pathAndQuery), null, null, null, null);
    }

    Uri insert(String pathAndQuery, String... keysAndValues) {
        ContentValues values = new ContentValues();
        // Arguments are read in key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return app.getContentResolver().insert(Uri.parse(ROOT + pathAndQuery), values);
    }

    /** Reads what the stand-in holds, as the Graph would answer it. */
    String graphGet(String path) throws Exception {
        // This is a GET with no parameters and no etag. Any non-2xx answer still returns its error
        // body as content, so a deleted id yields JSON with an error member rather than an
        // exception.
        return new FacebookProxy().getGraphRequest(path, new HashMap<>(), null, TOKEN).content;
    }

    static String value(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no such
        // column, so a missing column fails the test at this point.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
