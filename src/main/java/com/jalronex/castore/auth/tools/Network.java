package com.jalronex.castore.auth.tools;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to the Castore web services.
 * HttpURLConnection carries them: Android's own old org.apache.http.conn.ssl classes
 * break HttpClient 4.5's connection set-up.
 */
public final class Network {
    private static final String TAG = Network.class.getSimpleName();

    /**
     * POST the parameters as a form-encoded body
     *
     * @return The response body
     * @throws ClientProtocolException when the server answers an error status
     */
    public static String postData(String url, List<NameValuePair> params) throws IOException, ClientProtocolException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = connection.getOutputStream();
        out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
        out.close();

        return read(connection);
    }

    /**
     * GET with the parameters as the query string
     *
     * @return The response body, or null on error
     */
    public static String makeGetRequest(String url, List<NameValuePair> params) {
        try {
            return read((HttpURLConnection) new URL(url + "?" + URLEncodedUtils.format(params, "UTF-8")).openConnection());
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new HttpResponseException(status, connection.getResponseMessage());
            }
            return EntityUtils.toString(new InputStreamEntity(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
