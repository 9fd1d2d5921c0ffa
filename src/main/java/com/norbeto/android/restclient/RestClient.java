package com.norbeto.android.restclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.norbeto.android.restclient.exceptions.RestClientException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class RestClient {
    private static final String TAG = "RestClient";
    /**
     * The exception code of every call that got no HTTP response.
     */
    private static final int CODE_CALL_FAILED = -4;
    private static final String CACHE_DIRECTORY = "restclient-cache";
    private static final long CACHE_SIZE = 10L * 1024 * 1024;
    private static final String LOG_FILE = "restclient.log";

    /**
     * Used until setConfig is called.
     */
    private static RestClientConfig config = new RestClientConfig.Builder().build();
    /**
     * Built from config on first use and dropped by setConfig.
     */
    private static OkHttpClient sharedClient;
    /**
     * One Cache per directory for the process, reused when the client is rebuilt.
     */
    private static Cache cache;
    /**
     * The in-memory cookie jar of enableTempCookieJar, kept for the life of the process.
     */
    private static final CookieJar TEMP_COOKIE_JAR = new JavaNetCookieJar(new CookieManager());
    private static final Object LOG_FILE_LOCK = new Object();

    private Context context;
    private Request request;
    private ResponseCallback callback;

    public RestClient(Context context, Request request, ResponseCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public static synchronized void setConfig(RestClientConfig restClientConfig) {
        config = restClientConfig;
        sharedClient = null;
    }

    /**
     * Runs the call on OkHttp's background threads and delivers the response to the callback on
     * the main thread. A malformed URL throws here, from OkHttp, before anything is sent.
     */
    public void execute() {
        final RestClientConfig config;
        OkHttpClient client;
        synchronized (RestClient.class) {
            config = RestClient.config;
            if (sharedClient == null) {
                sharedClient = buildClient(context, config);
            }
            client = sharedClient;
        }

        Request request = this.request;
        if (config.requestInterceptor != null) {
            request = config.requestInterceptor.onRequestIntercept(this, request);
            if (request == null) {
                // A null from the request interceptor cancels the call: nothing is sent or delivered.
                debug(config, "Cancelled by the request interceptor: " + this.request.getMethod() + " " + this.request.getUrl());
                return;
            }
        }

        final okhttp3.Request okRequest = buildRequest(config, request);

        if (config.preCheckConnection && !isConnected()) {
            // The server is not called; the response carries the same code as a failed call.
            Response response = new Response(new RestClientException(CODE_CALL_FAILED, "No internet connection"));
            logCall(config, okRequest, null, response, 0);
            deliver(config, response);
            return;
        }

        if (request.getAllTimeouts() != null) {
            int seconds = request.getAllTimeouts();
            client = client.newBuilder()
                    .connectTimeout(seconds, TimeUnit.SECONDS)
                    .readTimeout(seconds, TimeUnit.SECONDS)
                    .writeTimeout(seconds, TimeUnit.SECONDS)
                    .build();
        }

        final long start = System.currentTimeMillis();
        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(config, okRequest, null, failure(e), start);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response okResponse) {
                Response response;
                try {
                    response = new Response(okResponse.code(), okResponse.body().string());
                } catch (IOException e) {
                    response = failure(e);
                } finally {
                    okResponse.close();
                }
                finish(config, okRequest, okResponse, response, start);
            }
        });
    }

    private void finish(RestClientConfig config, okhttp3.Request okRequest, okhttp3.Response okResponse, Response response, long start) {
        logCall(config, okRequest, okResponse, response, System.currentTimeMillis() - start);
        deliver(config, response);
    }

    private static Response failure(IOException e) {
        return new Response(new RestClientException(CODE_CALL_FAILED, e.getMessage(), e));
    }

    private void deliver(final RestClientConfig config, final Response response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // True from the response interceptor means it consumed the response, so the callback is not called.
                if (config.responseInterceptor != null && config.responseInterceptor.onResponseIntercept(RestClient.this, response)) {
                    return;
                }
                callback.onResponseReceive(response);
            }
        });
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static okhttp3.Request buildRequest(RestClientConfig config, Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        if (config.headers != null) {
            for (Header header : config.headers) {
                if (header != null) {
                    // A body's own content type replaces a Content-Type header when OkHttp sends it.
                    builder.addHeader(header.getName(), header.getValue());
                }
            }
        }

        RequestBody body = request.getBody();
        switch (request.getMethod()) {
            case GET:
                // GET never carries a body.
                body = null;
                break;
            case POST:
            case PUT:
                if (body == null) {
                    // OkHttp needs a body for POST and PUT, so an unset one is sent empty.
                    body = RequestBody.create(null, new byte[0]);
                }
                break;
            case DELETE:
                // DELETE carries a body only if one was set.
                break;
        }
        builder.method(request.getMethod().name(), body);
        return builder.build();
    }

    private static OkHttpClient buildClient(Context context, RestClientConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.SECONDS);

        // A given cookie jar wins over the temporary one.
        if (config.cookieJar != null) {
            builder.cookieJar(config.cookieJar);
        } else if (config.enableTempCookieJar) {
            builder.cookieJar(TEMP_COOKIE_JAR);
        }

        if (config.hostnameVerifier != null) {
            builder.hostnameVerifier(config.hostnameVerifier);
        }
        if (config.sslSocketFactory != null) {
            // OkHttp 3.12 wants a trust manager beside the factory (it uses it to clean chains
            // for pinning); the config has none, so the platform default is given.
            builder.sslSocketFactory(config.sslSocketFactory, defaultTrustManager());
        }
        if (config.trustAllCerts) {
            // Overrides sslSocketFactory and hostnameVerifier.
            trustAllCerts(builder);
        }
        if (config.certificatePinner != null) {
            builder.certificatePinner(config.certificatePinner);
        }

        // Response caching needs the cache, so it turns the cache on too.
        if (config.enableCache || config.enableResponseCaching) {
            builder.cache(getCache(context));
        }
        if (config.enableResponseCaching) {
            builder.addNetworkInterceptor(new ResponseCachingInterceptor(config.responseCacheTimeout / 1000));
        }
        return builder.build();
    }

    private static Cache getCache(Context context) {
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        if (cache == null || !cache.directory().equals(directory)) {
            cache = new Cache(directory, CACHE_SIZE);
        }
        return cache;
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void trustAllCerts(OkHttpClient.Builder builder) {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /**
     * enableFileLogger on its own records each call's info line; the headers and times lines
     * are added when their debugPrint options are on.
     */
    private static void logCall(RestClientConfig config, okhttp3.Request okRequest, okhttp3.Response okResponse, Response response, long millis) {
        String call = okRequest.method() + " " + okRequest.url();
        String info = call + " -> " + (response.isException()
                ? "failed: " + response.getException().getMessage()
                : String.valueOf(response.getStatusCode()));
        if (config.debugPrintInfo) {
            debug(config, info);
        } else {
            writeToFile(config, info);
        }
        if (config.debugPrintHeaders) {
            debug(config, "Request headers of " + call + "\n" + okRequest.headers());
            if (okResponse != null) {
                debug(config, "Response headers of " + call + "\n" + okResponse.headers());
            }
        }
        if (config.debugPrintTimes) {
            debug(config, call + " took " + millis + " ms");
        }
    }

    private static void debug(RestClientConfig config, String line) {
        Log.d(TAG, line);
        writeToFile(config, line);
    }

    private static void writeToFile(RestClientConfig config, String line) {
        if (config.logDirectory == null) {
            return;
        }
        synchronized (LOG_FILE_LOCK) {
            config.logDirectory.mkdirs();
            try (FileWriter writer = new FileWriter(new File(config.logDirectory, LOG_FILE), true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                Log.w(TAG, "Could not write the log file", e);
            }
        }
    }

    /**
     * Makes GET responses cacheable for the configured time, so the Cache serves them while
     * fresh.
     */
    private static class ResponseCachingInterceptor implements Interceptor {
        private int maxAgeSeconds;

        ResponseCachingInterceptor(int maxAgeSeconds) {
            this.maxAgeSeconds = maxAgeSeconds;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());
            if (!"GET".equals(chain.request().method())) {
                return response;
            }
            return response.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "max-age=" + maxAgeSeconds)
                    .build();
        }
    }
}
