/*
 * Drives MainActivity under Robolectric from its launcher intent, and checks through the shadows
 * of its WebView, TextToSpeech and activity what the page sees and what the host does: page
 * loading and settings, the speech bridge and its progress events, camera and microphone requests,
 * the file chooser, link handling, back navigation and the lifecycle. Each test gets a fresh
 * activity from start(). Helpers play the page, the engine, the user and the WebView, and answer
 * and pick must follow the call that made the request, since they read the last request or started
 * activity.
 */
package com.ixdenor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebugWebView.class)
public class MainActivityTest {
    // Keeps what the app last asked of page debugging, which Robolectric's WebView drops.
    @Implements(WebView.class) public static class DebugWebView extends ShadowWebView {
        /**
         * Stays null until the app calls the setter, so assertEquals(false, debugging) also fails
         * when the call is never made.
         */
        static Boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
    }

    /**
     * Android permissions that the page's VIDEO and AUDIO resources map to, in the order the
     * prompt asks for them.
     */
    static final String CAMERA = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE, AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    ActivityController<MainActivity> ctl;
    MainActivity a;
    ShadowWebView web;

    // Started from the launcher entry, as its users start it.
    @Before public void start() {
        // Resolved from the manifest, so this fails if the launcher entry does not point at an
        // activity in this package.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixdenor.app");
        // setup() runs create, start, resume and makes the window visible, so the WebView has
        // already loaded its page.
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = ctl.get();
        web = shadowOf(a.web);
    }

    // The bridge object as the page sees it.
    MainActivity.Voice voice() { return (MainActivity.Voice) web.getJavascriptInterface("IxdeNorTTS"); }

    // The engine's part: it reports itself ready.
    MainActivity.Voice ready() {
        // Until this success callback, the bridge treats the engine as not ready.
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return voice();
    }

    /**
     * Events reach the page through work posted to the main looper, so it is idled before the last
     * script is read.
     */
    String lastScript() { shadowOf(Looper.getMainLooper()).idle(); return web.getLastEvaluatedJavascript(); }

