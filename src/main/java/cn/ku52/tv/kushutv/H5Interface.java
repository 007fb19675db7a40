/*
 * Bridges page JavaScript to native features. The page can open, send on and close one WebSocket
 * at a time, and can have text spoken aloud. Native code can call a global function on the page
 * through callJs. The webSocket field is shared by the start, send and close calls, and starting a
 * new socket first closes any previous one. Speech goes through Tts, whose static engine must
 * already have been set up by init.
 */
package cn.ku52.tv.kushutv;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

class H5Interface {
    private Activity activity;
    private WebView webView;
    public String url;
    private MySocketClient webSocket;

    public H5Interface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public String getUrl() {
        return url;
    }


    /**
     * Returns "OK" once the URI parses and the connect starts; otherwise it returns the parse
     * error's message. Connection failures are reported later through the page callback.
     */
    @JavascriptInterface
    public String webSocketStart(String url, String callback) {
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
        String error = "OK";

        try {
            webSocket = new MySocketClient(new URI(url), activity, webView, callback);
            webSocket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        return error;
    }

    @JavascriptInterface
    public void speak(String text) {
        Tts tts = new Tts();
        tts.speak(text);
    }

    @JavascriptInterface
    public boolean isSpeaking() {
        Tts tts = new Tts();
        return tts.isSpeaking();
    }

    @JavascriptInterface
    public void webSocketSend(String msg) {
        if (webSocket != null) {
            webSocket.send(msg);
        }
    }

    @JavascriptInterface
    public void webSocketClose() {
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
    }


    public void callJs(final String method, final JSONObject json) {
        if (!TextUtils.isEmpty(method)) {
            // Posting runs the script on the WebView's own thread, because JavaScript bridge calls
            // arrive on a different thread.
            webView.post(new Runnable() {
                @Override
                public void run() {

                    // A null json is sent as an empty object; for example, method "onKey" with
                    // {"k":1} becomes window.onKey({"k":1}).
                    String jsonStr = json == null ? "{}" : json.toString();
                    final String js = String.format("window.%s(%s)", method, jsonStr);

                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                }
            });
        }
    }
}
