/*
 * Forwards a send or send-multiple intent to an external share activity, but only after
 * AccountManager returns an auth token for a fixed account. onCreate requests the token, and the
 * callback starts HandleFbAuthRespAsyncTask, which waits for the result off the main thread.
 * onPostExecute then either calls launchShareUI or finishes the activity. onStop and onDestroy
 * cancel the task, so a stopped activity does not go on to launch the share UI; the cancelled
 * task finishes the activity instead.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Share activity responsible for forwarding a share intent to the
 * ShareApplication.
 */
public class ShareActivity extends Activity {

    /**
     * Passed to the share UI as the message length extra.
     */
    private static final int MESSAGE_LENGTH_LIMIT = 1000;

    /**
     * Extra key for the ShareApplication carrying the plugin ID.
     */
    private static final String PLUGIN_EXTRA_ID =
            "com.sonyericsson.socialengine.PLUGIN_ID";

    /**
     * Extra key for the ShareApplication carrying the message length limit.
     */
    private static final String PLUGIN_EXTRA_MESSAGE_LENGTH =
            "com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH";

    /**
     * Explicit component target for the forwarded intent. If it is not installed, the
     * ActivityNotFoundException is swallowed and the activity simply finishes.
     */
    private static final String IMAGE_SHARE_UI_PACKAGE_NAME =
            "com.velnenor.shareapplication";
    private static final String IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME =
            "com.velnenor.shareapplication.ShareApplicationActivity";

    /**
     * Set in the AccountManager callback and cleared in onStop, so onDestroy only cancels a task
     * that was created after the last stop.
     */
    private HandleFbAuthRespAsyncTask mHandleFbAuthRespAsyncTask;
    // Timeout when waiting for the auth token result (ms).
    private static final int WAIT_FOR_RESULT_TIMOUT = 5000;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent incomingIntent = getIntent();
        String action = incomingIntent.getAction();
        if (action != null) {
            AccountManager am = AccountManager.get(this);
            Account account = new Account(".", Util.ACCOUNT_TYPE);

            // Passing this Activity lets AccountManager start any authenticator UI itself. With a
            // null handler, the callback runs on the main thread once the future is ready.
            am.getAuthToken(account, "ordinary", null, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(final AccountManagerFuture<Bundle> result) {
                    mHandleFbAuthRespAsyncTask = new HandleFbAuthRespAsyncTask(result);
                    mHandleFbAuthRespAsyncTask.execute();
                }
            }, null);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHandleFbAuthRespAsyncTask != null) {
            // Cancelling stops onPostExecute from running, so no share UI is launched after the
            // activity has stopped; onCancelled finishes the activity instead.
            mHandleFbAuthRespAsyncTask.cancel(true);
            mHandleFbAuthRespAsyncTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandleFbAuthRespAsyncTask != null) {
            mHandleFbAuthRespAsyncTask.cancel(true);
        }
    }

    private void launchShareUI() {
        final Intent incomingIntent = getIntent();
        final Bundle extras = incomingIntent.getExtras();
        final String incomingAction = incomingIntent.getAction();
        String outgoingAction = null;

        // Maps the system send actions to the share UI's own actions. Any other action leaves
        // outgoingAction null, so nothing is launched.
        if (Intent.ACTION_SEND.equals(incomingAction)) {
            outgoingAction = "com.velnenor.socialengine.plugins.SHARE";
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(incomingAction)) {
            outgoingAction = "com.velnenor.socialengine.plugins.SHARE_MULTIPLE";
        }

        if ((outgoingAction != null) && (extras != null)) {
            final Intent outgoingIntent = new Intent();
            outgoingIntent.setClassName(IMAGE_SHARE_UI_PACKAGE_NAME, IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME);
            outgoingIntent.setAction(outgoingAction);
            outgoingIntent.setType(incomingIntent.getType());

            // Add extras for ShareApplication
            extras.putString(PLUGIN_EXTRA_ID, "com.velnenor.socialengine.plugins.facebook_sharefrwk");
            // The incoming extras, such as the shared text or streams, are forwarded with the
            // plugin ID and message length limit added.
            extras.putInt(PLUGIN_EXTRA_MESSAGE_LENGTH, MESSAGE_LENGTH_LIMIT);

            outgoingIntent.putExtras(extras);

            try {
                startActivity(outgoingIntent);
            } catch (ActivityNotFoundException e1) {
            }
        }
        // Close the activity in all cases; nothing is started for an unsupported intent.
        finish();
    }

    private class HandleFbAuthRespAsyncTask extends AsyncTask<Void, Void, String> {

        AccountManagerFuture<Bundle> result;

        public HandleFbAuthRespAsyncTask(
                AccountManagerFuture<Bundle> inResult) {
            result = inResult;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (result != null) {
                try {
                    // Blocks for at most WAIT_FOR_RESULT_TIMOUT (5000 ms). A timeout or a user
                    // cancel surfaces as OperationCanceledException, and every listed failure
                    // results in null.
                    return result.getResult(WAIT_FOR_RESULT_TIMOUT, TimeUnit.MILLISECONDS)
                            .getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException e) {
                } catch (AuthenticatorException e) {
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The token value itself is not used: any non-null token allows the share, and null
            // closes the activity.
            if (!isCancelled()) {
                if (result != null) {
                    launchShareUI();
                } else {
                    finish();
                }
            } else {
                finish();
            }

        }

        @Override
        protected void onCancelled() {
            finish();
        }

    }
}
