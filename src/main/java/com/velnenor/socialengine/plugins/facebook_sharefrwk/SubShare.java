/*
 * Base holder for one access token; setTokens keeps only the first argument.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

public class SubShare {

    protected String mToken;

    public void setTokens(String...tokens) {
        if (tokens != null && tokens.length > 0) {
            mToken = tokens[0];
        }
    }
}
