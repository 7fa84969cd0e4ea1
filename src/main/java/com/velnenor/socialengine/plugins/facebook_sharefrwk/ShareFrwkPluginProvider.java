/*
 * Serves share and music-share queries and actions as a content provider by mapping each URI to a
 * code, then sending it to an ImageShare or MusicShare client along with a FacebookProxy, the
 * caller's paging and etag parameters, and an account token. Every call to getImageShare or
 * getMusicShare fetches that token from AccountManager and stores it on the client before use.
 * META_DATA and MUSIC_LIKES_STATUS queries are answered locally and never request a token. A
 * missing token makes the operation return null or 0. An invalid token does the same and also
 * broadcasts INVALID_TOKEN.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.facebook.proxy.api.FacebookProxy;
import com.velnenor.socialengine.plugins.facebook_sharefrwk.Util.InvalidTokenException;
import com.velnenor.socialengine.plugins.facebook_sharefrwk.Util.NoTokenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ShareFrwkPluginProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnenor.socialengine.plugins.facebook_sharefrwk";

    /**
     * Each URI code keeps its kind in the top byte and a sequence number below it, and KIND_MASK
     * recovers the kind. For example, SHARE_IMAGE is 0x01000001, and 0x01000001 & 0xFF000000 gives
     * IMAGE_SHARE_KIND. Codes within one kind must stay below 0x01000000 so they never spill into
     * the next kind's byte.
     */
    private static final int GENERIC_KIND = 0x03000000;
    private static final int META_DATA = GENERIC_KIND + 1;

    private static final int IMAGE_SHARE_KIND = 0x01000000;
    private static final int SHARE_IMAGE = IMAGE_SHARE_KIND + 1;
    private static final int USER_LIST = SHARE_IMAGE + 1;
    private static final int USER_LIST_SINGLE = USER_LIST + 1;
    private static final int LOCATION_LIST = USER_LIST_SINGLE + 1;
    private static final int ALBUMS = LOCATION_LIST + 1;
    private static final int ME = ALBUMS + 1;

    private static final int MUSIC_SHARE_KIND = 0x02000000;
    private static final int ALL_LIKES = MUSIC_SHARE_KIND + 1;
    private static final int SINGLE_LIKE = ALL_LIKES + 1;
    private static final int ALL_SHARED_LINKS = SINGLE_LIKE + 1;
    private static final int SINGLE_SHARED_LINK = ALL_SHARED_LINKS + 1;
    private static final int ALL_POST_MESSAGE = SINGLE_SHARED_LINK + 1;
    private static final int SINGLE_POST_MESSAGE = ALL_POST_MESSAGE + 1;
    private static final int MUSIC_LIKES_STATUS = SINGLE_POST_MESSAGE + 1;
    /**
     * An unmatched URI gives UriMatcher.NO_MATCH (-1). Masked, that is 0xFF000000, which equals no
     * kind, so it falls through every kind branch.
     */
    private static final int KIND_MASK = 0xFF000000;

    /**
     * A "*" pattern matches exactly one trailing segment, and query reads it back with
     * getLastPathSegment as the object id.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "share/image", SHARE_IMAGE);
        MATCHER.addURI(AUTHORITY, "share/users", USER_LIST);
        MATCHER.addURI(AUTHORITY, "share/users/*", USER_LIST_SINGLE);
        MATCHER.addURI(AUTHORITY, "share/locations", LOCATION_LIST);
        MATCHER.addURI(AUTHORITY, "share/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "share/me", ME);
        MATCHER.addURI(AUTHORITY, "music_share/like_url", ALL_LIKES);
        MATCHER.addURI(AUTHORITY, "music_share/like_url/*", SINGLE_LIKE);
        MATCHER.addURI(AUTHORITY, "music_share/share_url", ALL_SHARED_LINKS);
        MATCHER.addURI(AUTHORITY, "music_share/share_url/*", SINGLE_SHARED_LINK);
        MATCHER.addURI(AUTHORITY, "music_share/post_message", ALL_POST_MESSAGE);
        MATCHER.addURI(AUTHORITY, "music_share/post_message/*", SINGLE_POST_MESSAGE);
        MATCHER.addURI(AUTHORITY, "music_share/music_likes_status", MUSIC_LIKES_STATUS);
        MATCHER.addURI(AUTHORITY, "meta_data", META_DATA);
    }

    /**
     * When non-null, getProviderContext returns this instead of the provider's own context.
     */
    static Context sMockedContext = null;

    /**
     * Both clients are created lazily on first use and then reused, while their token is replaced
     * on every get.
     */
    private ImageShare mImage;
    private MusicShare mMusic;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        final int code = MATCHER.match(uri);
        final int kind = code & KIND_MASK;

        // A null projection falls back to the per-code default. Codes without one, such as post
        // messages or an unmatched URI, leave p null, so the query returns null.
        String[] p = projection;
        if (p == null) {
            p = getDefaultProjection(code);
        }
        if (p == null) {
            cursor = null;
        } else if (kind == GENERIC_KIND && code == META_DATA) {
            cursor = handleMetadataQuery(p);
        } else if (kind == MUSIC_SHARE_KIND && code == MUSIC_LIKES_STATUS) {
            cursor = handleMusicLikesStatusQuery(p);
        } else {
            cursor = null;
            // The etag and decoded paging map are forwarded unchanged to whichever client method
            // is chosen below.
            String etag = uri.getQueryParameter("etag_in");
            FacebookProxy proxy = Util.getProxy();
            Map<String, String> paging = Util.extractPaging(uri);
            try {
                if (kind == IMAGE_SHARE_KIND) {
                    // The token is fetched here, before the switch. A NoTokenException skips the
                    // switch entirely and leaves the cursor null.
                    ImageShare client = getImageShare();

                    switch (code) {

                        case SHARE_IMAGE:
                            // Should not happen, but...
                            break;

                        case LOCATION_LIST:
                            String latitude = uri.getQueryParameter("latitude");
                            String longitude = uri.getQueryParameter("longitude");
                            cursor = client.getLocations(proxy, paging, p, etag, latitude, longitude);
                            break;

                        case USER_LIST:
                            cursor = client.getUserList(proxy, paging, p, etag);
                            break;

                        case USER_LIST_SINGLE:
                            // For "share/users/123", the last segment "123" becomes the user id.
                            String uid = uri.getLastPathSegment();
                            cursor = client.getUser(proxy, paging, p, etag, uid);
                            break;

                        case ME:
                            // ME reuses getUser with the literal id "me" instead of a path
                            // segment.
                            cursor = client.getUser(proxy, paging, p, etag, "me");
                            break;

                        case ALBUMS:
                            Context c = getContext();
                            // The localized default album name is handed to getAlbums as a plain
                            // string.
                            CharSequence albumsText = c.getText(R.string.default_album_name);
                            cursor = client.getAlbums(proxy, paging, p, albumsText.toString(), etag);
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                } else if (kind == MUSIC_SHARE_KIND) {
                    MusicShare client = getMusicShare();
                    switch (code) {
                        case ALL_LIKES:
                            cursor = client.getAllLikes(proxy, p, paging, etag);
                            break;

                        case SINGLE_LIKE:
                            String lid = uri.getLastPathSegment();
                            cursor = client.getLike(proxy, p, paging, etag, lid);
                            break;

                        case ALL_SHARED_LINKS:
                            cursor = client.getAllSharedLinks(proxy, p, paging, etag);
                            break;

                        case SINGLE_SHARED_LINK:
                            String sid = uri.getLastPathSegment();
                            cursor = client.getSharedLink(proxy, p, paging, etag, sid);
                            break;

                        case MUSIC_LIKES_STATUS:
                            // Normally answered by handleMusicLikesStatusQuery
                            OnlineCursor likesStatus = new OnlineCursor(p);
                            likesStatus.addRow(new Object[] {"1"});
                            cursor = likesStatus;
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }

            } catch (InvalidTokenException e) {
                // The broadcast tells listeners the token was rejected. The query still returns
                // null.
                invalidateFacebookToken();
            } catch (NoTokenException e) {
                // No token available, nothing to return
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Not used
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        int kind;
        FacebookProxy proxy = Util.getProxy();
        try {
            int uriCode = MATCHER.match(uri);
            // The kind is taken from the masked code, so each switch below sees only codes of its
            // own kind in practice.
            kind = uriCode & KIND_MASK;
            if (kind == MUSIC_SHARE_KIND) {
                MusicShare music = getMusicShare();
                switch (uriCode) {

                    case ALL_POST_MESSAGE:
                        result = music.sendPostMessage(proxy, uri, values);
                        break;

                    case ALL_SHARED_LINKS:
                        result = music.shareLink(proxy, uri, values);
                        break;

                    case ALL_LIKES:
                    case SINGLE_LIKE:
                    case SINGLE_POST_MESSAGE:
                    case SINGLE_SHARED_LINK:
                    case ALBUMS:
                    case LOCATION_LIST:
                    case ME:
                    case META_DATA:
                    case MUSIC_LIKES_STATUS:
                    case SHARE_IMAGE:
                    case USER_LIST:
                    case USER_LIST_SINGLE:
                        break;
                }
            } else if (kind == IMAGE_SHARE_KIND) {
                ImageShare plugin = getImageShare();
                switch (uriCode) {

                    case SHARE_IMAGE:
                        result = plugin.share(proxy, uri, values, getContext());
                        break;

                    case ALBUMS:
                        result = plugin.createAlbum(proxy, uri, values, getContext());
                        break;

                    default:
                        // Do nothing
                        break;
                }
            }
        } catch (InvalidTokenException e) {
            invalidateFacebookToken();
        } catch (NoTokenException e) {
            // No token available, nothing to insert
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int matchedValue = MATCHER.match(uri);
        FacebookProxy proxy = Util.getProxy();
        switch (matchedValue) {

            case SINGLE_POST_MESSAGE:
            case SINGLE_SHARED_LINK:
                try {
                    // The token is fetched only inside this case, so URIs that cannot be deleted
                    // never touch AccountManager.
                    MusicShare music = getMusicShare();
                    result = music.deleteFacebookObject(proxy, uri);
                } catch (InvalidTokenException e) {
                    invalidateFacebookToken();
                } catch (NoTokenException e) {
                    // No token available, nothing to delete
                }
                break;

            case ALL_LIKES:
            case SINGLE_LIKE:
            case ALBUMS:
            case ALL_SHARED_LINKS:
            case LOCATION_LIST:
            case ME:
            case META_DATA:
            case MUSIC_LIKES_STATUS:
            case SHARE_IMAGE:
            case USER_LIST:
            case USER_LIST_SINGLE:
            case ALL_POST_MESSAGE:
                break;
            default:
                // Do nothing
                break;
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int numberOfRowsUpdated = 0;
        int uriCode = MATCHER.match(uri);
        FacebookProxy proxy = Util.getProxy();
        // Null values return 0 before any token lookup.
        if (values == null) {
            return numberOfRowsUpdated;
        }
        if (uriCode == ALL_LIKES) {
            try {
                MusicShare music = getMusicShare();
                numberOfRowsUpdated = music.likeLink(proxy, values);
            } catch (InvalidTokenException e) {
                invalidateFacebookToken();
            } catch (NoTokenException e) {
                // No token available, nothing to update
            }
        }
        return numberOfRowsUpdated;
    }

    /**
     * @return the image share plugin
     * @throws NoTokenException if no Facebook token is available
     */
    private ImageShare getImageShare() throws NoTokenException {
        ImageShare client = mImage;
        if (mImage == null) {
            client = new ImageShare();
            mImage = client;
        }
        // getNormalToken may throw before setTokens runs. In that case the cached client keeps its
        // previous token, but the exception stops the caller from using it.
        String token = getNormalToken();
        client.setTokens(token);
        return client;
    }

    /**
     * @return the music share plugin
     * @throws NoTokenException if no Facebook token is available
     */
    private MusicShare getMusicShare() throws NoTokenException {
        MusicShare client = mMusic;
        if (mMusic == null) {
            client = new MusicShare();
            mMusic = client;
        }
        String token = getNormalToken();
        client.setTokens(token);
        return client;
    }

    /**
     * Returns the default columns for a URI code, or null for codes that have no query form, which
     * query then treats as "no cursor".
     */
    private String[] getDefaultProjection(int type) {
        String[] projection = null;
        switch (type) {
            case LOCATION_LIST:
                projection = new String[] { "_id", "name", "country" };
                break;
            case USER_LIST:
            case USER_LIST_SINGLE:
            case ME:
                projection = new String[] { "_id", "name",
                        "thumbnail_image", "user_id", "full_name" };
                break;
            case ALBUMS:
                projection = new String[] { "_id", "title",
                        "description", "thumbnail_image" };
                break;
            case ALL_LIKES:
            case SINGLE_LIKE:
                projection = new String[] { "_id", "url",
                        "category",
                        "date_created", "is_liked" };
                break;
            case ALL_SHARED_LINKS:
            case SINGLE_SHARED_LINK:
                projection = new String[] { "_id", "url",
                        "name", "date_created",
                        "message", "description" };
                break;
            case MUSIC_LIKES_STATUS:
                projection = new String[] {"enabled"};
                break;
            case META_DATA:
                projection = new String[] {"enabled"};
                break;
            default:
                // Do nothing
                break;
        }
        return projection;
    }

    private void invalidateFacebookToken() {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications receive this
        // broadcast too.
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getContext().sendBroadcast(intent);
    }

    /**
     * Asks AccountManager for an "ordinary" token on the fixed account "." of ACCOUNT_TYPE, with
     * notifyAuthFailure false so no system notification is posted. It waits on the future's
     * getResult. It returns a non-null token or throws NoTokenException.
     */
    private String getNormalToken() throws NoTokenException {
        AccountManager manager = AccountManager.get(getContext());
        Account account = new Account(".", Util.ACCOUNT_TYPE);
        AccountManagerFuture<Bundle> f = manager.getAuthToken(account, "ordinary",
                null, false, null, null);
        String token = null;
        if (f != null) {
            try {
                Bundle bundle = f.getResult();
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    // With no token, the authenticator may supply an Intent to resolve the
                    // problem, such as a sign-in screen. That Intent is launched, but this call
                    // still fails.
                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null) {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // provider's context, which is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                    // This NoTokenException is not one of the caught types below, so it propagates
                    // directly to the caller.
                    throw new NoTokenException("Token is not available");
                }
            } catch (OperationCanceledException e) {
                // Do nothing
            } catch (AuthenticatorException e) {
                // Do nothing
            } catch (IOException e) {
                // Do nothing
            }
        }
        if (token == null) {
            throw new NoTokenException(
                    "No result received from AccountManager getAuthToken method");
        }
        return token;
    }

    static Context getProviderContext(ShareFrwkPluginProvider instance) {
        // The static sMockedContext, when set, takes priority over the instance's own context for
        // every caller.
        return sMockedContext != null ? sMockedContext : instance.getContext();
    }

    /**
     * Adds a single row with a value for each requested column: "1" for "enabled" and null for any
     * other column. With the default projection {"enabled"}, the row contains just "1".
     */
    private OnlineCursor handleMetadataQuery(String[] projection) {
        OnlineCursor cursor = new OnlineCursor(projection);
        ArrayList<String> row = new ArrayList<String>();
        for (int i = 0; i < projection.length; i++) {
            String columnName = projection[i];
            if ("enabled".equals(columnName)) {
                boolean MUSIC_SHARE_ENABLED = true;
                row.add(MUSIC_SHARE_ENABLED ? "1" : "0");
            } else {
                row.add(null);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Reports "1" if at least one account of ACCOUNT_TYPE exists and "0" otherwise. It only checks
     * that such an account exists and does not request a token.
     */
    private OnlineCursor handleMusicLikesStatusQuery(String[] projection) {
        OnlineCursor cursor = new OnlineCursor(projection);
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType(Util.ACCOUNT_TYPE);
        cursor.addRow(new Object[] {(accounts.length > 0) ? "1" : "0" });
        return cursor;
    }
}
