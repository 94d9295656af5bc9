/*
 * Robolectric tests that drive MainActivity through its WebView's shadow. Before each test, the
 * activity is launched and its WebView client, chrome client and JavaScript interface are
 * captured. The tests then call those callbacks directly, as the WebView engine would. They check
 * the observable result: the last loaded URL and headers, the last evaluated script, toasts,
 * started intents and view state. Work the activity posts to the main looper only runs when a test
 * idles it, so the order of calls and idle steps inside each test matters.
 */
package com.norsaza.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity loads at start. Links to the portal root, or to its index.php, are sent
     * back here as well.
     */
    private static final String HOME = "https://media-portal.example/tv/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;
    private WebChromeClient chrome;
    private MainActivity.WebAppInterface bridge;
    /**
     * Written by the listeners that record() installs, so each test reads the coordinates of the
     * most recent recorded pointer event.
     */
    private float lastX;
    private float lastY;

    @Before
    public void launch() {
        // Must run before setup, so that the AndroidKeyStore provider is registered before the
        // activity first needs it. install() does nothing if the provider is already registered,
        // so calling it in every test is harmless.
        AndroidKeyStoreProvider.install();
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the start-up load and permission request have already happened when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = shadowOf(webView);
        client = page.getWebViewClient();
        chrome = page.getWebChromeClient();
        // The activity registers this same object under a second name too; the first test checks
        // that with assertSame.
        bridge = (MainActivity.WebAppInterface) page.getJavascriptInterface("AndroidAuth");
    }

    private static void idle(long millis) {
        // The main looper is paused, so posted and delayed tasks only run when its clock is
        // advanced. Advancing by a given number of milliseconds runs exactly the tasks due within
        // that window, which lets the tests bracket timers such as the delayed touch-up and the
        // cursor hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean key(int action, int keyCode, int repeat) {
        // The fifth constructor argument is the repeat count: 0 means a first press, and higher
        // values mean the key is held. The throttling and speed-up tests depend on it. The return
        // value is whether the activity consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
    }

    private String js() {
        // Only the most recent script is kept, so a test has to assert after each key press it
        // cares about.
        return page.getLastEvaluatedJavascript();
    }

    /** Records the hover moves, touches and keys a view is sent (not the enter the framework adds), and where. */
    private List<Integer> record(View view) {
        List<Integer> events = new ArrayList<>();
        View.OnTouchListener pointer = (v, e) -> {
            // Returning false on hover-enter leaves that event unrecorded. The one lambda serves
            // as both hover and touch listener, so hover moves and touches land in the same list,
            // in arrival order.
            if (e.getAction() == MotionEvent.ACTION_HOVER_ENTER) return false;
            lastX = e.getX();
            lastY = e.getY();
            // add always returns true, so every recorded event is also reported as consumed.
            return events.add(e.getAction());
        };
        view.setOnHoverListener(pointer::onTouch);
        view.setOnTouchListener(pointer);
        // Key codes are offset by 1000 so they cannot be confused with MotionEvent action values
        // in the same list; for example, fast-forward (90) is recorded as 1090.
        view.setOnKeyListener((v, code, e) -> events.add(1000 + code));
        return events;
    }

    private View showFullscreen(boolean[] hidden) {
        View player = new View(activity);
        // The exit callback flips hidden[0], so a test can see when the activity asks the page to
        // leave fullscreen. The short idle then lets the posted cursor placement run.
        chrome.onShowCustomView(player, () -> hidden[0] = true);
        idle(10);
        return player;
    }

    /** Robolectric's WebView keeps no frame: give it the size the engine would lay it out at. */
    private WebView sizedWebView() {
        // With these frame fields set, getWidth() returns 1280 and getHeight() returns 720. The
        // player click and the CSS hover scaling both compute positions from this size.
        ReflectionHelpers.setField(webView, "mRight", 1280);
        ReflectionHelpers.setField(webView, "mBottom", 720);
        return webView;
    }

    private ImageView cursor() {
        return activity.findViewById(R.id.tvFullscreenCursor);
    }

    @Test
    public void startLoadsTvHomeWithAppHeadersSettingsAndBridge() {
        assertEquals(HOME, page.getLastLoadedUrl());
        // These headers come from the last loadUrl call that carried extra headers, which means
        // the start-up load sends them.
        assertEquals("cinebaaj_tv_app", page.getLastAdditionalHttpHeaders().get("X-CineBaaj-App"));
        assertEquals("1.0.31", page.getLastAdditionalHttpHeaders().get("X-CineBaaj-Version"));
        assertEquals("example.streamportal.tv", page.getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getUserAgentString().contains("Mobile"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(HOME).contains("is_cinebaaj_tv=1"));
        assertSame(bridge, page.getJavascriptInterface("AndroidPlayerBridge"));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void navigationOpensOutsideSchemesLoadsAllowedHostsAndBlocksOthers() {
        // A non-web scheme is handed to the system as an ACTION_VIEW intent, and true tells the
        // WebView not to load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("tel:+15550100", outside.getDataString());

        // false leaves this load to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://files.example/app.apk"));

        // An allowed host is still reported as handled, because the activity loads it again itself
        // with the app headers, as the next two assertions show.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://media-portal.example/tv/movie.php?id=7"));
        assertEquals("https://media-portal.example/tv/movie.php?id=7", page.getLastLoadedUrl());
        assertEquals("cinebaaj_tv_app", page.getLastAdditionalHttpHeaders().get("X-CineBaaj-App"));

        // A host outside the portal is also reported as handled but loaded nowhere, so the last
        // loaded URL stays the movie page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ads.example/popup"));
        assertEquals("https://media-portal.example/tv/movie.php?id=7", page.getLastLoadedUrl());
    }

    @Test
    public void navigationAllowsPortalSubdomainsOnlyAndSendsRootToTvHome() {
        client.shouldOverrideUrlLoading(webView, "https://cdn.media-portal.example/watch/1");
        assertEquals("https://cdn.media-portal.example/watch/1", page.getLastLoadedUrl());
        // This host ends with the portal domain but not after a dot, and the next one is
        // unrelated. Neither must load, which proves the match is on a whole subdomain boundary.
        client.shouldOverrideUrlLoading(webView, "https://evilmedia-portal.example/watch/1");
        client.shouldOverrideUrlLoading(webView, "https://cinebaaj.evil/watch/1");
        assertEquals("https://cdn.media-portal.example/watch/1", page.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "https://media-portal.example/index.php");
        assertEquals(HOME, page.getLastLoadedUrl());
        // Loading another page first makes sure the HOME asserted next comes from rewriting the
        // bare root, not from the earlier load.
        client.shouldOverrideUrlLoading(webView, "https://cdn.media-portal.example/watch/1");
        client.shouldOverrideUrlLoading(webView, "https://media-portal.example/");
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void pageHooksRunAndErrorsAreHandled() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // Finishing a page stops the pull-to-refresh spinner and injects a script that carries the
        // device details, including Build.MODEL.
        client.onPageFinished(webView, HOME);
        assertFalse(swipe.isRefreshing());
        assertTrue(js().contains("app_device_details") && js().contains(Build.MODEL));

        // -2 is the error code passed with this description; the toast shows only the description.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

        boolean[] cancelled = {false};
        // The handler is a bare subclass that only records cancel. The test passes only if the
        // activity cancels the SSL error rather than proceeding.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // true tells the WebView the crash was handled. The activity has detached the WebView from
        // its parent and destroyed it.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void popupGetsASinkThatLoadsNothing() {
        // WebViewTransport is an inner class, so it needs the WebView instance. The message
        // carries it to the chrome client, which places the popup's WebView into it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView sink = transport.getWebView();
        assertNotNull(sink);
        // The popup WebView's client claims every URL and loads none, so a popup opens but never
        // shows content.
        assertTrue(shadowOf(sink).getWebViewClient().shouldOverrideUrlLoading(sink, "https://ads.example/"));
        assertNull(shadowOf(sink).getLastLoadedUrl());
    }

    @Test
    public void fullscreenShowsPlayerAndHidingRestoresPage() {
        boolean[] hidden = {false};
        View player = showFullscreen(hidden);
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View swipe = activity.findViewById(R.id.swipeContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(player, container.getChildAt(0));
        assertEquals(View.GONE, swipe.getVisibility());
        // Fullscreen forces landscape by sensor, and hiding returns the orientation to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        float density = activity.getResources().getDisplayMetrics().density;
        float centreX = activity.getResources().getDisplayMetrics().widthPixels / 2f;
        assertEquals(View.VISIBLE, cursor().getVisibility());
        // The cursor starts at the screen centre less 16 dp. For example, on a 1280-pixel-wide
        // screen at density 2 that is 640 − 32 = 608.
        assertEquals(centreX - 16 * density, cursor().getTranslationX(), 0.01f);

        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, swipe.getVisibility());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void remoteInFullscreenMovesCursorTapsPlayerAndLeaves() {
        boolean[] hidden = {false};
        View player = showFullscreen(hidden);
        List<Integer> events = record(player);
        float startX = cursor().getTranslationX();

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // A first press moves the cursor by 16 pixels, not scaled by density, and sends the player
        // one hover move.
        assertEquals(startX + 16, cursor().getTranslationX(), 0.01f);
        assertEquals(Arrays.asList(MotionEvent.ACTION_HOVER_MOVE), events);

        events.clear();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        // The press gives a hover move and a touch-down at once. The 40 ms idle lets the delayed
        // touch-up and the final hover move run.
        idle(40);
        assertEquals(Arrays.asList(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP, MotionEvent.ACTION_HOVER_MOVE), events);

        events.clear();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        // Media keys other than those mapped to page functions reach the fullscreen player as key
        // events, not as script calls.
        assertEquals(Arrays.asList(1000 + KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), events);

        // Back is consumed on key-up: it leaves fullscreen and clears the bridge's showing flag.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(hidden[0]);
        assertFalse(bridge.isCustomViewShowing());
    }

    @Test
    public void fullscreenCursorSpeedsUpOnRepeatStaysInsideAndHidesAfterIdle() {
        showFullscreen(new boolean[1]);
        float startY = cursor().getTranslationY();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1);
        // A repeated key (repeat count 1) moves 28 pixels instead of 16.
        assertEquals(startY - 28, cursor().getTranslationY(), 0.01f);

        float density = activity.getResources().getDisplayMetrics().density;
        // A hundred steps of 28 pixels is 2800, far past the left edge. The translation stops at
        // −16 dp, the same offset as the centred start, so the clamp is measured from the screen
        // edge.
        for (int i = 0; i < 100; i++) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        }
        assertEquals(-16 * density, cursor().getTranslationX(), 0.01f);

        // The cursor is still shown 3.4 s after the last move and gone by 4.4 s, so the hide timer
        // fires in between and each move restarts it.
        idle(3400);
        assertEquals(View.VISIBLE, cursor().getVisibility());
        idle(1000);
        assertEquals(View.GONE, cursor().getVisibility());
    }

    @Test
    public void remoteOnPagesCallsTheTvFunctions() {
        int[] keys = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP};
        // Parallel to keys: key i must produce window.calls[i], and the call text doubles as the
        // assertion message. The numbers 37, 38 and 40 are the DOM key codes for the left, up and
        // down arrows. The first flag is true on key-down, and the second is true only on a first
        // press.
        String[] calls = {"tvCursorClick()", "tvTogglePlay()", "tvSeek(10)", "tvSeek(-10)", "tvToggleControls()",
                "tvCycleSubtitles()", "tvNextEpisode()", "tvPrevEpisode()", "tvPageScroll(-1)", "tvPageScroll(1)",
                "tvCycleAudio()", "tvHandleBackPress()", "tvCursorMove(38, true, true)"};
        for (int i = 0; i < calls.length; i++) {
            assertTrue(key(KeyEvent.ACTION_DOWN, keys[i], 0));
            assertTrue(calls[i], js().contains("window." + calls[i]));
        }
        // Releasing an arrow key stops the cursor movement in the page.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertTrue(js().contains("window.tvCursorStop(37)"));

        // While the page reports a focused input, back and the arrows call exitTvInputMode instead
        // of their usual functions.
        bridge.setInputFocused(true);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(js().contains("window.exitTvInputMode()"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertTrue(js().contains("window.exitTvInputMode()"));
    }

    @Test
    public void heldKeyActsOnEveryEighthRepeatOnly() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        // Repeat 4 is dropped, so the last script is still the up-arrow call from the first press.
        // Repeat 8 goes through, with the first-press flag false.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 4);
        assertTrue(js().contains("tvCursorMove(38, true, true)"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 8);
        assertTrue(js().contains("tvCursorMove(40, true, false)"));
    }

    @Test
    public void backLeavesFullscreenElseAsksThePage() {
        boolean[] hidden = {false};
        showFullscreen(hidden);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        // js() may still be null here, hence the null check. The first back press must end
        // fullscreen without consulting the page.
        assertFalse(js() != null && js().contains("tvHandleBackPress"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(js().contains("window.tvHandleBackPress()"));
    }

    private Uri[][] chooseFile() {
        // The callback slot starts as a one-element array, so a null delivered later can be told
        // apart from no delivery at all.
        Uri[][] received = {{Uri.EMPTY}};
        chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        });
        return received;
    }

    private void answerChooser(int resultCode, Intent data) {
        // Takes the chooser intent the activity launched for a result. The result is then fed back
        // through the shadow, and the idle lets any posted handling run.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle(0);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Uri[][] received = chooseFile();
        answerChooser(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, received[0].length);
        assertEquals("content://media/1", received[0][0].toString());
    }

    @Test
    public void fileChooserHandlesSeveralFilesCancelAndASecondRequest() {
        Uri[][] received = chooseFile();
        // A multi-file pick arrives as ClipData, and the page receives the URIs in clip order.
        ClipData clip = ClipData.newRawUri("files", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent several = new Intent();
        several.setClipData(clip);
        answerChooser(Activity.RESULT_OK, several);
        assertEquals("content://media/2", received[0][1].toString());

        Uri[][] first = chooseFile();
        // Consumes the first chooser's launch, so the answer that follows reaches the second
        // request.
        shadowOf(activity).getNextStartedActivityForResult();
        Uri[][] second = chooseFile();
        // Opening a second chooser while one is pending answers the first with null. Cancelling
        // then answers the second with null as well.
        assertNull(first[0]);
        answerChooser(Activity.RESULT_CANCELED, null);
        assertNull(second[0]);
    }

    @Test
    public void siteDownloadIsQueuedWithCookiesAndFailureToasts() {
        page.getDownloadListener().onDownloadStart("https://media-portal.example/tv/files/guide.pdf", "TestAgent",
                "attachment; filename=\"guide.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("guide.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/guide.pdf"));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.toString().contains("is_cinebaaj_tv=1") && headers.toString().contains("TestAgent"));
        assertEquals("Downloading guide.pdf...", ShadowToast.getTextOfLatestToast());

        // An ftp URL ends in the failure toast instead of a queued download.
        page.getDownloadListener().onDownloadStart("ftp://files.example/guide.pdf", "TestAgent", null, "application/pdf", 10);
        assertEquals("Failed to start download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void credentialsAreSavedEncryptedAndCleared() {
        bridge.saveCredentials("ann", "secret-pw");
        assertTrue(bridge.hasSavedCredentials());
        String stored = activity.getSharedPreferences("secret_shared_prefs", 0).getAll().toString();
        // The raw preference file must contain neither the user name nor the password in plain
        // text.
        assertFalse(stored.contains("ann") || stored.contains("secret-pw"));
        bridge.clearCredentials();
        assertFalse(bridge.hasSavedCredentials());

        // An empty user name leaves nothing saved.
        bridge.saveCredentials("", "secret-pw");
        assertFalse(bridge.hasSavedCredentials());
    }

    @Test
    public void biometricSuccessSubmitsSavedCredentialsQuoted() {
        // The quote, double quote and closing script tag test that the injected script embeds both
        // values as JSON strings. JSONObject.quote also escapes the slash in "</".
        bridge.saveCredentials("o'neil", "p\"w</script>");
        bridge.promptBiometric();
        // The prompt is shown by posted work, and its callbacks are posted too, hence an idle
        // after each step.
        idle(0);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertTrue(js().contains("u.value = " + JSONObject.quote("o'neil") + ";"));
        assertTrue(js().contains("p.value = " + JSONObject.quote("p\"w</script>") + ";"));
        assertTrue(js().contains("bioInput.name = 'biometric_auth'") && js().contains("form.submit()"));
    }

    @Test
    public void biometricErrorAndFailureToast() {
        bridge.promptBiometric();
        idle(0);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle(0);
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        // An error with code 7 yields a toast that starts with the fixed prefix followed by the
        // error text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication error: "));
    }

    @Test
    public void bridgeAnswersQueriesAndDrivesTheWindow() {
        assertEquals("1.0.31", bridge.getAppVersion());
        assertTrue(bridge.isTvDevice());
        bridge.setStatusBarColor("#336699");
        // A parsed colour becomes fully opaque ARGB. An unparsable string leaves the previous
        // colour in place rather than failing.
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
        bridge.setStatusBarColor("not-a-colour");
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());

        boolean[] hidden = {false};
        showFullscreen(hidden);
        assertTrue(bridge.isCustomViewShowing());
        bridge.exitNativeCustomView();
        assertTrue(hidden[0]);

        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerClickHoversThenTouchesDownAndUp() {
        List<Integer> events = record(sizedWebView());
        // The click lands at 50% of the width and 42% of the height: (640, 302.4) on the 1280×720
        // frame. The hover and touch-down come at once, and the touch-up and final hover come
        // after a delay.
        bridge.simulatePlayerClick();
        assertEquals(Arrays.asList(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_DOWN), events);
        assertEquals(1280 * 0.5f, lastX, 0.01f);
        assertEquals(720 * 0.42f, lastY, 0.01f);
        idle(40);
        assertEquals(Arrays.asList(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP, MotionEvent.ACTION_HOVER_MOVE), events);
    }

    @Test
    public void cssHoverIsScaledThrottledAndSkipsSubPixelMoves() {
        List<Integer> events = record(sizedWebView());
        // A CSS width of half the view width gives a scale of 2, so CSS point (10, 20) becomes
        // pixel (20, 40).
        float cssWidth = webView.getWidth() / 2f;
        // Idling first puts any earlier hover outside the throttle window.
        idle(1000);
        bridge.hoverAtCssCoordinates(10, 20, cssWidth);
        assertEquals(1, events.size());
        assertEquals(20f, lastX, 0.01f);
        assertEquals(40f, lastY, 0.01f);

        // Sent immediately after the first hover, this one is throttled away.
        bridge.hoverAtCssCoordinates(30, 30, cssWidth);
        assertEquals(1, events.size());
        idle(200);
        // After 200 ms the throttle has passed, but this point is only half a CSS pixel from the
        // last point actually sent, (10, 20), so it is skipped.
        bridge.hoverAtCssCoordinates(10.5f, 20.5f, cssWidth);
        assertEquals(1, events.size());
        // The skipped move did not restart the throttle, so this one is sent at once.
        bridge.hoverAtCssCoordinates(30, 30, cssWidth);
        assertEquals(2, events.size());
    }

    @Test
    public void portalPermissionRequestsAreGrantedOthersDeniedAndMicrophoneAskedAtStart() {
        // The activity asks for microphone permission at start.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        String[] wanted = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // A portal origin is granted exactly the array the page asked for.
        assertSame(wanted, askPermission(HOME, wanted));
        assertEquals(0, askPermission("https://ads.example/frame", wanted).length);
    }

    /** A page's permission request from the origin given: what was granted, or nothing when denied. */
    private String[] askPermission(String origin, String[] wanted) {
        // Stays null until grant or deny is called. The idle covers an answer that the activity
        // posts rather than gives at once.
        String[][] answer = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return wanted; }
            @Override public void grant(String[] resources) { answer[0] = resources; }
            @Override public void deny() { answer[0] = new String[0]; }
        });
        idle(0);
        return answer[0];
    }

    @Test
    public void lifecyclePausesResumesAndTearsDown() {
        controller.pause();
        // Pausing pauses the page's player by script and pauses the WebView.
        assertTrue(js().contains("window.pauseUniversalPlayer()"));
        assertTrue(page.wasOnPauseCalled());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());

        // Destroying the activity destroys the WebView and unregisters the download-complete
        // receiver.
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
