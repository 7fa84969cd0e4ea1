/*
 * Tests of the plug-in parts that answer without any HTTP server. signIn only places an account
 * and token in Robolectric's AccountManager. query passes a projection only when one is given. The
 * share helper builds ShareActivity from an image intent, then polls the main looper until the
 * activity finishes or ten seconds pass. Each test checks what the provider returns, what the
 * receiver broadcasts, or what the activity starts.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The jobs answered without the Graph: the provider's local queries, the account receiver and the
 * share activity, each reached through the manifest as the host reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    private static final String ROOT = "content://com.velnenor.socialengine.plugins.facebook_sharefrwk/";

    private final Application app = RuntimeEnvironment.getApplication();

    private void signIn() {
        Account account = new Account(".", Util.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "ordinary", "token-1");
    }

    /**
     * An empty projection is passed as null, so the provider returns all of its own columns.
     */
    private Cursor query(String path, String... projection) {
        return app.getContentResolver().query(Uri.parse(ROOT + path),
                projection.length == 0 ? null : projection, null, null, null);
    }

    @Test
    public void metaDataAnswersEnabledInOneRow() {
        Cursor cursor = query("meta_data");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(cursor.getColumnIndex("enabled")));

        // Here the columns follow the projection order. "enabled" is read at index 1, and the
        // "_id" column reads null, because the meta_data row sets no id.
        cursor = query("meta_data", "_id", "enabled");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(1));
        assertNull(cursor.getString(0));
    }

    @Test
    public void musicLikesStatusFollowsTheAccount() {
        // With no account, the status reads "0". After signIn adds an account with a token, it
        // reads "1".
        Cursor cursor = query("music_share/music_likes_status");
        cursor.moveToFirst();
        assertEquals("0", cursor.getString(0));

        signIn();
        cursor = query("music_share/music_likes_status");
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(0));
    }

    @Test
    public void accountsChangedTellsTheEngineWithPermission() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.sonyericsson.socialengine.PLUGIN_CHANGED");
        // An IntentFilter that names a data scheme only matches intents carrying data of that
        // scheme. Without this line, the content URI on PLUGIN_CHANGED would keep the intent from
        // matching.
        filter.addDataScheme("content");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        // Idling the main looper delivers the queued broadcasts to the receivers before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());

        // The first broadcast produced nothing. Only after ACCESS_PLUGIN is granted does the same
        // account change lead to exactly one PLUGIN_CHANGED, which carries the provider's
        // authority as data.
        shadowOf(app).grantPermissions("com.sonyericsson.socialengine.ACCESS_PLUGIN");
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(Uri.parse("content://com.velnenor.socialengine.plugins.facebook_sharefrwk"),
                received.get(0).getData());
    }

    private ShareActivity share(String action) throws InterruptedException {
        return share(action, false);
    }

    private ShareActivity share(String action, boolean leave) throws InterruptedException {
        Intent intent = new Intent(action);
        intent.setClassName(app, ShareActivity.class.getName());
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
        ActivityController<ShareActivity> controller =
                Robolectric.buildActivity(ShareActivity.class, intent).create().start().resume();
        if (leave) {
            // The token's callback starts the task, and the user leaves before its answer.
            PausedExecutorService executor = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(executor);
            ShadowLooper.idleMainLooper();
            controller.pause().stop();
            executor.runAll();
        }
        // The token is awaited on a background thread; its answer comes back through the looper.
        long deadline = System.currentTimeMillis() + 10000;
        // The loop polls every 10 ms up to a 10 s deadline. If the activity never finishes, the
        // assertTrue below fails instead of the loop hanging.
        while (!controller.get().isFinishing() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void shareForwardsSendsToTheShareApplication() throws InterruptedException {
        signIn();
        // The send is forwarded with its type, stream and action renamed. It also carries the
        // plug-in id and a message length of 1000.
        Intent started = shadowOf(share(Intent.ACTION_SEND)).getNextStartedActivity();
        assertEquals("com.velnenor.shareapplication", started.getComponent().getPackageName());
        assertEquals("com.velnenor.shareapplication.ShareApplicationActivity",
                started.getComponent().getClassName());
        assertEquals("com.velnenor.socialengine.plugins.SHARE", started.getAction());
        assertEquals("image/jpeg", started.getType());
        assertEquals(Uri.parse("content://media/1"), started.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.velnenor.socialengine.plugins.facebook_sharefrwk",
                started.getStringExtra("com.sonyericsson.socialengine.PLUGIN_ID"));
        assertEquals(1000, started.getIntExtra("com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH", 0));

        // A multiple send is forwarded under SHARE_MULTIPLE instead of SHARE.
        started = shadowOf(share(Intent.ACTION_SEND_MULTIPLE)).getNextStartedActivity();
        assertEquals("com.velnenor.socialengine.plugins.SHARE_MULTIPLE", started.getAction());
    }

    @Test
    public void shareStartsNothingWithoutTokenOrSend() throws InterruptedException {
        // With no account the activity still finishes, since share asserts that, but it starts
        // nothing.
        assertNull(shadowOf(share(Intent.ACTION_SEND)).getNextStartedActivity());
        signIn();
        // An action other than a send starts nothing, even when signed in.
        assertNull(shadowOf(share(Intent.ACTION_VIEW)).getNextStartedActivity());
        // The user left before the token's answer came back, so nothing is started.
        assertNull(shadowOf(share(Intent.ACTION_SEND, true)).getNextStartedActivity());
    }
}
