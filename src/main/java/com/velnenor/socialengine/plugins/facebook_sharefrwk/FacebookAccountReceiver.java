/*
 * Turns any broadcast it receives into a plugin-changed broadcast that points at this plugin's
 * content provider, ignoring the incoming intent's contents.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FacebookAccountReceiver extends BroadcastReceiver {

    private static final String AUTHORITY = "com.velnenor.socialengine.plugins.facebook_sharefrwk";

    private static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    private static final String ACCESS_PLUGIN = "com.sonyericsson.socialengine.ACCESS_PLUGIN";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The URI has no path, so the notice names the whole provider rather than one table.
        final Uri uriToProvider = new Uri.Builder().scheme("content").authority(AUTHORITY).build();
        Intent notification = new Intent(PLUGIN_CHANGED, uriToProvider);
        // Only receivers holding the ACCESS_PLUGIN permission get this broadcast.
        context.sendBroadcast(notification, ACCESS_PLUGIN);
    }

}
