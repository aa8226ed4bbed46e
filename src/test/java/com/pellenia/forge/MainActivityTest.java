/*
 * Drives MainActivity under Robolectric with one test per job: the online or offline start,
 * bundled assets, link routing, the voice and push services, media permissions, file picking, back
 * handling, window insets and the update flow. launch keeps the controller, the activity and its
 * webView in fields, and bridge calls the page's JavaScript interface by reflection. Work that the
 * app finishes on other threads is awaited by waitFor, which polls for up to 15 seconds, while
 * awaitPage and updatesUntil run main-looper tasks so that posted results land. Two shadows supply
 * a file chooser's parsed result and the bytes of a committed install session.
 */
package com.pellenia.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import example.forgeserver.ForgeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Each job of the app, run from MainActivity and its services as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowFileChooserParams.class, MainActivityTest.ShadowRecordingSession.class})
public class MainActivityTest {
    // The origin that pages are expected at; the scheme matters, since the same host over http is
    // not intercepted in the bundled-files test.
    private static final String SERVER = "https://forge-server.example";

    // ForgeServer is started on this folder, and feed and the update test write their files into
    // it; JUnit removes it after each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    // Set only by serve, so it stays null in tests that run with the server unreachable, which
    // stopServer allows for.
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // Read from the activity's private webView field by reflection in launch, so every test
    // depends on that field name.
    private WebView webView;
    /** The last forge-update script that updatesUntil has taken. */
    private String seenScript;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once rather than waiting for open exchanges, so the next test
            // can start its own server.
            server.stop(0);
        }
    }

    // The start command too: with the server answering, the app opens online.
    @Test
    public void launchBuildsTheViewAndOpensTheAppWhenTheServerAnswers() throws Exception {
        // The server starts before launch so that the probe made at launch finds it.
        serve();
        launch();
        assertEquals(app.getColor(R.color.forge_background),
            ((ColorDrawable) ((View) webView.getParent()).getBackground()).getColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The same 4.1.2 is the installed version that the update tests compare their feeds
        // against.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" GuildborneAndroid/4.1.2"));
        // No feed file is written here, so the automatic check at launch fails without publishing
        // and the state stays at AppUpdater's initial idle.
        assertEquals("{\"status\":\"idle\"}", bridge("updateState"));
        awaitPage(SERVER + "/app.html");
        // Only prints to the run log; it asserts nothing.
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    // Unreachable, the offline page; its retry probes again.
    @Test
    public void offlinePageRetryOpensTheAppOnceTheServerAnswers() throws Exception {
        // With server still null nothing answers, so the probe fails and the offline page is
        // loaded.
        launch();
        awaitPage(SERVER + "/android-offline.html");
        serve();
        // After the server starts, retry over the bridge must probe again and reach the app page.
        bridge("retry");
        awaitPage(SERVER + "/app.html");
    }

    @Test
    public void bundledFilesAnswerServerGetsAndTheRestGoesToTheNetwork() throws Exception {
        launch();
        // The bundled offline.html asset is served under the android-offline.html path.
        assertServed("offline.html", "text/html", "GET", SERVER + "/android-offline.html");
        // Every one of these home paths gets the same bundled login page.
        for (String home : new String[] {"/", "/index.html", "/forge-home.html", "/login.html"}) {
            assertServed("ui/login.html", "text/html", "GET", SERVER + home);
        }
        assertServed("ui/assets/js/vendor/socket.io.min.js", "text/javascript",
            "GET", SERVER + "/socket.io/socket.io.js");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // None of these is answered locally: a POST, another host, plain http, a path holding
        // "..", and a file with no bundled asset; the URL is the failure message.
        for (String[] other : new String[][] {{"POST", SERVER + "/index.html"},
            {"GET", "https://other.example/index.html"}, {"GET", "http://forge-server.example/"},
            {"GET", SERVER + "/assets/../login.html"}, {"GET", SERVER + "/missing.css"}}) {
            assertNull(other[1], client.shouldInterceptRequest(webView, request(other[0], other[1])));
        }
    }

    @Test
    public void bundledServerPagesAndSteamStayInTheViewAndTheRestOpensOutside() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false leaves the navigation to the WebView, so these pages stay inside it.
        for (String inside : new String[] {SERVER + "/index.html", SERVER + "/forge/auth/steam/return",
            "https://steamcommunity.com/openid/login", "https://store.steampowered.com/"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(webView, request("GET", inside)));
        }
        // Returning true keeps the WebView from loading the URL, and openedOutside checks that an
        // ACTION_VIEW for it was started.
        for (String outside : new String[] {SERVER + "/news.html", "https://notsteampowered.com/",
            "mailto:help@forge-server.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", outside)));
            assertEquals(outside, openedOutside());
        }
        // An intent: URL is swallowed: it is overridden yet nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "intent://x")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A download is not fetched in the view but opened outside through ACTION_VIEW.
        shadowOf(webView).getDownloadListener().onDownloadStart(SERVER + "/a.zip", "", "", "", 1);
        assertEquals(SERVER + "/a.zip", openedOutside());

        // The transport carries the new WebView back to the caller through the message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow returning true accepts the popup, and the popup's own client sends its
        // navigation outside.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient()
            .shouldOverrideUrlLoading(popup, request("GET", "https://example.org/"));
        assertEquals("https://example.org/", openedOutside());
    }

    @Test
    public void voiceRunsAForegroundServiceWithAWakeLockAndKeepsThePageRunning() throws Exception {
        launch();
        // Turning voice on over the bridge must start VoiceService; the test then drives that
        // service itself with the started intent.
        bridge("setVoiceActive", ClassParameter.from(boolean.class, true));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), start.getComponent().getClassName());
        ServiceController<VoiceService> voice =
            Robolectric.buildService(VoiceService.class, start).create().startCommand(0, 1);
        // The foreground notification must be ongoing, and the service must hold a wake lock.
        Notification ongoing = shadowOf(voice.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // While voice is active, stopping the activity must not pause the WebView, so the page
        // keeps running.
        controller.pause().stop();
        assertFalse(shadowOf(webView).wasOnPauseCalled());

        controller.restart().resume();
        // Turning voice off stops the service, and destroying it must release the wake lock.
        bridge("setVoiceActive", ClassParameter.from(boolean.class, false));
        assertEquals(VoiceService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        voice.destroy();
        assertFalse(lock.isHeld());
        controller.pause().stop();
        // With voice off, stopping the activity now pauses the WebView.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
    }

    @Test
    public void pushTokenReachesThePageAndMessagesPostNotificationsByTag() throws Exception {
        launch();
        PushService push = Robolectric.setupService(PushService.class);
        // The token passed to onNewToken is read back from the page bridge's pushToken.
        push.onNewToken("token-1");
        assertEquals("token-1", bridge("pushToken"));

        // Both messages carry the tag raid, so the second replaces the first; the empty message
        // still posts one with the fallback title and empty text.
        push.onMessageReceived(new RemoteMessage(Map.of("title", "Raid", "body", "Now", "tag", "raid")));
        push.onMessageReceived(new RemoteMessage(Map.of("title", "Raid", "body", "Later", "tag", "raid")));
        push.onMessageReceived(new RemoteMessage(Map.of()));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class))
            .getAllNotifications();
        // Two notifications are left: the raid one showing Later and the untagged fallback.
        assertEquals(2, shown.size());
        List<String> texts = new ArrayList<>();
        for (Notification notification : shown) {
            texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + ":"
                + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Raid:Later", "Guildborne:")));
    }

    @Test
    public void mediaRequestsFromTheServerAskThenGrantWhatIsHeldAndOthersAreDenied() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A stub request from the server's origin for the microphone.
        Permission microphone = new Permission(SERVER, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        // The first media request asks for the microphone, Bluetooth and notification permissions
        // in one go.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result arrays are empty, so the grant has to come from what is held now, and only
        // RECORD_AUDIO is held.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, microphone.granted);

        Permission camera = new Permission(SERVER, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // The camera permission is not held, so after the result the request is denied.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(camera.denied);

        Permission elsewhere = new Permission("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request from another origin is denied at once, with no permission prompt or result
        // needed.
        chrome.onPermissionRequest(elsewhere);
        assertTrue(elsewhere.denied);
    }

    @Test
    public void fileChooserAnswersThePageWithThePickedFileOrNull() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/1");
        // The first pass returns a picked file; the second cancels with no data.
        for (Intent result : new Intent[] {new Intent().setData(picked), null}) {
            // onShowFileChooser must return true and start the chooser for a result, which
            // receiveResult then delivers.
            assertTrue(chrome.onShowFileChooser(webView, answers::add, new Chooser()));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser,
                result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        // A cancelled pick reaches the page as null, through ShadowFileChooserParams.parseResult.
        assertNull(answers.get(1));
    }

    @Test
    public void backLeavesFullScreenThenAsksThePageThenMovesTheTaskBack() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The hide callback records that it ran and calls onHideCustomView, as a WebView would.
        chrome.onShowCustomView(video, () -> {
            hidden[0] = true;
            chrome.onHideCustomView();
        });
        // The first back press leaves full screen by calling that callback, and the video is taken
        // out of the layout.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());

        // With no full-screen view, back asks the page by script; an answer of true means the page
        // handled it, so the task stays in front.
        activity.onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("GuildborneMobile.back()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        // A null answer means the page did not take the back press, so the task moves to the back.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void rootIsPaddedClearOfBarsCutoutAndKeyboard() throws Exception {
        launch();
        View root = (View) webView.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        // Left 30 comes from the cutout and top 24 from the bars; the bottom is the keyboard's
        // 300, not the bars' 48 and not their sum of 348.
        assertArrayEquals(new int[] {30, 24, 0, 300}, new int[] {root.getPaddingLeft(),
            root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }

    // Check, download, install and its results, each state reaching the page.
    @Test
    public void updateIsFoundDownloadedAndInstalled() throws Exception {
        // Seed 1 makes the APK bytes the same on every run.
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        // 4.1.10 is newer than 4.1.2 number by number, though not as text.
        serve().feed("4.1.10");
        // feed has already created forge/downloads, so the APK can be written under the name the
        // feed's url gives.
        Files.write(folder.getRoot().toPath().resolve("forge/downloads/forge-4.1.10.apk"), apk);
        launch();
        // The automatic check at launch publishes only the update it found, so available is its
        // only event.
        assertEquals(List.of("available"), statuses(updatesUntil("available")));
        bridge("updateCheck");
        // A manual check also publishes checking, and the found event carries the feed's version.
        List<JSONObject> checked = updatesUntil("available");
        assertEquals(List.of("checking", "available"), statuses(checked));
        assertEquals("4.1.10", checked.get(1).getString("version"));

        bridge("updateDownload");
        List<JSONObject> downloaded = updatesUntil("downloaded");
        // The event just before downloaded is the last progress event, and with the whole body
        // copied done equals size, so done * 100 / size is 100.
        assertEquals(100, downloaded.get(downloaded.size() - 2).getInt("progress"));
        assertArrayEquals(apk, Files.readAllBytes(app.getCacheDir().toPath().resolve("update.apk")));

        bridge("updateInstall");
        assertEquals(List.of("installing"), statuses(updatesUntil("installing")));
        // The session is written and committed on the updater's worker thread, so the test waits
        // for the shadow to record the bytes.
        waitFor(() -> ShadowRecordingSession.committed != null);
        assertArrayEquals(apk, ShadowRecordingSession.committed);
        // Committing sends the pending intent, so the next started activity is the INSTALL_RESULT
        // intent aimed at MainActivity.
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pellenia.forge.INSTALL_RESULT", result.getAction());
        assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result must start the confirmation intent it carries.
        controller.newIntent(new Intent(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A success result publishes installed.
        controller.newIntent(new Intent(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(List.of("installed"), statuses(updatesUntil("installed")));
    }

    @Test
    public void updateCheckTellsCurrentOrTheErrorAndARefusedInstallTellsWhy() throws Exception {
        // The feed names the installed version, so a manual check ends in current.
        serve().feed("4.1.2");
        launch();
        bridge("updateCheck");
        // The automatic check at launch found nothing new, so it told the page nothing.
        assertEquals(List.of("checking", "current"), statuses(updatesUntil("current")));

        // Without the feed the fetch fails, and the error message names the missing file.
        Files.delete(folder.getRoot().toPath().resolve("forge/downloads/latest-android.json"));
        bridge("updateCheck");
        List<JSONObject> failed = updatesUntil("error");
        assertEquals(List.of("checking", "error"), statuses(failed));
        assertTrue(failed.get(1).getString("message").contains("latest-android.json"));

        // An INSTALL_RESULT intent is taken even without an install under way, and its status
        // message becomes the error's message.
        controller.newIntent(new Intent("com.pellenia.forge.INSTALL_RESULT")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Blocked by policy"));
        assertEquals("Blocked by policy", updatesUntil("error").get(0).getString("message"));
    }

    // Returns this so that feed can be chained onto it.
    private MainActivityTest serve() throws Exception {
        server = ForgeServer.start(folder.getRoot().toPath());
        return this;
    }

    // For 4.1.10 this writes the url /forge/downloads/forge-4.1.10.apk, relative to the server.
    private void feed(String version) throws IOException {
        Path downloads = Files.createDirectories(folder.getRoot().toPath().resolve("forge/downloads"));
        Files.writeString(downloads.resolve("latest-android.json"), "{\"version\": \"" + version
            + "\", \"url\": \"/forge/downloads/forge-" + version + ".apk\"}");
    }

    private void launch() {
        // setup runs the activity through create, start, resume and visible, so the WebView and
        // its clients exist before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = ReflectionHelpers.getField(activity, "webView");
    }

    private Object bridge(String method, ClassParameter<?>... arguments) {
        // The page sees the bridge under the name forgeAndroid; methods are called by name with
        // typed arguments.
        Object bridge = shadowOf(webView).getJavascriptInterface("forgeAndroid");
        return ReflectionHelpers.callInstanceMethod(bridge, method, arguments);
    }

    private void awaitPage(String page) throws InterruptedException {
        waitFor(() -> {
            // The page load is posted back to the main looper, so it is idled on each poll.
            ShadowLooper.idleMainLooper();
            return page.equals(shadowOf(webView).getLastLoadedUrl());
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms; fail throws an AssertionError once 15 seconds have passed.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** The forge-update events that reached the page since the last call, up to the first with
     * this status, running the main thread's tasks one at a time so that none is missed. */
    private List<JSONObject> updatesUntil(String status) throws Exception {
        List<String> details = new ArrayList<>();
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        waitFor(() -> {
            while (true) {
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                // Compared by reference: the same String object has already been taken, while a
                // new evaluation with equal text still counts as a new event.
                if (script != seenScript && script.contains("'forge-update'")) {
                    seenScript = script;
                    // Keeps the JSON between "detail: ", 8 characters long, and the last " }" of
                    // the dispatch script.
                    details.add(script.substring(script.indexOf("detail: ") + 8, script.lastIndexOf(" }")));
                    if (script.contains("\"status\":\"" + status + "\"")) {
                        return true;
                    }
                }
                // With no task left, waitFor sleeps and tries again, giving the worker thread time
                // to post more events.
                if (looper.isIdle()) {
                    return false;
                }
                looper.runOneTask();
            }
        });
        List<JSONObject> events = new ArrayList<>();
        for (String detail : details) {
            events.add(new JSONObject(detail));
        }
        return events;
    }

    private static List<String> statuses(List<JSONObject> events) {
        List<String> statuses = new ArrayList<>();
        // optString gives an empty string for an event with no status.
        events.forEach(event -> statuses.add(event.optString("status")));
        return statuses;
    }

    private void assertServed(String asset, String mime, String method, String url) throws IOException {
        // The response must exist, carry the expected MIME type and hold exactly the asset's
        // bytes.
        WebResourceResponse response = shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request(method, url));
        assertNotNull(url, response);
        assertEquals(mime, response.getMimeType());
        try (InputStream expected = app.getAssets().open(asset); InputStream served = response.getData()) {
            assertArrayEquals(url, expected.readAllBytes(), served.readAllBytes());
        }
    }

    /** The URL of the next ACTION_VIEW that the app started. */
    private String openedOutside() {
        // Fails unless the next started activity is an ACTION_VIEW.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static WebResourceRequest request(String method, String url) {
        // A main-frame request with a gesture and no headers; only the method and URL vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Records whether the app granted the request, and which resources, or denied it.
    private static class Permission extends PermissionRequest {
        private final String origin;
        private final String resource;
        String[] granted;
        boolean denied;

        Permission(String origin, String resource) {
            this.origin = origin;
            this.resource = resource;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {resource}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    // Fixed parameters for opening a single file of any type.
    private static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** Does the WebView provider's part of parseResult, which Robolectric has no provider for. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with a data URI yields an array; a cancel, or OK without data,
            // gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null;
        }
    }

    /** Keeps the bytes of the last committed install session, which Robolectric's own shadow
     * drops. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowRecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Volatile because the worker thread sets it and the test thread reads it in waitFor.
         */
        static volatile byte[] committed;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Cleared when writing starts, so waitFor cannot see bytes left from an earlier
            // session.
            committed = null;
            // FilterOutputStream sends array writes through write(int) one byte at a time, so
            // overriding write(int) records every byte; none of them is passed on to the wrapped
            // stream.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) {
                    written.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(android.content.IntentSender receiver) {
            // The bytes are recorded only after super.commit, which is why, once committed is set,
            // the result intent has already been started.
            super.commit(receiver);
            committed = written.toByteArray();
        }
    }
}
