/*
 * Reads and writes likes, shared links and feed posts through a FacebookProxy, turning Graph JSON
 * responses into OnlineCursor rows whose columns follow the caller's projection. Query methods set
 * a fields list and issue a GET with an optional etag. They parse each entry of the data array
 * with parseSingleLike or parseSingleLink, then pass the cursor through Util.handleEtag whenever
 * the response reports success. Write methods post form parameters and report the outcome either
 * as a row count of 0 or 1 or as a child Uri built from the returned ID. Every request carries the
 * mToken field from the superclass, and I/O or JSON failures are swallowed, so callers get null or
 * 0 while Util.InvalidTokenException still propagates.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.webkit.URLUtil;

import com.velnenor.facebook.proxy.api.FacebookProxy;
import com.velnenor.facebook.proxy.api.FacebookProxy.GraphResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for taking care of like actions and sharing of structured posts and links.
 */
public class MusicShare extends SubShare {

     /**
      * Graph parameter names, JSON keys and edge paths. URL, MESSAGE, NAME and DESCRIPTION double
      * as ContentValues keys and projection column names, so renaming one changes both sides.
      */
     private static final String BATCH = "batch";
     private static final String BODY = "body";
     private static final String CATEGORY = "category";
     private static final String CODE = "code";
     private static final String CREATED_TIME = "created_time";
     private static final String DATA = "data";
     private static final String DELETE = "delete";
     private static final String DESCRIPTION = "description";
     private static final String FIELDS = "fields";
     private static final String ID = "id";
     private static final String LINK = "link";
     private static final String MESSAGE = "message";
     private static final String METHOD = "method";
     private static final String ME_FEED = "me/feed";
     private static final String NAME = "name";
     private static final String ME_LIKES = "me/likes";
     private static final String ME_LINKS = "me/links";
     private static final String URL = "url";
     /**
      * Sent as the fields parameter so responses carry only what the parsers read. getUrlLiked
      * also puts the like field list into its batch URL.
      */
     private static final String LIKE_FIELDS = "name,id,link,category";
     private static final String LINK_FIELDS = "id,link,message,name,created_time,description";

