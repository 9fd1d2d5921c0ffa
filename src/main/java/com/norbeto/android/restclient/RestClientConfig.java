/*
 * Collects HTTP client settings through a fluent Builder and turns them into a RestClientConfig
 * whose public fields mirror the builder's fields one to one. Each builder method assigns one or
 * more fields and returns the same builder, so calls can be chained in any order before build().
 * build() hands the builder to the constructor, which copies every value across. Object references
 * such as the header list, cookie jar and interceptors are handed over as references, so the
 * config and the builder point at the same objects.
 */
package com.norbeto.android.restclient;

import com.norbeto.android.restclient.interceptors.RequestInterceptor;
import com.norbeto.android.restclient.interceptors.ResponseInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CertificatePinner;
import okhttp3.CookieJar;

public class RestClientConfig {
    public File logDirectory;
    public boolean debugPrintInfo, debugPrintHeaders, debugPrintTimes, enableCache, enableResponseCaching;
    public int responseCacheTimeout, connectTimeout, readTimeout, writeTimeout;
    /**
     * Stays null unless setDefaultJSONConfig or addHeader was called on the builder, so readers
     * must handle a null list.
     */
    public List<Header> headers;
    public CookieJar cookieJar;
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory sslSocketFactory;
    public boolean trustAllCerts, enableTempCookieJar, preCheckConnection;
    public CertificatePinner certificatePinner;
    public RequestInterceptor requestInterceptor;
    public ResponseInterceptor responseInterceptor;

    /**
     * Copies field by field rather than deep-copying, so a builder reused after build() still
     * shares its header list with every config it produced.
     */
    public RestClientConfig(Builder builder) {
        logDirectory = builder.logDirectory;
        debugPrintInfo = builder.debugPrintInfo;
        debugPrintHeaders = builder.debugPrintHeaders;
        debugPrintTimes = builder.debugPrintTimes;
        enableCache = builder.enableCache;
        enableResponseCaching = builder.enableResponseCaching;
        responseCacheTimeout = builder.responseCacheTimeout;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        // Same List instance as the builder's: a later addHeader on that builder also shows up in
        // this config.
        headers = builder.headers;
        cookieJar = builder.cookieJar;
        hostnameVerifier = builder.hostnameVerifier;
        sslSocketFactory = builder.sslSocketFactory;
        trustAllCerts = builder.trustAllCerts;
        enableTempCookieJar = builder.enableTempCookieJar;
        preCheckConnection = builder.preCheckConnection;
        certificatePinner = builder.certificatePinner;
        requestInterceptor = builder.requestInterceptor;
        responseInterceptor = builder.responseInterceptor;
    }

    public static class Builder {
        File logDirectory = null;
        boolean debugPrintInfo = false;
        boolean debugPrintHeaders = false;
        boolean debugPrintTimes = false;
        boolean enableCache = false;
        boolean enableResponseCaching = false;
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000, in the milliseconds unit used by
         * enableResponseCaching; only takes effect together with enableResponseCaching.
         */
        int responseCacheTimeout = 24 * 60 * 60 * 1000; //default set to 1 day
        /**
         * Created lazily by the first header call, so a builder with no headers builds a config
         * with headers == null.
         */
        List<Header> headers;
        CookieJar cookieJar;
        boolean trustAllCerts = false;
        /**
         * The setters below name their parameter seconds; nothing here checks the range, so zero
         * or negative values pass through unchanged.
         */
        int connectTimeout = 10;
        int readTimeout = 10;
        int writeTimeout = 10;
        HostnameVerifier hostnameVerifier;
        SSLSocketFactory sslSocketFactory;
        boolean enableTempCookieJar = false;
        /**
         * The only boolean switch that starts true; setPreCheckConnection(false) is the only way
         * to turn it off.
         */
        boolean preCheckConnection = true;
        CertificatePinner certificatePinner;
        RequestInterceptor requestInterceptor;
        ResponseInterceptor responseInterceptor;

        public RestClientConfig.Builder setDefaultJSONConfig() {
            // Creates the list on first use so it can be called before or after addHeader without
            // losing earlier headers.
            if (headers == null) {
                headers = new ArrayList<>();
            }
            // Appends without checking for an existing Accept header, so calling this twice adds
            // the same header twice.
            headers.add(new Header("Accept", "application/json"));
            return this;
        }

        /**
         * Null or duplicate headers are accepted and appended as given.
         */
        public RestClientConfig.Builder addHeader(Header header) {
            if (headers == null)
                headers = new ArrayList<>();
            headers.add(header);
            return this;
        }

        public RestClientConfig.Builder debugPrintInfo() {
            debugPrintInfo = true;
            return this;
        }

        public RestClientConfig.Builder debugPrintHeaders() {
            debugPrintHeaders = true;
            return this;
        }

        public RestClientConfig.Builder debugPrintTimes() {
            debugPrintTimes = true;
            return this;
        }

        public RestClientConfig.Builder enableFileLogger(File logDirectory) {
            this.logDirectory = logDirectory;
            return this;
        }

        public RestClientConfig.Builder enableCache() {
            enableCache = true;
            return this;
        }

        /**
         * Sets the timeout and the enable flag together, so one call both turns caching on and
         * overrides the 86,400,000 ms default.
         */
        public RestClientConfig.Builder enableResponseCaching(int responseCacheTimeoutInMilliSecs) {
            responseCacheTimeout = responseCacheTimeoutInMilliSecs;
            enableResponseCaching = true;
            return this;
        }

        /**
         * Replaces any earlier jar; passing null clears it.
         */
        public RestClientConfig.Builder enableCookieJar(CookieJar cookieJar) {
            this.cookieJar = cookieJar;
            return this;
        }

        /**
         * Only records the flag; this class does not act on it.
         */
        public RestClientConfig.Builder trustAllCerts() {
            trustAllCerts = true;
            return this;
        }

        public RestClientConfig.Builder setConnectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public RestClientConfig.Builder setReadTimeout(int seconds) {
            readTimeout = seconds;
            return this;
        }

        public RestClientConfig.Builder setWriteTimeout(int seconds) {
            writeTimeout = seconds;
            return this;
        }

        /**
         * Overwrites all three timeouts, so an earlier individual setter call is lost, while a
         * later one still overrides its own value.
         */
        public RestClientConfig.Builder setAllTimeouts(int seconds) {
            connectTimeout = seconds;
            readTimeout = seconds;
            writeTimeout = seconds;
            return this;
        }

        public RestClientConfig.Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public RestClientConfig.Builder setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public RestClientConfig.Builder setPreCheckConnection(boolean val) {
            this.preCheckConnection = val;
            return this;
        }

        public RestClientConfig.Builder enableTempCookieJar() {
            this.enableTempCookieJar = true;
            return this;
        }

        public RestClientConfig.Builder setupCertificatePinner(CertificatePinner certificatePinner) {
            this.certificatePinner = certificatePinner;
            return this;
        }

        public RestClientConfig.Builder setRequestInterceptor(RequestInterceptor requestInterceptor) {
            this.requestInterceptor = requestInterceptor;
            return this;
        }

        public RestClientConfig.Builder setResponseInterceptor(ResponseInterceptor responseInterceptor) {
            this.responseInterceptor = responseInterceptor;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new config, but all of them share the
         * builder's header list and other references.
         */
        public RestClientConfig build() {
            return new RestClientConfig(this);
        }
    }
}