    @Test public void startShowsPage() throws Exception {
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(a.getAssets().open("index.html").read() > 0);
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getDomStorageEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" IxdeNorAndroid/1.0"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(false, DebugWebView.debugging); // a release build keeps its page closed to debuggers
        assertNull(a.getActionBar());
        // Read from the merged manifest that Robolectric loads.
        assertEquals(35, a.getApplicationInfo().targetSdkVersion);
        View root = (View) a.web.getParent();
        // System bars of 24 at the top and 48 at the bottom must come back as the root view's
        // padding, keeping the WebView clear of them.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test public void speaksOnlyWhenReadyWithClampedPitchAndRate() {
        MainActivity.Voice v = voice();
        // api() reports 1 while the engine is not ready and 2 once it is; the test at the end sees
        // 1 again after destroy.
        assertEquals(1, v.api());
        // Spoken before ready, the text must be dropped rather than queued.
        v.speak("early", 1, 1);
        assertNull(shadowOf(a.tts).getLastSpokenText());

        // The page keeps the same bridge object across readiness; no new interface is registered.
        assertSame(v, ready());
        assertEquals(2, v.api());
        v.say("hello", 3f, 0.2f, "x");
        assertEquals("hello", shadowOf(a.tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(a.tts).getQueueMode());
        assertFalse(shadowOf(a.tts).isStopped());
        // The framework keeps pitch and rate in this Bundle as hundredths.
        Bundle p = ReflectionHelpers.getField(a.tts, "mParams");
        // Pitch 3 is clamped to 2.0, stored as 200; rate 0.2 is raised to 0.5, stored as 50.
        assertEquals(200, p.getInt("pitch"));
        assertEquals(50, p.getInt("rate"));
        v.speak("hi", 0.1f, 5f);
        // Pitch 0.1 is raised to 0.4, stored as 40; rate 5 is cut to 2.0, stored as 200.
        assertEquals(40, p.getInt("pitch"));
        assertEquals(200, p.getInt("rate"));
        v.stop();
        assertTrue(shadowOf(a.tts).isStopped());
    }

    @Test public void progressReachesPageWithCutId() {
        ready();
        UtteranceProgressListener l = shadowOf(a.tts).getUtteranceProgressListener();
        // Start offset 3 is what reaches the page as the word position.
        l.onRangeStart("line-1 a", 3, 5, 0);
        // The id loses its hyphen and space, so "line-1 a" becomes 'line1a'.
        assertEquals("window.IxdeNorTTSEvent&&IxdeNorTTSEvent('word','line1a',3)", lastScript());
        // An underscore survives, so "a_1" passes unchanged.
        l.onStart("a_1");
        assertEquals("window.IxdeNorTTSEvent&&IxdeNorTTSEvent('start','a_1',-1)", lastScript());
        // The quote is dropped, so the id cannot break out of the quoted script argument; errors
        // and stops both report 'done'.
        l.onError("e'");
        assertEquals("window.IxdeNorTTSEvent&&IxdeNorTTSEvent('done','e',-1)", lastScript());
        l.onStop("s", true);
        assertEquals("window.IxdeNorTTSEvent&&IxdeNorTTSEvent('done','s',-1)", lastScript());
    }

    static class Req extends PermissionRequest {
        final String[] res;
        String[] granted;
        boolean denied;
        Req(String... res) { this.res = res; }
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
        @Override public String[] getResources() { return res; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    void ask(Req r) { web.getWebChromeClient().onPermissionRequest(r); }

    // The user's part: grants some permissions at the prompt, and the host hands the result back.
    void answer(String... grant) {
        if (grant.length > 0) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant);
        // grantResults is left empty, so these tests pass only if the activity checks which
        // permissions are now held instead of reading that array.
        a.onRequestPermissionsResult(1, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[0]);
    }

    @Test public void mediaRequestIsPromptedThenGrantedWhatIsHeld() {
        Req r = new Req(VIDEO, AUDIO);
        ask(r);
        // VIDEO is asked as camera and AUDIO as microphone, and nothing is granted before the user
        // answers.
        assertEquals(Arrays.asList(CAMERA, MIC), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertNull(r.granted);
        answer(CAMERA, MIC);
        assertArrayEquals(new String[] { VIDEO, AUDIO }, r.granted);
    }

    @Test public void mediaRules() {
        // Only the missing permission is asked for, and only what is held is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The MIDI resource has no permission mapped to it, and camera is already held, so only
        // the microphone is asked for.
        Req part = new Req(VIDEO, AUDIO, "android.webkit.resource.MIDI_SYSEX");
        ask(part);
        assertArrayEquals(new String[] { MIC }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A newer request denies the older pending one.
        Req newer = new Req(VIDEO, AUDIO);
        ask(newer);
        assertTrue(part.denied);
        // Nothing new is granted, so the newer request gets only VIDEO from the camera held
        // earlier.
        answer();
        assertArrayEquals(new String[] { VIDEO }, newer.granted);
        // Held already: granted at once, with no prompt.
        Req held = new Req(VIDEO);
        ask(held);
        assertArrayEquals(new String[] { VIDEO }, held.granted);
        // All refused: denied.
        Req mic = new Req(AUDIO);
        ask(mic);
        answer();
        assertTrue(mic.denied);
        assertNull(mic.granted);
    }

    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    // Records what each chooser callback was answered with.
    final List<Object> got = new ArrayList<Object>();
    void chooser() {
        // Each chooser gets its own slot in got, so answers to several choosers are kept apart.
        final int k = got.size();
        got.add("unanswered");
        // A null answer is stored as null, which "unanswered" keeps distinct from a callback that
        // was never called.
        ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() { public void onReceiveValue(Uri[] u) { got.set(k, u == null ? null : Arrays.asList(u)); } };
        // Returning true means the activity took the callback and will answer it.
        assertTrue(web.getWebChromeClient().onShowFileChooser(a.web, cb, new Params()));
    }

    void pick(int result, Intent data) {
        // Hands the picker result back for the chooser's request; ShadowFileChooserParams turns it
        // into the Uris given to the callback.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, data);
    }

    @Test public void pickedFileReachesPage() {
        chooser();
        Uri u = Uri.parse("content://docs/1");
        pick(Activity.RESULT_OK, new Intent().setData(u));
        assertEquals(Arrays.asList(u), got.get(0));
    }

    @Test public void chooserCancelAndNewerAnswerNull() {
        chooser();
        chooser();
        // Opening a second chooser answers the first with null.
        assertNull(got.get(0));
        pick(Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }

    boolean open(final String url) {
        // A proxy stands in for the request; only getUrl gives a value, and any other method
        // returns null.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (o, m, args) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
        return web.getWebViewClient().shouldOverrideUrlLoading(a.web, r);
    }

    @Test public void webLinksOpenOutside() {
        assertTrue(open("https://example.com/a"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a", i.getDataString());
    }

    @Test public void linkRules() {
        assertTrue(open("http://example.com/"));
        assertNotNull(shadowOf(a).getNextStartedActivity());
        // Asset pages and about: URLs stay in the WebView, and no outside activity is started.
        assertFalse(open("file:///android_asset/other.html"));
        assertFalse(open("about:blank"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With no app for the link, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("https://example.com/"));
        assertFalse(a.isFinishing());
    }

    // The WebView's part: the back script answers with v.
    void back(String v) {
        a.onBackPressed();
        // Back is first offered to the page, which may handle it itself.
        assertEquals("window.__dpBack ? window.__dpBack() : false", web.getLastEvaluatedJavascript());
        // The value arrives as the JSON text of the script result.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(v);
    }

    @Test public void backTrueKeepsApp() {
        back("true");
        assertFalse(a.isFinishing());
    }

    @Test public void backWithoutTrueFinishes() {
        // Only the exact text "true" keeps the app open; "null" is what a page without the handler
        // returns.
        back("null");
        assertTrue(a.isFinishing());
    }

    @Test public void pauseResumeAndClose() {
        ready().speak("hi", 1, 1);
        // Pausing stops speech as well as pausing the WebView.
        ctl.pause();
        assertTrue(web.wasOnPauseCalled());
        assertTrue(shadowOf(a.tts).isStopped());
        ctl.resume();
        assertTrue(web.wasOnResumeCalled());
        final boolean[] closed = { false };
        // Replaces the activity's store with a recorder, so the test can see it closed on destroy.
        a.store = () -> closed[0] = true;
        // Lifecycle order requires pause and stop before destroy.
        ctl.pause().stop().destroy();
        assertTrue(closed[0]);
        assertTrue(shadowOf(a.tts).isShutdown());
        assertTrue(web.wasDestroyCalled());
        assertEquals(1, voice().api());
    }
}
