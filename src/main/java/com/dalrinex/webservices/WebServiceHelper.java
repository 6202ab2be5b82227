/*
 * Sends a JSON body by HTTP POST and returns the reply as a string, or throws an IOException. The
 * request tasks call post from their background threads. read decodes the success or error stream.
 * messageOf turns an error body into the exception's text, which the callbacks then show.
 */
package com.dalrinex.webservices;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts JSON to the backend. Returns the response body on 2xx; any other status raises an
 * IOException carrying the server's message.
 */
public class WebServiceHelper {

    public static String call(String url, Map<String, String> params) throws IOException {
        // Turns the map into one JSON object; for example {phone=123} is sent as {"phone":"123"}.
        return post(url, new JSONObject(params).toString());
    }

    public static String post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // With both limits at 15 s, an unreachable backend fails within a bounded time instead
            // of blocking the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Calling getResponseCode sends the request and reads the status, so the body must
            // already be written and closed.
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return read(connection.getInputStream());
            }
            // A 404 whose body is not JSON with a "message" field becomes "Server error 404".
            throw new IOException(messageOf(read(connection.getErrorStream()), status));
        } finally {
            // Runs on both the return and the throw, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static String messageOf(String body, int status) {
        try {
            return new JSONObject(body).getString("message");
        } catch (JSONException e) {
            return "Server error " + status;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until read returns -1, then decodes everything at once, so a
        // UTF-8 character split across two chunks still decodes whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