    /**
     * Get like data.
     *
     * @param orSubId
     *            URL-encoded URL or sub-ID
     * @return the data for the specified ID
     */
    public OnlineCursor getLike(final FacebookProxy fbp, final String[] projection, final Map<String, String> params,
            final String etag,
            String orSubId) throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        try {
            // The decoded form only decides the route: a valid URL is looked up by URL, anything
            // else is passed on still encoded as a sub-ID. For example "http%3A%2F%2Fx.org"
            // decodes to a valid http URL and goes to getUrlLiked, while "123" decodes to itself
            // and goes to the private getLike.
            String url = URLDecoder.decode(orSubId, "UTF-8");
            if (URLUtil.isValidUrl(url)) {
                oc = getUrlLiked(fbp, url, projection);
            } else {
                oc = getLike(fbp, orSubId, projection, etag);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null when decoding fails or when the chosen lookup itself returns null.
        return oc;
    }

    private OnlineCursor getUrlLiked(final FacebookProxy fbp, final String orUrl, final String[] projection)
            throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        // A two-request Graph batch. The first request, named get-url-id, resolves the URL to its
        // object. The second references that result's id through {result=get-url-id:$.id} to read
        // the user's like of it, so both steps take one round trip. JSONObject.quote escapes the
        // URL so it can be embedded in the JSON string.
        String requestBatch = "[{\"method\": \"GET\","
                + "\"name\": \"get-url-id\","
                + "\"relative_url\": " + JSONObject.quote(orUrl) + "},"
                + "{\"method\": \"GET\","
                + "\"relative_url\": \"me/likes/{result=get-url-id:$.id}?fields="
                + LIKE_FIELDS + "\"}"
                + "]";
        final Map<String, String> params = new HashMap<String, String>();
        params.put(BATCH, requestBatch);
        GraphResponse fbResp;
        try {
            // Batch requests are posted to the root path with the batch array as a single
            // parameter.
            fbResp = fbp.post("/", params, mToken);
            if (Util.hasValidContent(fbResp)) {
                int code = -1;
                String body = null;
                JSONArray array = new JSONArray(fbResp.content);

                // Takes the body and status code from the first element of the batch result array
                // that is a JSON object.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject batchResult = array.optJSONObject(i);
                    if (batchResult != null) {
                        body = batchResult.optString(BODY);
                        code = batchResult.optInt(CODE);
                        if (body != null) {
                            break;
                        }
                    }
                }
                // Only a 200 result is parsed. Its body is itself a JSON string holding a data
                // array, which is the shape parseAllLikesResponse expects.
                if (body != null && code == 200) {
                    oc = parseAllLikesResponse(body, projection);
                }
                // in case of this was unliked, fill dummy cursor:
                if (oc == null || oc.getCount() == 0) {
                    // Both the _id and url columns receive the URL, and is_liked is 0. A parsed
                    // but empty cursor gets this row appended instead of being replaced.
                    oc = createUnlikedCursor(orUrl, orUrl, projection, oc);
                }
            }
        } catch (IOException ioe) {
        } catch (JSONException jce) {
        }
        // Null when the proxy reports no valid content or an I/O or JSON error occurs.
        return oc;
    }

    /**
     * Get all the likes the user have done.
     */
    OnlineCursor getAllLikes(final FacebookProxy fbp, final String[] projection, final Map<String, String> params,
            final String etag)
            throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        try {
            // The caller's map is reused and modified in place. The fields entry is overwritten
            // with LIKE_FIELDS, while any other caller entries are sent unchanged.
            Map<String, String> p = params;
            if (p == null) {
                p = new HashMap<String, String>();
            }
            p.put(FIELDS, LIKE_FIELDS);
            GraphResponse fbResp = fbp.getGraphRequest(ME_LIKES, p, etag, mToken);
            if (fbResp != null) {
                if (Util.hasValidContent(fbResp)) {
                    oc = parseAllLikesResponse(fbResp.content, projection);
                }
                if (fbResp.success) {
                    // handleEtag runs for every successful response, whether or not content was
                    // parsed, so it may receive a null oc.
                    oc = Util.handleEtag(oc, projection, fbResp.etag);
                }
            }
        } catch (MalformedURLException e) {
        } catch (IOException ioe) {
        } catch (JSONException jce) {
        }
        return oc;
    }

    /**
     * Get like data for a sub-ID.
     *
     * @param projection
     *            columns to be retrieved
     * @param id
     *            sub-ID
     *
     * @return cursor with the like data
     */
    private OnlineCursor getLike(final FacebookProxy fbp, final String id, final String[] projection,
            final String etag)
            throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        try {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(FIELDS, LIKE_FIELDS);
            // Same flow as getAllLikes, but with its own field map and with the sub-ID as the
            // segment after the me/likes path, as in me/likes/123.
            GraphResponse fbResp = fbp.getGraphRequest(ME_LIKES + "/" + id, params, etag, mToken);
            if (fbResp != null) {
                if (Util.hasValidContent(fbResp)) {
                    oc = parseAllLikesResponse(fbResp.content, projection);
                    // in case of this was unliked, fill dummy cursor:
                    if (oc == null || oc.getCount() == 0) {
                        // The placeholder row carries the sub-ID as _id and an empty URL, since no
                        // URL is known here.
                        oc = createUnlikedCursor(id, "", projection, oc);
                    }
                }
                if (fbResp.success) {
                    oc = Util.handleEtag(oc, projection, fbResp.etag);
                }
            }
        } catch (MalformedURLException e) {
        } catch (IOException ioe) {
        } catch (JSONException jce) {
        }
        return oc;
    }

    /**
     * Likes or unlikes a URL.
     */
    public int likeLink(final FacebookProxy fbp, final ContentValues values)
            throws Util.InvalidTokenException {
        int rows = 0;
        // Both url and is_liked must be present; otherwise nothing is sent and 0 is returned.
        if (values.containsKey(URL) && values.containsKey("is_liked")) {
            final String url = values.getAsString(URL);
            final boolean isLiked = values.getAsBoolean("is_liked");
            String message = values.getAsString(MESSAGE);
            if (url != null) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put(URL, url);
                // Unliking uses the same POST to me/likes, with method=delete telling Graph to
                // treat it as a delete.
                if (!isLiked) {
                    params.put(METHOD, DELETE);
                }
                if (message != null) {
                    params.put(MESSAGE, message);
                }
                try {
                    GraphResponse fbResp = fbp.post(ME_LIKES, params, mToken);
                    // Counts as done only when the response body parses as true under
                    // Boolean.parseBoolean, which ignores case.
                    if (Util.hasValidContent(fbResp) && Boolean.parseBoolean(fbResp.content)) {
                        rows = 1;
                    }
                } catch (IOException ioe) {
                    // maybe this one is already liked, so check this by make call for this single liked item:
                    if (isLiked) {
                        // Only the is_liked column is needed. getUrlLiked gives 1 for a like it
                        // found and 0 for its placeholder row, so a value above 0 confirms the URL
                        // was already liked. A failed unlike is not rechecked and returns 0.
                        String[] proj = new String[] {
                                "is_liked"
                        };
                        OnlineCursor oc = getUrlLiked(fbp, url, proj);
                        if (oc != null) {
                            if (oc.moveToFirst()) {
                                if (oc.getInt(oc.getColumnIndex("is_liked")) > 0) {
                                    rows = 1;
                                }
                            }
                            // The cursor never leaves this method, so it is closed here.
                            oc.close();
                        }
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Throws JSONException when the content is not an object or has no data array. Array entries
     * that are not objects are skipped.
     */
    private OnlineCursor parseAllLikesResponse(final String content, final String[] projection)
            throws JSONException {
        final OnlineCursor oc = new OnlineCursor(projection);
        JSONObject json = new JSONObject(content);
        JSONArray dataArray = json.getJSONArray(DATA);
        int nrOfResults = dataArray.length();
        for (int i = 0; i < nrOfResults; i++) {
            JSONObject data = dataArray.optJSONObject(i);
            if (data != null) {
                parseSingleLike(oc, projection, data);
            }
        }
        // Util.handlePaging receives the full response object after all rows are added.
        Util.handlePaging(oc, json);
        return oc;
    }

    /**
     * Builds one row in projection order. _id, category and url (read from the link key) use
     * getString, so a missing key throws and the whole item is dropped without adding a row.
     */
    private void parseSingleLike(final OnlineCursor oc, final String[] projection, final JSONObject like) {
        try {
            ArrayList<String> arr = new ArrayList<String>();
            for (String column : projection) {
                if (BaseColumns._ID.equals(column)) {
                    String id = like.getString(ID);
                    arr.add(id);
                } else if (CATEGORY.equals(column)) {
                    String category = like.getString(CATEGORY);
                    arr.add(category);
                } else if (URL.equals(column)) {
                    String url = like.getString(LINK);
                    arr.add(url);
                } else if ("date_created".equals(column)) {
                    // created time
                    String time = like.optString(CREATED_TIME);
                    // optString gives an empty string for a missing created_time, which dateToLong
                    // turns into "0".
                    String timeInMs = dateToLong(time);
                    arr.add(timeInMs);
                } else if ("is_liked".equals(column)) {
                    // Every entry returned from me/likes is a like, so is_liked is always 1 here.
                    arr.add("1");
                } else if (MESSAGE.equals(column)) { // not supported
                    arr.add("");
                }
            }
            oc.addRow(arr);
        } catch (JSONException jce) {

        }
    }

    /**
     * Get all shared link data.
     */
    OnlineCursor getAllSharedLinks(final FacebookProxy fbp, final String[] projection,
            final Map<String, String> params, final String etag)
            throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        try {
            // Same parameter handling as getAllLikes, but with LINK_FIELDS and the me/links edge.
            Map<String, String> p = params;
            if (p == null) {
                p = new HashMap<String, String>();
            }
            p.put(FIELDS, LINK_FIELDS);

            GraphResponse fbResp = fbp.getGraphRequest(ME_LINKS, p, etag, mToken);
            if (fbResp != null) {
                if (Util.hasValidContent(fbResp)) {
                    oc = parseAllLinksResponse(fbResp.content, projection);
                }
                if (fbResp.success) {
                    oc = Util.handleEtag(oc, projection, fbResp.etag);
                }
            }
        } catch (MalformedURLException e) {
        } catch (IOException ioe) {
        } catch (JSONException jce) {
        }
        return oc;
    }

    /**
     * Get the shared link data.
     *
     * @param fbp Facebook proxy
     * @param projection projection
     * @param params parameters
     * @param etag ETag
     * @param id Identification of the shared link
     * @return Cursor with the shared link data
     * @throws InvalidTokenException Exception
     */
    public OnlineCursor getSharedLink(final FacebookProxy fbp, final String[] projection,
            final Map<String, String> params, final String etag, final String id)
            throws Util.InvalidTokenException {
        OnlineCursor oc = null;
        try {
            // params is used as given, so the fields entry is written into the caller's map.
            Map<String, String> p = params;

            p.put(FIELDS, LINK_FIELDS);

            // The shared link is fetched by its own Graph ID rather than under me/links.
            GraphResponse fbResp = fbp.getGraphRequest(id, p, etag, mToken);
            if (fbResp != null) {
                if (Util.hasValidContent(fbResp)) {
                    oc = parseSharedLink(fbResp.content, projection);
                }
                if (fbResp.success) {
                    oc = Util.handleEtag(oc, projection, fbResp.etag);
                }
            }
        } catch (MalformedURLException e) {
        } catch (IOException ioe) {
        } catch (JSONException jce) {
        }
        return oc;
    }

    /**
     * Share link to Facebook.
     */
    public Uri shareLink(final FacebookProxy fbp, final Uri uri, final ContentValues values)
            throws Util.InvalidTokenException {
        Uri newSharedLinkUri = null;
        // Only url is required. message, name and description are added only when present, and the
        // url value is sent under the Graph key link.
        final String link = values.getAsString(URL);
        final String message = values.getAsString(MESSAGE);
        final String name = values.getAsString(NAME);
        final String description = values.getAsString(DESCRIPTION);
        if (link != null) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(LINK, link);
            if (message != null) {
                params.put(MESSAGE, message);
            }
            if (name != null) {
                params.put(NAME, name);
            }
            if (description != null) {
                params.put(DESCRIPTION, description);
            }
            try {
                GraphResponse fbResp = fbp.post(ME_LINKS, params, mToken);
                if (Util.hasValidContent(fbResp)) {
                    String id = Util.parseResponseForID(fbResp.content);
                    if (id != null) {
                        // The returned ID becomes a child of the request Uri; for example
                        // .../links with ID 123 becomes .../links/123.
                        newSharedLinkUri = uri.buildUpon().appendPath(id).build();
                    }
                }
            } catch (IOException e) {
            }
        }
        return newSharedLinkUri;
    }

    /**
     * Parses all the shared links.
     */
    private OnlineCursor parseAllLinksResponse(final String content, final String[] projection)
            throws JSONException {
        // Mirrors parseAllLikesResponse, but each entry is parsed as a link and paging is handled
        // in the same way.
        final OnlineCursor oc = new OnlineCursor(projection);
        final JSONObject json = new JSONObject(content);
        final JSONArray dataArray = json.getJSONArray(DATA);
        int nrOfResults = dataArray.length();
        for (int i = 0; i < nrOfResults; i++) {
            final JSONObject data = dataArray.optJSONObject(i);
            if (data != null) {
                parseSingleLink(oc, projection, data);
            }
        }
        Util.handlePaging(oc, json);
        return oc;
    }

    /**
     * Parses a shared link.
     *
     * @param content Shared link
     * @param projection projection
     * @return shared link in a cursor
     * @throws JSONException Exception
     */
    private OnlineCursor parseSharedLink(final String content, final String[] projection)
            throws JSONException {
        final OnlineCursor oc = new OnlineCursor(projection);
        // A single-object response has no data wrapper, so it is parsed directly, and no paging
        // information is passed on.
        final JSONObject data = new JSONObject(content);
        parseSingleLink(oc, projection, data);
        return oc;
    }

    /**
     * _id, name and url (from link) use getString, so a missing key drops the row. message,
     * description and created_time use optString and fall back to empty values.
     */
    private void parseSingleLink(final OnlineCursor oc, final String[] projection, final JSONObject data) {
        try {
            ArrayList<String> arr = new ArrayList<String>();
            for (String column : projection) {
                if (BaseColumns._ID.equals(column)) {
                    String id = data.getString(ID);
                    arr.add(id);
                } else if (NAME.equals(column)) {
                    String name = data.getString(NAME);
                    arr.add(name);
                } else if (URL.equals(column)) {
                    String url = data.getString(LINK);
                    arr.add(url);
                } else if ("date_created".equals(column)) {
                    // created time
                    String time = data.optString(CREATED_TIME);
                    String timeInMs = dateToLong(time);
                    arr.add(timeInMs);
                } else if (MESSAGE.equals(column)) {
                    String message = data.optString(MESSAGE);
                    arr.add(message);
                } else if (DESCRIPTION.equals(column)) {
                    String description = data.optString(DESCRIPTION);
                    arr.add(description);
                }
            }
            // A row is added only if at least one projection column was recognised.
            if (arr.size() > 0) {
                oc.addRow(arr);
            }
        } catch (JSONException jce) {
        }
    }

    /**
     * Appends one row meaning "not liked": is_liked and date_created are "0", while category and
     * message are empty. When a cursor is passed in, the row is added to it instead of to a new
     * cursor.
     */
    private OnlineCursor createUnlikedCursor(final String id, final String url, final String[] projection,
            OnlineCursor orOc) {
        OnlineCursor oc = orOc;
        if (oc == null) {
            oc = new OnlineCursor(projection);
        }
        ArrayList<String> arr = new ArrayList<String>();
        for (String column : projection) {
            if (BaseColumns._ID.equals(column)) {
                arr.add(id);
            } else if (CATEGORY.equals(column)) {
                arr.add("");
            } else if (URL.equals(column)) {
                arr.add(url);
            } else if ("date_created".equals(column)) {
                arr.add("0");
            } else if ("is_liked".equals(column)) {
                arr.add("0");
            } else if (MESSAGE.equals(column)) {
                arr.add("");
            }
        }
        oc.addRow(arr);
        return oc;
    }

    /**
     * Send a plain post message to Facebook
     *
     * @param fbp Facebook proxy
     * @param uri URI
     * @param values Content values
     * @return Uri of the added message
     * @throws InvalidTokenException Exception
     */
    public Uri sendPostMessage(final FacebookProxy fbp, final Uri uri, final ContentValues values)
            throws Util.InvalidTokenException {
        Uri newPostUri = null;
        // message is required; without it nothing is posted and null is returned.
        final String message = values.getAsString(MESSAGE);
        if (message != null) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(MESSAGE, message);

            try {
                // Posted to me/feed. As in shareLink, the returned ID is appended to uri to form
                // the result.
                final GraphResponse fbResp = fbp.post(ME_FEED, params, mToken);
                if (Util.hasValidContent(fbResp)) {
                    final String id = Util.parseResponseForID(fbResp.content);
                    if (id != null) {
                        newPostUri = uri.buildUpon().appendPath(id).build();
                    }
                }
            } catch (IOException e) {
            }
        }

        return newPostUri;
    }

    /**
     * Delete Facebook object.
     *
     * @param fbp Facebook proxy
     * @param uri Object uri
     * @return number of deleted objects
     * @throws InvalidTokenException Exception
     */
    public int deleteFacebookObject(final FacebookProxy fbp, final Uri uri)
            throws Util.InvalidTokenException {
        int rows = 0;
        if (uri != null) {
            // The object's Graph ID is the last path segment; for example .../posts/123 targets
            // object 123.
            final String id = uri.getLastPathSegment();
            if (id != null) {
                final Map<String, String> params = new HashMap<String, String>();
                // The delete is sent as a POST to the object's ID, with method=delete telling
                // Graph to treat it as a delete.
                params.put(METHOD, DELETE);
                try {
                    final GraphResponse fbResp = fbp.post(id, params, mToken);
                    if (Util.hasValidContent(fbResp) && Boolean.parseBoolean(fbResp.content)) {
                        rows = 1;
                    }
                } catch (final IOException ioe) {
                    // Query the object; a valid answer of "false", given for an object that is gone,
                    // counts as removed.
                    try {
                        GraphResponse fbResp =
                                fbp.getGraphRequest(id, new HashMap<String, String>(), null,
                                        mToken);
                        if (Util.hasValidContent(fbResp) && "false".equalsIgnoreCase(fbResp.content)) {
                            rows = 1;
                        }
                    } catch (final IOException e) {
                    }

                }
            }
        }
        return rows;
    }

    /**
     * Converts a Graph timestamp to epoch milliseconds as a decimal string. For example
     * "2012-03-04T05:06:07+0000" gives "1330837567000". Null, empty or unparsable input gives "0".
     * A new SimpleDateFormat is built on every call.
     */
    private static String dateToLong(String date) {
        String timeString = "0";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
            Date time;
            try {
                time = dateFormat.parse(date);
                if (time != null) {
                    timeString = Long.toString(time.getTime());
                }
            } catch (ParseException e) {
            }
        }
        return timeString;
    }

}
