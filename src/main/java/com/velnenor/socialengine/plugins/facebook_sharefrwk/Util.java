/*
 * Provides the shared helpers used by the share clients. Paging state travels through an opaque
 * Base64 "more_token": handlePaging writes it into cursor extras, and extractPaging decodes it
 * from the next request URI. handleEtag attaches the outgoing etag to a cursor. hasValidContent
 * classifies proxy responses and raises InvalidTokenException for a rejected OAuth token. getProxy
 * supplies the FacebookProxy, which a non-null sTestProxy replaces.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static final String AUTHORITY = "com.sonyericsson.socialengine.plugins.facebook_sharefrwk";
    public static final String PACKAGE_NAME = "com.sonyericsson.socialengine.plugins.facebook_sharefrwk";
    public static final String LOG_TAG = "ShareFrwkProvider";
    public static final boolean DEBUG = false;
    public static final String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";
    public static final String PREFS_KEY_PLUGIN_ENABLED = "PLUGIN_ENABLED";
    public static final String PREFS_KEY_FBI_ENABLED = "FBI_ENABLED";
    public static final String FBI_SETTINGS_ID = "SocialEnginePluginFacebookFrwk";

    /**
     * When non-null, getProxy returns this same instance on every call. Otherwise each call builds
     * a new proxy.
     */
    private static FacebookProxy sTestProxy = null;

    private static final String ACCESS_TOKEN = "access_token";
    private static final int INVALID_TOKEN_ERROR_CODE = 190;
    private static final String OAUTH_EXCEPTION = "OAuthException";

    private static final String TYPE = "type";
    private static final String CODE = "code";
    private static final String ERROR = "error";
    private static final String ID = "id";
    private static final String FORMAT = "format";

    public static class NoTokenException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The message is kept only in this field and is not passed to Exception, so getMessage
         * does not return it.
         */
        public String cause = "";

        public NoTokenException(String _cause) {
            this.cause = _cause;
        }
    }

    public static class InvalidTokenException extends Exception {
        private static final long serialVersionUID = 1L;

    }

    /**
     * Returns an empty map when the URI has no "more_token". Otherwise it decodes the token back
     * into the Graph query string and returns its parameters.
     */
    public static Map<String, String> extractPaging(Uri uri) {
        Map<String, String> paging = new HashMap<String, String>();
        String token = uri.getQueryParameter("more_token");
        if (token != null) {
            token = new String(Base64.decode(token, Base64.URL_SAFE));
            // The placeholder base only lets Uri parse the decoded query string. Its scheme and
            // host are never read.
            uri = Uri.parse("http://fake.example?" + token);
            for (String param : uri.getQueryParameterNames()) {
                // access_token and format are dropped so the proxy's own token and format apply.
                // For example, "limit=25&after=X&access_token=T" yields {limit=25, after=X}.
                if (!ACCESS_TOKEN.equals(param) && !FORMAT.equals(param)) {
                    paging.put(param, uri.getQueryParameter(param));
                }
            }
        }
        return paging;
    }

    /**
     * Does the inverse of extractPaging. Only the query of the response's paging.next URL is kept,
     * still percent-encoded so that extractPaging can split it again, and it is URL-safe Base64
     * encoded into the cursor's "more_token" extra. Without paging.next,
     * the extras are left untouched.
     */
    public static void handlePaging(OnlineCursor cursor, JSONObject responseContent) {
        JSONObject paging = responseContent.optJSONObject("paging");
        if (paging != null) {
            String nextPage = paging.optString("next", null);
            if (nextPage != null) {
                Uri uri = Uri.parse(nextPage);
                String query = uri.getEncodedQuery();
                String base64 = Base64.encodeToString(query.getBytes(), Base64.URL_SAFE);
                Bundle extras = cursor.getExtras();
                extras.putString("more_token", base64);
            }
        }
    }

    /**
     * Always returns a cursor. When none was produced, an empty one with the given projection is
     * created so "etag_out" can still reach the caller.
     */
    public static OnlineCursor handleEtag(OnlineCursor cursor, String[] projection, String etag) {
        OnlineCursor result = cursor;
        if (result == null) {
            result = new OnlineCursor(projection);
        }
        Bundle extras = result.getExtras();
        extras.putString("etag_out", etag);
        return result;
    }

    /**
     * Returns true only for a successful response with non-null content. A failed response is
     * inspected for a Graph error object before false is returned.
     */
    public static boolean hasValidContent(FacebookProxy.GraphResponse response) throws InvalidTokenException {
        boolean result = false;
        if (response != null) {
            if (!response.success && response.content != null) {
                try {
                    JSONObject error = new JSONObject(response.content).optJSONObject(ERROR);
                    if (error != null) {
                        String type = error.getString(TYPE);
                        // Only an OAuthException with code 190 counts as an invalid token. A
                        // missing type or code raises JSONException, which is ignored, so the
                        // result is simply false.
                        if (OAUTH_EXCEPTION.equals(type) && error.getInt(CODE) == INVALID_TOKEN_ERROR_CODE) {
                            throw new InvalidTokenException();
                        }
                    }
                } catch (JSONException exception) {
                    // Do nothing
                }
            }
            if (response.success && response.content != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null when the text is not a JSON object or has no "id" field.
     */
    public static String parseResponseForID(String response) {
        String id = null;
        try {
            JSONObject object = new JSONObject(response);
            id = object.optString(ID, null);
        } catch (JSONException e) {
            // Do nothing
        }
        return id;
    }

    public static FacebookProxy getProxy() {
        return sTestProxy != null ? sTestProxy : new FacebookProxy();
    }

}
