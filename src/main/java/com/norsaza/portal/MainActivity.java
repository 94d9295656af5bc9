/*
 * Hosts a media portal inside one full-screen WebView, tuned for TV remotes but also usable on
 * phones. onCreate wires everything in order: a background update check, encrypted credential
 * storage, cookies and request headers that mark the app, a WebViewClient that keeps navigation on
 * an allowlist of hosts, a WebChromeClient that swallows popups and shows fullscreen video in its
 * own container, and a download listener. On TV, dispatchKeyEvent turns remote keys into calls on
 * page functions; while fullscreen video is shown, it instead drives a native cursor that
 * synthesizes mouse hover and touch events. WebAppInterface is the page's way back in: it stores
 * credentials, starts the biometric prompt, reports input focus and asks for synthetic clicks. The
 * webView, customView and sharedPreferences fields are shared by all these paths and any may be
 * null, so most methods check them first.
 */
package com.norsaza.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Everything here runs on the main thread except the update check and the JavaScript bridge
 * methods, so view fields are changed there, and bridge methods that touch views post to
 * runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Start page of the portal. Its host is also the reference for the navigation allowlist and
     * for granting web permissions, and the update endpoint is built from it.
     */
    private static final String BASE_URL = "https://media-portal.example/tv/";
    /**
     * Version string sent to the site in cookies, in the X-CineBaaj-Version header and through
     * getAppVersion.
     */
    private static final String APP_VERSION = "1.0.31";
    /**
     * Compared with the server's version_code in checkForUpdates; only a strictly larger server
     * value offers an update, so 132 does and 131 does not.
     */
    private static final int APP_VERSION_CODE = 131;
    /**
     * Because this equals "android_tv", isRunningOnTv returns true before it looks at the device
     * at all.
     */
    private static final String BUILD_FLAVOR = "android_tv";

    /**
     * Set to null when the render process dies or the activity is destroyed; every later use
     * checks for that.
     */
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences sharedPreferences;
    /**
     * One instance registered under two JavaScript names, so both names share the input-focus flag
     * and the hover throttle state.
     */
    private WebAppInterface nativeBridge;

    /**
     * Non-null exactly while a fullscreen view from onShowCustomView is on screen; key handling
     * and the back callback switch modes on this.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    /**
     * Cursor image drawn over fullscreen video on TV. Its position is kept in the two fields below
     * in view pixels, with -1 meaning not yet placed.
     */
    private ImageView tvFullscreenCursor;
    private float tvFullscreenCursorX = -1f;
    private float tvFullscreenCursorY = -1f;

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Pending answer for the file chooser the page has open. It must be answered exactly once,
     * with null on cancel, and is cleared after answering.
     */
    private ValueCallback<Uri[]> uploadMessage;

    /**
     * Set by a successful biometric prompt and consumed by injectAutoLogin.
     */
    private boolean biometricAuthenticated = false;
    /**
     * Bound to the main looper, so the hide runnable it posts touches the cursor view on the UI
     * thread.
     */
    private final android.os.Handler fullscreenCursorHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Fades the cursor out over 250 ms and then removes it from layout;
     * updateFullscreenCursorPosition cancels and reschedules it after every move.
     */
    private final Runnable hideFullscreenCursorRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvFullscreenCursor != null) {
                tvFullscreenCursor.animate()
                        .alpha(0f)
                        .setDuration(250)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (tvFullscreenCursor != null) {
                                    tvFullscreenCursor.setVisibility(View.GONE);
                                }
                            }
                        })
                        .start();
            }
        }
    };

    /**
     * Id of the pending update download, or -1 when there is none. The receiver ignores
     * completions for any other id, such as the user's own file downloads.
     */
    private long updateDownloadId = -1L;
    /**
     * Content Uri of the update file for the installer; it is set before the download is queued.
     */
    private Uri updateFileUri = null;

    /**
     * Receives every DownloadManager completion and starts the installer only for the update
     * download, and only after its status column reads successful. A failed download installs
     * nothing and shows no message. Registered at the end of onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // -1 is both the default for a missing extra and the no-download value, so the second
            // test keeps a broadcast without an id from ever matching.
            if (id == updateDownloadId && id != -1) {
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Filtering by id returns at most one row; the cursor is closed once the status
                // has been checked.
                android.database.Cursor download = dm.query(new DownloadManager.Query().setFilterById(id));
                if (download.moveToFirst() && download.getInt(download.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    installUpdate();
                }
                download.close();
            }
        }
    };

    /**
     * The setup order matters. The preferences and the result launcher must exist before any page
     * can call the bridge or open a chooser, and registerForActivityResult must run before the
     * activity starts. Views are found before settings are applied, cookies are written before the
     * first load, and both clients are installed before loadUrl so the first navigation already
     * passes through them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Request audio recording permissions for the microphone
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asked only when RECORD_AUDIO is missing. The system dialog is asynchronous, so
            // onCreate carries on without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS
            }, 101);
        }
        // Starts a background request at once. Any update dialog is posted to the main thread, so
        // it can only appear after onCreate has returned.
        checkForUpdates();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Initialize secure shared prefs for biometric/password saving
        try {
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            sharedPreferences = EncryptedSharedPreferences.create(
                    this,
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // On failure sharedPreferences stays null. The bridge then neither saves nor reports
            // credentials, and auto-login finds nothing to fill in.
            Log.e("MainActivity", "Error initializing EncryptedSharedPreferences", e);
        }

        // ActivityResultLauncher for file uploads
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Nothing is left to answer if the pending callback has already been cleared.
                    if (uploadMessage == null) return;

                    // Stays null on cancel or when no Uri is found, which the WebView reads as no
                    // file chosen.
                    Uri[] results = null;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            // A single pick comes back as the intent's data string; multiple picks
                            // come back as ClipData with no data string, one Uri per item.
                            String dataString = result.getData().getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            } else if (result.getData().getClipData() != null) {
                                int count = result.getData().getClipData().getItemCount();
                                results = new Uri[count];
                                for (int i = 0; i < count; i++) {
                                    results[i] = result.getData().getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                    }

                    // The callback is answered and cleared on every path, so the next
                    // onShowFileChooser starts with nothing pending.
                    uploadMessage.onReceiveValue(results);
                    uploadMessage = null;
                }
        );

        // Initialize views
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        webView = findViewById(R.id.webview);
        customViewContainer = findViewById(R.id.customViewContainer);
        tvFullscreenCursor = findViewById(R.id.tvFullscreenCursor);

        // Enable focus on the WebView itself
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Focus lets the WebView receive the keys passed on through super.dispatchKeyEvent, such
        // as keys typed while a text field is in use.
        webView.requestFocus();

        // Disable PTR pull-down if running on TV
        if (isRunningOnTv()) {
            // On TV the pull-to-refresh gesture is off and no refresh listener is set; overscroll
            // effects are turned off too.
            swipeRefreshLayout.setEnabled(false);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        } else {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner started by the gesture is stopped again in onPageFinished.
                    webView.reload();
                }
            });
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false); // Autoplay videos
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView instance, so this can only run after webView
        // has been found.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Popup windows are reported to onCreateWindow, which swallows them
        webSettings.setSupportMultipleWindows(true);
        // Multiple windows are supported, but script may not open them without a user gesture; a
        // window that is opened is handed a sink view by onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(false); // Disable pinch zooming
        webSettings.setDisplayZoomControls(false);
        if (isRunningOnTv()) {
            // Fixes page text zoom at 100 percent on TV.
            webSettings.setTextZoom(100);
        }
        // Insecure subresources on secure pages are never loaded.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Custom App Tag parameters for auto-detection
        String appType = isRunningOnTv() ? "cinebaaj_tv_app" : "cinebaaj_mobile_app";
        // The two user agent strings differ only in the device model and in the Mobile token
        // before Safari.
        if (isRunningOnTv()) {
            // Chrome user agent without the mobile token
            String tvUserAgent = "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
            webSettings.setUserAgentString(tvUserAgent);
        } else {
            // Chrome Mobile user agent
            String mobileUserAgent = "Mozilla/5.0 (Linux; Android 14; Pixel 8 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
            webSettings.setUserAgentString(mobileUserAgent);
        }

        // Cookies are written for each entry. The second and third entries are the same URL, so
        // the second pass only rewrites identical cookies.
        final String[] appDomains = {
                "https://media-portal.example",
                "https://media-portal.example/tv/",
                "https://media-portal.example/tv/"
        };
        for (String domain : appDomains) {
            // Max-Age 31536000 seconds is 365 days. onPageFinished rewrites the same cookies from
            // page script on every load, which restarts the expiry each time.
            cookieManager.setCookie(domain, "is_cinebaaj_app=1; Path=/; Max-Age=31536000; SameSite=Lax");
            cookieManager.setCookie(domain, "cb_app_type=" + appType + "; Path=/; Max-Age=31536000; SameSite=Lax");
            cookieManager.setCookie(domain, "cb_app_version=" + APP_VERSION + "; Path=/; Max-Age=31536000; SameSite=Lax");
            if (isRunningOnTv()) {
                cookieManager.setCookie(domain, "is_cinebaaj_tv=1; Path=/; Max-Age=31536000; SameSite=Lax");
            }
        }
        // Persists the cookie store so the values survive a process kill that happens before the
        // first page finishes.
        cookieManager.flush();

        // JavaScript bridge
        nativeBridge = new WebAppInterface();
        // Both names are injected into every frame the WebView loads, and both reach the same
        // instance.
        webView.addJavascriptInterface(nativeBridge, "AndroidAuth");
        webView.addJavascriptInterface(nativeBridge, "AndroidPlayerBridge");

        // WebViewClient for handling page navigation logic
        webView.setWebViewClient(new WebViewClient() {
            // Newer overload for request objects; the String overload below covers older
            // platforms. A null request or URL returns false, so the load goes ahead unchanged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    return handleUrlNavigation(view, request.getUrl().toString());
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlNavigation(view, url);
            }

            // Decides on the host alone. A URL passes for the BASE_URL host, for loopback and
            // emulator host addresses, or for the listed domains and their subdomains. An
            // unparseable URL, or one without a host such as about:blank or data:, returns false.
            private boolean isInternalOrAuthorizedUrl(String url) {
                if (url == null) return false;
                try {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    if (host == null) return false;
                    String hostLower = host.toLowerCase();
                    
                    // Primary base URL check
                    try {
                        // The BASE_URL host is compared without regard to case; any failure here
                        // only skips this one check.
                        Uri baseUri = Uri.parse(BASE_URL);
                        if (baseUri.getHost() != null && hostLower.equalsIgnoreCase(baseUri.getHost())) {
                            return true;
                        }
                    } catch (Exception ignored) {}
                    
                    // hostMatchesDomain needs a dot before the suffix, so for a domain d both d
                    // and x.d pass while xd does not. The regex allows the same optional subdomain
                    // prefix.
                    return hostLower.equals("localhost") ||
                           hostLower.equals("127.0.0.1") ||
                           hostLower.equals("10.0.2.2") ||
                           hostMatchesDomain(hostLower, "media-portal.example") ||
                           hostLower.matches("(?:.+\\.)?cinebaaj\\.example") ||
                           hostMatchesDomain(hostLower, "portal-maker.example") ||
                           hostMatchesDomain(hostLower, "accounts.google.com");
                } catch (Exception e) {
                    return false;
                }
            }

            // Decides every link navigation. True means the WebView does not load the URL itself:
            // another app took it, it was reloaded here with headers, or it was blocked. False
            // lets the WebView load it unchanged.
            private boolean handleUrlNavigation(WebView view, String url) {
                // With no URL there is nothing to decide, so the WebView proceeds.
                if (url == null) return false;
                
                // Native schemes check
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("whatsapp:")) {
                    // Contact and messaging links open in another app; if none can take them,
                    // false lets the WebView handle the URL itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }

                // Keep downloads handled by system download listener
                if (url.endsWith(".apk")) {
                    // This is checked before the allowlist, so the WebView loads any URL ending in
                    // .apk whatever its host; a response it cannot show reaches the download
                    // listener.
                    return false;
                }

                // Whitelist check; everything else is blocked
                if (isInternalOrAuthorizedUrl(url)) {
                    // ─── TV Navigation Intercepts ───
                    if (isRunningOnTv()) {
                        // On TV, root-like paths on any allowed host are sent to the TV start
                        // page. A link to /, /index or /index.php, or one with no path, therefore
                        // loads the start page instead.
                        try {
                            Uri u = Uri.parse(url);
                            String path = u.getPath();
                            // Root/index targets are redirected to the TV home page
                            if (path == null || path.isEmpty() || path.equals("/") || path.equals("/index.php") || path.equals("/index")) {
                                String cleanBase = BASE_URL;
                                // Runs only for a base without /tv: any query is dropped, a
                                // trailing slash is ensured and tv/ is added, so a base ending in
                                // /app?x=1 becomes one ending in /app/tv/. With the current
                                // BASE_URL, cleanBase stays BASE_URL.
                                if (!cleanBase.contains("/tv")) {
                                    if (cleanBase.contains("?")) {
                                        cleanBase = cleanBase.substring(0, cleanBase.indexOf('?'));
                                    }
                                    if (!cleanBase.endsWith("/")) {
                                        cleanBase += "/";
                                    }
                                    cleanBase += "tv/";
                                }
                                url = cleanBase;
                            }
                        } catch (Exception ignored) {}
                    }

                    // Inject server-side compatibility headers
                    Map<String, String> navHeaders = new HashMap<>();
                    // The headers can only be attached by loading the URL again through loadUrl.
                    // Returning true then cancels the original navigation, which could not carry
                    // them.
                    navHeaders.put("X-CineBaaj-App", appType);
                    navHeaders.put("X-CineBaaj-Version", APP_VERSION);
                    navHeaders.put("X-Requested-With", getPackageName());
                    view.loadUrl(url, navHeaders);
                    return true;
                } else {
                    // Block any rogue external domains/third-party resources!
                    Log.w("MainActivity", "[AdShield] Neutralized rogue player popup/redirect: " + url);
                    // Blocked navigations are cancelled with no message to the user; only the log
                    // records them.
                    return true;
                }
            }

            // Runs after each main-frame load and queues four scripts in order: the dropdown
            // rebind, the in-app class and cookies, the TV flags on TV only, and a hidden
            // app_device_details field holding Build.MODEL on the login form. The login script
            // marks the form with data-bound, so a second call on the same document adds no second
            // field. The model name is placed inside a single-quoted script string.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the refresh spinner first. The dropdown script then waits 500 ms and swaps
                // each submenu toggle for a clone, which drops any listeners the page attached
                // with addEventListener. It then attaches one click handler that closes the open
                // sibling submenus and toggles its own.
                swipeRefreshLayout.setRefreshing(false);

                // Rebind submenu dropdown toggles so they open and close on click
                view.evaluateJavascript(
                    "setTimeout(function() {" +
                    "  var dropdowns = document.querySelectorAll('.dropdown-submenu .dropdown-toggle');" +
                    "  dropdowns.forEach(function(element) {" +
                    "    var newEl = element.cloneNode(true);" +
                    "    element.parentNode.replaceChild(newEl, element);" +
                    "    newEl.addEventListener('click', function(e) {" +
                    "      e.preventDefault();" +
                    "      e.stopPropagation();" +
                    "      var openSubmenus = this.closest('.dropdown-menu').querySelectorAll('.dropdown-submenu.show');" +
                    "      openSubmenus.forEach(function(submenu) {" +
                    "         if (submenu !== e.target.parentElement) submenu.classList.remove('show');" +
                    "      });" +
                    "      this.parentElement.classList.toggle('show');" +
                    "    });" +
                    "  });" +
                    "}, 500);", null
                );

                // Automatically inject the native app hook flags every time a page loads
                view.evaluateJavascript(
                        "document.documentElement.classList.add('in-cinebaaj-app');" +
                                "document.cookie = 'is_cinebaaj_app=1; path=/; max-age=31536000; SameSite=Lax';" +
                                "document.cookie = 'cb_app_type=" + appType + "; path=/; max-age=31536000; SameSite=Lax';" +
                                "document.cookie = 'cb_app_version=" + APP_VERSION + "; path=/; max-age=31536000; SameSite=Lax';",
                        null
                );

                if (isRunningOnTv()) {
                    // The localStorage item and the cookie persist across pages, but the class
                    // names and window.isAndroidTV belong to one document and must be set again on
                    // each load. enableTvMode runs only if the page defines it.
                    view.evaluateJavascript(
                            "document.documentElement.classList.add('tv-mode');" +
                                    "if (document.body) { document.body.classList.add('tv-mode'); }" +
                                    "window.isAndroidTV = true;" +
                                    "localStorage.setItem('tv_mode', 'true');" +
                                    "document.cookie = 'is_cinebaaj_tv=1; path=/; max-age=31536000; SameSite=Lax';" +
                                    "if (typeof window.enableTvMode === 'function') { window.enableTvMode(); }",
                            null
                    );
                }

                // Add the device model as a hidden field to the login form
                view.evaluateJavascript(
                    "var form = document.querySelector('.login-form');" +
                    "if (form && !form.dataset.bound) {" +
                    "    form.dataset.bound = 'true';" +
                    "    var osInput = document.createElement('input');" +
                    "    osInput.type = 'hidden';" +
                    "    osInput.name = 'app_device_details';" +
                    "    osInput.value = '" + Build.MODEL + "';" +
                    "    form.appendChild(osInput);" +
                    "}",
                    null
                );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the platform's error description as a short toast; the WebView's own error
                // page is left in place.
                Toast.makeText(MainActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                // Cancelling means any page with a certificate error fails to load; the user gets
                // no prompt to proceed.
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the crash was handled, which requires that the
                // dead WebView is never used again. It is detached, destroyed and set to null, and
                // then recreate builds a new activity with a fresh WebView.
                Log.e("MainActivity", "WebView render process died. Recovering gracefully...");
                if (webView != null) {
                    android.view.ViewGroup parent = (android.view.ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                    try {
                        webView.destroy();
                    } catch (Exception ignored) {}
                    webView = null;
                }
                recreate();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Accepts every popup request but points it at a throwaway WebView whose client
            // cancels every navigation, so the popup's content never loads anywhere visible. The
            // sink is never added to a layout. If the message carries no transport, or building
            // the sink throws, false tells the WebView that no window was created.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                try {
                    WebView dummySink = new WebView(view.getContext());
                    dummySink.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, String url) { return true; }
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) { return true; }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    if (transport != null) {
                        transport.setWebView(dummySink);
                        resultMsg.sendToTarget();
                        Log.i("MainActivity", "[AdShield] Neutralized popup window request before launch.");
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "[AdShield] Error swallowing popup: " + e.getMessage());
                }
                return false;
            }

            // A second request while a view is already showing hides the current one and does not
            // show the new one.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;

                // Hide overall PullToRefresh and show fullscreen container
                swipeRefreshLayout.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);

                // Force landscape while fullscreen
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // If running on Android TV, initialize manual mouse cursor coordinates to screen center
                if (isRunningOnTv()) {
                    int screenW = getResources().getDisplayMetrics().widthPixels;
                    int screenH = getResources().getDisplayMetrics().heightPixels;
                    // The cursor starts at the screen centre, for example 960, 540 on a 1920 by
                    // 1080 display.
                    tvFullscreenCursorX = screenW / 2f;
                    tvFullscreenCursorY = screenH / 2f;
                    // Shows the cursor now. The matching hover is posted below so it runs after
                    // the new view has been laid out and has a size to clamp against.
                    updateFullscreenCursorPosition();

                    // Dispatch initial hover at the cursor position
                    customView.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        }
                    });
                }
            }

            @Override
            public void onHideCustomView() {
                // Every exit path, including the page's own, goes through
                // exitFullscreenCustomView.
                exitFullscreenCustomView();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants all requested resources, such as camera or microphone capture, only when
                // the requesting origin's host is the BASE_URL host or a subdomain of it; any
                // other origin is denied. The decision runs on the UI thread, and audio capture
                // still depends on the runtime permission asked for in onCreate.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String origin = request.getOrigin() != null ? request.getOrigin().getHost() : null;
                        String portalHost = Uri.parse(BASE_URL).getHost();
                        if (origin != null && hostMatchesDomain(origin.toLowerCase(), portalHost)) {
                            request.grant(request.getResources()); // Grant what the portal's own pages request
                        } else {
                            request.deny(); // Other origins, such as embedded frames, get nothing
                        }
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An older pending callback is answered with null first, so it is not left
                // unanswered when its reference is replaced.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // The intent comes from the page's file input, so its accept types and
                // multiple-selection setting carry over.
                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    // With no app able to pick files, the callback is dropped, and false tells the
                    // WebView to cancel the request itself.
                    uploadMessage = null;
                    return false;
                }
            }
        });

        // Download Handler matching site downloads
        webView.setDownloadListener(new DownloadListener() {
            // Hands every download the WebView cannot display to DownloadManager. The site's
            // cookies and the WebView's user agent are passed on so the server sees the same
            // session. The file goes to the public Downloads folder under a name guessed from the
            // URL, the Content-Disposition header and the MIME type, and the system notification
            // remains after completion.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);

                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);

                    request.setDescription("Downloading file...");
                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // The toast appears only once the request is queued. A failure, for example a
                    // URL scheme DownloadManager does not accept, shows the failure toast instead.
                    if (dm != null) {
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading " + fileName + "...", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Failed to start download", Toast.LENGTH_SHORT).show();
                    Log.e("DownloadError", "Error initiating download", e);
                }
            }
        });

        // Load home page
        String targetUrl = BASE_URL;
        // Same rewrite as in handleUrlNavigation; with the current BASE_URL it is skipped because
        // the URL already contains /tv.
        if (isRunningOnTv() && !targetUrl.contains("/tv")) {
            if (targetUrl.contains("?")) {
                targetUrl = targetUrl.substring(0, targetUrl.indexOf('?'));
            }
            if (!targetUrl.endsWith("/")) {
                targetUrl += "/";
            }
            targetUrl += "tv/";
        }

        // The first load carries the same three headers as every allowed navigation.
        Map<String, String> initialHeaders = new HashMap<>();
        initialHeaders.put("X-CineBaaj-App", appType);
        initialHeaders.put("X-CineBaaj-Version", APP_VERSION);
        initialHeaders.put("X-Requested-With", getPackageName());
        webView.loadUrl(targetUrl, initialHeaders);
        // Navigation back button listener
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The checks run in order: leave fullscreen first; then on TV defer to the page's
            // tvHandleBackPress or its history; then use WebView history; and only then exit. On
            // TV this callback never exits the app, so the page decides.
            @Override
            public void handleOnBackPressed() {
                // If in fullscreen custom view, exit it!
                if (customView != null) {
                    exitFullscreenCustomView();
                } else if (isRunningOnTv()) {
                    // On TV, call JavaScript tvHandleBackPress for custom overlay navigation
                    safeEvalJs("if (typeof window.tvHandleBackPress === 'function') { window.tvHandleBackPress(); } else { if (window.history.length > 1) { window.history.back(); } }");
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback is disabled before exiting so it cannot handle another back
                    // press while the activity is finishing.
                    setEnabled(false);
                    finishAppCompletely();
                }
            }
        });

        // Register update downloader receiver
        ContextCompat.registerReceiver(
                this,
                onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * Returns at once when nothing is shown, so the back callback, the back key, onHideCustomView
     * and the bridge can all call it freely. customView is cleared before the WebView is told
     * through onCustomViewHidden, so if that call leads back into onHideCustomView, the nested
     * call returns early.
     */
    public void exitFullscreenCustomView() {
        if (customView == null) return;

        // Stops a pending fade so it cannot act on the cursor after exit.
        fullscreenCursorHandler.removeCallbacks(hideFullscreenCursorRunnable);
        if (tvFullscreenCursor != null) {
            tvFullscreenCursor.animate().cancel();
            tvFullscreenCursor.setVisibility(View.GONE);
        }
        if (customViewContainer != null && customView != null) {
            customViewContainer.removeView(customView);
        }
        customView = null;
        if (customViewContainer != null) {
            customViewContainer.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        if (customViewCallback != null) {
            // Tells the WebView the fullscreen view is gone so the page can leave its own
            // fullscreen state; the callback is used only once.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        // Hands orientation back to the system after the forced landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        try {
            if (webView != null) {
                // The page is blanked, stopped and destroyed before super.onDestroy.
                // unregisterReceiver throws if the receiver was never registered, which is ignored
                // here.
                webView.loadUrl("about:blank");
                webView.stopLoading();
                webView.onPause();
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
        try {
            unregisterReceiver(onDownloadComplete);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks if the device is running as a typical Android TV or Android box.
     */
    public boolean isRunningOnTv() {
        if (BUILD_FLAVOR.equals("android_tv")) return true;
        // Otherwise a device counts as TV if its UI mode is television or it declares the leanback
        // or television feature; any failure means it is not treated as TV.
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                   getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares exactly, so both arguments must already be lower case. For a domain d, the host d
     * or a.d matches and ad does not.
     */
    private boolean hostMatchesDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Draws the cursor at the current coordinates and restarts the 3.5 second hide timer. Any
     * running fade is cancelled and alpha is set back to full, or a fade cut short would leave the
     * cursor half transparent.
     */
    private void updateFullscreenCursorPosition() {
        if (tvFullscreenCursor == null) return;
        
        fullscreenCursorHandler.removeCallbacks(hideFullscreenCursorRunnable);
        float density = getResources().getDisplayMetrics().density;
        // The image is shifted 16 dp up and left of the point; at density 2.0, a point at 960, 540
        // puts the view's corner at 928, 508.
        tvFullscreenCursor.setTranslationX(tvFullscreenCursorX - (16f * density));
        tvFullscreenCursor.setTranslationY(tvFullscreenCursorY - (16f * density));
        // Cancel any fade animation and restore full opacity
        tvFullscreenCursor.animate().cancel();
        tvFullscreenCursor.setAlpha(1.0f);
        tvFullscreenCursor.setVisibility(View.VISIBLE);
        // Hide cursor automatically after 3.5 seconds of inactivity
        fullscreenCursorHandler.postDelayed(hideFullscreenCursorRunnable, 3500);
    }

    /**
     * Synthesizes a mouse HOVER_MOVE event for the fullscreen custom WebChromeClient view,
     * clamped to the view bounds.
     */
    private void dispatchCustomViewHover(float x, float y) {
        if (customView == null) return;
        long now = SystemClock.uptimeMillis();
        // Before layout the view reports a size of 0, so the screen size stands in as the bounds.
        int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[1];
        props[0] = new MotionEvent.PointerProperties();
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;

        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        // Clamped to 0 through size minus one, so an x of 1920 on a 1920-pixel-wide view becomes
        // 1919.
        coords[0].x = Math.max(0, Math.min(viewW - 1, x));
        coords[0].y = Math.max(0, Math.min(viewH - 1, y));
        coords[0].pressure = 0f;
        coords[0].size = 1f;

        // A single mouse pointer with no buttons or meta state, precision 1 and device id 0. The
        // event is recycled once the view has handled it.
        MotionEvent hover = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_HOVER_MOVE, 1, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0
        );
        customView.dispatchGenericMotionEvent(hover);
        hover.recycle();
    }

    /**
     * Synthesizes a tap (ACTION_DOWN followed by ACTION_UP) on the fullscreen custom view,
     * preceded by a HOVER_MOVE event.
     */
    private void dispatchCustomViewClick(float x, float y) {
        if (customView == null) return;
        // The same clamped point is used for every event in the sequence, and the up event reuses
        // downTime, so the view sees one tap lasting about 40 ms.
        long downTime = SystemClock.uptimeMillis();
        int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Coordinate bounds guard
        float clampedX = Math.max(0, Math.min(viewW - 1, x));
        float clampedY = Math.max(0, Math.min(viewH - 1, y));

        // 1. Move to pointer position first
        dispatchCustomViewHover(clampedX, clampedY);

        // 2. Dispatch gesture-level ACTION_DOWN
        MotionEvent down = MotionEvent.obtain(
                downTime, downTime, MotionEvent.ACTION_DOWN,
                clampedX, clampedY, 0
        );
        // Down and up are marked as touchscreen events, while the hovers around them come from a
        // mouse source.
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        customView.dispatchTouchEvent(down);
        down.recycle();

        // 3. Dispatch gesture-level ACTION_UP after brief 40ms delay
        customView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fullscreen view may have closed during the 40 ms wait, in which case the up
                // event and its hover are skipped.
                if (customView == null) return;
                long eventTime = SystemClock.uptimeMillis();
                MotionEvent up = MotionEvent.obtain(
                        downTime, eventTime, MotionEvent.ACTION_UP,
                        clampedX, clampedY, 0
                );
                up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                customView.dispatchTouchEvent(up);
                up.recycle();

                // 4. Hover again on the target
                dispatchCustomViewHover(clampedX, clampedY);
            }
        }, 40);

        // Final hover dispatch to keep the pointer in place
        customView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customView != null) {
                    dispatchCustomViewHover(clampedX, clampedY);
                }
            }
        }, 120);
    }

    /**
     * Safely evaluates JavaScript on the WebView — guards against null/destroyed WebView
     * and ensures we're still in a valid app state.
     */
    private void safeEvalJs(String js) {
        // Nothing runs once the activity is finishing or destroyed. A thrown error is only logged,
        // and the caller still reports the key as handled.
        if (webView == null || js == null || isFinishing() || isDestroyed()) return;
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.w("MainActivity", "safeEvalJs error: " + e.getMessage());
        }
    }

    /**
     * Intercept physical D-pad and media key presses on Android TV
     * so we can route keys directly into custom controls, or scroll.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // ─── FULLSCREEN CUSTOM VIEW KEY HANDLING ───
        if (customView != null) {
            // While fullscreen, every key is either consumed here or forwarded to the fullscreen
            // view, and none reaches the page-script handling further down.
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            // Escape/Back key Exit
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // Fullscreen closes on key up while both down and up are consumed, so the press
                // that closes it is not also handled as back by the page.
                if (action == android.view.KeyEvent.ACTION_UP) {
                    exitFullscreenCustomView();
                }
                return true;
            }

            // Play/Pause key passes directly to player
            if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE) {
                // The player gets the key first. Only when it does not handle it does the first
                // down press fall back to a click at the cursor; repeats and key ups are then
                // swallowed.
                if (customView.dispatchKeyEvent(event)) return true;
                if (action == android.view.KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // Fallback simulation click on player
                    dispatchCustomViewClick(tvFullscreenCursorX, tvFullscreenCursorY);
                }
                return true;
            }

            // Fast forward/rewind/next/previous keys pass directly to player
            if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                    keyCode == android.view.KeyEvent.KEYCODE_MEDIA_REWIND ||
                    keyCode == android.view.KeyEvent.KEYCODE_MEDIA_NEXT ||
                    keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                // The player's answer is returned as it is; if the player does not handle the key,
                // nothing else does.
                return customView.dispatchKeyEvent(event);
            }

            // D-pad moves the fullscreen cursor
            if (action == android.view.KeyEvent.ACTION_DOWN) {
                boolean isInitialPress = event.getRepeatCount() == 0;
                // The first press moves 16 px and each auto-repeat 28 px, so holding right from x
                // 960 gives 976, then 1004, 1032 and so on.
                int step = isInitialPress ? 16 : 28; // Pixel shift per press

                // Falls back to the screen size when the view has no size yet, as the hover
                // methods do.
                int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
                int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;

                switch (keyCode) {
                    case android.view.KeyEvent.KEYCODE_DPAD_UP:
                        tvFullscreenCursorY = Math.max(0, tvFullscreenCursorY - step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                        // The bounds here run from 0 to the view size; the hover then clamps the
                        // last pixel to size minus one.
                        tvFullscreenCursorY = Math.min(viewH, tvFullscreenCursorY + step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                        tvFullscreenCursorX = Math.max(0, tvFullscreenCursorX - step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                        tvFullscreenCursorX = Math.min(viewW, tvFullscreenCursorX + step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                    case android.view.KeyEvent.KEYCODE_ENTER:
                    case android.view.KeyEvent.KEYCODE_BUTTON_A:
                    case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Only the first down press clicks, so holding the key does not fire
                        // repeated clicks.
                        if (isInitialPress) {
                            dispatchCustomViewClick(tvFullscreenCursorX, tvFullscreenCursorY);
                        }
                        return true;
                }
            }

            // Pass remaining keys to player
            return customView.dispatchKeyEvent(event);
        }
        // ─── END FULLSCREEN CUSTOM VIEW KEY HANDLING ───

        // ─── INPUT MODE BYPASS ───
        // When a text input inside the WebView is focused, let the WebView
        // handle all keys natively. Back additionally tells JS to leave input mode.
        if (isRunningOnTv() && nativeBridge != null && nativeBridge.isInputFocused()) {
            // Only the back key's down press calls exitTvInputMode; the event itself is passed on
            // unchanged in both directions.
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                    && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // Tell JS to hide keyboard and return focus to TV cursor mode
                safeEvalJs("if (typeof window.exitTvInputMode === 'function') { window.exitTvInputMode(); }");
            }
            return super.dispatchKeyEvent(event);
        }
        // ─── END INPUT MODE BYPASS ───

        if (!isRunningOnTv()) {
            // Devices not treated as TV keep the default key handling.
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // A held key sends repeats 1, 2, 3 and so on. Repeats 1 to 7 are swallowed and 8, 16, 24
        // act, so a held key acts at one eighth of the repeat rate; the first press always acts.
        boolean isInitialPress = event.getRepeatCount() == 0;

        if (action == android.view.KeyEvent.ACTION_DOWN) {
            // Only act on every 8th repeat of a held key
            if (!isInitialPress && event.getRepeatCount() % 8 != 0) {
                return true;
            }

            // Each key calls a page function only if the page defines it. On pages without TV
            // scripts the key has no effect, yet it is still consumed.
            switch (keyCode) {
                // D-PAD CLICK / ENTER -> Selects the focused item on page
                case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                case android.view.KeyEvent.KEYCODE_ENTER:
                case android.view.KeyEvent.KEYCODE_BUTTON_A:
                case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Only the first press clicks; repeats that pass the one-in-eight filter are
                    // consumed without effect.
                    if (isInitialPress) {
                        safeEvalJs("if (typeof window.tvCursorClick === 'function') { window.tvCursorClick(); }");
                    }
                    return true;
                // D-PAD 4-DIRECTIONS -> Cursor Joystick movement
                case android.view.KeyEvent.KEYCODE_DPAD_UP:
                    // The first argument is the browser arrow keyCode for the direction: 38 up, 40
                    // down, 37 left, 39 right. The last argument tells the page whether this is
                    // the first press or a repeat.
                    safeEvalJs("if (typeof window.tvCursorMove === 'function') { window.tvCursorMove(38, true, " + isInitialPress + "); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                    safeEvalJs("if (typeof window.tvCursorMove === 'function') { window.tvCursorMove(40, true, " + isInitialPress + "); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                    safeEvalJs("if (typeof window.tvCursorMove === 'function') { window.tvCursorMove(37, true, " + isInitialPress + "); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                    safeEvalJs("if (typeof window.tvCursorMove === 'function') { window.tvCursorMove(39, true, " + isInitialPress + "); }");
                    return true;
                // PLAY/PAUSE MEDIA KEYS -> Toggles playback
                case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case android.view.KeyEvent.KEYCODE_MEDIA_PLAY:
                case android.view.KeyEvent.KEYCODE_MEDIA_PAUSE:
                    safeEvalJs("if (typeof window.tvTogglePlay === 'function') { window.tvTogglePlay(); }");
                    return true;
                // FAST FORWARD -> Skips forward + 10s
                case android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    safeEvalJs("if (typeof window.tvSeek === 'function') { window.tvSeek(10); }");
                    return true;
                // REWIND -> Skips backward - 10s
                case android.view.KeyEvent.KEYCODE_MEDIA_REWIND:
                    safeEvalJs("if (typeof window.tvSeek === 'function') { window.tvSeek(-10); }");
                    return true;
                // MENU / Y / INFO KEYS -> Toggle player controls
                case android.view.KeyEvent.KEYCODE_MENU:
                case android.view.KeyEvent.KEYCODE_BUTTON_Y:
                case android.view.KeyEvent.KEYCODE_INFO:
                    safeEvalJs("if (typeof window.tvToggleControls === 'function') { window.tvToggleControls(); }");
                    return true;
                // CAPTIONS KEY (Closed captions toggle)
                case android.view.KeyEvent.KEYCODE_CAPTIONS:
                    safeEvalJs("if (typeof window.tvCycleSubtitles === 'function') { window.tvCycleSubtitles(); }");
                    return true;
                // NEXT -> Skip to next episode
                case android.view.KeyEvent.KEYCODE_MEDIA_NEXT:
                    safeEvalJs("if (typeof window.tvNextEpisode === 'function') { window.tvNextEpisode(); }");
                    return true;
                // PREVIOUS -> Return to previous episode
                case android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    safeEvalJs("if (typeof window.tvPrevEpisode === 'function') { window.tvPrevEpisode(); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_PAGE_UP:
                case android.view.KeyEvent.KEYCODE_CHANNEL_UP:
                    // Scroll page up (PageUp / Channel up)
                    safeEvalJs("if (typeof window.tvPageScroll === 'function') { window.tvPageScroll(-1); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
                case android.view.KeyEvent.KEYCODE_CHANNEL_DOWN:
                    // Scroll page down (PageDown / Channel down)
                    safeEvalJs("if (typeof window.tvPageScroll === 'function') { window.tvPageScroll(1); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    safeEvalJs("if (typeof window.tvCycleAudio === 'function') { window.tvCycleAudio(); }");
                    return true;
                // Back reaches this point only on TV outside fullscreen and outside text input, so
                // the page script sees it instead of the OnBackPressedCallback. Repeats are
                // consumed with no action.
                case android.view.KeyEvent.KEYCODE_BACK:
                    // BACK key -> tvHandleBackPress() handles closing menus, exiting player, or history.back()
                    if (isInitialPress) {
                        safeEvalJs("if (typeof window.tvHandleBackPress === 'function') { window.tvHandleBackPress(); } else { if (window.history.length > 1) { window.history.back(); } }");
                    }
                    return true;
            }
        } else if (action == android.view.KeyEvent.ACTION_UP) {
            // Stop cursor movement on key up
            switch (keyCode) {
                // Key up ends the movement started on key down for the same direction, so every
                // movement gets a stop call even when repeats were skipped.
                case android.view.KeyEvent.KEYCODE_DPAD_UP:
                    safeEvalJs("if (typeof window.tvCursorStop === 'function') { window.tvCursorStop(38); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                    safeEvalJs("if (typeof window.tvCursorStop === 'function') { window.tvCursorStop(40); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                    safeEvalJs("if (typeof window.tvCursorStop === 'function') { window.tvCursorStop(37); }");
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                    safeEvalJs("if (typeof window.tvCursorStop === 'function') { window.tvCursorStop(39); }");
                    return true;
            }
        }

        // Unlisted keys, and key ups other than the D-pad ones, keep the default handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Installs the downloaded update APK.
     */
    private void installUpdate() {
        // Runs from the download receiver. The FileProvider content Uri together with the read
        // grant lets the package installer open a file in app-specific storage, and NEW_TASK
        // starts the installer as its own task.
        if (updateFileUri == null) return;

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(updateFileUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        } catch (Exception e) {
            Log.e("InstallUpdate", "Failed to start install intent", e);
            Toast.makeText(this, "Failed to start installation. Please install from Downloads manually.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the update APK file using DownloadManager.
     */
    private void downloadAndInstallUpdate(String downloadUrl, boolean isMandatory) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("Downloading Update");
            request.setDescription("Downloading the latest version of Media Portal...");
            
            // The timestamp keeps each attempt's file name unique: update_ followed by the current
            // milliseconds and .apk.
            String fileName = "update_" + System.currentTimeMillis() + ".apk";
            java.io.File destFile = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            // DownloadManager writes through a file Uri, while the installer later receives a
            // content Uri for the same file. That Uri uses the package name plus .fileprovider as
            // its authority; if no provider covers the directory, getUriForFile throws and the
            // failure path below runs.
            request.setDestinationUri(Uri.fromFile(destFile));
            updateFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", destFile);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // The returned id is what the completion receiver compares against; a new download
                // replaces any earlier id.
                updateDownloadId = dm.enqueue(request);
                Toast.makeText(this, "Downloading update... Please wait.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("DownloadUpdate", "Failed to enqueue update download", e);
            Toast.makeText(this, "Failed to download update.", Toast.LENGTH_SHORT).show();
            // A mandatory update that cannot even be queued closes every activity of the app's
            // task.
            if (isMandatory) {
                finishAffinity();
            }
        }
    }

    /**
     * Queries the version API in the background to detect downloadable APK updates.
     */
    private void checkForUpdates() {
        // Creates a new single-thread executor on each call. shutdown right after execute lets the
        // queued check finish and then ends the thread.
        java.util.concurrent.ExecutorService updateExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                java.net.HttpURLConnection conn = null;
                try {
                    String baseUrl = BASE_URL;
                    // Builds the endpoint from BASE_URL without its query and with a trailing
                    // slash, then appends the API path with type android_tv.
                    if (baseUrl.contains("?")) {
                        baseUrl = baseUrl.substring(0, baseUrl.indexOf("?"));
                    }
                    if (!baseUrl.endsWith("/")) {
                        baseUrl += "/";
                    }
                    java.net.URL url = new java.net.URL(baseUrl + "api/check_app_version.php?type=android_tv");
                    
                    conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Six-second connect and read limits cap how long the background thread can
                    // wait.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);

                    // Any other status ends the check silently.
                    if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        java.io.BufferedReader in = new java.io.BufferedReader(
                                new java.io.InputStreamReader(conn.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            response.append(line);
                        }
                        in.close();

                        JSONObject json = new JSONObject(response.toString());
                        // Expects success plus a data object with version_code, download_url,
                        // is_mandatory and release_notes. A missing or mistyped field throws,
                        // which is logged and shows no dialog.
                        if (json.getBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            int serverVersionCode = data.getInt("version_code");
                            String downloadUrl = data.getString("download_url");
                            boolean isMandatory = data.getBoolean("is_mandatory");
                            String releaseNotes = data.getString("release_notes");

                            // With APP_VERSION_CODE at 131, only a server code of 132 or higher
                            // shows the dialog, and the dialog work is sent to the main thread.
                            if (serverVersionCode > APP_VERSION_CODE) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showUpdateDialog(releaseNotes, isMandatory, downloadUrl);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("UpdateCheck", "Error checking for updates", e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        updateExecutor.shutdown();
    }

    /**
     * Shows the dialog to prompt the user for the update download.
     */
    private void showUpdateDialog(String releaseNotes, boolean isMandatory, String downloadUrl) {
        // A mandatory update gets a dialog that back presses and outside taps cannot dismiss, and
        // it has no Later button. Release notes are shown unless they are blank or the text null,
        // which is how org.json's getString returns a JSON null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Available");
        
        String message = "A new version of the app is available.";
        if (releaseNotes != null && !releaseNotes.trim().isEmpty() && !releaseNotes.equals("null")) {
            message += "\n\nRelease Notes:\n" + releaseNotes;
        }
        builder.setMessage(message);
        builder.setCancelable(!isMandatory);

        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping Update Now only queues the download; installation starts later from the
                // completion receiver.
                downloadAndInstallUpdate(downloadUrl, isMandatory);
            }
        });

        if (!isMandatory) {
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    // ─── Biometric Prompt logic ───
    private void showBiometricPrompt() {
        // Callbacks run on the main thread through the main executor. Only success changes state:
        // it sets biometricAuthenticated and then calls injectAutoLogin at once. Errors and failed
        // attempts only show toasts, and the negative button arrives as an error.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        biometricAuthenticated = true;
                        Toast.makeText(getApplicationContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                        injectAutoLogin();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for Media Portal")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Fills the login form from the saved credentials and submits it, but only right after a
     * biometric success. The flag is cleared only when both credentials exist; with none saved it
     * stays set.
     */
    private void injectAutoLogin() {
        if (!biometricAuthenticated) return;
        String u = sharedPreferences != null ? sharedPreferences.getString("username", "") : "";
        String p = sharedPreferences != null ? sharedPreferences.getString("password", "") : "";

        // JSONObject.quote turns each value into a double-quoted, escaped string literal, so a
        // password containing quotes or backslashes still gives valid script; for example, a"b
        // becomes "a\"b".
        if (!u.isEmpty() && !p.isEmpty()) {
            // Credentials are inserted as quoted JS string literals
            String js = "javascript:(function() {" +
                    "var u = document.getElementById('username');" +
                    "var p = document.getElementById('password');" +
                    "var form = document.querySelector('.login-form');" +
                    "if (u && p && form) {" +
                    "    u.value = " + JSONObject.quote(u) + ";" +
                    "    p.value = " + JSONObject.quote(p) + ";" +
                    "    var bioInput = document.getElementById('biometric_auth_field');" +
                    "    if (!bioInput) {" +
                    "        bioInput = document.createElement('input');" +
                    "        bioInput.type = 'hidden';" +
                    "        bioInput.name = 'biometric_auth';" +
                    "        bioInput.id = 'biometric_auth_field';" +
                    "        form.appendChild(bioInput);" +
                    "    }" +
                    "    bioInput.value = '1';" +
                    "    var btn = document.querySelector('.submit-btn');" +
                    "    if (btn) { btn.disabled = false; btn.style.transform = 'translate(0px, 0px)'; }" +
                    "    form.submit();" +
                    "}" +
                    "})()";
            // If the page lacks the username, password or login-form elements, the script does
            // nothing, and the flag is still cleared below.
            webView.evaluateJavascript(js, null);
            biometricAuthenticated = false; // Reset
        }
    }

    /**
     * Media is paused from script before webView.onPause. Each iframe receives three pause
     * messages in different formats, each in its own try so one failure does not stop the rest,
     * and the '*' target sends them whatever the frame's origin is.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                // Pause every media element and embedded player on the page
                webView.evaluateJavascript(
                        "(function() {" +
                        "  try {" +
                        "    if (typeof window.pauseUniversalPlayer === 'function') { window.pauseUniversalPlayer(); }" +
                        "    document.querySelectorAll('video, audio').forEach(function(v){ try { v.pause(); } catch(e){} });" +
                        "    document.querySelectorAll('iframe').forEach(function(f){" +
                        "      try { f.contentWindow.postMessage('{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}', '*'); } catch(e){}" +
                        "      try { f.contentWindow.postMessage('{\"type\":\"player:pause\"}', '*'); } catch(e){}" +
                        "      try { f.contentWindow.postMessage('pause', '*'); } catch(e){}" +
                        "    });" +
                        "  } catch(e) {}" +
                        "})()",
                        null
                );
                webView.onPause();
            }
            // Cookie changes are written to disk each time the activity leaves the foreground.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (webView != null) {
                webView.onPause();
                // pauseTimers stops JavaScript timers for every WebView in the process, not only
                // this one; onResume undoes it with resumeTimers.
                webView.pauseTimers();
            }
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                webView.resumeTimers();
                webView.onResume();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used when back is pressed with no history on a device not treated as TV. The page is blanked
     * to stop playback, the task is finished and the process is killed, so nothing of this process
     * outlives it.
     */
    private void finishAppCompletely() {
        try {
            if (webView != null) {
                webView.loadUrl("about:blank");
                webView.stopLoading();
                webView.onPause();
            }
        } catch (Exception ignored) {
        }
        finishAffinity();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ignored) {
        }
    }

    /**
     * Exposed to JavaScript as AndroidAuth and AndroidPlayerBridge.
     */
    public class WebAppInterface {
        /**
         * Bridge methods are called on a WebView background thread rather than the main thread.
         * Those that touch views or the window post to runOnUiThread, while getters that only read
         * fields answer directly.
         */
        @JavascriptInterface
        public String getAppVersion() {
            return APP_VERSION;
        }

        /**
         * Flushes cookies and finishes the task but, unlike finishAppCompletely, leaves the
         * process running.
         */
        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CookieManager.getInstance().flush();
                    } catch (Exception ignored) {}
                    finishAffinity();
                }
            });
        }

        @JavascriptInterface
        public void saveCredentials(String username, String password) {
            // Null arguments are ignored. apply stores the values in memory at once and writes
            // them to disk in the background.
            if (sharedPreferences != null && username != null && password != null) {
                sharedPreferences.edit()
                        .putString("username", username)
                        .putString("password", password)
                        .apply();
            }
        }

        @JavascriptInterface
        public boolean hasSavedCredentials() {
            // True only when both values are non-empty, and false as well when the encrypted prefs
            // failed to open.
            if (sharedPreferences == null) return false;
            String u = sharedPreferences.getString("username", "");
            String p = sharedPreferences.getString("password", "");
            return !u.isEmpty() && !p.isEmpty();
        }

        @JavascriptInterface
        public void clearCredentials() {
            // Does nothing when the encrypted prefs failed to open; otherwise both keys are
            // removed together.
            if (sharedPreferences != null) {
                sharedPreferences.edit()
                        .remove("username")
                        .remove("password")
                        .apply();
            }
        }

        @JavascriptInterface
        public void promptBiometric() {
            // The prompt is built and shown on the main thread, hence the hop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBiometricPrompt();
                }
            });
        }

        /**
         * Sets the status bar color from a hex color string.
         */
        @JavascriptInterface
        public void setStatusBarColor(final String colorHex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; anything
                        // else throws and is only logged.
                        getWindow().setStatusBarColor(Color.parseColor(colorHex));
                    } catch (Exception e) {
                        Log.e("MainActivity", "Invalid status bar color: " + colorHex, e);
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean isTvDevice() {
            return isRunningOnTv();
        }

        // ─── Track: Is an input element focused? ───
        private volatile boolean isInputFocused = false;

        /**
         * Called by JS when TV mode focuses/blurs a text input.
         * When true, physical D-pad keys are NOT intercepted by native cursor
         * so that the WebView handles navigation natively (for text cursor movement).
         */
        @JavascriptInterface
        public void setInputFocused(boolean focused) {
            // The field is volatile because the bridge thread writes it while dispatchKeyEvent
            // reads it on the main thread.
            isInputFocused = focused;
        }

        public boolean isInputFocused() {
            return isInputFocused;
        }

        // Throttle: don't hover more than once every 120ms
        private long lastHoverDispatchTime = 0;
        // Stabilization: ignore sub-1px movements
        private float lastHoverX = -1, lastHoverY = -1;

        /**
         * Dispatches a native HOVER_MOVE to the WebView for a cursor position given in CSS pixels,
         * converted to physical pixels using the viewport width. Calls are throttled.
         */
        @JavascriptInterface
        public void hoverAtCssCoordinates(float cssX, float cssY, float cssViewportWidth) {
            // Calls within 120 ms of the last accepted one are dropped, and so are moves under 1
            // CSS px on both axes. The stored position starts at -1, so the first call passes. A
            // dropped call is not retried, so the hover can stay at the last accepted point.
            long now = SystemClock.uptimeMillis();
            if (now - lastHoverDispatchTime < 120) return; // throttle JS-to-Native hits
            // Skip if barely moved (< 1px CSS) to prevent CSS hover state thrashing
            if (Math.abs(cssX - lastHoverX) < 1.0f && Math.abs(cssY - lastHoverY) < 1.0f) return;
            // The time and position are recorded before the UI-thread work runs, even if that work
            // then returns early.
            lastHoverDispatchTime = now;
            lastHoverX = cssX;
            lastHoverY = cssY;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int viewWidth = webView.getWidth();
                    if (viewWidth <= 0) return;
                    
                    // Convert CSS pixel width to physical pixel scaling factor
                    float scale;
                    if (cssViewportWidth > 0) {
                        // The scale is view width over CSS viewport width: with a 1920-pixel view
                        // and a 960-pixel viewport it is 2, so 100, 50 becomes 200, 100. A
                        // viewport width of 0 or less falls back to screen density.
                        scale = viewWidth / cssViewportWidth;
                    } else {
                        scale = getResources().getDisplayMetrics().density;
                    }
                    float physicalX = cssX * scale;
                    float physicalY = cssY * scale;
                    dispatchWebViewHover(physicalX, physicalY);
                }
            });
        }

        /**
         * Not annotated, so page scripts cannot call it. It runs on the UI thread from the methods
         * here and builds the same clamped single-pointer mouse hover as dispatchCustomViewHover,
         * but aimed at the WebView.
         */
        public void dispatchWebViewHover(float physicalX, float physicalY) {
            if (webView == null) return;
            long now = SystemClock.uptimeMillis();
            int viewW = webView.getWidth() > 0 ? webView.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int viewH = webView.getHeight() > 0 ? webView.getHeight() : getResources().getDisplayMetrics().heightPixels;

            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[1];
            props[0] = new MotionEvent.PointerProperties();
            props[0].id = 0;
            props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;

            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
            coords[0] = new MotionEvent.PointerCoords();
            coords[0].x = Math.max(0, Math.min(viewW - 1, physicalX));
            coords[0].y = Math.max(0, Math.min(viewH - 1, physicalY));
            coords[0].pressure = 0f;
            coords[0].size = 1f;

            MotionEvent hover = MotionEvent.obtain(
                    now, now, MotionEvent.ACTION_HOVER_MOVE, 1, props, coords,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0
            );
            webView.dispatchGenericMotionEvent(hover);
            hover.recycle();
        }

        /** Dispatch a full ACTION_DOWN + ACTION_UP pair at physical coords. */
        private void dispatchTouchDownUp(float physicalX, float physicalY) {
            // Unlike the fullscreen variant, a WebView with no size yet gets no event at all.
            if (webView == null) return;
            int w = webView.getWidth(), h = webView.getHeight();
            if (w <= 0 || h <= 0) return;
            float clampedX = Math.max(0, Math.min(w - 1, physicalX));
            float clampedY = Math.max(0, Math.min(h - 1, physicalY));
            long downTime = SystemClock.uptimeMillis();
            // 1. Move to pointer location first
            dispatchWebViewHover(clampedX, clampedY);
            // 2. Down
            MotionEvent down = MotionEvent.obtain(
                    downTime, downTime, MotionEvent.ACTION_DOWN, clampedX, clampedY, 0);
            down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            webView.dispatchTouchEvent(down);
            down.recycle();
            // 3. Up after 40ms short delay
            webView.postDelayed(new Runnable() {
                // Skips the up event if the WebView was destroyed during the 40 ms wait.
                @Override public void run() {
                    if (webView == null) return;
                    long eventTime = SystemClock.uptimeMillis();
                    MotionEvent up = MotionEvent.obtain(
                            downTime, eventTime, MotionEvent.ACTION_UP,
                            clampedX, clampedY, 0);
                    up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    webView.dispatchTouchEvent(up);
                    up.recycle();
                    dispatchWebViewHover(clampedX, clampedY);
                }
            }, 40);
            // A last hover at 120 ms leaves the hover state on the clicked point after the tap's
            // own events.
            webView.postDelayed(new Runnable() {
                @Override public void run() {
                    if (webView != null) dispatchWebViewHover(clampedX, clampedY);
                }
            }, 120);
        }

        @JavascriptInterface
        public void simulatePlayerClick() {
            // The default target is the horizontal centre at 42 percent of the height, for example
            // 960, 453.6 on a 1920 by 1080 WebView.
            simulatePlayerClickAt(0.5f, 0.42f);
        }

        @JavascriptInterface
        public void simulatePlayerClickAt(final float ratioX, final float ratioY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int width = webView.getWidth();
                    int height = webView.getHeight();
                    if (width <= 0 || height <= 0) return;
                    // Ratios from 0 to 1 stay inside the WebView; values outside that range are
                    // clamped to the edge by dispatchTouchDownUp.
                    float clickX = width * ratioX;
                    float clickY = height * ratioY;
                    dispatchTouchDownUp(clickX, clickY);
                }
            });
        }

        /** Simulate click at CSS pixel coordinates using viewport width for scale. */
        @JavascriptInterface
        public void simulateClickAtCssCoordinates(final float cssX, final float cssY, final float cssViewportWidth) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int viewWidth = webView.getWidth();
                    int viewHeight = webView.getHeight();
                    if (viewWidth <= 0 || viewHeight <= 0) return;
                    float scale;
                    if (cssViewportWidth > 0) {
                        // Same CSS-to-view scaling as hoverAtCssCoordinates, but with no
                        // throttling, so every call produces a full tap.
                        scale = viewWidth / cssViewportWidth;
                    } else {
                        scale = getResources().getDisplayMetrics().density;
                    }
                    float physicalX = cssX * scale;
                    float physicalY = cssY * scale;
                    dispatchTouchDownUp(physicalX, physicalY);
                }
            });
        }

        /** Simulate click at density-independent pixel coordinates. */
        @JavascriptInterface
        public void simulateClickAtPixel(final float x, final float y) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    // Convert CSS-like coordinates (assuming density matches web px) to physical display pixels
                    float density = getResources().getDisplayMetrics().density;
                    // Scales by screen density instead of the page's viewport width, so 10, 20 at
                    // density 2.0 becomes 20, 40.
                    float physicalX = x * density;
                    float physicalY = y * density;
                    dispatchTouchDownUp(physicalX, physicalY);
                }
            });
        }

        /** Exit fullscreen custom view from JS. */
        @JavascriptInterface
        public void exitNativeCustomView() {
            // Lets the page close the native fullscreen view; does nothing when none is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitFullscreenCustomView();
                }
            });
        }

        /** Check if fullscreen custom view is currently showing. */
        @JavascriptInterface
        public boolean isCustomViewShowing() {
            // Answers on the bridge thread from the field's current value.
            return customView != null;
        }
    }
}
