/*
 * Serves image-sharing requests against the Graph API through a FacebookProxy, and every call
 * sends the inherited mToken. The read methods add query fields to the caller's map and issue one
 * Graph GET. They turn the JSON "data" array into OnlineCursor rows whose values follow the
 * projection order, and leave paging and etags to Util. share collects image URIs from the content
 * values and the request Uri, finds or creates a target album when none is given, uploads each
 * image as a multipart POST, and returns a Uri for the single photo or for the album.
 * Communication and parse failures surface as null, while InvalidTokenException propagates to the
 * caller.
 */
package com.velnenor.socialengine.plugins.facebook_sharefrwk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.facebook.proxy.api.FacebookProxy;
import com.velnenor.facebook.proxy.api.FacebookProxy.GraphResponse;
import com.velnenor.socialengine.plugins.facebook_sharefrwk.Util.InvalidTokenException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains how image shares get handled
 *
 */
public class ImageShare extends SubShare {

    /**
     * GRAPH_URL prefixes the picture links built from returned ids; FACEBOOK_URL prefixes the
     * album link that share returns when more than one image was uploaded.
     */
    private static final String GRAPH_URL = "https://graph.facebook.com/";
    private static final String FACEBOOK_URL = "https://www.facebook.com/";

    /**
     * JSON keys and query parameter names shared by the request builders and the parsers below.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SOURCE = "source";
    private static final String FIELDS = "fields";
    private static final String DESCRIPTION = "description";
    /**
     * Id given to the synthetic default album row that parseAlbums always puts first. share
     * uploads to the default album for it.
     */
    private static final String MOBILE_UPLOADS = "mobileuploads";

