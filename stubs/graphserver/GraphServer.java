/*
 * Stand-in for the Graph API server, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps every object in memory under a numeric id and answers only what the plug-in sends.
 * It is started with the access tokens it accepts and a JSON seed of what no Graph call can
 * create: {"me": {...}, "friends": [...], "places": [...], "albums": [...]}. Point the plug-in's
 * FacebookProxy at it with the system property facebook.graph.url = url().
 */
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {

    private static final int DEFAULT_LIMIT = 25;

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
            if (!mTokens.contains(params.get("access_token"))) {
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
        String[] parts = path.split("/");
        String id = "me".equals(parts[0]) ? mMe : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        JSONObject object = mObjects.get(id);
        if ("GET".equals(method)) {
            if ("search".equals(path) && "place".equals(params.get("type"))) {
                return page(path, params, placesAround(params.get("center"), params.get("distance")));
            } else if (id.equals(mMe) && "friends".equals(edge)) {
                return page(path, params, mFriends);
            } else if (id.equals(mMe) && "albums".equals(edge)) {
                return page(path, params, mAlbums);
            } else if (object != null && "picture".equals(edge) && mPictures.containsKey(id)) {
                return new Answer(200, mPictures.get(id));
            } else if (object != null && edge == null) {
                return new Answer(200, fields(object, params.get("fields")));
            }
        } else if ("POST".equals(method)) {
            if (id.equals(mMe) && "albums".equals(edge)) {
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

    /** One page of a list: the objects from the after cursor on, with paging.next while more remain. */
    private Answer page(String path, Map<String, String> params, List<String> ids)
            throws JSONException {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        int from = params.containsKey("after") ? Integer.parseInt(params.get("after")) : 0;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(ids.size(), from + limit); i++) {
            data.put(fields(mObjects.get(ids.get(i)), params.get("fields")));
        }
        JSONObject result = new JSONObject().put("data", data);
        if (from + limit < ids.size()) {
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

    private static JSONObject fields(JSONObject object, String fields) throws JSONException {
        if (fields == null) {
            return object;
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
