/*
 * Adds to MatrixCursor its own Bundle, returned by getExtras, so values can be attached to cursors
 * built in memory.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.database.MatrixCursor;
import android.os.Bundle;

public class OnlineCursor extends MatrixCursor {

    private final Bundle mExtras = new Bundle();

    public OnlineCursor(final String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

}
