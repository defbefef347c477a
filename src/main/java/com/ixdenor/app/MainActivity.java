/*
 * Loads a bundled HTML page into a full-screen WebView and connects native services to it. Speech
 * requests from the page go through the Voice bridge, and engine progress comes back through
 * toPage, which runs a script on the WebView's thread. Camera and microphone requests from the
 * page are checked against the app's own permissions, with a runtime prompt first if needed. File
 * chooser requests open a system picker. Each of these two keeps one pending callback in a field
 * until its result arrives. Lifecycle overrides pause speech and the WebView, then release the
 * store, engine and WebView.
 */
package com.ixdenor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Hosts the game page in a WebView and bridges native text to speech,
// media permissions, file picking and an optional store to it.
public class MainActivity extends Activity {

    /**
     * The two request codes tell the result callbacks apart.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String RES_AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String RES_VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final int REQ_MEDIA = 1;
    private static final int REQ_FILE = 2;

    WebView web;
    TextToSpeech tts;
    /**
     * Set on the engine's init callback and read from JavaScript bridge threads, so it is
     * volatile.
     */
    volatile boolean ttsReady;
    /**
     * Holds at most one media request awaiting a runtime prompt; a newer request denies the older
     * one.
     */
    PermissionRequest pendingMedia;
    /**
     * Holds at most one chooser callback; a newer chooser answers the older one with null.
     */
    ValueCallback<Uri[]> pendingFiles;
    /**
     * Stays null when connectStore finds no usable class.
     */
    Closeable store;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window w = getWindow();
        w.setStatusBarColor(0xFFD8CBFF);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Keep the screen awake while the game runs.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web = new WebView(this);
        web.setBackgroundColor(0xFFD8CBFF);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // allow sound without a user gesture
        // The default agent is kept and a marker is appended that page scripts can match.
        s.setUserAgentString(s.getUserAgentString() + " IxdeNorAndroid/1.0");

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the in-WebView load, so an https link opens in an outside app
            // while file: and other schemes still load here.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String p = u == null ? null : u.getScheme();
                if ("http".equals(p) || "https".equals(p)) { openOutside(u); return true; }
                return false;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                handleMediaRequest(req);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams fp) {
                return openFilePicker(cb, fp);
            }
        });

        // Native text to speech, exposed to the page as window.IxdeNorTTS.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // On failure ttsReady stays false, so api() reports 1 and say and stop do nothing.
                if (status != TextToSpeech.SUCCESS) return; // no engine
                tts.setLanguage(Locale.US);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // Errors and stops are also reported as "done", so the page sees one end event
                    // per utterance; only "word" carries a value, the start offset in the text,
                    // and the others send -1.
                    @Override public void onStart(String id) { toPage("start", id, -1); }
                    @Override public void onDone(String id) { toPage("done", id, -1); }
                    @Override public void onError(String id) { toPage("done", id, -1); }
                    @Override public void onStop(String id, boolean interrupted) { toPage("done", id, -1); }
                    @Override public void onRangeStart(String id, int start, int end, int frame) { toPage("word", id, start); }
                });
                // Set last so bridge calls only reach the engine after its language and listener
                // are in place.
                ttsReady = true;
            }
        });
        // Registered before loadUrl, so the page has the object when it first runs.
        web.addJavascriptInterface(new Voice(), "IxdeNorTTS");

        // The store, when this build has a PlayBilling class; otherwise none.
        store = connectStore();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFD8CBFF);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Both checks are needed: the device must run API 35 or later and the app must target it
        // for edge-to-edge drawing to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            keepClearOfBars(root);

        setContentView(root);
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Any Throwable, such as a missing class or a different constructor, yields null, so onDestroy
     * skips closing.
     */
    Closeable connectStore() {
        try {
            Object s = Class.forName("com.ixdenor.app.PlayBilling")
                .getConstructor(Activity.class, WebView.class).newInstance(this, web);
            web.addJavascriptInterface(s, "IxdeNorStore");
            return (Closeable) s;
        } catch (Throwable none) { return null; }
    }

    // Android 15 draws the app edge to edge and leaves keeping clear of the
    // bars to the app. No view gets inset a second time.
    void keepClearOfBars(final View root) {
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // Padding the root moves the WebView inside the bars and cutout; for example, a 24
                // px status bar gives 24 px top padding, and the root's matching background shows
                // behind the bar.
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return WindowInsets.CONSUMED;
            }
        });
    }

    void openOutside(Uri u) {
        // With no app able to open the link, the exception is swallowed and the tap does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception none) {}
    }

    // Text to speech bridge for the page.
    public class Voice {
        @JavascriptInterface public int api() {
            // 2 when the engine is ready, else 1.
            return ttsReady ? 2 : 1;
        }
        /**
         * Uses the fixed id "ixdenor", so page events for it all share that id.
         */
        @JavascriptInterface public void speak(String text, float pitch, float rate) { say(text, pitch, rate, "ixdenor"); }
        @JavascriptInterface public void say(String text, float pitch, float rate, String id) {
            if (!ttsReady || text == null) return;
            // Clamping maps pitch 3 to 2 and 0.1 to 0.4, and rate 0.2 to 0.5. QUEUE_FLUSH drops
            // any utterance in progress, which then reports "done".
            tts.setPitch(Math.max(0.4f, Math.min(2f, pitch)));
            tts.setSpeechRate(Math.max(0.5f, Math.min(2f, rate)));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id == null ? "ixdenor" : id);
        }
        @JavascriptInterface public void stop() { if (ttsReady) tts.stop(); }
    }

    // Engine callbacks arrive on another thread; post them to the WebView.
    void toPage(final String fn, final String id, final int n) {
        if (id == null || web == null) return;
        // For example, "line-1 a" becomes "line1a". fn is always a literal from the engine
        // listener, and n is an int.
        final String k = id.replaceAll("[^A-Za-z0-9_]", ""); // keep the id safe inside the script string
        web.post(new Runnable() { public void run() {
            // The guard skips the call without error when the page has not defined the handler.
            web.evaluateJavascript("window.IxdeNorTTSEvent&&IxdeNorTTSEvent('" + fn + "','" + k + "'," + n + ")", null);
        }});
    }

    void handleMediaRequest(PermissionRequest req) {
        List<String> missing = new ArrayList<String>();
        // A request for video and audio with camera already granted but mic not granted prompts
        // only for the mic.
        for (String r : req.getResources()) {
            if (RES_VIDEO.equals(r) && checkSelfPermission(CAMERA) != GRANTED) missing.add(CAMERA);
            if (RES_AUDIO.equals(r) && checkSelfPermission(MIC) != GRANTED) missing.add(MIC);
        }
        if (missing.isEmpty()) { grantAllowed(req); return; }
        // The older request is denied before being replaced, so it is not left unanswered.
        if (pendingMedia != null) pendingMedia.deny();
        pendingMedia = req;
        requestPermissions(missing.toArray(new String[0]), REQ_MEDIA);
    }

    void grantAllowed(PermissionRequest req) {
        List<String> ok = new ArrayList<String>();
        for (String r : req.getResources()) {
            // Only resources whose permission is now held are granted, so a request can be partly
            // granted. Resources other than audio and video are never granted.
            if (RES_VIDEO.equals(r) && checkSelfPermission(CAMERA) == GRANTED) ok.add(r);
            else if (RES_AUDIO.equals(r) && checkSelfPermission(MIC) == GRANTED) ok.add(r);
        }
        if (ok.isEmpty()) req.deny(); else req.grant(ok.toArray(new String[0]));
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The result arrays are ignored because grantAllowed checks each permission again itself.
        if (code == REQ_MEDIA && pendingMedia != null) { PermissionRequest r = pendingMedia; pendingMedia = null; grantAllowed(r); }
    }

    boolean openFilePicker(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams fp) {
        // Null tells the WebView the earlier chooser was cancelled, so that callback is still
        // answered.
        if (pendingFiles != null) pendingFiles.onReceiveValue(null);
        pendingFiles = cb;
        try {
            startActivityForResult(fp.createIntent(), REQ_FILE);
            return true;
        } catch (Exception e) { pendingFiles = null; return false; }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        if (code == REQ_FILE && pendingFiles != null) {
            // parseResult gives null when the picker was cancelled or returned nothing, and null
            // still answers the callback.
            pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            pendingFiles = null;
            return;
        }
        super.onActivityResult(code, result, data);
    }

    @Override public void onBackPressed() {
        // The result is a JSON string, so only a page handler returning true keeps the activity
        // open; a missing handler or any other value finishes it.
        web.evaluateJavascript(
            "window.__dpBack ? window.__dpBack() : false",
            new ValueCallback<String>() { public void onReceiveValue(String v) { if (!"true".equals(v)) finish(); } });
    }

    /**
     * Speech is stopped so it does not continue while the app is in the background.
     */
    @Override protected void onPause() { super.onPause(); web.onPause(); if (ttsReady) tts.stop(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    @Override protected void onDestroy() {
        // Cleared first so late bridge calls skip the engine once it is shut down.
        ttsReady = false;
        if (store != null) try { store.close(); } catch (Exception none) {}
        if (tts != null) tts.shutdown();
        web.destroy();
        super.onDestroy();
    }
}
