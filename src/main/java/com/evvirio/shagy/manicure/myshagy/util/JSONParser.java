/*
 * Form-encodes a set of parameters, sends them over HttpURLConnection and parses the whole
 * response body as one JSON object, reporting any failure as null.
 */
package com.evvirio.shagy.manicure.myshagy.util;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/*
	Sends a request to the server and reads its answer as a JSON object
 */
public class JSONParser {

    /**
     * Sends params form-encoded, as the body of a "POST" or as the query string of a "GET"; returns
     * null when the request or the parse fails.
     */
    public JSONObject makeHttpUrlRequest(String url, String method, ContentValues params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // Builds key=value pairs joined by '&', with each side URL-encoded. For example,
            // userId 7 and name "Ana Maria" become "userId=7&name=Ana+Maria"; the pair order
            // follows ContentValues. A null value is sent as the text "null".
            for (Map.Entry<String, Object> param : params.valueSet()) {
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            boolean post = "POST".equals(method);
            // Only a non-POST request with parameters gets "?" and the query appended; a POST
            // carries its parameters in the body instead.
            conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query).openConnection();
            conn.setRequestMethod(method);
            // Connecting and reading each give up after 15 seconds, which ends in an IOException
            // and a null result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            // An HTTP error status makes getInputStream throw, so such replies also return null
            // instead of being parsed.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            // The reply must be a JSON object; an array or plain text throws and gives null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, success or failure.
            if (conn != null)
                conn.disconnect();
        }
    }
}
