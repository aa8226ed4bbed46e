/*
 * Hosts the web client in one WebView and routes its traffic. GET requests to the server whose
 * path matches a bundled file are answered from assets, Steam sign-in pages stay in the view, and
 * every other navigation goes to an outside app. onCreate sets up the view and the updater, then
 * calls openApp, which probes the server on a background thread and loads either the start page or
 * the offline page. The page talks back through the forgeAndroid bridge, which toggles the voice
 * service and drives the updater; updater state comes back to the page as forge-update events.
 * Permission and file-chooser requests wait in fields until the matching activity callback
 * arrives.
 */
package com.pellenia.forge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Wraps the Guildborne web app in a WebView.
 *
 * Pages, stylesheets and scripts bundled under ui/ are served from the app's
 * assets instead of the server, so the app shell still loads offline. */
public class MainActivity extends Activity {
    private static final String SERVER_URL = "https://forge-server.example";
    private static final String START_URL = SERVER_URL + "/app.html";
    /**
     * Parsed once when the class loads. isServerUrl compares each request's host to it exactly, so
     * a subdomain of this host is not treated as the server.
     */
    private static final String SERVER_HOST = Uri.parse(SERVER_URL).getHost();

    /** Steam sign-in pages stay inside the app instead of opening in the
     * system browser. */
    private static final String STEAM_PATH = "/forge/auth/steam/";

    private static final String LOGIN_ASSET = "ui/login.html";
    /**
     * This is not a server page: builtInAsset maps it to offline.html, and openApp loads it when
     * the probe fails, so the offline screen always comes from the bundle.
     */
    private static final String OFFLINE_PATH = "/android-offline.html";
    /**
     * The socket.io client script that the server would serve at this path is answered with the
     * bundled minified copy instead.
     */
    private static final String SOCKET_PATH = "/socket.io/socket.io.js";
    private static final String SOCKET_ASSET = "ui/assets/js/vendor/socket.io.min.js";

    /** Paths that are really the sign-in page and all map to the bundled
     * login.html. */
    private static final Set<String> HOME_PATHS = Set.of("/", "/index.html", "/forge-home.html");

    /** Short, since the first page load waits on the reachability check. */
    private static final int REACH_TIMEOUT_MS = 5_000;

    /**
     * openExternally drops links with any other scheme without telling the page.
     */
    private static final Set<String> EXTERNAL_SCHEMES =
        Set.of("http", "https", "mailto");

    /**
     * Checked before MimeTypeMap, so asset responses get these types whatever the platform table
     * says; for example, app.mjs maps to text/javascript.
     */
    private static final Map<String, String> MIME_TYPES = Map.of(
        "js", "text/javascript",
        "mjs", "text/javascript",
        "css", "text/css",
        "wasm", "application/wasm",
        "svg", "image/svg+xml",
        "html", "text/html"
    );

    /**
     * Request codes that tie onActivityResult and onRequestPermissionsResult back to the file
     * chooser and the media permission prompt.
     */
    private static final int REQUEST_FILES = 1;
    private static final int REQUEST_MEDIA = 2;

