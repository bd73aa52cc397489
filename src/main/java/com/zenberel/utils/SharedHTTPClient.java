/*
 * getSharedClient builds the single client lazily, registering plain sockets for http and
 * HttpsSocketFactory for https in a pooled connection manager. executeGet, executePost and
 * downloadBitmap all go through execute. It swaps the reply entity for an in-memory copy, and on
 * any exception it logs and returns null. Callers must check for null before reading the status
 * line and body.
 */
package com.zenberel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP client shared by the whole app (thread-safe, pooled connections, 30 s timeouts).
 * executeGet and executePost read the reply body in full before returning, so the connection goes
 * back to the pool at once; they return null when the request fails.
 */
public class SharedHTTPClient {

    private static final int TIMEOUT_MS = 30000;

    private static HttpClient sharedClient;

    /**
     * synchronized so that concurrent first calls create only one client; later calls all get the
     * same instance.
     */
    public static synchronized HttpClient getSharedClient() {
        if (sharedClient == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new HttpsSocketFactory())
                            .build());
            // At most 20 open connections in all, and 10 to any one route (scheme, host and port).
            connectionManager.setMaxTotal(20);
            connectionManager.setDefaultMaxPerRoute(10);
            // Connecting, reading and waiting for a pooled connection are each capped at 30 s.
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
            // Joins with & when the URL already has a query, else with ?; for example "/list?a=1"
            // with b=2 becomes "/list?a=1&b=2". Values are form-encoded as UTF-8.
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
            // The content comes from the buffered entity that execute put in place, so decoding
            // reads from memory, not the network.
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
                // The buffered copy can be read more than once, and consuming the original entity
                // afterwards releases its stream.
                response.setEntity(new BufferedHttpEntity(entity));
                EntityUtils.consume(entity);
            }
            return response;
        } catch (Exception e) {
            Log.w("Request failed: " + request.getURI(), e);
            return null;
        }
    }

    /**
     * TLS sockets from the platform's default factory, with the host name checked against the
     * certificate. HttpClient's own SSLConnectionSocketFactory is not used: its hostname verifier
     * constants clash with the older org.apache.http.conn.ssl classes the Android runtime carries.
     */
    private static final class HttpsSocketFactory implements LayeredConnectionSocketFactory {
        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected plain socket; TLS is layered on only after connectSocket opens the
            // TCP connection.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Uses the socket the pool passes in, or else a new one; a local address is bound only
            // when one is asked for.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // TLS is set up for the host name, not the resolved address, so the certificate is
            // checked against the name the request used.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // The true argument closes the underlying plain socket when the TLS socket is closed.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The handshake is forced here so the peer certificate is available for the host name
            // check that follows.
            sslSocket.startHandshake();
            // On a mismatch the socket is closed before throwing, so the connection never reaches
            // the pool.
            if (!hostnameVerifier.verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
            }
            return sslSocket;
        }
    }
}