    /**
     * Keys of the Graph list envelope: rows sit under data, and the next-page link under
     * paging.next carries the after cursor that isAlbumAvailable follows.
     */
    private static final String DATA = "data";
    /**
     * Field list requested for users, so that parseFriend has id and name to fill its columns.
     */
    private static final String USER_FIELDS = "id,name,picture,username";
    private static final String PAGING = "paging";
    private static final String NEXT = "next";
    private static final String AFTER = "after";

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare
     * #getUserList(com.velnenor.facebook.proxy.api.FacebookProxy, java.util.Map,
     * java.lang.String[], java.lang.String)
     */
    public OnlineCursor getUserList(FacebookProxy proxy, Map<String, String> urlParams,
            String[] projection, String etag) throws InvalidTokenException {
        // Overwrites any fields value the caller put in urlParams; the caller's map is changed in
        // place.
        urlParams.put(FIELDS, USER_FIELDS);
        OnlineCursor c = null;
        try {
            GraphResponse res = proxy.getGraphRequest("me/friends", urlParams, etag, mToken);
            if (res != null) {
                // Content is parsed before the success check so that handleEtag receives the
                // freshly built cursor, or null when the content was missing or a JSON error made
                // getFriends return null.
                if (Util.hasValidContent(res)) {
                    c = getFriends(res.content, projection, res.etag);
                }
                if (res.success) {
                    c = Util.handleEtag(c, projection, res.etag);
                }
            }
        } catch (IOException e) {
            // Do nothing, will return null
        }
        // Null here means an IOException, a null response, or a response with neither valid
        // content nor success.
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare
     * #getUser(com.velnenor.facebook.proxy.api.FacebookProxy, java.util.Map,
     * java.lang.String[], java.lang.String, java.lang.String)
     */
    public OnlineCursor getUser(FacebookProxy proxy, Map<String, String> urlParams,
            String[] projection, String etag, String user_id) throws InvalidTokenException {
        OnlineCursor c = null;
        urlParams.put(FIELDS, USER_FIELDS);
        try {
            // The user id is used directly as the Graph path, so the request reads one object
            // rather than a list, and getFriend builds a one-row cursor from it.
            GraphResponse res = proxy.getGraphRequest(user_id, urlParams, etag, mToken);
            if (res != null) {
                if (Util.hasValidContent(res)) {
                    c = getFriend(res.content, projection, res.etag);
                }
                if (res.success) {
                    c = Util.handleEtag(c, projection, res.etag);
                }
            }
        } catch (IOException e) {
            // Do nothing, will return null
        }
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare
     * #getLocations(com.velnenor.facebook.proxy.api.FacebookProxy, java.util.Map,
     * java.lang.String[], java.lang.String, java.lang.String, java.lang.String)
     */
    public OnlineCursor getLocations(FacebookProxy proxy, Map<String, String> urlParams,
            String[] projection, String etag, String latitude, String longitude)
            throws InvalidTokenException {
        // Builds a place search around the given point with a fixed distance of 1000. For example,
        // latitude "59.3" and longitude "18.0" give center "59.3,18.0"; the strings are joined as
        // given, without checking.
        urlParams.put("type", "place");
        urlParams.put("distance", "1000");
        urlParams.put("center", latitude + "," + longitude);
        OnlineCursor c = null;
        try {
            GraphResponse res = proxy.getGraphRequest("search", urlParams, etag, mToken);
            if (res != null) {
                if (Util.hasValidContent(res)) {
                    c = getPlaces(res.content, projection, res.etag);
                }
                if (res.success) {
                    c = Util.handleEtag(c, projection, res.etag);
                }
            }
        } catch (IOException e) {
            // Do nothing, will return null
        }
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare
     * #getAlbums(com.velnenor.facebook.proxy.api.FacebookProxy, java.util.Map,
     * java.lang.String[], java.lang.String, java.lang.String)
     */
    public OnlineCursor getAlbums(FacebookProxy proxy, Map<String, String> urlParams,
            String[] projection, String defaultAlbum, String etag) throws InvalidTokenException {
        // can_upload is requested so that parseAlbums can leave out albums that cannot receive
        // photos.
        urlParams.put(FIELDS, ID + "," + NAME + "," + DESCRIPTION + "," + "can_upload");
        OnlineCursor c = null;
        try {
            GraphResponse res = proxy.getGraphRequest("me/albums", urlParams, etag, mToken);
            if (res != null) {
                if (Util.hasValidContent(res)) {
                    // Unlike the other list calls, this one passes no etag to the parser;
                    // defaultAlbum becomes the title of the synthetic first row.
                    c = parseAlbums(res.content, projection, defaultAlbum);
                }
                if (res.success) {
                    c = Util.handleEtag(c, projection, res.etag);
                }
            }
        } catch (IOException e) {
            // Do nothing, will return null
        }
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare
     * #share(com.velnenor.facebook.proxy.api.FacebookProxy, android.net.Uri,
     * android.content.ContentValues, android.content.Context)
     */
    public Uri share(FacebookProxy proxy, Uri path, ContentValues vals, Context context)
            throws InvalidTokenException {
        // The image URI and caption come from the values; recipients, place and album come from
        // the request Uri's query.
        String image_url = vals.getAsString("image_url");
        String title = vals.getAsString("title");

        String to_users = path.getQueryParameter("to_users");
        String location_id = path.getQueryParameter("location_id");
        String album_id = path.getQueryParameter("album_id");
        String[] urls = null;

        // Handle the urls
        String images = path.getQueryParameter("images");
        if (!TextUtils.isEmpty(images) && !TextUtils.isEmpty(image_url)) {
            urls = (image_url + "," + images.replace(" ", "")).split(",");
        } else if (!TextUtils.isEmpty(image_url)) {
            urls = new String[1];
            urls[0] = image_url;
        } else if (!TextUtils.isEmpty(images)) {
            urls = images.replace(" ", "").split(",");
        }

        ContentResolver content = context.getContentResolver();

        // Start upload images
        if (urls != null) {
            // Without an explicit album, or for the default row that getAlbums lists first, the
            // upload goes to the album whose name equals the localized album title. A null from
            // the lookup, whether the album is not found or a request failed, leads to a creation
            // attempt.
            if (TextUtils.isEmpty(album_id) || MOBILE_UPLOADS.equals(album_id)) {
                String albumTitle = context.getResources().getString(R.string.album_title_txt);
                album_id = isAlbumAvailable(proxy, albumTitle);

                if (album_id == null) {
                    album_id = createAlbum(proxy, albumTitle, null);
                }
            }

            // Only an id made of digits and underscores is used as a Graph path; a null album id,
            // from a failed creation, ends the share with null.
            if (validatesAsId(album_id)) {
                String[] returnId = uploadImages(proxy, album_id, urls, title, to_users,
                        location_id, content);
                // An empty array, when no image was uploaded, and null, on a communication error,
                // both lead to the null return at the end.
                if (returnId != null && returnId.length > 0) {
                    Uri returnUri = null;
                    // One uploaded photo links to its picture, so id 123 gives GRAPH_URL +
                    // "123/picture"; two or more link to the album page instead. The count is of
                    // successful uploads, not of requested URIs.
                    if (returnId.length == 1) {
                        returnUri = Uri.parse(GRAPH_URL + returnId[0] + "/picture");
                    } else {
                        returnUri = Uri.parse(FACEBOOK_URL + album_id);
                    }
                    return returnUri;
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.socialengine.plugins.facebook_sharefrwk.SubShare#
     * createAlbum(com.velnenor.facebook.proxy.api.FacebookProxy, android.net.Uri,
     * android.content.ContentValues, android.content.Context)
     */
    public Uri createAlbum(FacebookProxy proxy, Uri path, ContentValues vals, Context context)
            throws InvalidTokenException {
        String description = vals.getAsString("description");
        String title = vals.getAsString("title");

        // A title is required here; the description is optional and is sent only when non-empty.
        if (!TextUtils.isEmpty(title)) {
            String id = createAlbum(proxy, title, description);
            if (id != null) {
                // On success the new album id is appended as the last path segment, and the
                // request's query parameters are replaced by an empty query.
                return path.buildUpon().appendPath(id).query("").build();
            }
        }

        return null;
    }

    /**
     * Will upload all images to the facebook album. Uploading stops at the first
     * image that can't be opened or gets no valid response.
     * 
     * @param proxy Proxy to use
     * @param albumId Album to upload to
     * @param urls all images that should be uploaded
     * @param title string that will be used as image caption
     * @param toUsers user id's that should be tagged
     * @param locationId Location of the uploaded image
     * @param content ContentResolver required for opening file
     * @return Array of all uploaded imageId's, will be an empty array if
     *         upload failed or if no image in the string array urls are valid for load,
     *         null on a communication error.
     * @throws InvalidTokenException if access token is invalid.
     */
    private String[] uploadImages(FacebookProxy proxy, String albumId, String[] urls, String title,
            String toUsers, String locationId, ContentResolver content)
            throws InvalidTokenException {
        String[] result = null;
        try {
            // One argument map holding caption, tags and place is built once and sent with every
            // photo, so all images in the batch share them.
            Map<String, String> additionalArguments = new HashMap<String, String>();
            addPhotoInfoToMap(additionalArguments, title, toUsers, locationId);

            // Upload the images
            ArrayList<String> returnId = new ArrayList<String>(urls.length);
            for (String url : urls) {
                InputStream stream = null;
                try {
                    // Each URI is opened through the ContentResolver and streamed as the source
                    // part of a POST to <albumId>/photos.
                    stream = content.openInputStream(Uri.parse(url));
                    GraphResponse response = proxy.postMultipart(
                            albumId + "/photos", additionalArguments, SOURCE, stream, mToken);
                    // Invalid content stops the whole batch, but the ids collected so far are
                    // still returned.
                    if (!Util.hasValidContent(response)) {
                        break;
                    }
                    try {
                        JSONObject json = new JSONObject(response.content);
                        // A response without an id, or with unparsable JSON, skips that image
                        // without stopping the loop.
                        String jsonReturnId = json.optString(ID, null);
                        if (jsonReturnId != null) {
                            returnId.add(jsonReturnId);
                        }
                    } catch (JSONException e) {
                        // Do nothing, image was not uploaded
                    }
                } catch (FileNotFoundException e) {
                    // A URI that cannot be opened stops the batch, so later images are not tried.
                    break;
                } finally {
                    // The stream is closed on every path, including break and exceptions, because
                    // each iteration opens a new one.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // Could not close stream.
                        }
                    }
                }
            }
            // Reached only if no IOException escaped. An IOException from postMultipart skips this
            // line and returns null, even for ids already uploaded.
            result = returnId.toArray(new String[returnId.size()]);
        } catch (IOException e) {
            // Do nothing. Will return null.
        }
        return result;
    }

    /**
     * Will check if album already is created
     * 
     * @param proxy Proxy to use
     * @param title Album title
     * @return the albumId if album is created, otherwise null
     * @throws InvalidTokenException - If the access token is invalid.
     */
    private String isAlbumAvailable(FacebookProxy proxy, String title) throws InvalidTokenException {
        String idToReturn = null;
        Map<String, String> arguments = new HashMap<String, String>();
        // Only id and name are requested because matching uses the name alone.
        arguments.put(FIELDS, ID + "," + NAME);
        try {
            // Request the first page
            GraphResponse response = proxy.getGraphRequest("me/albums", arguments, null, mToken);

            JSONObject response_object;
            JSONArray json_array;
            JSONObject paging_object;
            String after_next = null;
            String after_next_end = null;

            // Each pass scans one page. response is cleared before the scan, so the loop ends
            // unless a next page is fetched below.
            do {
                if (Util.hasValidContent(response)) {
                    response_object = new JSONObject(response.content);
                    json_array = response_object.getJSONArray(DATA);
                    response = null; // Reset response to null, so we don't get more information

                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject row = json_array.getJSONObject(i);
                        // Compares the raw name value with equals, so the match is exact and
                        // case-sensitive, and the first matching album's id is returned at once. A
                        // row without a name throws JSONException and ends the search with null.
                        Object albumTitle = row.get(NAME);

                        if (albumTitle.equals(title)) {
                            return row.getString(ID);
                        }
                    }

                    paging_object = response_object.optJSONObject(PAGING);
                    if (paging_object != null) {
                        String next_url = paging_object.optString(NEXT, null);
                        if (next_url != null) {
                            // The after cursor is read from the next link's query; a next link
                            // without one ends the loop because response stays null.
                            after_next_end = Uri.parse(next_url).getQueryParameter(AFTER);
                            if (after_next_end != null) {
                                // after_next holds the cursor of the last page fetched with valid
                                // content, so a repeated cursor would request the same page again.
                                if (after_next_end.equals(after_next)) {
                                    // Same page again, stop and return null
                                    break;
                                }
                                // A fresh map per page carries the fields and the cursor. For
                                // example, a next link with after=abc gives arguments
                                // fields=id,name and after=abc.
                                arguments = new HashMap<String, String>();
                                arguments.put(FIELDS, ID + "," + NAME);
                                arguments.put(AFTER, after_next_end);

                                response = proxy.getGraphRequest("me/albums",
                                                arguments, null, mToken);
                                // If the next page has invalid content, the loop runs once more,
                                // enters the else branch, logs and stops.
                                if (Util.hasValidContent(response)) {
                                    after_next = after_next_end;
                                }
                            }
                        }
                    }
                } else {
                    Log.d(Util.LOG_TAG, "No valid response from facebook");
                    break;
                }
            } while (response != null); // If there are more pages to load continue loop

        } catch (IOException e) {
            Log.d(Util.LOG_TAG, "Error communicating with facebook", e);
        } catch (JSONException e) {
            Log.d(Util.LOG_TAG, "Error parsing response from facebook", e);
        }
        // Reached only when no album matched or a request or parse step failed, and every such
        // path returns null.
        return idToReturn;
    }

    /**
     * Will create an album with the given albumName with post to graph.facebook.com of me/albums
     * 
     * @param proxy Proxy to use
     * @param albumTitle Album Title
     * @param albumDescription Album Description
     * @return the created album id or null if the creation failed
     * @throws InvalidTokenException - If the access token is invalid.
     */
    private String createAlbum(FacebookProxy proxy, String albumTitle,
            String albumDescription) throws InvalidTokenException {
        String id = null;

        Map<String, String> postData = new HashMap<String, String>();
        // An empty title or description is left out of the POST rather than being sent as an empty
        // value.
        if (!TextUtils.isEmpty(albumTitle)) {
            postData.put(NAME, albumTitle);
        }
        if (!TextUtils.isEmpty(albumDescription)) {
            postData.put(DESCRIPTION, albumDescription);
        }

        try {
            GraphResponse response = proxy.post("me/albums", postData, mToken);
            if (Util.hasValidContent(response)) {
                JSONObject result = new JSONObject(response.content);
                // A response whose JSON lacks id yields null, the same as a failed request.
                id = result.optString(ID, null);
            }
        } catch (IOException e) {
            // Do nothing.
        } catch (JSONException e) {
            // Do nothing.
        }

        return id;
    }

    /**
     * Will parse the json data to facebook user cursor
     * 
     * @param content Facebook content
     * @param projection Requested projection
     * @param etag The etag of the response
     * @return An modified online cursor with the Facebook json data
     */
    private OnlineCursor getFriends(String content, String[] projection,
            String etag) {
        OnlineCursor cursor;
        try {
            // The cursor is created before parsing, so a JSONException at any row discards all
            // rows and returns null.
            cursor = new OnlineCursor(projection);
            JSONObject json = new JSONObject(content);
            JSONArray array = json.getJSONArray(DATA);

            // One list serves as the row buffer; parseFriend only appends, so the buffer is
            // cleared before the next row.
            ArrayList<String> col = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                parseFriend(obj, projection, col);
                cursor.addRow(col);
                col.clear();
            }

            // Util.handlePaging receives the whole response object, which holds the paging section
            // next to data.
            Util.handlePaging(cursor, json);

        } catch (JSONException e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Will parse the json data and apply it to the cursor
     * 
     * @param content Facebook content
     * @param projection Requested projection
     * @param etag The etag of the response
     * @return An modified online cursor with the Facebook json data
     */
    private OnlineCursor getFriend(String content, String[] projection, String etag) {
        OnlineCursor cursor;
        try {
            cursor = new OnlineCursor(projection);
            // The content is a single user object rather than a data list, so exactly one row is
            // added and no paging is handled.
            JSONObject obj = new JSONObject(content);

            ArrayList<String> col = new ArrayList<String>();
            parseFriend(obj, projection, col);
            cursor.addRow(col);
        } catch (JSONException e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Will parse the content and add the json data to the colum using the
     * projection tips
     * 
     * @param fbobject the json object obtaned from facebook
     * @param projection Requested projection
     * @param column The column to apply any information to
     */
    private void parseFriend(JSONObject fbobject, String[] projection,
            List<String> column) {
        // Values are appended in projection order so that each lines up with the cursor column of
        // the same index. user_id and _id both map to id, and full_name and name both map to name.
        // A missing field gives null, and a projection name not listed here adds no value.
        for (String property : projection) {
            if ("user_id".equals(property)) {
                column.add(fbobject.optString(ID, null));
            } else if ("full_name".equals(property)) {
                column.add(fbobject.optString(NAME, null));
            } else if ("thumbnail_image".equals(property)) {
                String id = fbobject.optString(ID, null);
                if (id != null) {
                    // For example, id 42 gives GRAPH_URL + "42/picture?type=large".
                    column.add(GRAPH_URL + id
                            + "/picture?type=large");
                } else {
                    column.add(null);
                }
            } else if ("_id".equals(property)) {
                column.add(fbobject.optString(ID, null));
            } else if ("name".equals(property)) {
                column.add(fbobject.optString(NAME, null));
            }
        }
    }

    /**
     * Will parse the json response and insert it into the modified
     * onlineCursor that will later be returned to caller
     * 
     * @param content The json content obtained from facebook
     * @param projection Requested projection
     * @param etag The etag of the response
     * @return Modified onlineCursor with facebook data
     */
    private OnlineCursor getPlaces(String content, String[] projection, String etag) {
        OnlineCursor cursor;
        try {
            // Same shape as getFriends: any JSONException yields null, and rows reuse one cleared
            // buffer.
            cursor = new OnlineCursor(projection);
            JSONObject json = new JSONObject(content);
            JSONArray array = json.getJSONArray(DATA);

            ArrayList<String> col = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                parsePlace(obj, projection, col);
                cursor.addRow(col);
                col.clear();
            }

            Util.handlePaging(cursor, json);
        } catch (JSONException e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Will parse the place content, add it to the column using the projection
     * 
     * @param obj the json object obtained by the facebook data
     * @param projection Requested projection
     * @param column The column to apply the data to.
     */
    private void parsePlace(JSONObject obj, String[] projection, ArrayList<String> column) {
        for (String place : projection) {
            if ("_id".equals(place)) {
                column.add(obj.optString(ID, null));
            } else if ("name".equals(place)) {
                column.add(obj.optString(NAME, null));
            } else if ("country".equals(place)) {
                // country is read from the nested location object, so a place without location, or
                // without country inside it, gives null.
                JSONObject location = obj.optJSONObject("location");
                if (location != null) {
                    column.add(location.optString("country", null));
                } else {
                    column.add(null);
                }
            }
        }
    }

    /**
     * Will parse the facebook data and add them on the online cursor. The default
     * mobileuploads album is always added first, other albums only if images can
     * be uploaded to them.
     * 
     * @param content Facebook data
     * @param projection Requested projection
     * @param defaultAlbumTitle Name of the default album
     * @return Modified onlineCursor with the albums, or null on a parse error
     */
    private OnlineCursor parseAlbums(String content, String[] projection, String defaultAlbumTitle) {

        OnlineCursor cursor;
        ArrayList<String> col = new ArrayList<String>();
        try {
            cursor = new OnlineCursor(projection);
            JSONObject json = new JSONObject(content);
            JSONArray array = json.getJSONArray(DATA);

            // Add default album
            for (String prop : projection) {
                if ("_id".equals(prop)) {
                    col.add(MOBILE_UPLOADS);
                } else if ("title".equals(prop)) {
                    col.add(defaultAlbumTitle);
                } else if ("description".equals(prop)) {
                    col.add("");
                } else if ("thumbnail_image".equals(prop)) {
                    col.add(null);
                }
            }
            cursor.addRow(col);
            col.clear();

            // Add the rest of the albums
            for (int i = 0; i < array.length(); i++) {
                JSONObject album = array.getJSONObject(i);
                // Albums whose can_upload is missing or false are left out.
                boolean can_upload = album.optBoolean("can_upload", false);

                if (can_upload) {
                    parseAlbum(album, projection, col);
                    cursor.addRow(col);
                    col.clear();
                }
            }

            Util.handlePaging(cursor, json);
        } catch (JSONException e) {
            // A JSON error discards the default row as well.
            cursor = null;
        }
        return cursor;
    }

    /**
     * Will parse the facebook data and add it to our column
     * 
     * @param obj The facebook data
     * @param projection Requested projection
     * @param column The online cursor column
     */
    private void parseAlbum(JSONObject obj, String[] projection, ArrayList<String> column) {
        for (String prop : projection) {
            if ("_id".equals(prop)) {
                column.add(obj.optString(ID, null));
            } else if ("title".equals(prop)) {
                column.add(obj.optString(NAME, null));
            } else if ("description".equals(prop)) {
                column.add(obj.optString(DESCRIPTION, null));
            } else if ("thumbnail_image".equals(prop)) {
                String id = obj.optString(ID, null);
                if (id != null) {
                    // Album thumbnails use the picture endpoint with the access token in the
                    // query. For example, id 7 gives GRAPH_URL + "7/picture?access_token="
                    // followed by mToken.
                    column.add(GRAPH_URL + id + "/picture?access_token=" + mToken);
                } else {
                    column.add(null);
                }
            }
        }
    }

    /**
     * Adds the extra parameters to the map
     * 
     * @param map Map to add parameters to
     * @param title string that will be used as image caption
     * @param toUsers user id's that should be tagged
     * @param locationId Location of the uploaded image
     */
    private void addPhotoInfoToMap(Map<String, String> map, String title, String toUsers,
            String locationId) {
        if (toUsers != null) {
            // Builds a JSON array of tag objects from the comma-separated ids and skips any that
            // are not digits and underscores. For example, "12, 34" gives
            // [{"tag_uid":"12"},{"tag_uid":"34"}].
            String[] userIds = toUsers.replace(" ", "").split(",");
            StringBuilder s = new StringBuilder("[");
            for (String userId : userIds) {
                if (validatesAsId(userId)) {
                    s.append("{\"tag_uid\":\"");
                    s.append(userId);
                    s.append("\"},");
                }
            }
            // The trailing comma is replaced by the closing bracket, and StringBuilder.replace
            // clamps an end index past the length. With no valid ids the buffer is just "[", which
            // becomes "]", so the length check below leaves tags out.
            int lastComma = s.length();
            s.replace(lastComma-1, lastComma+1, "]");

            if (s.length() > 2) {
                map.put("tags", s.toString());
            }
        }
        // The title is sent as the photo caption under name.
        if (title != null) {
            map.put(NAME, title);
        }
        // The place is sent only when it is made of digits and underscores.
        if (locationId != null && validatesAsId(locationId)) {
            map.put("place", locationId);
        }
    }

    /**
     * Checks if string id validates.
     * 
     * @param id String to check
     * @return true if the string is not null and contains only digits and underscores,
     *         false otherwise.
     */
    private boolean validatesAsId(CharSequence id) {
        // Null fails, and an empty sequence passes because the loop never runs. For example,
        // "123_456" passes and "12a" fails at 'a'. Character.isDigit also accepts non-ASCII
        // Unicode digits.
        boolean validates = false;
        if (id != null) {
            int len = id.length();
            for (int i = 0; i < len; i++) {
                char c = id.charAt(i);
                if (!Character.isDigit(c) && c != '_') {
                    return false;
                }
            }
            validates = true;
        }
        return validates;
    }

}
