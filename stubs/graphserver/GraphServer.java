/*
 * Stand-in for the Graph API server, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps every object in memory under a numeric id and answers only what the plug-in sends.
 * It is started with the access tokens it accepts and a JSON seed of what no Graph call can
 * create: {"me": {...}, "friends": [...], "places": [...], "albums": [...]}. Likes, links, feed
 * posts, albums and photos are made by the plug-in's own calls, and a batch runs its requests in
 * order. Point the plug-in's FacebookProxy at it with the system property facebook.graph.url =
 * url().
 */
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {

    private static final int DEFAULT_LIMIT = 25;
    private static final Pattern RESULT = Pattern.compile("\\{result=([^:}]+):\\$\\.id\\}");

    /** A status and a body, as one request is answered. */
    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Answer(int status, Object json) {
            this(status, String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer mServer;
    private final Set<String> mTokens;
    private final Map<String, JSONObject> mObjects = new HashMap<>();
    private final Map<String, byte[]> mPictures = new HashMap<>();
    private final List<String> mFriends = new ArrayList<>();
    private final List<String> mPlaces = new ArrayList<>();
    private final List<String> mAlbums = new ArrayList<>();
    private final List<String> mLinks = new ArrayList<>();
    private final List<String> mPosts = new ArrayList<>();
    /** Liked object ids, each with the time of its like. */
    private final Map<String, String> mLikes = new LinkedHashMap<>();
    /** Object ids by the URL they stand for. */
    private final Map<String, String> mUrls = new HashMap<>();
    private final String mMe;
    private long mNextId = 1;

    public GraphServer(Set<String> tokens, String seed) throws IOException, JSONException {
        mTokens = tokens;
        JSONObject json = new JSONObject(seed);
        mMe = store(json.getJSONObject("me"));
        storeAll(json.optJSONArray("friends"), mFriends);
        storeAll(json.optJSONArray("places"), mPlaces);
        storeAll(json.optJSONArray("albums"), mAlbums);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::exchange);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void storeAll(JSONArray array, List<String> ids) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(store(array.getJSONObject(i)));
        }
    }

    /** Keeps the object under its own id, or under a new one when it has none. */
    private String store(JSONObject object) throws JSONException {
        String id = object.optString("id", null);
        if (id == null) {
            id = Long.toString(mNextId);
            object.put("id", id);
        }
        mNextId = Math.max(mNextId, Long.parseLong(id) + 1);
        mObjects.put(id, object);
        return id;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String method = exchange.getRequestMethod();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
            } else if (body.length > 0) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String token = params.get("access_token");
            if (token == null || !mTokens.contains(token)) {
                answer = error(400, "OAuthException", 190, "Invalid OAuth access token.");
            } else {
                answer = answer(method, exchange.getRequestURI().getPath().substring(1), params, files);
            }
        } catch (JSONException | RuntimeException e) {
            answer = error(400, "GraphMethodException", 100, String.valueOf(e.getMessage()));
        }
        byte[] body = answer.body;
        int status = answer.status;
        if ("GET".equals(exchange.getRequestMethod()) && status == 200) {
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
            }
        }
        exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 304) {
                out.write(body);
            }
        }
    }

    /** Answers one request of the Graph API, once its token has been accepted. */
    private synchronized Answer answer(String method, String path, Map<String, String> params,
            Map<String, byte[]> files) throws JSONException {
        if (path.matches("https?://.*")) {
            return new Answer(200, fields(mObjects.get(urlObject(path)), params.get("fields")));
        } else if ("POST".equals(method) && path.isEmpty() && params.containsKey("batch")) {
            return batch(new JSONArray(params.get("batch")));
        }
        String[] parts = path.split("/");
        String id = "me".equals(parts[0]) ? mMe : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        JSONObject object = mObjects.get(id);
        boolean mine = id.equals(mMe);
        if ("GET".equals(method)) {
            if ("search".equals(path) && "place".equals(params.get("type"))) {
                return page(path, params, objects(placesAround(params.get("center"),
                        params.get("distance")), params.get("fields")));
            } else if (mine && "friends".equals(edge)) {
                return page(path, params, objects(mFriends, params.get("fields")));
            } else if (mine && "albums".equals(edge)) {
                return page(path, params, objects(mAlbums, params.get("fields")));
            } else if (mine && "links".equals(edge)) {
                return page(path, params, objects(mLinks, params.get("fields")));
            } else if (mine && "likes".equals(edge)) {
                // A like is the liked object with the time of the like.
                List<JSONObject> likes = new ArrayList<>();
                for (String liked : mLikes.keySet()) {
                    if (parts.length == 2 || parts[2].equals(liked)) {
                        likes.add(fields(mObjects.get(liked), params.get("fields"))
                                .put("created_time", mLikes.get(liked)));
                    }
                }
                return parts.length == 2 ? page(path, params, likes)
                        : new Answer(200, new JSONObject().put("data", new JSONArray(likes)));
            } else if (object != null && "picture".equals(edge) && mPictures.containsKey(id)) {
                return new Answer(200, mPictures.get(id));
            } else if (object != null && edge == null) {
                return new Answer(200, fields(object, params.get("fields")));
            }
        } else if ("POST".equals(method)) {
            if (mine && "likes".equals(edge) && params.containsKey("url")) {
                String liked = urlObject(params.get("url"));
                if ("delete".equals(params.get("method"))) {
                    mLikes.remove(liked);
                } else if (!mLikes.containsKey(liked)) {
                    mLikes.put(liked, now());
                }
                return new Answer(200, true);
            } else if (mine && "links".equals(edge) && params.containsKey("link")) {
                JSONObject link = new JSONObject().put("link", params.get("link"))
                        .put("message", params.get("message")).put("name", params.get("name"))
                        .put("description", params.get("description")).put("created_time", now());
                mLinks.add(0, store(link));
                return new Answer(200, new JSONObject().put("id", link.get("id")));
            } else if (mine && "feed".equals(edge) && params.containsKey("message")) {
                JSONObject post = new JSONObject().put("message", params.get("message"))
                        .put("created_time", now());
                mPosts.add(0, store(post));
                return new Answer(200, new JSONObject().put("id", post.get("id")));
            } else if (edge == null && "delete".equals(params.get("method"))
                    && (mLinks.remove(id) || mPosts.remove(id))) {
                mObjects.remove(id);
                return new Answer(200, true);
            } else if (mine && "albums".equals(edge)) {
                JSONObject album = new JSONObject().put("name", params.get("name"))
                        .put("description", params.get("description")).put("can_upload", true);
                mAlbums.add(store(album));
                return new Answer(200, new JSONObject().put("id", album.get("id")));
            } else if (mAlbums.contains(id) && "photos".equals(edge) && files.containsKey("source")) {
                JSONObject photo = new JSONObject().put("album", id).put("name", params.get("name"))
                        .put("place", params.get("place"));
                if (params.containsKey("tags")) {
                    photo.put("tags", new JSONArray(params.get("tags")));
                }
                String photoId = store(photo);
                mPictures.put(photoId, files.get("source"));
                return new Answer(200, new JSONObject().put("id", photoId));
            }
        }
        return error(404, "GraphMethodException", 100, "Unsupported " + method + " request: " + path);
    }

    /**
     * Runs the requests in order, putting the id of a named earlier result where
     * {result=name:$.id} stands. A named request that succeeded answers null.
     */
    private Answer batch(JSONArray requests) throws JSONException {
        Map<String, String> ids = new HashMap<>();
        JSONArray results = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String url = RESULT.matcher(request.getString("relative_url")).replaceAll(
                    result -> Matcher.quoteReplacement(ids.getOrDefault(result.group(1), result.group())));
            int query = url.matches("https?://.*") ? -1 : url.indexOf('?');
            Answer answer = answer(request.getString("method"), query < 0 ? url : url.substring(0, query),
                    parse(query < 0 ? null : url.substring(query + 1)), new HashMap<>());
            String body = new String(answer.body, StandardCharsets.UTF_8);
            String name = request.optString("name", null);
            if (name != null && answer.status == 200) {
                ids.put(name, new JSONObject(body).getString("id"));
                results.put(JSONObject.NULL);
            } else {
                // Each entry gives only code and body. The Graph API's batch entries also carry a
                // headers array.
                results.put(new JSONObject().put("code", answer.status).put("body", body));
            }
        }
        return new Answer(200, results);
    }

    /** The id of the object that stands for the URL, made when the URL is new. */
    private String urlObject(String url) throws JSONException {
        if (!mUrls.containsKey(url)) {
            mUrls.put(url, store(new JSONObject().put("name", url).put("link", url)
                    .put("category", "Website")));
        }
        return mUrls.get(url);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** One page of a list: the objects from the after cursor on, with paging.next while more remain. */
    private Answer page(String path, Map<String, String> params, List<JSONObject> rows)
            throws JSONException {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        // The after cursor is a plain row offset parsed as an int. The Graph API's after cursors
        // are opaque strings.
        int from = params.containsKey("after") ? Integer.parseInt(params.get("after")) : 0;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + limit); i++) {
            data.put(rows.get(i));
        }
        JSONObject result = new JSONObject().put("data", data);
        if (from + limit < rows.size()) {
            Map<String, String> next = new LinkedHashMap<>(params);
            next.put("after", Integer.toString(from + limit));
            StringBuilder url = new StringBuilder(url()).append(path).append('?');
            for (Map.Entry<String, String> param : next.entrySet()) {
                url.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            url.setLength(url.length() - 1);
            result.put("paging", new JSONObject().put("next", url.toString()));
        }
        return new Answer(200, result);
    }

    /** The places no farther than distance metres from the centre "latitude,longitude". */
    private List<String> placesAround(String center, String distance) throws JSONException {
        String[] point = center.split(",");
        double lat = Math.toRadians(Double.parseDouble(point[0]));
        double lon = Math.toRadians(Double.parseDouble(point[1]));
        List<String> near = new ArrayList<>();
        for (String id : mPlaces) {
            JSONObject location = mObjects.get(id).getJSONObject("location");
            double placeLat = Math.toRadians(location.getDouble("latitude"));
            double placeLon = Math.toRadians(location.getDouble("longitude"));
            double a = Math.pow(Math.sin((placeLat - lat) / 2), 2) + Math.cos(lat)
                    * Math.cos(placeLat) * Math.pow(Math.sin((placeLon - lon) / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= Double.parseDouble(distance)) {
                near.add(id);
            }
        }
        return near;
    }

    private List<JSONObject> objects(List<String> ids, String fields) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(fields(mObjects.get(id), fields));
        }
        return rows;
    }

    /** A copy of the object, holding only the fields asked for when fields is given. */
    private static JSONObject fields(JSONObject object, String fields) throws JSONException {
        if (fields == null) {
            return new JSONObject(object.toString());
        }
        JSONObject chosen = new JSONObject();
        for (String field : fields.split(",")) {
            if (object.has(field)) {
                chosen.put(field, object.get(field));
            }
        }
        return chosen;
    }

    private static Answer error(int status, String type, int code, String message) {
        try {
            return new Answer(status, new JSONObject().put("error", new JSONObject()
                    .put("message", message).put("type", type).put("code", code)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
            Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
            String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, end);
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
