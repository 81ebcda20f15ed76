package com.app.slh.fileExplorer;

import android.preference.PreferenceManager;

import com.app.slh.MyApplication;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton instance to hold the DbxClientV2 instance that is used to make API
 * calls to Dropbox. init() creates the client once, and then getClient() can be
 * used from anywhere else to get the client instance.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * With the default-preferences setting "dropbox_server_url" (unset by default), the requests for
     * Dropbox's API and content hosts go to that server instead (stubs/dropboxserver).
     */
    private static final Interceptor SERVER_SETTING = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String server = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                    .getString("dropbox_server_url", "");
            if (!server.isEmpty()) {
                HttpUrl base = HttpUrl.get(server);
                request = request.newBuilder().url(request.url().newBuilder().scheme(base.scheme())
                        .host(base.host()).port(base.port()).build()).build();
            }
            return chain.proceed(request);
        }
    };

    /**
     * Throws until init has run at least once.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * Once a client exists, later calls are ignored, even with a different token.
     */
    public static void init(String accessToken) {
        if (sDbxClient == null) {
            // "setlisthelper-3" is the client identifier sent with each request.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("setlisthelper-3")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()
                            .newBuilder().addInterceptor(SERVER_SETTING).build()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

}
