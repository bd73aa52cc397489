package com.zenberel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One HTTP client shared by the whole app (thread-safe, pooled connections, 30 s timeouts).
 * executeGet and executePost read the reply body in full before returning, so the connection goes
 * back to the pool at once; they return null when the request fails.
 */
public class SharedHTTPClient {

    private static final int TIMEOUT_MS = 30000;

    private static HttpClient sharedClient;

    public static synchronized HttpClient getSharedClient() {
        if (sharedClient == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            connectionManager.setMaxTotal(20);
            connectionManager.setDefaultMaxPerRoute(10);
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .setConnectionRequestTimeout(TIMEOUT_MS)
                    .build();
            sharedClient = HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return sharedClient;
    }

    /** GET with the parameters (may be null) added to the URL's query. */
    public static HttpResponse executeGet(String url, List<? extends NameValuePair> params) {
        if (params != null && !params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, StandardCharsets.UTF_8);
        }
        return execute(new HttpGet(url));
    }

    /** POST with the parameters as a URL-encoded form. */
    public static HttpResponse executePost(String url, List<NameValuePair> params) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return execute(post);
    }

    public static Bitmap downloadBitmap(String url) {
        HttpResponse response = executeGet(url, null);
        if (response == null || response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(response.getEntity().getContent());
        } catch (Exception e) {
            Log.w("Cannot download bitmap " + url, e);
            return null;
        }
    }

    private static HttpResponse execute(HttpUriRequest request) {
        try {
            HttpResponse response = getSharedClient().execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                response.setEntity(new BufferedHttpEntity(entity));
                EntityUtils.consume(entity);
            }
            return response;
        } catch (Exception e) {
            Log.w("Request failed: " + request.getURI(), e);
            return null;
        }
    }
}
