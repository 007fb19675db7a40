/*
 * Builds a JavaScript-enabled WebView, hands it with the activity to an H5Interface whose url
 * comes from the url string resource, exposes that bridge to the page as H5Interface, and loads
 * that url.
 */
package cn.ku52.tv.kushutv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the H5 page of the url setting, with H5Interface as the page's bridge.
 */
public class MainActivity extends Activity {
    private H5Interface h5Interface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        h5Interface = new H5Interface(this, webView);
        h5Interface.url = getString(R.string.url);
        webView.addJavascriptInterface(h5Interface, "H5Interface");
        setContentView(webView);
        webView.loadUrl(h5Interface.url);
    }

    /**
     * super is never called, so back never finishes the activity by itself.
     */
    @Override
    public void onBackPressed() {
        // The page decides what back does: window.onBack({}).
        h5Interface.callJs("onBack", null);
    }
}
