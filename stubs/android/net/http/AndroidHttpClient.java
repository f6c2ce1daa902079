// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has. Volley's pre-API-9 path
// (com.a.b.a.m) names it; it is Apache HttpClient's DefaultHttpClient with the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        // Sets only the user agent; the platform's version also set timeouts.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
