/*
 * Stand-in for the Graph client library, which can't be had here: a small HTTP client with only
 * the members the plug-in calls. The Graph base URL is the system property facebook.graph.url,
 * by default https://graph.facebook.com/. A 2xx answer gives success with its body and ETag, a
 * 304 gives success with null content and the etag, any other status gives success false with the
 * error body, and no answer at all throws IOException.
 */
package com.velnenor.facebook.proxy.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends GET, form-encoded POST and multipart POST requests to paths under a base URL taken from
 * the facebook.graph.url system property, each with the access token added as a parameter. Each
 * call ends in read, which fills a GraphResponse: a 2xx status gives success with the body, a 304
 * gives success with null content, and any other status gives failure with the error body. The
 * etag field takes the answered ETag header, or else the one passed in.
 */
public class FacebookProxy {

    private static final String BOUNDARY = "----FacebookProxyBoundary7d93b1";

    public static class GraphResponse {
        public boolean success;
        public String content;
        public String etag;
    }

    public GraphResponse getGraphRequest(String path, Map<String, String> params, String etag,
            String token) throws IOException {
        HttpURLConnection connection = open(path + "?" + encode(params, token));
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        return read(connection, etag);
    }

    public GraphResponse post(String path, Map<String, String> params, String token)
            throws IOException {
        HttpURLConnection connection = open(path);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(encode(params, token).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection, null);
    }

    public GraphResponse postMultipart(String path, Map<String, String> params, String partName,
            InputStream stream, String token) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                writePartHeader(out, param.getKey(), null);
                out.write((param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            writePartHeader(out, "access_token", null);
            out.write((token + "\r\n").getBytes(StandardCharsets.UTF_8));
            writePartHeader(out, partName, partName);
            stream.transferTo(out);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(connection, null);
    }

    private static HttpURLConnection open(String path) throws IOException {
        String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return (HttpURLConnection) new URL(base + relative).openConnection();
    }

    private static String encode(Map<String, String> params, String token) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        return query.append("access_token=")
                .append(URLEncoder.encode(token == null ? "" : token, StandardCharsets.UTF_8))
                .toString();
    }

    private static void writePartHeader(OutputStream out, String name, String fileName)
            throws IOException {
        String header = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"" + (fileName == null ? "" : "; filename=\"" + fileName + "\""
                + "\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
    }

    private static GraphResponse read(HttpURLConnection connection, String etag)
            throws IOException {
        GraphResponse response = new GraphResponse();
        int status = connection.getResponseCode();
        String answeredEtag = connection.getHeaderField("ETag");
        response.etag = answeredEtag != null ? answeredEtag : etag;
        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            response.success = true;
        } else {
            response.success = status >= 200 && status < 300;
            InputStream body = response.success ? connection.getInputStream()
                    : connection.getErrorStream();
            if (body != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = body) {
                    in.transferTo(bytes);
                }
                response.content = bytes.toString(StandardCharsets.UTF_8);
            }
        }
        connection.disconnect();
        return response;
    }
}
