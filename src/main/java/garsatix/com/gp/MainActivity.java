/*
 * Hosts the app's main screen: a bottom tab bar over a view pager of web-view fragments, plus
 * stacks of article pages pushed inside each tab. On create it builds the tabs from a JSON toolbar
 * config, using a copy saved in app storage or else the bundled asset, which it then saves. It
 * also starts a config fetch from configUrl, sets up Sifo analytics and the rating prompt, and
 * resolves any incoming link. Links arrive from app links, push payloads or intent data;
 * showArticle, back presses and tab reselects push and pop article pages on the child back stack
 * of currentFragment, the shared reference to the fragment being acted on. Static fields carry
 * pause time and flags across pause and resume, and a return after refreshTime minutes updates the
 * adapter.
 */
package garsatix.com.gp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.batch.android.Batch;
import com.facebook.bolts.AppLinks;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.StoreType;
import com.vorlonsoft.android.rate.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.kantarsifo.mobileanalytics.framework.TSMobileAnalytics;

public class MainActivity extends ADPBaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Wall-clock milliseconds truncated to int, recorded in onPause; 0 means no pending
     * elapsed-time check in onResume.
     */
    private static int pauseTime;
    /**
     * Compared in onResume against minutes since pause; 240 minutes is four hours.
     */
    private static final int refreshTime = 240; // in minutes

    /**
     * Set true in onResume when the refresh threshold passes and cleared in onPause, so it is only
     * true for one visible session.
     */
    public static Boolean refreshAndReset = false;
    /**
     * Set by handlePayload when an incoming URL is found and cleared in onPause.
     */
    public static Boolean clickFromPushOrUrl = false;

    private AHBottomNavigation bottomNavigation;
    private AHBottomNavigationViewPager viewPager;
    private ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<>();
    private ADPViewPagerAdapter adapter;
    /**
     * When true, setupToolbarAndFragments ignores the saved config file and rereads the bundled
     * asset.
     */
    private Boolean forceLoadConfig = Boolean.parseBoolean(MainApplication.getObjectFromJSONObject("forceLoadConfig", null).toString());
    private String configUrl = MainApplication.getObjectFromJSONObject("configUrl", null).toString();
    /**
     * The fragment that back presses, tab reselects and showArticle act on; after showArticle it
     * is the newest article fragment rather than the tab's own page.
     */
    private Fragment currentFragment;
    /**
     * Set when a link arrives so the next onResume skips the elapsed-time refresh.
     */
    private boolean isDeeplink = false;
    public String articleUrl = "";
    /**
     * Last badge state, so setBadgeForTab acts only when the requested state differs.
     */
    private Boolean notificationVisible = false;

    @Override
    protected void onNewIntent(Intent intent) {
        MainApplication.log(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Forwards the new intent to the Batch push SDK.
        Batch.onNewIntent(this, intent);

        // handlePayload reads getIntent(), so the new intent must replace the launch intent first.
        setIntent(intent);
        // Handle push and deeplinks
        handlePayload();
    }

    /***
     * Checks for deeplinks, PN: s and setup deeplink
     */
    public void handlePayload() {
        // Later sources override earlier ones: the "url" extra, then the app link's target_url,
        // then the Batch payload's "url". Intent data is consulted only if the result is still
        // null, so an intent carrying both a "url" extra and a push payload resolves to the push
        // URL.
        Intent intent = getIntent();
        String articleUrl = intent.getStringExtra("url");
        Bundle appLinkData = AppLinks.getAppLinkData(intent);
        if (appLinkData != null) {
            String targetUrlString = appLinkData.getString("target_url");
            if (targetUrlString != null) {
                Uri targetUrl = Uri.parse(targetUrlString);
                if (targetUrl != null) {
                    articleUrl = targetUrl.toString();
                }
            }
        }
        // From Batch
        Bundle pushBundle = intent.getBundleExtra("batchPushPayload");
        if (pushBundle != null) {
            // A payload without "url" sets this back to null, which lets the intent-data fallback
            // below run.
            articleUrl = pushBundle.getString("url");
        }
        if (articleUrl == null) {
            // From the intent data
            Uri encodedUri = intent.getData();
            if (encodedUri != null) {
                if ("open".equalsIgnoreCase(encodedUri.getHost())) {
                    articleUrl = encodedUri.getQuery() != null ? encodedUri.getQuery().substring(4) : null; // Pop "url="
                } else {
                    // Any other host passes the whole URI through as the article URL.
                    articleUrl = encodedUri.toString();
                }
            }
        } if (bottomNavigation == null){
            bottomNavigation = findViewById(R.id.bottom_navigation);
        }
        // Only a resolved URL changes state: tab 0 is selected and the URL is stored in the field;
        // this method does not open it.
        if (articleUrl != null) {
            clickFromPushOrUrl = true;
            isDeeplink = true;
            bottomNavigation.setCurrentItem(0);
            this.articleUrl = articleUrl;
        }
    }

    @Override
    protected void onDestroy() {
        // Batch is told about destruction only when it is the configured push provider.
        if( MainApplication._pushProvider == MainApplication.PUSH_PROVIDER_BATCHCOM){
            Batch.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the androidx splash screen library requires.
        SplashScreen.installSplashScreen( this);
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        MainApplication.log(TAG, "onCreate");
        initSifo();

        // Switches from the splash theme to the app theme before setContentView, so the layout
        // inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // makeStatusBarTransparent below sets the system UI visibility again, replacing this value
        // with light status bar plus layout fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        makeStatusBarTransparent();
        // Setup toolbar
        checkForUpdates();
        initUI();
        setupRating();
        // Runs after initUI so bottomNavigation exists when handlePayload selects tab 0.
        handlePayload();

        // Request permissions
        Batch.Push.requestNotificationPermission(getApplicationContext());

    }

    /***
     * The bottom bar in the UI
     */
    private void initUI() {

        // The adapter must exist before setupToolbarAndFragments, because buildToolbar adds the
        // tab fragments to it; the pager receives the adapter only after that.
        bottomNavigation = findViewById(R.id.bottom_navigation);
        viewPager = findViewById(R.id.view_pager);
        adapter = new ADPViewPagerAdapter(getSupportFragmentManager());

        this.setupToolbarAndFragments();

        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#000000"));

        // Disable the elevation
        bottomNavigation.setUseElevation(false);
        bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        bottomNavigation.setInactiveColor(Color.parseColor("#C4C4C4"));
        bottomNavigation.setColoredModeColors(Color.WHITE, Color.parseColor("#C4C4C4"));
        bottomNavigation.setTranslucentNavigationEnabled(false);

        bottomNavigation.setBehaviorTranslationEnabled(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the active tab unwinds one step: first currentFragment's child stack is
                // popped, then the stack of the fragment at the current tab index, and only when
                // both are empty is the page reloaded. With one article open, one tap closes the
                // article and a second tap reloads the tab page.
                if (currentFragment == null) {
                    currentFragment = adapter.getCurrentFragment();
                }

                //if user taps on the active menu item
                if (wasSelected) {
                    if (currentFragment != null) {
                        FragmentManager fm = currentFragment.getChildFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStack();
                        } else {
                            //otherwise pop the tab's own fragment or reload it
                            currentFragment = getSupportFragmentManager().getFragments().get(bottomNavigation.getCurrentItem());
                            if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                currentFragment.getChildFragmentManager().popBackStack();
                            } else {
                                if (currentFragment instanceof ADPWebViewFragment) {
                                    ((ADPWebViewFragment) currentFragment).load();
                                }
                            }
                        }
                    }
                    return true;
                }

                // Before switching away, one article entry is popped from the fragment being left.
                if (currentFragment instanceof ADPWebViewFragment) {
                        FragmentManager fm = currentFragment.getChildFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStack();
                        } else {
                            currentFragment = getSupportFragmentManager().getFragments().get(bottomNavigation.getCurrentItem());
                            if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                currentFragment.getChildFragmentManager().popBackStack();
                            }
                        }
                    }
                    // false switches pages instantly without a scroll animation.
                    viewPager.setCurrentItem(position, false);
                    // When no fragment was known, the switch happens but willBeDisplayed is not
                    // called.
                    if (currentFragment == null) {
                        return true;
                    }
                    // After the switch the adapter's current fragment is the newly shown tab,
                    // which is told it is being displayed.
                    currentFragment = adapter.getCurrentFragment();

                    if (currentFragment instanceof ADPWebViewFragment) {
                        ((ADPWebViewFragment) currentFragment).willBeDisplayed();
                    }
                // Returning true lets the bar accept the selection.
                return true;
            }
        });
        // Keeps up to four pages on each side of the current one alive, so tab web views keep
        // their state when switching.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        currentFragment = adapter.getCurrentFragment();
    }

    /***
     * Creates the bottombar from a string containing it formated as a json
     * @param config the json string
     */
    private void buildToolbar(String config) {
        try {

            IconicsDrawable icon = new IconicsDrawable(this).icon("slm-icon-stamp-hem").color(IconicsColor.colorInt(Color.WHITE)).size(IconicsSize.dp(10));
            MainApplication.log("font", icon.getPlainIcon());
            AHBottomNavigationItem startItem = new AHBottomNavigationItem("Start", icon);
            this.bottomNavigationItems.add(startItem);
            this.adapter.addFragment(0, ADPWebViewFragment.newInstance(0, MainApplication.homeUrl, "start", false));
            JSONArray items = new JSONArray(config);
            for (int i = 0; i < items.length(); i++) {
                JSONObject toolbarItemJSON = items.getJSONObject(i);
                IconicsDrawable itemIcon = new IconicsDrawable(this).icon("slm-" + toolbarItemJSON.getString("icon")).color(IconicsColor.colorInt(Color.WHITE)).size(IconicsSize.dp(10));

                AHBottomNavigationItem toolbarItem = new AHBottomNavigationItem(toolbarItemJSON.getString("title"), itemIcon, Color.WHITE);

                this.bottomNavigationItems.add(toolbarItem);
                if( toolbarItemJSON.getString("url").startsWith("http") ) {
                    this.adapter.addFragment(i + 1, ADPWebViewFragment.newInstance(i + 1, toolbarItemJSON.getString("url"), toolbarItemJSON.getString("name"), false));
                }
            }
        } catch (
                JSONException e) {
            // Only parse and key errors are caught here; the items added before the failure remain
            // in the list.
            MainApplication.log("toolbar-config", e.getMessage());
        }
        // A malformed config still shows the items read before the failure.
        bottomNavigation.addItems(bottomNavigationItems);
    }

    /**
     * Points into the app's internal files directory, the same place openFileOutput writes in
     * setupToolbarAndFragments.
     */
    private String getFilePath(String fileName) {
        return (getFilesDir() + "/" + fileName);
    }

    /***
     * Fetches the toolbar config from the configured configUrl
     */
    private void checkForUpdates() {
        MainApplication.log(TAG, "Checking for updates");
        // The task is given this activity along with configUrl.
        GetToolbarConfigTask getToolbarConfigTask = new GetToolbarConfigTask(this);
        getToolbarConfigTask.execute(this.configUrl);
    }

    /***
     * Display or hide a notification badge on a tab
     * @param tag tag for which fragment to send the notification badge to
     * @param visible should the badge be visible.
     */
    public void setBadgeForTab(String tag , Boolean visible){
        // Nothing happens when the state is unchanged. An unknown tag gives index -1, so no badge
        // is set, but the remembered state still changes.
        if(this.notificationVisible != visible){
            int index = adapter.getIndexOfFragment(tag);
            if(index > -1){
                AHNotification notification = new AHNotification.Builder()
                        .setText(visible ? "0" : null)
                        .setBackgroundColor(Color.RED)
                        .setTextColor(Color.RED)
                        .build();

                // The badge is attached to the tab at the fragment's adapter index.
                bottomNavigation.setNotification(notification, index);
            }
            this.notificationVisible = visible;
        }
    }

    /***
     * hides the bottombar for fullscreen
     * @param visible true if visible, false in fullscreen video
     */
    public void toggleBottomBar(boolean visible) {
        // Visible restores the bar, pads the pager by 56dp so content clears the bar, leaves
        // fullscreen and re-locks portrait if portrait_only. Hidden removes the padding, goes
        // fullscreen and allows user rotation, e.g. for fullscreen video.
        if (currentFragment == null) currentFragment = adapter.getCurrentFragment();
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();

        if (visible) {
            if (bottomNavigation != null) {
                bottomNavigation.restoreBottomNavigation();
                // At density 2.0, 56dp becomes 112px of bottom padding.
                viewPager.setPadding(0, 0, 0, pxFromDp(56f));
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                ((ADPWebViewFragment)this.currentFragment).toggleBackButton(true);
            }
        } else {
            if (bottomNavigation != null) {
                bottomNavigation.hideBottomNavigation();
                viewPager.setPadding(0, 0, 0, 0);
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                ((ADPWebViewFragment)this.currentFragment).toggleBackButton(false);
            }
        }
        // Flag changes on attrs take effect only once written back here.
        this.getWindow().setAttributes(attrs);
    }

    /***
     * Converts float to int by multiplying the density of the screen to the float and rounding.
     * @param dp - value
     * @return the converted value
     */
    public int pxFromDp(final Float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 56dp at density 1.34 is 75.04
        // + 0.5 = 75.54, giving 75.
        return (int) (dp * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    /***
     * Read json file and setup build setup toolbar and fragments
     */
    private void setupToolbarAndFragments() {
        // The saved file is used unless forceLoadConfig is set. Otherwise the bundled asset is
        // read, written to internal storage so later launches find it, and used. Any exception is
        // logged, and if it happens before buildToolbar no tabs are built.
        MainApplication.log("toolbar-config", "Setting up toolbar");

        AssetManager assetManager = this.getAssets();
        InputStream iS;
        byte[] buffer;
        File toolbar = new File(getFilePath("toolbar_config.json"));
        try {

            if (toolbar.exists() && !this.forceLoadConfig) {
                FileInputStream fIS = new FileInputStream(new File(getFilePath("toolbar_config.json")));
                // The whole file is read into a buffer in a single read call.
                buffer = new byte[fIS.available()];

                fIS.read(buffer);
                fIS.close();

                // The bytes are decoded with the platform default charset.
                String config = new String(buffer);
                this.buildToolbar(config);
            } else {
                iS = assetManager.open("toolbar_config.json");
                buffer = new byte[iS.available()];
                iS.read(buffer);
                iS.close();
                // MODE_PRIVATE replaces any existing saved copy with the asset contents.
                FileOutputStream file = openFileOutput("toolbar_config.json", Context.MODE_PRIVATE);
                file.write(buffer);
                file.close();
                MainApplication.log("MainActivity", "Saving default toolbar");
                String config = new String(buffer);
                this.buildToolbar(config);
            }

        } catch (Exception e) {
            MainApplication.log("MainActivity", "Failed reading config, msg: " + e.getMessage() + "stacktrace: " + e.getStackTrace() + " , cause: " + e.getCause());
        }
    }

    /***
     * Handle back button (should load previous page)
     */
    @Override
    public void onBackPressed() {
        // A hidden bar, e.g. during fullscreen video, is restored before the back navigation
        // below.
        if (bottomNavigation.isHidden()) {
            this.toggleBottomBar(true);
        }
        // Falls back to the adapter's current fragment, or the first fragment if there is no
        // adapter.
        if (currentFragment == null) {
            if( adapter != null ) {
                currentFragment = adapter.getCurrentFragment();
            }else{
                currentFragment = getSupportFragmentManager().getFragments().get(0);
            }

        }
        // Order: pop currentFragment's stack, else the current tab's stack, else go to tab 0, and
        // only on tab 0 with nothing to pop close via super. From tab 2 with no articles, one back
        // press shows Start and the next exits.
        if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            currentFragment.getChildFragmentManager().popBackStack();
        } else {
            currentFragment = getSupportFragmentManager().getFragments().get(bottomNavigation.getCurrentItem());
            if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                currentFragment.getChildFragmentManager().popBackStack();
            } else {
                //if not first page of first page.. go to first page... else call super to close app
                if (bottomNavigation.getCurrentItem() != 0) {
                    bottomNavigation.setCurrentItem(0);
                } else {
                    super.onBackPressed();
                }
            }
        }
        // Whichever fragment currentFragment ends on is refreshed once if it was marked
        // shouldReset, and the mark is cleared.
        if(((ADPWebViewFragment)currentFragment).shouldReset) {
            ((ADPWebViewFragment)currentFragment).refresh();
            ((ADPWebViewFragment)currentFragment).shouldReset = false;
        }
    }

    public void showArticle(String url, boolean inBottomBar) {
        if (this.currentFragment == null ){
            if (adapter != null) {
                this.currentFragment = adapter.getCurrentFragment();
            } else {
                this.currentFragment = getSupportFragmentManager().getFragments().get(0);
            }
        }
        if (this.currentFragment != null ) {
            if (!(this.currentFragment instanceof ADPWebViewFragment)) {
                if( bottomNavigation == null ){
                    bottomNavigation = findViewById(R.id.bottom_navigation);
                }
                bottomNavigation.setCurrentItem(0);
            } else if (!url.startsWith("http")) {
                String currentUrl = ((ADPWebViewFragment) currentFragment).getCurrentUrl();
                if (currentUrl != null) {
                    Uri uri = Uri.parse(currentUrl);
                    url = "https://" + uri.getHost() + url;
                }
            }
        }
        FragmentTransaction fragmentTransaction;

        // The article goes into the activity's fragment manager only when no fragment is known;
        // otherwise it goes into currentFragment's child manager.
        if( this.currentFragment == null ){
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        }else{
            fragmentTransaction = currentFragment.getChildFragmentManager().beginTransaction();
        }

        // nextInt(990) + 10 gives an id from 10 to 999.
        Fragment fragment = ADPWebViewFragment.newInstance(new Random().nextInt(1000 - 10) + 10,url, "article", inBottomBar);
        // Arguments are enter, exit, pop-enter and pop-exit animations, so articles slide one way
        // when opened and the other way when popped.
        fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_in_left,
                R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_in_right,
                R.anim.fragment_slide_out_right);
        fragmentTransaction.add(R.id.root_frame, fragment);
        fragmentTransaction.setReorderingAllowed(true);
        // The first entry on an empty stack is named "first", so selectTab can clear every stacked
        // article with one inclusive pop.
        if ((this.currentFragment == null ? getSupportFragmentManager() : currentFragment.getChildFragmentManager()).getBackStackEntryCount() == 0) {
            fragmentTransaction.addToBackStack("first");
        } else {
            fragmentTransaction.addToBackStack(null);
        }
        // Allows the commit even after the activity state is saved, at the risk of the transaction
        // not surviving a restore.
        fragmentTransaction.commitAllowingStateLoss();

        // The next showArticle pushes into this article's child manager.
        this.currentFragment = fragment;
    }

    /***
     * Select a specific tab and pop past tab
     * @param index tab index
     */
    public void selectTab(int index){
        // Looked up lazily for calls made before initUI.
        if( this.bottomNavigation == null ){
            this.bottomNavigation = findViewById(R.id.bottom_navigation);
        }

        if( this.bottomNavigation != null && this.bottomNavigation.getCurrentItem() != index ) {
            this.bottomNavigation.setCurrentItem(index);
        }
        // The tab fragment is taken by index from the support fragment manager's list.
        currentFragment = getSupportFragmentManager().getFragments().get(index);
        if( currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            if (currentFragment != null) {
                // Pops up to and including the "first" entry, removing every article opened on
                // this tab.
                currentFragment.getChildFragmentManager().popBackStack("first", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        if( currentFragment instanceof ADPWebViewFragment){
            ((ADPWebViewFragment) currentFragment).refresh();
        }
    }

    /**
     * Delegates the refresh of the tab fragments to the adapter.
     */
    public void update(){
        adapter.updateFragment();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Opening from a link never triggers the elapsed-time refresh.
        if( this.isDeeplink ){
            pauseTime = 0;
            this.isDeeplink = false;
        }
        if (pauseTime != 0) {
            // Paused 5 hours gives 18,000,000 ms, i.e. 300 minutes, which is at least 240, so the
            // tabs are updated.
            int now = (int) new Date().getTime();
            now = Math.abs(now - pauseTime);
            // Calculate last time in minutes
            now = now / 1000 / 60; // millisec / 1000 (sec) / 60 (min)

            if (now >= refreshTime) {
                this.refreshAndReset = true;
                this.update();
            }
        }
        // Cleared so the elapsed check runs once per pause.
        pauseTime = 0;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause moment and clears both flags for the next session.
        pauseTime = (int) new Date().getTime();
        this.refreshAndReset = this.clickFromPushOrUrl = false;
    }

    /**
     * Reads the "sifo" object from the app config; analytics starts only when both cpid and
     * applicationName are present, with panelist-only tracking, logging off and web-view mode on.
     */
    private void initSifo(){
        Object obj = MainApplication.getObjectFromJSONObject("sifo", null);
        if( obj != null){
            String cpid = (String) MainApplication.getObjectFromJSONObject("cpid", (JSONObject)obj);
            String application = (String) MainApplication.getObjectFromJSONObject("applicationName", (JSONObject)obj);
            boolean logging = false;
            boolean isWebViewBased = true;
            if( cpid != null && application != null ) {
                TSMobileAnalytics.createInstance(this, new TSMobileAnalytics.Builder()
                        .setCpId(cpid)
                        .setApplicationName(application)
                        .setPanelistTrackingOnly(true)
                        .setLogPrintsActivated(logging)
                        .setIsWebViewBased(isWebViewBased)
                        .build());
            }
        }else{
            MainApplication.log("MainActivity", "no sifo");
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to apply. Layout
     * fullscreen lets content draw under the status bar, and the light flag requests dark status
     * icons.
     */
    public void makeStatusBarTransparent() {
        WindowManager.LayoutParams attrs = getWindow()
                .getAttributes();
        View decorView = getWindow().getDecorView();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        attrs.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        int vis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(vis);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Only views whose layout params carry margins are changed; the top margin is set and the
     * left, right and bottom margins are zeroed.
     */
    public void setMarginTop( View view , int marginTop) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, marginTop, 0, 0);
        }
    }
    /***
     * Setup rating feature
     */
    private void setupRating(){

        // Settings: no day wait, three launches, a 30-day remind delay, and at most three dialogs
        // per 365 days; monitor() records this launch.
        AppRate.with(this)
                .setTimeToWait(Time.DAY, (short) 0)
                .setLaunchTimes((byte) 3)
                .setRemindTimeToWait(Time.DAY, (short) 30)
                .setRemindLaunchesNumber((byte) 0)
                .setSelectedAppLaunches((byte) 1)
                .setShowLaterButton(true)
                .set365DayPeriodMaxNumberDialogLaunchTimes((short) 3)
                .setVersionCodeCheck(false)
                .setVersionNameCheck(false)
                .setDebug(false)
                .monitor();

        // Only show the dialog for Google Play when Play services are not missing
        if(AppRate.with(this).getStoreType() == StoreType.GOOGLEPLAY
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING){
            // Shows the dialog only when AppRate's own launch and time conditions are met.
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }
}
