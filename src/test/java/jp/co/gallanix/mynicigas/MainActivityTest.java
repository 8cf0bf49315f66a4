/*
 * Drives MainActivity under Robolectric and checks what it visibly does: which URL the WebView
 * loads, which intents it starts, which views and drawer items show, and what it writes to the
 * app's shared preferences. Most tests go through start or launch, which build and resume the
 * activity, drain the main looper and throw away intents already queued. After that, each
 * started() call sees only intents the test caused. The bridge object registered as "android" and
 * the WebViewClient are taken from the shadow WebView and called directly, as page scripts and
 * page loads would call them. Delayed work is observed by advancing looper time by hand, and
 * trapExit turns System.exit into an exception so the restart path can run inside the test JVM.
 */
package jp.co.gallanix.mynicigas;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimatedImageDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Base URL that assertions expect the app to load on start; page paths are appended to it, so
     * HOME + "news" is the news page.
     */
    static final String HOME = "https://app.gas-portal.example/";
    /**
     * Logged-in payload for setSystemParam. Tests build variants with String.replace: swapping
     * "true" for "false" changes only multi_juyoka, swapping 00004 for 00012 changes group_id, and
     * removing the URL leaves electricity_subscription_url empty.
     */
    static final String LOGIN = "{\"juyoka_id\":\"J1\",\"customer_id\":\"C1\",\"customer_name\":\"山田\","
            + "\"office_name\":\"本店\",\"electricity_subscription_url\":\"https://e.example/\","
            + "\"group_id\":\"00004\",\"theme_id\":\"1\",\"multi_juyoka\":\"true\"}";
    /**
     * This is the application the activity runs in, so its shadow records every started activity
     * and every broadcast the code sends.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by launch and by the version test; every view and bridge helper below reads from
     * it, so it must be set before they are used.
     */
    MainActivity activity;

    @After
    public void tearDown() {
        // Puts the default (null) security manager back so the exit-throwing one from trapExit
        // does not carry over into the next test.
        System.setSecurityManager(null);
    }

    /**
     * The same intent a home-screen launcher sends; push tests add a "uri" extra to it.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * setup runs create, start and resume in order. The looper is then drained so posted startup
     * work has run, and the queue of started intents is emptied before the controller is returned
     * for newIntent calls.
     */
    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // started() pops one intent per call, so this empty loop ends once the queue is empty.
        while (started() != null) {
            // The notification permission request is not a page.
        }
        return controller;
    }

    /**
     * For tests that only need the activity and never call newIntent later.
     */
    MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    MainActivity start() {
        return start(launcher());
    }

    /**
     * Runs only the tasks already due on the main looper and does not move the clock; timed tasks
     * need ShadowLooper.idleMainLooper with a duration.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow records the client, the bridge objects, the last loaded URL and the last
     * evaluated script, and these are what the assertions read.
     */
    ShadowWebView web() {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    String loaded() {
        return web().getLastLoadedUrl();
    }

    /**
     * Calls on this object run on the test thread, not on a WebView thread, unless a test starts
     * its own thread.
     */
    MainActivity.JavaScript js() {
        return (MainActivity.JavaScript) web().getJavascriptInterface("android");
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    /**
     * Pops the oldest intent the app started, or returns null when none are left. Each call
     * consumes one intent, so every expected launch needs exactly one call.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Passes only if the next started intent is an ACTION_VIEW whose data is exactly url, meaning
     * the link was sent out as a view intent and not loaded in the WebView. It throws a
     * NullPointerException if nothing was started.
     */
    void assertOutside(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with this id.
     */
    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Menu menu() {
        return ((NavigationView) activity.findViewById(R.id.nv)).getMenu();
    }

    /**
     * Runs the drawer item's listener as a tap would, then drains the looper so any posted loads
     * or dialogs have happened.
     */
    void select(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Returns the most recent dialog in the process, so answer relies on the step under test
     * having just opened one.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    static void answer(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * The preferences file named by SP_APPDATA_TAG, where the activity stores flags, ids and the
     * contents version.
     */
    SharedPreferences data() {
        return app.getSharedPreferences(MainActivity.SP_APPDATA_TAG, Context.MODE_PRIVATE);
    }

    /**
     * Sets whether the system BiometricManager reports that authentication is possible. The drawer
     * test shows that the settings item's visibility follows this value.
     */
    void biometrics(boolean available) {
        ShadowBiometricManager shadow = Shadow.extract(app.getSystemService(BiometricManager.class));
        shadow.setCanAuthenticate(available);
    }

    /**
     * checkExit throws, so a System.exit in the code under test becomes a SecurityException the
     * test can assert. checkPermission is empty, so every other check passes. tearDown removes
     * this manager.
     */
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @Test
    public void startOpensHomeWithBridgeAndLoadingViewFor30Seconds() {
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(HOME, loaded());
        assertNotNull(js());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MyNicigas " + BuildConfig.VERSION_CODE));
        assertEquals(View.VISIBLE, shown(R.id.loading_layout));
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, shown(R.id.loading_layout));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, shown(R.id.loading_layout));
    }

    @Test
    public void loadingFragmentAnimatesGifAndCreepsTo95() {
        start();
        ImageView image = activity.findViewById(R.id.image_view);
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        assertTrue(image.getDrawable() instanceof AnimatedImageDrawable);
        assertTrue(((AnimatedImageDrawable) image.getDrawable()).isRunning());
        assertEquals(1, progress.getProgress());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(95, progress.getProgress());
    }

    @Test
    public void pushUriOpensPortalPageOrOutsideViewer() {
        start(launcher().putExtra("uri", "mynicigas://app/notifications"));
        assertEquals(HOME + "notifications", loaded());
        // A fresh launch, whose queue of started intents is already drained, so each assertOutside
        // below sees only the effect of its push.
        ActivityController<MainActivity> controller = launch(launcher());
        String[] outside = {HOME + "receipt/1.pdf", "https://www.other.example/receipt/2", "https://www.other.example/page",
                "https://order.electricity.aws.other.example/"};
        for (String url : outside) {
            controller.newIntent(new Intent().putExtra("uri", url));
            assertOutside(url);
        }
        for (String url : new String[]{HOME + "news", "https://order.electricity.aws/cart"}) {
            controller.newIntent(new Intent().putExtra("uri", url));
            assertEquals(url, loaded());
        }
        controller.newIntent(new Intent());
        assertNull(started());
    }

    @Test
    public void deepLinkOpensSocialLoginReceiverOrPortalPath() {
        ActivityController<MainActivity> controller = launch(launcher());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mynicigas://app/receiver/M1/T1/line/ok/TK")));
        assertEquals(HOME + "receiver?m=M1&t=T1&provider=line&status=ok&token=TK", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mynicigas://app/receiver/M1/T1/line/ng/")));
        assertEquals(HOME + "receiver?m=M1&t=T1&provider=line&status=ng&token=", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mynicigas://app/monthly_usage")));
        assertEquals(HOME + "monthly_usage", loaded());
    }

    @Test
    public void headerButtonsOpenHomeHelpAndDrawer() {
        start();
        for (int id : new int[]{R.id.text_help, R.id.img_king, R.id.toolbar_right}) {
            activity.reloadUrl(HOME + "news");
            click(id);
            assertEquals(HOME + "help", loaded());
        }
        click(R.id.img_logo);
        assertEquals(HOME, loaded());
        click(R.id.img_nav);
        // The drawer opens over time, so one second of looper time passes and the window is drawn
        // once before its visibility is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        window.draw(canvas);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.activity_main)).isDrawerVisible(activity.findViewById(R.id.nv)));
    }

    @Test
    public void backButtonFollowsListedPagesAndReturnUrl() {
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        client().onPageFinished(webView, HOME);
        assertEquals(View.GONE, shown(R.id.txt_back));
        activity.reloadUrl(HOME + "top");
        client().onPageFinished(webView, HOME + "top");
        activity.reloadUrl(HOME + "order");
        client().onPageFinished(webView, HOME + "order");
        assertEquals(View.VISIBLE, shown(R.id.txt_back));
        // A page-finished event alone, without reloadUrl, is enough to hide the back text for an
        // unlisted URL.
        client().onPageFinished(webView, HOME + "other");
        assertEquals(View.GONE, shown(R.id.txt_back));

        js().dataLinkage("{\"back_btn\":{\"view\":true,\"return_url\":\"" + HOME + "mypage\"}}");
        idle();
        assertEquals(View.VISIBLE, shown(R.id.txt_back));
        click(R.id.txt_back);
        assertEquals(HOME + "mypage", loaded());

        js().dataLinkage("{\"back_btn\":{\"view\":false}}");
        idle();
        activity.reloadUrl(HOME + "news");
        click(R.id.txt_back);
        assertEquals(HOME + "top", loaded());
    }

    @Test
    public void drawerMenuForLoggedOutAndLoggedInUsers() {
        biometrics(false);
        start();
        for (int i = 0; i < 15; i++) {
            assertEquals("item " + i, i == 11, menu().getItem(i).isVisible());
        }
        View header = ((NavigationView) activity.findViewById(R.id.nv)).getHeaderView(0);
        header.findViewById(R.id.con_contact).performClick();
        assertEquals(HOME, loaded());

        js().setSystemParam(LOGIN);
        for (int i = 0; i < 15; i++) {
            assertEquals("item " + i, i != 0 && i != 9, menu().getItem(i).isVisible());
        }
        assertEquals("山田", ((TextView) header.findViewById(R.id.txt_user_name)).getText().toString());
        assertEquals("C1", ((TextView) header.findViewById(R.id.txt_customer_number)).getText().toString());
        assertEquals("本店", ((TextView) header.findViewById(R.id.txt_office_name)).getText().toString());
        assertEquals(app.getString(R.string.menu_notification),
                ((TextView) menu().getItem(1).getActionView().findViewById(R.id.nav_text)).getText().toString());
        header.findViewById(R.id.con_contact).performClick();
        assertEquals(HOME + "contact", loaded());

        // With biometrics available, multi_juyoka false and group 00012, settings shows while the
        // multi-contract and electricity items hide. An empty subscription URL also hides the
        // electricity item.
        biometrics(true);
        js().setSystemParam(LOGIN.replace("\"true\"", "\"false\"").replace("00004", "00012"));
        assertTrue(menu().findItem(R.id.nav_settings).isVisible());
        assertFalse(menu().findItem(R.id.nav_multi_juyoka).isVisible());
        assertFalse(menu().findItem(R.id.nav_electricity_subscription).isVisible());
        js().setSystemParam(LOGIN.replace("https://e.example/", ""));
        assertFalse(menu().findItem(R.id.nav_electricity_subscription).isVisible());
    }

    @Test
    public void drawerItemsOpenTheirPagesAndLogoutAsksFirst() {
        start();
        js().setSystemParam(LOGIN);
        Object[][] pages = {{R.id.nav_account_transfer, "account_transfer"}, {R.id.nav_change_billing, "change_billing"},
                {R.id.nav_gas_safe, "gas_safe"}, {R.id.nav_help, "help"}, {R.id.nav_multi_juyoka, "selecting_contract"},
                {R.id.nav_notification, "notifications"}, {R.id.nav_order, "order"}, {R.id.nav_setting_login, "setting_login"},
                {R.id.nav_setting_theme, "setting_theme"}, {R.id.nav_setting_user, "setting_user"}, {R.id.nav_support, "support"}};
        for (Object[] page : pages) {
            select((Integer) page[0]);
            assertEquals(HOME + page[1], loaded());
        }
        select(R.id.nav_electricity_subscription);
        assertEquals("javascript:window.webViewCallbackElectricitySubscription ('https://e.example/');", loaded());
        js().setSystemParam(LOGIN.replace("e.example/", "e.example/%E9%9B%BB%E6%B0%97"));
        select(R.id.nav_electricity_subscription);
        assertEquals("javascript:window.webViewCallbackElectricitySubscription ('https://e.example/%E9%9B%BB%E6%B0%97');", loaded());

        select(R.id.nav_logout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu().findItem(R.id.nav_logout).isVisible());
        select(R.id.nav_logout);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HOME + "logout", loaded());
        assertFalse(menu().findItem(R.id.nav_logout).isVisible());
        assertEquals(R.drawable.logo, shadowOf(((ImageView) activity.findViewById(R.id.img_logo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsScreenRefusesWithoutBioCodeElseSavesChoice() {
        start();
        activity.reloadUrl(HOME + "news");
        select(R.id.nav_settings);
        Switch bio = activity.findViewById(R.id.bio_settigs);
        assertEquals(View.VISIBLE, bio.getVisibility());
        assertEquals(View.GONE, shown(R.id.web_view));
        bio.performClick();
        assertFalse(bio.isChecked());
        assertNotNull(dialog());
        assertFalse(data().getBoolean(MainActivity.SP_BIO_TAG, false));

        js().setBioCode("{\"biometric_code\":\"B1\"}");
        bio.performClick();
        assertTrue(data().getBoolean(MainActivity.SP_BIO_TAG, false));
        bio.performClick();
        assertFalse(data().getBoolean(MainActivity.SP_BIO_TAG, true));

        click(R.id.txt_back);
        assertEquals(View.GONE, bio.getVisibility());
        assertEquals(View.VISIBLE, shown(R.id.web_view));
        assertEquals(HOME, loaded());
    }

    @Test
    public void reloadAsksThenRestartsAndClearsData() throws Exception {
        start();
        File file = new File(app.getFilesDir(), "saved");
        assertTrue(file.createNewFile());
        select(R.id.nav_reload);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(started());
        select(R.id.nav_reload);
        trapExit();
        assertThrows(SecurityException.class, () -> answer(DialogInterface.BUTTON_NEGATIVE));
        Intent restart = started();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(file.exists());

        assertThrows(SecurityException.class, () -> Robolectric.buildActivity(RestartActivity.class, restart).create());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void bridgeSavesSystemParamsAndResetsOnEmpty() {
        start();
        js().setSystemParam(LOGIN);
        assertEquals("J1", data().getString(MainActivity.SP_JUYOKA_TAG, ""));
        assertEquals("C1", data().getString(MainActivity.SP_CUSTOMER_TAG, ""));
        assertEquals("00004", data().getString(MainActivity.SP_GROUP_TAG, ""));
        ImageView logo = activity.findViewById(R.id.img_logo);
        assertEquals(R.drawable.gid04_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        String[][] logos = {{"00005", "" + R.drawable.gid05_logo}, {"00012", "" + R.drawable.gid12_logo},
                {"00015", "" + R.drawable.gid15_logo}, {"99999", "" + R.drawable.logo}};
        for (String[] company : logos) {
            js().companySelected(company[0]);
            assertEquals(Integer.parseInt(company[1]), shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
        // This replaces activity, so js() and menu() below refer to the new instance and its
        // restored state.
        MainActivity next = start();
        assertEquals("true", next.systemparam.multi_juyoka);
        assertEquals("J1", next.systemparam.juyoka_id);

        js().setSystemParam("{\"juyoka_id\":\"J2\"}");
        assertEquals("J1", data().getString(MainActivity.SP_JUYOKA_TAG, ""));
        js().setSystemParam("{}");
        assertFalse(menu().findItem(R.id.nav_logout).isVisible());
        assertTrue(menu().findItem(R.id.nav_support).isVisible());

        js().themeSelected("2");
        // themeSelected and testjava are only checked not to throw.
        js().testjava("x");
    }

    @Test
    public void bridgeBiometricDialogsAndLogin() throws Exception {
        biometrics(true);
        start();
        Thread bridge = new Thread(js()::dispBioUseDialog);
        bridge.start();
        bridge.join();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(data().getBoolean(MainActivity.SP_BIO_TAG, false));
        js().dispBioUseDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data().getBoolean(MainActivity.SP_BIO_TAG, true));

        js().setBioCode("{\"biometric_code\":\"B1\"}");
        assertEquals("B1", data().getString(MainActivity.SP_BIOCODE_TAG, ""));
        js().setSystemParam(LOGIN);
        js().dispBioLoginDialog();
        idle();
        // mClientCallback is private to the library's view model and is read by reflection to see
        // whether a prompt callback was registered.
        BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        assertNull(ReflectionHelpers.getField(model, "mClientCallback"));

        data().edit().putBoolean(MainActivity.SP_BIO_TAG, true).commit();
        // A new activity started after the flag is stored, whose dialog call does register a
        // callback.
        start();
        js().dispBioLoginDialog();
        idle();
        model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(model, "mClientCallback");
        callback.onAuthenticationSucceeded(null);
        assertEquals("javascript:window.webViewCallbackBioLogin ('C1', '00004', 'B1');", loaded());

        js().setBioCode("{}");
        // An empty payload clears the saved code to "" instead of leaving B1.
        assertEquals("", data().getString(MainActivity.SP_BIOCODE_TAG, "x"));
    }

    @Test
    public void bridgeTokenStorageUserIdLoadingAndBadges() {
        start();
        activity.setFcmToken("TOKEN1");
        assertEquals("TOKEN1", js().getRegid());
        js().getlocalStorageItem("access_token", "A1");
        assertEquals("A1", ReflectionHelpers.getStaticField(MainActivity.class, "localstorage_access_token"));
        js().postMessage("{\"email\":\"a@example.com\",\"customerId\":\"C9\",\"name\":\"N\"}");
        assertEquals("C9", ReflectionHelpers.getField(FirebaseCrashlytics.getInstance(), "userId"));

        js().dataLinkageLoadingView("{\"loading_view\":{\"close\":false}}");
        idle();
        assertEquals(View.VISIBLE, shown(R.id.loading_layout));
        js().dataLinkageLoadingView("{\"loading_view\":{\"close\":true}}");
        idle();
        assertEquals(View.GONE, shown(R.id.loading_layout));

        js().setSystemParam(LOGIN);
        View menuBadge = menu().getItem(1).getActionView().findViewById(R.id.nav_badge);
        js().dataLinkageNotificationBadge("{\"notifications\":{\"badge_view\":true}}");
        idle();
        assertEquals(View.VISIBLE, shown(R.id.img_badge));
        assertEquals(View.VISIBLE, menuBadge.getVisibility());
        js().dataLinkageNotificationBadge("{\"notifications\":{}}");
        idle();
        assertEquals(View.GONE, shown(R.id.img_badge));
        assertEquals(View.GONE, menuBadge.getVisibility());
    }

    @Test
    public void pageFinishedHidesLoadingAndHandsTokenToPage() {
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        client().onPageFinished(webView, HOME);
        idle();
        assertEquals(View.GONE, shown(R.id.loading_layout));
        String token = activity.getFcmToken();
        assertFalse(token.isEmpty());
        assertEquals("callGetRegid(\"" + token + "\")", web().getLastEvaluatedJavascript());
        activity.setFcmToken("SAVED");
        client().onPageFinished(webView, HOME);
        assertEquals("callGetRegid(\"SAVED\")", web().getLastEvaluatedJavascript());
    }

    @Test
    public void linksGoOutsideToVideoOrStayInside() {
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        String[] outside = {HOME + "receipt/1", "https://auth.socialplus.jp/login", HOME + "myportal/flyer/1",
                "https://www.partner-a.example/pdf/a.pdf", "https://files.microcms-assets.io/x.pdf", "https://www.other.example/"};
        for (String url : outside) {
            assertTrue(url, client().shouldOverrideUrlLoading(webView, url));
            assertOutside(url);
        }
        String[] inside = {HOME + "news", "https://order.electricity.aws/", "https://access.line.me/x",
                "https://m.facebook.com/", "https://accounts.google.com/", "https://www.yahoo.co.jp/"};
        for (String url : inside) {
            assertFalse(url, client().shouldOverrideUrlLoading(webView, url));
        }
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://notfacebook.com/"));
        assertOutside("https://notfacebook.com/");
        assertTrue(client().shouldOverrideUrlLoading(webView, HOME + "movie.MP4"));
        Intent video = started();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(HOME + "movie.MP4", video.getStringExtra("key_video_url"));
    }

    @Test
    public void listedLoadErrorsShowErrorPage() {
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        client().onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "x", HOME);
        assertEquals(HOME, loaded());
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", HOME);
        assertEquals("file:///android_asset/error.html", loaded());
    }

    @Test
    public void newerContentsVersionReloadsHomeAndIsSaved() throws Exception {
        String[] body = {""};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String[][] cases = {{"1.2.1", "1.2.1", HOME}, {"1.2", "1.2", HOME + "news"}, {"1.1.9", "1.2", HOME + "news"},
                    {"", "1.2", HOME + "news"}, {"{bad", "1.2", HOME + "news"}};
            for (String[] c : cases) {
                data().edit().putString(MainActivity.SP_VER_TAG, "1.2").commit();
                // Plain versions are wrapped in JSON; empty and malformed bodies are sent
                // unchanged.
                body[0] = c[0].startsWith("{") || c[0].isEmpty() ? c[0] : "{\"contents_ver\":\"" + c[0] + "\"}";
                // Only create runs here, so contentsVersionUrl can point at the local server
                // before start and resume. mHttpTask is then awaited for up to ten seconds before
                // the looper is drained.
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).create();
                activity = controller.get();
                ReflectionHelpers.setField(activity, "contentsVersionUrl",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/contents_ver.json");
                activity.reloadUrl(HOME + "news");
                controller.start().resume();
                ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "mHttpTask")).get(10, TimeUnit.SECONDS);
                idle();
                assertEquals(c[0], c[2], loaded());
                assertEquals(c[0], c[1], data().getString(MainActivity.SP_VER_TAG, ""));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void versionComparesPartByPart() {
        start();
        String[][] cases = {{"1.2", "1.2.0", "0"}, {"1.10", "1.9", "1"}, {"2", "1.9.9", "1"}, {"1.2", "1.2.1", "-1"}};
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), activity.new Version(c[0]).compareTo(activity.new Version(c[1])));
        }
        assertEquals(1, activity.new Version("1").compareTo(null));
        assertThrows(IllegalArgumentException.class, () -> activity.new Version("1.a"));
        assertThrows(IllegalArgumentException.class, () -> activity.new Version(null));
    }

    @Test
    public void iconBadgeBroadcastsCountToLauncher() {
        start();
        MainActivity.setIconBadge(3);
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
