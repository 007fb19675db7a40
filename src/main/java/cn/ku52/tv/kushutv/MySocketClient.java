/*
 * Forwards WebSocket lifecycle events to the page. Open, message, close and error each call the
 * page's named callback function with an event type and a text payload. Library callbacks arrive
 * off the UI thread, so callJsFunction moves to it through the activity before touching the
 * WebView.
 */
package cn.ku52.tv.kushutv;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class MySocketClient extends WebSocketClient {
    private Activity activity;
    private WebView webView;
    private String callback;

    public MySocketClient(URI serverUri, Activity activity, WebView webView, String callback) {
        super(serverUri);
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public void onOpen(ServerHandshake handshakeData) {
        Log.d("MyWebSocket", "onOpen");
        // Open carries no data, so the page receives an empty string.
        callJsFunction("open", "");
    }

    @Override
    public void onMessage(String message) {
        Log.d("MyWebSocket", "message:" + message);
        callJsFunction("message", message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d("MyWebSocket", "close");
        callJsFunction("close", reason);
    }

    @Override
    public void onError(Exception ex) {
        // A null exception message reaches the page as the string "null", because of
        // String.valueOf.
        callJsFunction("error", ex.getMessage());
        ex.printStackTrace();
    }

    // Arguments are quoted as JS string literals so message text cannot break out of the call
    private void callJsFunction(final String type, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists only from API 19; older devices instead load a
                // javascript: URL, and any result is discarded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // For example, callback "onWs" and message hi produce onWs("message", "hi").
                    webView.evaluateJavascript("javascript:" + callback + "(" + JSONObject.quote(type) + ", " + JSONObject.quote(String.valueOf(data)) + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(type) + "," + JSONObject.quote(String.valueOf(data)) + ")");
                }
            }
        });
    }
}
