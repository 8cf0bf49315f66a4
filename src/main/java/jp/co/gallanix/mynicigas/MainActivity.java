/*
 * Hosts a web portal inside a WebView framed by a native toolbar, a side drawer menu and a loading
 * overlay, and connects the page to native features. Page scripts call the inner JavaScript class,
 * registered as "android", to push account data, back-button hints, loading and badge state and
 * biometric prompts. Those calls update the shared systemparam, the drawer menu, the logo and
 * SharedPreferences. Every navigation goes through reloadUrl, which reapplies the WebView
 * settings. ResourceClient decides which links stay in the WebView and which open elsewhere.
 * onResume reloads stored identifiers and compares a remote contents version with the stored one,
 * reloading the top page when the server's is newer.
 */
package jp.co.gallanix.mynicigas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;

import jp.co.gallanix.mynicigas.json.BackButtonJson;
import jp.co.gallanix.mynicigas.json.LoadingCloseJson;
import jp.co.gallanix.mynicigas.json.NotificationBadgeJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the contents-version download, for drawer menu selections
 * and for clicks on the toolbar and drawer header views. Those three callbacks are the entry
 * points that dispatch into reloadUrl.
 */
public class MainActivity extends FragmentActivity implements GetContentsAsyncTask.ResponseListener,NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private DrawerLayout mDL;
    private RelativeLayout rLayout;
    private NavigationView mNV;
    private ActionBarDrawerToggle mToggle;
    private WebView webView;
    private Menu mMenu;
    private TextView txtHelp;
    private TextView txtCustomerNumber;
    private ImageView imgKing;
    private TextView txtBack;
    private TextView txtUserName;
    private TextView txtOfficeName;
    private Switch bioSettings;
    private ImageView imgBadge;
    private ImageView imgLogo;


    /**
     * Base URL of the portal. Every in-app path is appended to it, such as accessUrl + "help".
     * shouldOverrideUrlLoading and loadUrlFromFcm also use it as a prefix test to decide which
     * URLs load inside the WebView.
     */
    private String accessUrl = "https://app.gas-portal.example/";
    /**
     * Application context kept statically so the static badge methods and getFcmToken can reach
     * it. It is set in onCreate before the first setIconBadge call.
     */
    public static Context appContext;
    /**
     * While false, the fixed debug user agent in onCreate and reloadUrl is not applied, and the
     * old-Android warning dialog is shown.
     */
    private boolean syncDebugFlag = false;
    /**
     * Target of the toolbar back text when no page-supplied return URL is present. checkBackButton
     * and setSettingsScreen assign it.
     */
    private String backUrl = "";
    /**
     * URL of the previously finished page. onPageFinished sets it after checkBackButton, so at
     * check time it still holds the page before the current one.
     */
    private String tmpBackUrl = ""; //backUrl一時保存
    /**
     * Remote JSON whose "contents_ver" field is compared with the locally stored version on each
     * resume.
     */
    private String contentsVersionUrl = accessUrl + "contents_ver.json";
    private String localContentsVersion = "";
    private String contentsVersionString = "";
    static String versionName = "0.0.0";
    /**
     * Appended to the user agent as " MyNicigas <code>" so the portal can identify the app build.
     */
    static int versionCode;
    /**
     * Whether the user enabled biometric login. It is loaded from preferences in onResume and
     * written by setBioUseFlag.
     */
    private boolean bioUseFlag = false;
    /**
     * Set on logout so that the next dispBioLoginDialog call from the page is swallowed once
     * instead of prompting right after the user logged off.
     */
    private boolean logoffFlag = false;

    private int newVersion = 0;
    private int currentVersion = 0;

    /**
     * Code returned by the portal for biometric login and stored under SP_BIOCODE_TAG. An empty
     * value means biometric login cannot be offered.
     */
    static String bioCode = "";
    private String local_customer_id;
    private String local_group_id;

    public static String LOGTAG = "MyNicigasApp";
    public static String SP_APPDATA_TAG = "AppData";
    public static String SP_BIOCODE_TAG = "BIOCODE";
    public static String SP_BIO_TAG = "BIO_FLAG";
    public static String SP_CUSTOMER_TAG = "customer_id";
    public static String SP_FCM_TAG = "FCMREGID";
    public static String SP_GROUP_TAG = "group_id";
    public static String SP_JUYOKA_TAG = "juyoka_id";
    public static String SP_MULTI_JUYOKA_TAG = "multi_juyoka";
    public static String SP_VER_TAG = "ContentsVersion";
    private static String localstorage_regid;
    private static String localstorage_access_token;
    private static String localstorage_customer_code;
    private static String localstorage_juyoka_id;
    private static String localstorage_company_id;
    private static String localstorage_theme;

    /**
     * A new task is created by each getServerData call, so each resume starts its own download.
     */
    private GetContentsAsyncTask mHttpTask;

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    //戻るボタンを有効にするURL
    private BackButtonJson.BackButton backButton;
    String[] canBackUrls = {"/notifications/", "/notifications","/monthly_usage","/news","/contact","setting_user","/setting_theme","/change_billing","/setting_login","/support","/help","/order","/account_transfer","/gas_safe"};
    /**
     * Reports true only when an active network exists and is connected. A null active network
     * gives false.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo networkInfo = ((ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows or hides the toolbar back text for a finished URL. A page-supplied backButton with
     * isView wins outright. Otherwise backUrl is captured only when back was hidden before this
     * page. From the top page, loading ".../news" sets backUrl to the top URL. Moving on to
     * ".../news/detail" keeps that backUrl because back was already visible.
     */
    private void checkBackButton(String url) {
        Log.i(LOGTAG, "checkBackButton(" + url + ")");
        if (backButton != null && backButton.isView) {
            txtBack.setVisibility(View.VISIBLE);
            return;
        }

        // Read the visibility before hiding it. The earlier state decides whether backUrl is
        // replaced or kept.
        boolean isVisibleBack=txtBack.getVisibility() == View.VISIBLE;
        txtBack.setVisibility(View.GONE);

        Log.i(LOGTAG, "tmpBackUrl:" + tmpBackUrl);

        for (String u : canBackUrls) {
            if (url.contains(u)) {
                if (!isVisibleBack) {
                    backUrl = tmpBackUrl;
                }
                txtBack.setVisibility(View.VISIBLE);
                Log.i(LOGTAG, "backUrl:" + backUrl);
                break;
            }
        }
    }

    /**
     * Saves the WebView history with the activity state so a recreated activity can restore it in
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView の状態を保存
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // WebView の状態を復元
        webView.restoreState(savedInstanceState);
    }

    /**
     * Builds the screen. bioSettings must be looked up before the first reloadUrl call, because
     * reloadUrl changes its visibility. appContext must be set before setIconBadge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate");
        Log.i(LOGTAG, "Release print");

        setContentView(R.layout.activity_main);

        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyFcmListenerService.createNotificationChannel(getApplicationContext());
        }

        // On API 33 and later, asks for the notification permission when it is not granted and no
        // rationale is due. The launcher is registered during onCreate, as the activity result API
        // requires, and the result is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) { registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> { }).launch(Manifest.permission.POST_NOTIFICATIONS); } } }

        //WebViewを設定
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new ResourceClient());
        webView.setWebChromeClient(new ResourceWebChromeClient());
        if (syncDebugFlag) {
            String userAgent = "Mozilla/5.0 (Linux; Android 7.1.1; SOV3x Build/41.2.C.0.162; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/88.0.4324.152 Mobile Safari/537.36" + " MyNicigas " + versionCode;
            webView.getSettings().setUserAgentString(userAgent);
        }

        // setIconBadge below reads the static appContext, so this assignment has to come first.
        appContext = getApplicationContext();

        setIconBadge(0);

        // Hidden until the settings screen is opened. reloadUrl also hides it on every load.
        bioSettings=findViewById(R.id.bio_settigs);
        bioSettings.setVisibility(View.GONE);

        // Starts with empty values, so the first updateSideMenu call builds the logged-out menu
        // until the page calls setSystemParam.
        systemparam = new SystemParam();
        userdata = new User();

        systemparam.juyoka_id = "";
        systemparam.customer_id = "";
        systemparam.customer_name = "";
        systemparam.office_name = "";
        systemparam.electricity_subscription_url = "";
        systemparam.group_id	= "";
        systemparam.theme_id = "";
        systemparam.multi_juyoka = "false";

        bioCode = "";
        local_customer_id = "";
        local_group_id = "";

        logoffFlag = false;

        // versionCode feeds the user-agent suffix added in reloadUrl, so it is read before the
        // first page load. If the package lookup fails, the previous static values stay.
        try {
            // バージョン番号を取得
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            Log.i(LOGTAG, "AppVersionName:" + versionName);
            Log.i(LOGTAG, "AppVersionCode:" + versionCode);
            currentVersion = versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        //------------------内部URLを表示 begin
        if (!loadUrlFromFcm(getIntent())) {
            reloadUrl(accessUrl);
        }

        //------------------内部URLを表示 end

        //Badge onoff
        imgBadge=findViewById(R.id.img_badge);
        // Starts hidden. updateSideMenu copies this visibility to the drawer's badge view, and
        // dataLinkageNotificationBadge toggles both.
        imgBadge.setVisibility(View.GONE);


        imgLogo=findViewById(R.id.img_logo);

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "imgLogoClick");
                reloadUrl(accessUrl);
            }
        });

        txtBack = findViewById(R.id.txt_back);
        // While the settings switch is hidden, back prefers the page-supplied return URL over
        // backUrl. While settings are shown, back restores the WebView and loads backUrl, which
        // setSettingsScreen set to the top page.
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i(LOGTAG, "BackIconClick");
                if(bioSettings.getVisibility()==View.GONE) {
                    if (backButton != null) {
                        reloadUrl(backButton.mReturnUrl);
                    } else {
                        reloadUrl(backUrl);
                    }
                }else{
                    webView.setVisibility(View.VISIBLE);
                    bioSettings.setVisibility(View.GONE);
                    reloadUrl(backUrl);
                }
            }
        });

        txtHelp = findViewById(R.id.text_help);
        txtHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i(LOGTAG, "HelpTxtClick");
                reloadUrl(accessUrl + "help");
            }
        });

        //-- ActionBar
        imgKing = findViewById(R.id.img_king);
        imgKing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i(LOGTAG, "HelpIconClick");
                reloadUrl(accessUrl + "help");
            }
        });

        //-- ActionBar
        initActionBar();

        rLayout = findViewById(R.id.relativelayout_web);
        //-- SlideView
        mDL = findViewById(R.id.activity_main);
        // Drawer callbacks mostly log. onDrawerSlide requests a relayout of the web container on
        // every slide step.
        mToggle = new ActionBarDrawerToggle(this, mDL, R.string.nav_open, R.string.nav_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                Log.i(LOGTAG, "onDrawerClosed");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Log.i(LOGTAG, "onDrawerOpened");

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                rLayout.requestLayout();
                rLayout.invalidate();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                Log.i(LOGTAG, "onDrawerStateChanged");
            }
        };

        // リスナーをセット
        mDL.addDrawerListener(mToggle);
        //ハンバーガ(トグルボタン)を表示
        mToggle.syncState();

        mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mNV = findViewById(R.id.nv);
        mNV.setNavigationItemSelectedListener(this);

        // Header texts start hidden. updateSideMenu fills and shows them from systemparam.
        View headerView = mNV.getHeaderView(0);
        txtUserName = headerView.findViewById(R.id.txt_user_name);
        txtUserName.setVisibility(View.GONE);
        txtCustomerNumber = headerView.findViewById(R.id.txt_customer_number);
        txtCustomerNumber.setVisibility(View.GONE);
        txtOfficeName = headerView.findViewById(R.id.txt_office_name);
        txtOfficeName.setVisibility(View.GONE);
        headerView.findViewById(R.id.con_contact).setOnClickListener(this);

        // The navigation view's first child is cast to its internal menu list so a vertical
        // divider can be added between items.
        NavigationMenuView navMenuView = (NavigationMenuView) mNV.getChildAt(0);
        navMenuView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        updateSideMenu(systemparam);

        //check Old Version
        if (!syncDebugFlag) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                TextView titleView = new TextView(this);
                titleView.setText(R.string.msg_nosupport_ver);
                titleView.setPadding(40, 50, 30, 0);
                titleView.setTextSize(12);
                titleView.setGravity(Gravity.CENTER);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                builder.setCustomTitle(titleView);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(LOGTAG, "close");
                        Uri uri = Uri.parse("https://www.gas-portal.example/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.create();
                builder.show();
            }
        }

        // The loading overlay is hidden by onPageFinished, by a page request through
        // dataLinkageLoadingView, or by the 30000 ms fallback below, whichever comes first.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.loading_layout, new LoadingFragment());
        fragmentTransaction.commit();
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> findViewById(R.id.loading_layout).setVisibility(View.GONE), 30000);
    }

    /**
     * Keeps the field, the settings switch and the stored flag in step. When the state changes,
     * setChecked also notifies the listener that setSettingsScreen may have installed, so that
     * listener's logic runs too.
     */
    private void setBioUseFlag(Boolean flg) {
        bioUseFlag = flg;
        bioSettings.setChecked(bioUseFlag);
        SharedPreferences.Editor editor;
        SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
        editor = data.edit();
        editor.putBoolean(SP_BIO_TAG, bioUseFlag);
        editor.apply();
        Log.i(LOGTAG, "setBioUseFlag:"+bioUseFlag);
    }

    /**
     * Asks whether to enable biometric login, only when biometricAvailable is true. The positive
     * button carries the "no" label and turns the flag off, and the negative button carries "yes"
     * and turns it on.
     */
    private void bioUseDialog() {
        if(biometricAvailable()) {
            TextView titleView = new TextView(this);
            titleView.setText(R.string.msg_bioSetting);
            titleView.setPadding(40, 50, 30, 0);
            titleView.setTextSize(14);
            titleView.setGravity(Gravity.CENTER);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setCustomTitle(titleView);
            //ダイアログに配置するボタンは２つで、右側はPositiveButton、左側NegativeButtonと区別される。
            builder.setPositiveButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(LOGTAG, "no");
                    setBioUseFlag(false);
                    dialog.dismiss(); //いいえ
                }
            });

            builder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(LOGTAG, "yes");
                    setBioUseFlag(true);
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Shows the system biometric prompt. On success, it runs the page's webViewCallbackBioLogin
     * through a javascript: URL with the customer id, group id and biometric code, in that order.
     * Errors and failed attempts are only logged. It always returns true.
     */
    private boolean biometricAuthenticate() {
        Log.i(LOGTAG, "biometricAuthenticate");
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.i(LOGTAG, "onAuthenticationError" + errorCode + errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                String webViewCode = "javascript:window.webViewCallbackBioLogin ('%s', '%s', '%s');";
                String bioLoginJs = String.format(webViewCode,local_customer_id,local_group_id,bioCode);
                reloadUrl(String.format(bioLoginJs, ""));
                Log.i(LOGTAG, "onAuthenticationSucceeded");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.i(LOGTAG, "onAuthenticationFailed");
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("マイニチガス　ログイン")
                .setSubtitle("")
                .setNegativeButtonText("キャンセル")
                .build();

        biometricPrompt.authenticate(promptInfo);
        return true;
    }

    /**
     * True only for BIOMETRIC_SUCCESS. Missing hardware, unavailable hardware, no enrolment and
     * any other code all give false, so prompts are offered only when authentication can run now.
     */
    private boolean biometricAvailable() {
        Log.i(LOGTAG, "biometricAvailable");
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.i(LOGTAG, "生体認証が利用可能");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.i(LOGTAG,"このデバイスで利用できる生体認証機能はありません。");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.i(LOGTAG,
                        "現在、生体認証機能は利用できません。");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.i(LOGTAG,
                        "アカウントに生体認証資格情報が関連付けられていません。（その他のエラー）");
                return false;
            default:
                Log.i(LOGTAG, "biometricAvailable:false");
                return false;
        }
    }

    /**
     * Looser than biometricAvailable. It also returns true when the hardware is temporarily
     * unavailable or nothing is enrolled, so the settings menu item stays visible on devices that
     * have the hardware.
     */
    private boolean biometricMenuAvailable() {
        Log.i(LOGTAG, "biometricMenuAvailable");
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.i(LOGTAG, "生体認証が利用可能");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.i(LOGTAG,"このデバイスで利用できる生体認証機能はありません。");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.i(LOGTAG,
                        "現在、生体認証機能は利用できません。");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.i(LOGTAG,
                        "アカウントに生体認証資格情報が関連付けられていません。（その他のエラー）");
                return true;
            default:
                Log.i(LOGTAG, "biometricMenuAvailable:false");
                return false;
        }
    }

    /**
     * Routes the toolbar's right view and the drawer icon to onClick.
     */
    private void initActionBar() {
        Log.i(LOGTAG, "initActionBar");

        findViewById(R.id.toolbar_right).setOnClickListener(this);
        findViewById(R.id.img_nav).setOnClickListener(this);
    }

    //キャッシュクリア
    public void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                }
            }
        }
    }

    /**
     * Deletes depth-first: children first, then the directory or file itself. It stops and returns
     * false at the first child that cannot be deleted, leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Starts RestartActivity through its createIntent factory from the application context.
     */
    private void restartApp() {
        //再起動
        Context context = getApplicationContext();
        context.startActivity(RestartActivity.createIntent(context));
    }


    /**
     * Informational dialog shown when the switch is turned on without a stored biometric code. Its
     * single button only dismisses it.
     */
    private void makeNoBioCodeDlg()
    {
        TextView titleView = new TextView(this);
        titleView.setText(R.string.msg_noBiocode);
        titleView.setPadding(40, 50, 30, 0);
        titleView.setTextSize(14);
        titleView.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOGTAG, "yes");
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Replaces the WebView with the biometric switch and points back at the top page. The listener
     * is installed before setChecked, so it sees the initial sync. An empty bioCode forces the
     * switch off and shows makeNoBioCodeDlg instead of changing the flag.
     */
    private void setSettingsScreen()
    {
        backUrl = accessUrl;
        txtBack.setVisibility(View.VISIBLE);
        bioSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if("".equals(bioCode))
                {
                    buttonView.setChecked(false);
                    makeNoBioCodeDlg();
                }else if (bioSettings.isChecked()) {
                    Log.i(LOGTAG, "yes");
                    setBioUseFlag(true);
                } else {
                    Log.i(LOGTAG, "no");
                    setBioUseFlag(false);
                }
            }
        });

        bioSettings.setChecked(bioUseFlag);
        bioSettings.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        Log.i(LOGTAG, "setSettingsScreen backUrl:"+backUrl);
    }

    /**
     * Maps each drawer item to a portal path or a native action, then closes the drawer. The
     * electricity item hands systemparam's URL to the page through a javascript: call instead of
     * loading it directly.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        Log.i(LOGTAG, "onNavigationItemSelected");
        switch (menuItem.getItemId()) {
            case R.id.nav_account_transfer:
                reloadUrl(accessUrl + "account_transfer");
                break;
            case R.id.nav_change_billing:
                reloadUrl(accessUrl + "change_billing");
                break;
            case R.id.nav_electricity_subscription:
                String webViewCode = "javascript:window.webViewCallbackElectricitySubscription ('%s');";
                reloadUrl(String.format(webViewCode, systemparam.electricity_subscription_url));
                break;
            case R.id.nav_gas_safe:
                reloadUrl(accessUrl + "gas_safe");
                break;
            case R.id.nav_help:
                reloadUrl(accessUrl + "help");
                break;
            case R.id.nav_logout:
                TextView titleView = new TextView(this);
                titleView.setText(R.string.msg_logout);
                titleView.setPadding(40, 50, 30, 0);
                titleView.setTextSize(14);
                titleView.setGravity(Gravity.CENTER);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                builder.setCustomTitle(titleView);
                //ダイアログに配置するボタンは２つで、右側はPositiveButton、左側NegativeButtonと区別される。
                builder.setPositiveButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(LOGTAG, "no");
                        dialog.dismiss(); //いいえ
                    }
                });

                // The logout confirmation loads the logout page and sets logoffFlag, so the next
                // biometric login request from the page is skipped. It then clears systemparam and
                // rebuilds the logo and menu in their logged-out form.
                builder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(LOGTAG, "yes");
                        reloadUrl(accessUrl + "logout");
                        logoffFlag = true;
                        systemparam.juyoka_id = "";
                        systemparam.customer_id = "";
                        systemparam.customer_name = "";
                        systemparam.office_name = "";
                        systemparam.electricity_subscription_url = "";
                        systemparam.group_id	= "";
                        systemparam.theme_id = "";
                        systemparam.multi_juyoka = "false";
                        updateLogo(systemparam.group_id);
                        updateSideMenu(systemparam);
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                break;
            case R.id.nav_multi_juyoka:
                reloadUrl(accessUrl + "selecting_contract");
                break;
            case R.id.nav_notification:
                reloadUrl(accessUrl + "notifications");
                break;
            case R.id.nav_order:
                reloadUrl(accessUrl + "order");
                break;
            case R.id.nav_reload:
                TextView reloadTitleView = new TextView(this);
                reloadTitleView.setText(R.string.msg_reload);
                reloadTitleView.setPadding(40, 50, 30, 0);
                reloadTitleView.setTextSize(14);
                reloadTitleView.setGravity(Gravity.CENTER);
                AlertDialog.Builder reloadBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                reloadBuilder.setCustomTitle(reloadTitleView);
                //ダイアログに配置するボタンは２つで、右側はPositiveButton、左側NegativeButtonと区別される。
                reloadBuilder.setPositiveButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); //いいえ
                    }
                });

                // In this order: the restart activity is started, app data is wiped through
                // clearApplicationData, and the process is ended with System.exit.
                reloadBuilder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(LOGTAG, "nav_reload");
                        restartApp();
                        clearApplicationData();
                        System.exit(2);
                        finish();
                    }
                });
                reloadBuilder.create();
                reloadBuilder.show();
                break;
            case R.id.nav_setting_login:
                reloadUrl(accessUrl + "setting_login");
                break;
            case R.id.nav_setting_theme:
                reloadUrl(accessUrl + "setting_theme");
                break;
            case R.id.nav_setting_user:
                reloadUrl(accessUrl + "setting_user");
                break;
            case R.id.nav_settings:
                setSettingsScreen();
                break;
            case R.id.nav_support:
                reloadUrl(accessUrl + "support");
                break;
            default:
                break;
        }
        // Returning false leaves the tapped item unselected in the drawer, as the comments below
        // explain.
        mDL.closeDrawer(GravityCompat.START);
        // Drawer内のメニュー選択の場合は false を返します。
        // （上部のアイコンを選択した場合は true を返す必要があります。）
        return false;
    }

    @Override
    public void onClick(View v) {
        Log.i(LOGTAG, "onClick Navi");
        switch (v.getId()) {
            case R.id.img_nav:
                mDL.openDrawer(GravityCompat.START);
                break;
            case R.id.toolbar_right:
                reloadUrl(accessUrl + "help");
                break;
            case R.id.con_contact:
                // The user name is hidden while juyoka_id is empty (see updateSideMenu), so the
                // contact link does nothing when logged out.
                if(txtUserName.getVisibility()==View.GONE){
                    return;
                }

                mDL.closeDrawer(GravityCompat.START);
                reloadUrl(accessUrl + "contact");
                break;
        }
    }

    /**
     * setIntent makes getIntent return this newer intent. VIEW intents are deep links into the
     * portal, and any other intent is treated as a possible notification tap.
     */
    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOGTAG, "onNewIntent");
        setIntent(intent);

        final String action = intent.getAction();
        if( action != null )
        {
            Log.i(LOGTAG, action);
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            String dataString = intent.getDataString();
            Log.i(LOGTAG, dataString);
            if(dataString.contains("mynicigas://app/receiver")) {
                String[] retStrings = Arrays.copyOf(dataString.replaceAll("mynicigas\\:\\/\\/app", "").split("\\/"), 7);
                // Arrays.asList writes through to the array, so padded nulls become "" in
                // retStrings itself and the URL never contains "null".
                Collections.replaceAll(Arrays.asList(retStrings), null, "");
                Log.i(LOGTAG, "snslogin:"+retStrings[0] + ":" + retStrings[1] + ":" + retStrings[2] + ":" + retStrings[3] +":" + retStrings[4] +":" + retStrings[5] +":" + retStrings[6]);
                reloadUrl(accessUrl + retStrings[1] + "?m=" + retStrings[2] + "&t=" + retStrings[3] + "&provider=" + retStrings[4] + "&status=" + retStrings[5] + "&token=" + retStrings[6]);
            } else {
                String retStr = dataString.replaceAll("mynicigas\\:\\/\\/app", "").replaceAll("\\/", "");
                reloadUrl(accessUrl + retStr);
            }
        } else {
            loadUrlFromFcm(intent);
        }
    }

    /**
     * Returns false when the intent has no extras or no "uri" extra, since the resulting
     * NullPointerException is caught. Any present uri is handled and returns true: app-scheme
     * links become portal paths, receipt links and unknown hosts open in an external viewer, and
     * portal or order URLs load in the WebView.
     */
    private boolean loadUrlFromFcm(final Intent intent) {
        try {
            final String tmp = intent.getExtras().getString("uri");

            Log.i(LOGTAG, tmp);
            if (tmp.contains("mynicigas://app")) {
                String retStr = tmp.replaceAll("mynicigas\\:\\/\\/app", "").replaceAll("\\/", "");
                reloadUrl(accessUrl + retStr);
                return true;
            }
            if (tmp.contains("/receipt/")) {
                Uri uri = Uri.parse(tmp);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(pdfIntent);
                return true;
            }
            // The non-short-circuit "|" evaluates both tests. Neither has side effects, so the
            // result matches "||".
            if (tmp.startsWith(accessUrl) | isOrderHost(tmp)){
                reloadUrl(tmp);
                return true;
            }

            Uri uri = Uri.parse(tmp);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(pdfIntent);
            return true;
        }catch (NullPointerException e){

        }

        return false;
    }

    /**
     * Compares the URL's host, lowercased, with the domain exactly or as a dot-separated
     * subdomain. For "example.com", "a.example.com" matches but "myexample.com" does not. A URL
     * without a host gives false.
     */
    private static boolean isHostOf(String url, String domain) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean isOrderHost(String url) {
        return isHostOf(url, "order.electricity.aws");
    }

    /**
     * When returning to a stopped activity whose WebView has no URL, the portal top is loaded
     * again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(LOGTAG, "onRestart");
        Log.i(LOGTAG,"WebView.getUrl:" + webView.getUrl());
        if (TextUtils.isEmpty(webView.getUrl())) {
            reloadUrl(accessUrl);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOGTAG, "onStart");
    }

    /**
     * getServerData starts the version check before the stored ids are read. Its response arrives
     * later through onResponseDataReceived. The "0.0.0" default means any valid server version
     * above zero triggers one reload on first run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume");
        SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
        localContentsVersion = data.getString(SP_VER_TAG, "0.0.0");
        getServerData();

        // Only these four ids and the bio settings are persisted. customer_name, office_name and
        // the other fields keep their in-memory values.
        systemparam.juyoka_id = data.getString(SP_JUYOKA_TAG, "");
        systemparam.customer_id = data.getString(SP_CUSTOMER_TAG, "");
        systemparam.group_id	= data.getString(SP_GROUP_TAG,"");
        systemparam.multi_juyoka = data.getString(SP_MULTI_JUYOKA_TAG,"false");

        bioUseFlag = data.getBoolean(SP_BIO_TAG,false);
        bioCode = data.getString(SP_BIOCODE_TAG,"");

        local_customer_id = systemparam.customer_id;
        local_group_id  = systemparam.group_id;

        Log.i(LOGTAG, "SharedPreferences:");
        Log.i(LOGTAG, "LocalContentsVersion:" + localContentsVersion);
        Log.i(LOGTAG, "juyoka_id:" + systemparam.juyoka_id);
        Log.i(LOGTAG, "customer_id:" + systemparam.customer_id);
        Log.i(LOGTAG, "group_id:" + systemparam.group_id);
        Log.i(LOGTAG, "multi_juyoka:" + systemparam.multi_juyoka);
        Log.i(LOGTAG, "bioUseFlag:" + bioUseFlag);
        // The biometric code is masked in the log, showing only whether one is stored.
        Log.i(LOGTAG, "bioCode:" + (TextUtils.isEmpty(bioCode) ? "" : "****"));
        Log.i(LOGTAG, "BOARD:" + Build.BOARD);
        Log.i(LOGTAG, "BRAND:" + Build.BRAND);
        Log.i(LOGTAG, "DEVICE:" + Build.DEVICE);
    }

    /**
     * Every navigation, including javascript: calls, passes through here. It clears backButton,
     * reattaches both clients and the "android" bridge, restores the WebView over the settings
     * switch, and clears the cache before loading, so each load fetches fresh resources.
     */
    public void reloadUrl(String url) {
        // ----------------------------- WebView設定
        backButton = null;
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new ResourceClient());
        webView.setWebChromeClient(new ResourceWebChromeClient());
        if (syncDebugFlag) {
            String userAgent = "Mozilla/5.0 (Linux; Android 7.1.1; SOV3x Build/41.2.C.0.162; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/88.0.4324.152 Mobile Safari/537.36" + " MyNicigas " + versionCode;
            webView.getSettings().setUserAgentString(userAgent);
        }
        webView.setVisibility(View.VISIBLE);
        bioSettings.setVisibility(View.GONE);

        Log.i(LOGTAG, "reloadUrl:" + url);
        //ロングタップを無効
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        //ロングクリックを無効
        webView.setLongClickable(false);

        // JavaScriptを有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScriptオブジェクトを登録
        webView.addJavascriptInterface(new MainActivity.JavaScript(), "android");

        webView.getSettings().setDomStorageEnabled(true);
        // ページ内の画像を自動的に読み込む
        webView.getSettings().setLoadsImagesAutomatically(true);
        // デフォルトのエンコーディング
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        // キャッシュを使う
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // データベースストレージを有効にする
        webView.getSettings().setDatabaseEnabled(true);

        //add Version info
        if(webView.getSettings().getUserAgentString().contains(" MyNicigas " + versionCode)){
            Log.i(LOGTAG, "include:"+webView.getSettings().getUserAgentString());
        }else {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " MyNicigas " + versionCode);
            Log.i(LOGTAG, webView.getSettings().getUserAgentString());
        }

        webView.clearCache(true);
        Log.i(LOGTAG, "ClearCache");

        webView.loadUrl(url);
    }

    /**
     * Hands the download to GetContentsAsyncTask with this activity as listener. If the URL cannot
     * be built, it reports an empty response, which onResponseDataReceived ignores.
     */
    public void getServerData() {
        // AsyncTaskを使う場合
        URL url = null;
        try {
            url = new URL(contentsVersionUrl);
            mHttpTask = new GetContentsAsyncTask(MainActivity.this);
            mHttpTask.execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onResponseDataReceived("");
        }
    }

    /**
     * Empty responses and JSON without "contents_ver" are ignored. Version accepts only
     * dot-separated digits, and its constructor throws for any other string. Local "1.2" against
     * server "1.10" compares 2 with 10, gives -1, reloads the top page and stores "1.10". Equal or
     * older server versions change nothing.
     */
    @Override
    public void onResponseDataReceived(String responseData) {
        if (responseData.isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(responseData);
            contentsVersionString = object.getString("contents_ver");
            Log.i(LOGTAG, "contentsVersionString:" + contentsVersionString);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return;
        }

        Version v1 = new Version(localContentsVersion);
        Version v2 = new Version(contentsVersionString);
        int compareValue = v1.compareTo(v2);
        Log.i(LOGTAG, "VersionCompare:" + v1.compareTo(v2));
        if (compareValue < 0) {  //新しいバージョンがある
            reloadUrl(accessUrl);
            SharedPreferences.Editor editor;
            SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
            editor = data.edit();
            editor.putString(SP_VER_TAG, contentsVersionString);
            editor.apply();
        }
    }

    /**
     * The token lives in the default preferences file, not in the AppData file used for the other
     * settings, and is "" until one has been stored.
     */
    public String getFcmToken() {
        Log.i(LOGTAG, "getFcmToken()");
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString(SP_FCM_TAG, "");
    }

    public void setFcmToken(String token) {
        Log.i(LOGTAG, "setFcmToken("+token+")");
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(SP_FCM_TAG, token).apply();
    }

    public static void clearIconBadge() {
        setIconBadge(0);
    }

    /**
     * Sends a launcher badge-count broadcast naming this package and its launcher activity.
     * Nothing is sent when no launcher activity is found. onCreate resets the count to 0 at
     * startup.
     */
    public static void setIconBadge(final int iconBadgeCount) {
        final String launcherClassName = getLauncherClassName(appContext);
        if (TextUtils.isEmpty(launcherClassName)) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", iconBadgeCount);
        intent.putExtra("badge_count_package_name", appContext.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        appContext.sendBroadcast(intent);
    }

    /**
     * Returns the name of this package's first activity that answers MAIN with the LAUNCHER
     * category, or null when none does.
     */
    private static String getLauncherClassName(final Context context) {
        final PackageManager packageManager = context.getPackageManager();

        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");

        for (final ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            if (resolveInfo == null) {
                continue;
            }

            if ( resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Dotted numeric version used to compare contents versions part by part as integers, not as
     * text.
     */
    public class Version implements Comparable<Version> {

        private String version;

        public final String getVersion() {
            return this.version;
        }

        private String[] parts;

        public String[] getParts() {
            return this.parts;
        }

        public Version(String version) {
            if (version == null) throw new IllegalArgumentException("Version can not be null");
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
            this.version = version;

            this.parts = this.getVersion().split("\\.");
        }

        /**
         * Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts are compared
         * numerically, so "1.10" is greater than "1.9". Any non-null version is greater than null.
         */
        @Override
        public int compareTo(Version that) {
            if (that == null) return 1;

            String[] thisParts = this.getParts();
            String[] thatParts = that.getParts();

            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart) return -1;
                if (thisPart > thatPart) return 1;
            }
            return 0;
        }
    }

    /**
     * Methods the page calls through window.android. WebView invokes them off the UI thread, so
     * view changes are posted to the main thread, directly or through updateSideMenu and
     * updateLogo.
     */
    public class JavaScript {
        @JavascriptInterface
        public void setSystemParam(String json) {
            Log.i(LOGTAG, "setSystemParam:" + json);
            if(json.equals("{}"))
            {
                systemparam.juyoka_id = "";
                systemparam.customer_id = "";
                systemparam.customer_name = "";
                systemparam.office_name = "";
                systemparam.electricity_subscription_url = "";
                systemparam.group_id	= "";
                systemparam.theme_id = "";
                systemparam.multi_juyoka = "false";
                updateLogo(systemparam.group_id);
                updateSideMenu(systemparam);
                return;
            }
            try {
                JSONObject object = new JSONObject(json);
                systemparam.juyoka_id = object.getString("juyoka_id");
                systemparam.customer_id = object.getString("customer_id");
                systemparam.customer_name = object.getString("customer_name");
                systemparam.office_name = object.getString("office_name");
                systemparam.electricity_subscription_url = object.getString("electricity_subscription_url");
                systemparam.group_id	= object.getString("group_id");
                systemparam.theme_id = object.getString("theme_id");
                systemparam.multi_juyoka = object.getString("multi_juyoka");

                //BioAuth用変数に格納
                local_customer_id = systemparam.customer_id;
                local_group_id  = systemparam.group_id;

                //Company Logo更新
                updateLogo(systemparam.group_id);

                //SideMenu更新
                updateSideMenu(systemparam);

                //SharedPreferences保存
                SharedPreferences.Editor editor;
                SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
                editor = data.edit();
                editor.putString(SP_JUYOKA_TAG, systemparam.juyoka_id);
                editor.putString(SP_CUSTOMER_TAG, systemparam.customer_id);
                editor.putString(SP_GROUP_TAG, systemparam.group_id);
                editor.putString(SP_MULTI_JUYOKA_TAG, systemparam.multi_juyoka);
                editor.apply();

            }catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        @JavascriptInterface
        public void companySelected(String group_id) {
            Log.i(LOGTAG, "companySelected:" + group_id);
            updateLogo(group_id);
        }

        @JavascriptInterface
        public void themeSelected(String theme_id) {
            Log.i(LOGTAG, "themeSelected:" + theme_id);
            updateTheme(theme_id);
        }

        /**
         * "{}" erases the stored code, which makes dispBioLoginDialog and the settings switch
         * refuse biometric login. JSON without "biometric_code" leaves the current code unchanged.
         */
        @JavascriptInterface
        public void setBioCode(String json) {
            Log.i(LOGTAG, "setBioCode");
            if(json.equals("{}"))
            {
                bioCode = "";
                //SharedPreferences保存
                SharedPreferences.Editor editor;
                SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
                editor = data.edit();
                editor.putString(SP_BIOCODE_TAG, bioCode);
                editor.apply();
                return;
            }
            try {
                JSONObject object = new JSONObject(json);
                bioCode = object.getString("biometric_code");

                //SharedPreferences保存
                SharedPreferences.Editor editor;
                SharedPreferences data = getSharedPreferences(SP_APPDATA_TAG, Context.MODE_PRIVATE);
                editor = data.edit();
                editor.putString(SP_BIOCODE_TAG, bioCode);
                editor.apply();

            }catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        /**
         * Fills userdata from the page message. Only customerId is used, as the crash reporter's
         * user id. All three keys must be present or nothing is reported.
         */
        @JavascriptInterface
        public void postMessage(String json) {
            Log.i(LOGTAG, "postMessage:"+json);
            try {
                JSONObject object = new JSONObject(json);
                userdata.email = object.getString("email");
                userdata.customerId = object.getString("customerId");
                userdata.name = object.getString("name");
                logUser(userdata);

            }catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        @JavascriptInterface
        public void dispBioUseDialog() {
            Log.i(LOGTAG, "dispBioUseDialog");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bioUseDialog();
                }
            });
        }

        /**
         * Guards run in order. A pending logoffFlag is consumed first and ends the call. Then an
         * empty code, a disabled flag or unavailable biometrics each prevent the prompt.
         */
        @JavascriptInterface
        public void dispBioLoginDialog() {
            Log.i(LOGTAG, "dispBioLoginDialog");

            //Biometorics Dialog
            if(logoffFlag ){
                logoffFlag = false;
                return;
            }
            if("".equals(bioCode)) {
                return;
            }
            if (bioUseFlag) {
                if(biometricAvailable()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            biometricAuthenticate();
                        }
                    });
                }
            }
        }

        /**
         * Returns the stored push token to the page, or "" before one has been fetched.
         */
        @JavascriptInterface
        public String getRegid() {
            Log.i(LOGTAG, "getRegid");
            String myDeviceToken = getFcmToken();
            Log.i(LOGTAG, "fcmToken[" + myDeviceToken + "]");
            return myDeviceToken;
        }

        /**
         * Copies the named page storage value into the matching static field. Keys not listed are
         * ignored.
         */
        @JavascriptInterface
        public void getlocalStorageItem(String key, String value) {
            Log.i(LOGTAG, "getlocalStorageItem:" + key);
            if(key.equals("reg_id")) {
                localstorage_regid = value;
            }
            if(key.equals("access_token")) {
                localstorage_access_token = value;
            }
            if(key.equals("customer_code")) {
                localstorage_customer_code = value;
            }
            if(key.equals("juyoka_id")) {
                localstorage_juyoka_id = value;
            }
            if(key.equals("company_id")) {
                localstorage_company_id = value;
            }
            if(key.equals("theme")) {
                localstorage_theme = value;
            }
        }

        /**
         * Only payloads with isView set act. They are stored on the main thread and the back text
         * is shown through checkBackButton. The stored value lasts until the next reloadUrl.
         */
        @JavascriptInterface
        public void dataLinkage(String json) {
            Log.i(LOGTAG, "dataLinkage:" + json);
            BackButtonJson parsedBackButton = BackButtonJson.fromJson(json);
            Log.i(LOGTAG, parsedBackButton.toString());
            if (parsedBackButton.mBackButton.isView) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    backButton = parsedBackButton.mBackButton;
                    checkBackButton(parsedBackButton.mBackButton.mReturnUrl);

                });
            }
        }

        /**
         * Hides the loading overlay at the page's request, posting to the main thread only when it
         * is still visible.
         */
        @JavascriptInterface
        public void dataLinkageLoadingView(String json) {
            Log.i(LOGTAG, "dataLinkageLoadingView:" + json);
            LoadingCloseJson loading = LoadingCloseJson.fromJson(json);
            Log.i(LOGTAG, loading.toString());
            if (loading.mLoadingView.isClose ) {
                if (findViewById(R.id.loading_layout).getVisibility() != View.GONE) {
                    new Handler(Looper.getMainLooper()).post(() -> findViewById(R.id.loading_layout).setVisibility(View.GONE));
                }
            }
        }

        /**
         * Drawer item 1's action view holds the badge. Both it and the toolbar badge are switched
         * together, and a post happens only when the drawer badge differs from the requested
         * state.
         */
        @JavascriptInterface
        public void dataLinkageNotificationBadge(String json) {
            Log.i(LOGTAG, "dataLinkageNotificationBadge:" + json);
            NotificationBadgeJson notificationBadge = NotificationBadgeJson.fromJson(json);
            Log.i(LOGTAG, notificationBadge.toString());
            if (notificationBadge.mNotifications.isBadgeView ) {
                if ( mNV.getMenu().getItem(1).getActionView().findViewById(R.id.nav_badge).getVisibility() != View.VISIBLE) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        imgBadge.setVisibility(View.VISIBLE);
                        mNV.getMenu().getItem(1).getActionView().findViewById(R.id.nav_badge).setVisibility(View.VISIBLE);
                    });
                }
            } else {
                if ( mNV.getMenu().getItem(1).getActionView().findViewById(R.id.nav_badge).getVisibility() != View.GONE) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        imgBadge.setVisibility(View.GONE);
                        mNV.getMenu().getItem(1).getActionView().findViewById(R.id.nav_badge).setVisibility(View.GONE);
                    });
                }
            }
        }

        @JavascriptInterface
        public void testjava(String name) {
            Log.i(LOGTAG, "testjava:"+ name);
        }

        /**
         * Tags crash reports with the portal's customer id.
         */
        public void logUser(User userdata) {
            FirebaseCrashlytics.getInstance().setUserId(userdata.customerId);
        }

    }

    private class ResourceClient extends WebViewClient {

        /**
         * After each page, the overlay is hidden and the push token is passed to the page's
         * callGetRegid. If no token is stored yet, one is fetched from Firebase, stored and then
         * passed. The back check runs before tmpBackUrl is updated, so it still sees the previous
         * page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
            Log.i(LOGTAG, "onPageFinished():" + url);
            final String fcmToken = getFcmToken();
            Log.i(LOGTAG, "fcmToken[" + fcmToken + "]");
            if (TextUtils.isEmpty(fcmToken)) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(LOGTAG, "getToken() failed.", task.getException());
                                    return;
                                }
                                setFcmToken(task.getResult());
                                Log.i(LOGTAG, "getToken() fcmToken[" + task.getResult() + "]");
                                webView.evaluateJavascript("callGetRegid(\"" + task.getResult() + "\")",null);
                            }
                        });
            } else {
                webView.evaluateJavascript("callGetRegid(\""+fcmToken+"\")",null);
            }

            checkBackButton(url);
            tmpBackUrl = webView.getUrl();
        }

        /**
         * Returning true keeps the URL out of the WebView. Checks run in order: receipts and the
         * social sign-in service open externally, .mp4 links go to VideoActivity, known flyer and
         * PDF paths open externally, the portal and a fixed host list stay in the WebView, and
         * anything else opens externally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(LOGTAG, "shouldOverrideUrlLoading()" + url);
            if (url.contains("/receipt/")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
            if(url.contains("auth.socialplus.jp")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
            if (url.toLowerCase().endsWith(".mp4")) {
                Log.i(LOGTAG, "to video:" + url);
                VideoActivity.startVideoActivity(getApplicationContext(), url);
                return true;
            }

            // "|" evaluates every test. Each is a side-effect-free string check, so the outcome
            // matches "||".
            if(url.toLowerCase().contains("myportal/flyer/")   |
               url.toLowerCase().contains("www.partner-a.example/pdf/")       |
               url.toLowerCase().contains("www.partner-b.example/ouchi/")  |
               url.toLowerCase().contains("www.partner-c.example/campaign/app_flyer/pdf/")  |
              (url.toLowerCase().contains("files.microcms-assets.io") && url.toLowerCase().endsWith("pdf") ) ) { //PDF出力
                Log.d(LOGTAG, "PDF");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            boolean isPortal = url.startsWith(accessUrl) | isOrderHost(url);
            boolean isLine = isHostOf(url, "access.line.me");
            boolean isFacebook = isHostOf(url, "facebook.com");
            boolean isGoogle= isHostOf(url, "accounts.google.com");
            boolean isYahooImage=isHostOf(url, "yimg.jp");
            boolean isApple=isHostOf(url, "apple.com");
            boolean isTwitter = isHostOf(url, "api.twitter.com");
            boolean isYahoo = isHostOf(url, "yahoo.co.jp");
            boolean isImrWorldwide= isHostOf(url, "imrworldwide.com");
            boolean isYahooJp = isHostOf(url, "yahoo.jp");
            boolean isSocialPlus= isHostOf(url, "auth.socialplus.jp");

            if ( isSocialPlus | isPortal | isTwitter | isLine | isFacebook | isGoogle | isApple | isYahoo | isYahooImage | isImrWorldwide | isYahooJp){
                return false;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        }

        /**
         * Connection, lookup, timeout, bad-URL, missing-file and rate-limit errors replace the
         * page with the bundled error.html. Other error codes get the default handling.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(LOGTAG, "onReceivedError()" + failingUrl +"::"+errorCode);
            switch (errorCode) {
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                    webView.loadUrl("file:///android_asset/error.html");
                    break;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }
    }

    private class ResourceWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Filled by postMessage. Only customerId is read afterwards.
     */
    class User{
        String email;
        String customerId;
        String name;
    }

    /**
     * Shared by UI callbacks and the JavaScript bridge thread. It is created in onCreate before
     * any page can call the bridge.
     */
    SystemParam systemparam;
    User userdata;

    /**
     * Account data pushed by the page. multi_juyoka is compared as the string "true", and an empty
     * juyoka_id means logged out.
     */
    class SystemParam{
        String juyoka_id;
        String customer_id;
        String customer_name;
        String office_name;
        String electricity_subscription_url;
        String group_id;
        String theme_id;
        String multi_juyoka;
    }

    /**
     * Re-inflates the menu on every call so visibility starts from the XML defaults, then toggles
     * items by index, so the menu resource's item order must match. Logged out, only item 11 of 0
     * to 14 is shown, apart from item 7. Logged in, item 9 also needs biometricMenuAvailable and
     * item 13 needs multi_juyoka "true".
     */
    private void updateSideMenu(final SystemParam sParam){
        Log.i(LOGTAG, "updateSideMenu");
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNV.getMenu().clear();
                mNV.inflateMenu(R.menu.main_login);

                txtUserName.setText(sParam.customer_name);
                txtUserName.setVisibility(sParam.juyoka_id.equals("") ? View.GONE : View.VISIBLE);
                txtCustomerNumber.setText(sParam.customer_id);
                txtCustomerNumber.setVisibility(View.VISIBLE);
                txtOfficeName.setText(sParam.office_name);
                txtOfficeName.setVisibility(View.VISIBLE);

                //Badge
                MenuItem item = mNV.getMenu().getItem(1);

                ((TextView) item.getActionView().findViewById(R.id.nav_text)).setText(item.getTitle().toString());
                item.setTitle(null);

                if(sParam.juyoka_id.equals("")){
                    mNV.getMenu().getItem(0).setVisible(false);
                    mNV.getMenu().getItem(1).setVisible(false);
                    mNV.getMenu().getItem(2).setVisible(false);
                    mNV.getMenu().getItem(3).setVisible(false);
                    mNV.getMenu().getItem(4).setVisible(false);
                    mNV.getMenu().getItem(5).setVisible(false);
                    mNV.getMenu().getItem(6).setVisible(false);
                    mNV.getMenu().getItem(8).setVisible(false);
                    mNV.getMenu().getItem(9).setVisible(false);
                    mNV.getMenu().getItem(10).setVisible(false);
                    mNV.getMenu().getItem(11).setVisible(true);
                    mNV.getMenu().getItem(12).setVisible(false);
                    mNV.getMenu().getItem(13).setVisible(false);
                    mNV.getMenu().getItem(14).setVisible(false);
                }else{
                    mNV.getMenu().getItem(0).setVisible(false);
                    mNV.getMenu().getItem(1).setVisible(true);
                    mNV.getMenu().getItem(1).getActionView().findViewById(R.id.nav_badge).setVisibility(imgBadge.getVisibility());
                    mNV.getMenu().getItem(2).setVisible(true);
                    mNV.getMenu().getItem(3).setVisible(true);
                    mNV.getMenu().getItem(4).setVisible(true);
                    mNV.getMenu().getItem(5).setVisible(true);
                    mNV.getMenu().getItem(6).setVisible(true);
                    mNV.getMenu().getItem(8).setVisible(true);
                    mNV.getMenu().getItem(9).setVisible(true);

                    if ( !biometricMenuAvailable() ) {
                        mNV.getMenu().getItem(9).setVisible(false);
                    }

                    mNV.getMenu().getItem(10).setVisible(true);
                    mNV.getMenu().getItem(11).setVisible(true);
                    mNV.getMenu().getItem(12).setVisible(true);

                    if(sParam.multi_juyoka.equals("true")) {
                        mNV.getMenu().getItem(13).setVisible(true);
                    }else{
                        mNV.getMenu().getItem(13).setVisible(false);
                    }
                    mNV.getMenu().getItem(14).setVisible(true);
                }
                // Item 7 appears only with a non-empty subscription URL, and is hidden again for
                // group "00012" regardless of that URL.
                if(sParam.electricity_subscription_url.equals("")) {
                    mNV.getMenu().getItem(7).setVisible(false);
                }else{
                    mNV.getMenu().getItem(7).setVisible(true);
                }
                if(sParam.group_id.equals("00012")) {
                    mNV.getMenu().getItem(7).setVisible(false);
                }
            }
        });
    }

    /**
     * Picks the toolbar logo by group id on the UI thread. An empty or unlisted id falls back to
     * the default logo, which is what logout and an empty setSystemParam produce.
     */
    private void updateLogo(final String group_id){
        Log.i(LOGTAG, "updateLogo:"+ group_id);

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(group_id.equals("00004")) {
                    imgLogo.setImageResource(R.drawable.gid04_logo);
                }else if(group_id.equals("00005")) {
                    imgLogo.setImageResource(R.drawable.gid05_logo);
                }else if(group_id.equals("00012")) {
                    imgLogo.setImageResource(R.drawable.gid12_logo);
                }else if(group_id.equals("00015")) {
                    imgLogo.setImageResource(R.drawable.gid15_logo);
                }else {
                    imgLogo.setImageResource(R.drawable.logo);
                }
            }
        });
    }

    private void updateTheme(final String theme_id){
        Log.i(LOGTAG, "updateTheme");

    }
}