    private FrameLayout root;
    private WebView webView;
    /**
     * Held from onShowFileChooser until onActivityResult. Every path either delivers a result or
     * null, so each chooser's callback is answered exactly once.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The media request that is waiting on the system permission dialog. At most one is kept; an
     * older one is denied when a new one arrives.
     */
    private PermissionRequest pendingMedia;
    /**
     * Non-null only while a page element is shown full screen. handleBack uses the callback to
     * leave full screen before doing anything else.
     */
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Mirrors whether VoiceService was started, so repeated bridge calls don't restart it, and
     * onStop can keep the page running during a call.
     */
    private boolean inVoice;
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.forge_background));
        webView = new WebView(this);
        // The transparent WebView lets the root's background color show before the first page
        // paints and behind the inset padding.
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView);
        setContentView(root);
        fitInsideSystemBars();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The suffix lets the server and the page tell this wrapper apart from an ordinary
        // browser.
        settings.setUserAgentString(settings.getUserAgentString() + " GuildborneAndroid/4.1.2");

        // Exposed to the page as window.forgeAndroid. Its methods run on a WebView background
        // thread, which is why most of them hop to the UI thread.
        webView.addJavascriptInterface(new Bridge(), "forgeAndroid");
        webView.setWebViewClient(new GuildborneClient());
        webView.setWebChromeClient(new GuildborneChrome());
        // The view never saves downloads itself; it hands the URL to an outside app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mime, contentLength) -> openExternally(url));

        // The updater is created before openApp because the page's bridge calls read it.
        // handleInstallResult also needs it when the activity was launched by the install-result
        // intent.
        updater = new AppUpdater(this, SERVER_URL, this::publishUpdateState);
        updater.start();
        setUpBackButton();
        openApp();
        handleInstallResult(getIntent());
    }

    /** Pushes update state to the page as a forge-update event. */
    private void publishUpdateState(String stateJson) {
        // stateJson is spliced in unquoted as the event detail, so it must be a JSON value.
        // evaluateJavascript must run on the UI thread, hence runOnUiThread for callers on other
        // threads.
        runOnUiThread(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('forge-update',"
                + " { detail: " + stateJson + " }))", null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInstallResult(intent);
    }

    /** Feeds the system's install-confirmation result back to the updater. */
    private void handleInstallResult(Intent intent) {
        // The action check keeps ordinary launches, such as a notification tap, away from the
        // updater.
        if (intent != null
            && "com.pellenia.forge.INSTALL_RESULT".equals(intent.getAction())) {
            updater.onInstallResult(intent);
        }
    }

    /**
     * Lets the window draw behind the status bar, navigation bar, notch and
     * keyboard, and pads the content clear of every one of those insets.
     */
    private void fitInsideSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return; // pre-insets devices lay out inside their bars already
        }
        getWindow().setDecorFitsSystemWindows(false);
        // The padding goes on the root rather than the WebView, so the background color stays
        // behind the bars. Including ime() lifts the page above the on-screen keyboard, and
        // returning CONSUMED stops children from applying the same insets again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
    }

    private void setUpBackButton() {
        // From API 33, back gestures arrive through this dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // A full-screen element is closed first. onCustomViewHidden makes the WebView call
        // onHideCustomView, which removes the view.
        if (fullScreenCallback != null) {
            fullScreenCallback.onCustomViewHidden();
            return;
        }
        // The page gets the next chance: if GuildborneMobile.back() exists and returns true, the
        // page handled the press. Any other result, including "false" or "null" when the object is
        // missing, sends the task to the background rather than finishing the activity.
        webView.evaluateJavascript(
            "typeof GuildborneMobile !== 'undefined' ? GuildborneMobile.back() : false",
            result -> {
                if (!"true".equals(result)) {
                    moveTaskToBack(true);
                }
            }
        );
    }

    /** Decides online or offline before the first page load, so the webview
     * never sits on a connection error. */
    private void openApp() {
        // The probe runs off the main thread because HttpURLConnection blocks and network calls on
        // the UI thread throw; only the load is posted back. The retry bridge method calls this
        // again.
        new Thread(() -> {
            boolean online = serverReachable();
            runOnUiThread(() -> webView.loadUrl(online ? START_URL : SERVER_URL + OFFLINE_PATH));
        }).start();
    }

    /** Any answer from the server counts as reachable: a 500 still tells us the
     * network side works. Only a transport failure offlines. */
    private boolean serverReachable() {
        HttpURLConnection connection = null;
        try {
            // Sends a HEAD request for a known file, since only the status line is needed. The
            // worst case waits about 5 s to connect plus 5 s to read before falling back to
            // offline.
            connection = (HttpURLConnection) new URL(
                SERVER_URL + "/forge/downloads/latest.yml").openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(REACH_TIMEOUT_MS);
            connection.setReadTimeout(REACH_TIMEOUT_MS);
            // Reading the code forces the request. Any status, even 404 or 500, returns true.
            connection.getResponseCode();
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The bundled asset that replaces this server path, or null when none
     * does. */
    private String builtInAsset(String path) {
        // Rejecting ".." keeps "ui" + path inside the ui asset folder. A null path, as for a
        // bare-host URL, has no asset.
        if (path == null || path.contains("..")) {
            return null;
        }
        if (path.equals(OFFLINE_PATH)) {
            return "offline.html";
        }
        if (path.equals(SOCKET_PATH)) {
            return SOCKET_ASSET;
        }
        if (HOME_PATHS.contains(path)) {
            return LOGIN_ASSET;
        }
        // Any other path is looked up under ui/, so /assets/app.css becomes ui/assets/app.css.
        // Opening and closing the stream is the existence test, and a missing file falls through
        // to the network.
        String assetPath = "ui" + path;
        try {
            getAssets().open(assetPath).close();
        } catch (IOException e) {
            return null;
        }
        return assetPath;
    }

    private boolean isServerUrl(Uri uri) {
        // Both the scheme and the host must match exactly. A null scheme or host gives false
        // because the constants sit on the left of equals.
        return "https".equals(uri.getScheme()) && SERVER_HOST.equals(uri.getHost());
    }

    /** Whether a URL belongs to the Steam sign-in flow: the server's Steam auth
     * path or a Steam host. */
    private boolean isSteamSignIn(Uri uri) {
        if (!"https".equals(uri.getScheme())) {
            return false;
        }
        if (isServerUrl(uri)) {
            // On the server, only paths under STEAM_PATH count; other server pages are not part of
            // sign-in.
            return uri.getPath() != null && uri.getPath().startsWith(STEAM_PATH);
        }
        String host = uri.getHost();
        // The suffix checks begin with a dot, so a look-alike host such as notsteampowered.com
        // doesn't match.
        return host != null && (host.equals("steamcommunity.com")
            || host.endsWith(".steamcommunity.com")
            || host.equals("steampowered.com")
            || host.endsWith(".steampowered.com"));
    }

    /** Hands a URL to the system app that owns it, if any. */
    private void openExternally(String url) {
        Uri uri = Uri.parse(url);
        if (!EXTERNAL_SCHEMES.contains(uri.getScheme())) {
            return;
        }
        try {
            // When no installed app handles the URI, the exception is swallowed and nothing
            // happens.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static String mimeType(String filename) {
        // Takes the text after the last dot and lowercases it, so ui/login.html gives html. A name
        // with no dot uses the whole name as the extension, which normally matches nothing and
        // ends as application/octet-stream.
        String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        String known = MIME_TYPES.get(extension);
        if (known != null) {
            return known;
        }
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /** Grants a permission request limited to what the app actually holds. */
    private void grantAllowed(PermissionRequest request) {
        // Each capture resource is granted only if the matching Android permission is held right
        // now; other resources are left out. An empty list denies the whole request instead of
        // granting nothing.
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                && checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are ignored because grantAllowed rechecks the permissions itself, so a
        // refused dialog becomes a deny.
        if (requestCode == REQUEST_MEDIA && pendingMedia != null) {
            grantAllowed(pendingMedia);
            pendingMedia = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseResult gives null when the chooser was cancelled, which still completes the
        // callback. Clearing the field lets the next chooser start.
        if (requestCode == REQUEST_FILES && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    private void updateVoiceService(boolean active) {
        // Repeated calls with the same value are ignored, so the service is started once per call
        // session.
        if (active == inVoice) {
            return;
        }
        inVoice = active;
        Intent intent = new Intent(this, VoiceService.class);
        if (active) {
            // startForegroundService obliges VoiceService to call startForeground promptly, which
            // its onStartCommand does.
            startForegroundService(intent);
        } else {
            stopService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // During voice the WebView keeps running in the background; otherwise its timers and media
        // stop until onStart resumes them.
        if (!inVoice) {
            webView.onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the voice service even when inVoice is false; stopService on a service that isn't
        // running does nothing.
        stopService(new Intent(this, VoiceService.class));
        updater.stop();
        webView.destroy();
        super.onDestroy();
    }

    private class GuildborneClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Only GET requests to the server host are candidates. Returning null lets the WebView
            // fetch other methods and hosts from the network unchanged.
            if (!"GET".equals(request.getMethod()) || !isServerUrl(url)) {
                return null;
            }
            String assetPath = builtInAsset(url.getPath());
            if (assetPath == null) {
                return null;
            }
            try {
                // The WebView reads and closes the stream. Every response is declared UTF-8, which
                // matters only for text types.
                return new WebResourceResponse(
                    mimeType(assetPath), "UTF-8", getAssets().open(assetPath));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returning false lets the WebView load the URL, and shouldInterceptRequest then
            // serves the bundled file.
            if (isServerUrl(url) && builtInAsset(url.getPath()) != null) {
                return false; // already served from the bundle
            }
            if (isSteamSignIn(url)) {
                return false; // finish the Steam flow in-webview to reach the callback
            }
            // Everything else leaves the app, including server pages with no bundled file;
            // returning true cancels the load in the view.
            openExternally(url.toString());
            return true;
        }
    }

    private class GuildborneChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only the server origin may ask for the camera or microphone; any other origin, such
            // as an embedded frame, is denied at once.
            if (!isServerUrl(request.getOrigin())) {
                request.deny();
                return;
            }
            // Collects the Android permissions that are still missing. If none are missing,
            // grantAllowed answers the request immediately.
            List<String> needed = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    needed.add(Manifest.permission.RECORD_AUDIO);
                }
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    needed.add(Manifest.permission.CAMERA);
                }
            }
            needed.removeIf(permission ->
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            if (needed.isEmpty()) {
                grantAllowed(request);
                return;
            }
            // Only one request can wait on the system dialog, so the older one is denied rather
            // than left unanswered.
            if (pendingMedia != null) {
                pendingMedia.deny();
            }
            pendingMedia = request;
            // Microphone requests also ask for Bluetooth connect on API 31+ and notification
            // posting on API 33+ in the same dialog. grantAllowed ignores these, so refusing them
            // doesn't block the grant.
            if (needed.contains(Manifest.permission.RECORD_AUDIO)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    needed.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    needed.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            requestPermissions(needed.toArray(new String[0]), REQUEST_MEDIA);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Drops the waiting request so a later permission result doesn't grant one the page
            // has already withdrawn.
            if (pendingMedia == request) {
                pendingMedia = null;
            }
        }

        @Override
        public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser that is still open is answered with null first, so each callback is
            // completed exactly once.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            try {
                startActivityForResult(params.createIntent(), REQUEST_FILES);
                return true;
            } catch (ActivityNotFoundException e) {
                // With no chooser app available, the callback is cleared, and false tells the
                // WebView that no chooser was shown.
                fileCallback = null;
                return false;
            }
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Popups get a throwaway WebView that is never attached to the layout. The navigation
            // it receives goes to openExternally and the view is destroyed, so window.open and
            // target=_blank links open outside the app.
            WebView scratch = new WebView(MainActivity.this);
            scratch.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openExternally(request.getUrl().toString());
                    view.destroy();
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(scratch);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The full-screen view is stacked above the WebView in root, inside the inset padding.
            fullScreenView = view;
            fullScreenCallback = callback;
            root.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            // Clearing both fields makes handleBack ask the page again.
            root.removeView(fullScreenView);
            fullScreenView = null;
            fullScreenCallback = null;
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void setVoiceActive(boolean active) {
            // Bridge calls arrive on a background thread; inVoice and the service calls are only
            // touched on the UI thread.
            runOnUiThread(() -> updateVoiceService(active));
        }

        @JavascriptInterface
        public String pushToken() {
            return PushService.savedToken(MainActivity.this);
        }

        /** Persists the push token. */
        private void saveToken(String token) {
            getSharedPreferences(PushService.PREFS, MODE_PRIVATE)
                .edit().putString(PushService.TOKEN_KEY, token).apply();
        }

        @JavascriptInterface
        public void retry() {
            // Lets the offline page probe the server again and reload whichever page the result
            // selects.
            runOnUiThread(MainActivity.this::openApp);
        }

        @JavascriptInterface
        public String updateState() {
            // Read directly on the bridge thread, unlike the other update calls, which are posted
            // to the UI thread.
            return updater.state();
        }

        @JavascriptInterface
        public void updateCheck() {
            runOnUiThread(() -> updater.check(true));
        }

        @JavascriptInterface
        public void updateDownload() {
            runOnUiThread(updater::download);
        }

        @JavascriptInterface
        public void updateInstall() {
            runOnUiThread(updater::install);
        }
    }
}
