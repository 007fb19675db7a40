/*
 * Drives the app under Robolectric while each test calls the H5Interface bridge the way the page
 * would. Scripts the bridge sends reach the page through UI-thread tasks, so tests drain those
 * tasks with awaitPage and match exact script strings. The after-hook clears the static engine
 * between tests.
 */
package cn.ku52.tv.kushutv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The jobs, as Robolectric starts the app from its manifest and the test plays the page. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private WebView webView;
    private H5Interface bridge;
    /**
     * Every script seen after a UI task, in order, so a script still counts after later ones
     * replace it as the last evaluated.
     */
    private final List<String> pageRan = new ArrayList<>();

    @After
    public void dropEngine() throws Exception {
        // Tts keeps its engine in a static field, which outlives each test's App.
        Field speaker = Tts.class.getDeclaredField("speaker");
        // The field is private, so reflection must open it before the static value can be set to
        // null.
        speaker.setAccessible(true);
        speaker.set(null, null);
    }

    private MainActivity startMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (H5Interface) shadowOf(webView).getJavascriptInterface("H5Interface");
        return activity;
    }

    /** Runs the UI thread's tasks one at a time, keeping each script they run in the page. */
    private void awaitPage(String js) throws InterruptedException {
        ShadowLooper uiThread = shadowOf(Looper.getMainLooper());
        // Ten seconds covers WebSocket events from other threads; each 20 ms sleep lets them post
        // tasks.
        long end = System.currentTimeMillis() + 10000;
        while (!pageRan.contains(js) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            while (!uiThread.isIdle()) {
                uiThread.runOneTask();
                // Read after every single task, since a batch could evaluate several scripts and
                // only the last would remain.
                pageRan.add(shadowOf(webView).getLastEvaluatedJavascript());
            }
        }
        assertTrue(pageRan.toString(), pageRan.contains(js));
    }

    @Test
    public void appStartMakesTheEngineAndWarnsWithoutChinese() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Success without a Chinese locale available must still warn with a toast.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("TTS不支持", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        engine.addLanguageAvailability(Locale.CHINA);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenLoadsTheUrlSetting() {
        startMainScreen();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(webView.getContext().getString(R.string.url), shadowOf(webView).getLastLoadedUrl());
        assertEquals(shadowOf(webView).getLastLoadedUrl(), bridge.getUrl());
    }

    @Test
    public void pageSpeaksFlushingThePreviousText() {
        startMainScreen();
        bridge.speak("你好");
        bridge.speak("再见");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("再见", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertFalse(bridge.isSpeaking());
    }

    @Test
    public void pageOpensSendsAndClosesAWebSocket() throws Exception {
        startMainScreen();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the server echoes each message and queues it
        // for the test.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onStart() { received.add("started"); }
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onMessage(WebSocket conn, String message) {
                received.add(message);
                conn.send(message);
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
        };
        server.start();
        try {
            // Waits for onStart so the client never connects before the server listens.
            assertEquals("started", received.poll(10, TimeUnit.SECONDS));
            String url = "ws://127.0.0.1:" + server.getPort();
            assertEquals("OK", bridge.webSocketStart(url, "first"));
            awaitPage("javascript:first(\"open\", \"\")");
            assertEquals("OK", bridge.webSocketStart(url, "onSocket"));
            // Starting a second socket closes the first, whose close still goes to its own
            // callback, first.
            awaitPage("javascript:first(\"close\", \"\")");
            awaitPage("javascript:onSocket(\"open\", \"\")");
            bridge.webSocketSend("say \"hi\"");
            assertEquals("say \"hi\"", received.poll(10, TimeUnit.SECONDS));
            // The quotes in the message come back escaped inside the script's string argument.
            awaitPage("javascript:onSocket(\"message\", \"say \\\"hi\\\"\")");
            bridge.webSocketClose();
            awaitPage("javascript:onSocket(\"close\", \"\")");
            // A bad url returns the URI parse message instead of OK.
            assertEquals("Illegal character in authority at index 5: ws://bad host", bridge.webSocketStart("ws://bad host", "onSocket"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void appCallsThePageAndSendsTheBackKeyThere() throws Exception {
        MainActivity activity = startMainScreen();
        bridge.callJs("show", new JSONObject().put("id", 7));
        // The JSON data becomes the argument of a window-level call.
        awaitPage("window.show({\"id\":7})");
        // Both halves of the key press are needed for the activity to reach onBackPressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A null payload reaches the page as an empty object.
        awaitPage("window.onBack({})");
    }
}
