/*
 * Shows one web page inside MainActivity, either as a tab or as an article screen, and ties that
 * page to native screens. The web view is set up with JavaScript, cookies, zoom and a JavaScript
 * bridge. Its url loads when the fragment is first displayed, or already at creation for id 0 and
 * for articles. shouldOverrideUrlLoading routes each clicked link: some go to native intents,
 * own-domain articles open through MainActivity, and other sites open in a Custom Tab. After an
 * own-domain page finishes, injected scripts pull out video ids to open PlayerFragment and sync
 * followed tags into preferences. The _loaded and loggedIn fields, together with MainActivity's
 * refreshAndReset flag, decide in updateFragment when the page reloads.
 */
package garsatix.com.gp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.kantarsifo.mobileanalytics.framework.TSMobileAnalytics;

/**
 * Implements UpdateableFragment so MainActivity can pass reset or login-change notices through
 * updateFragment.
 */
public class ADPWebViewFragment extends Fragment implements UpdateableFragment
{
    private static final String TAG = "ADPWebViewFragment";
    /**
     * Read from the arguments in onCreate. Value 0 makes the page load during initWebViewSettings,
     * and in onResume it makes this fragment open the activity's pending articleUrl.
     */
    private int id;
    /**
     * Comes from the "url" argument. onCreateView calls Uri.parse and contains on it, so it must
     * be set before the view is created.
     */
    public String url;
    /**
     * The names "article", "start" and "follow" each change behaviour: back button visibility, the
     * analytics tag and the badge reset.
     */
    public String name;
    private WebView _webView;
    /**
     * The login state recorded the last time updateFragment reloaded the page. It is compared with
     * MainApplication.UserLoggedIn to detect a change.
     */
    public boolean loggedIn;
    private FrameLayout _frameLayout;
    /**
     * The full-screen video view from onShowCustomView. It is null whenever no video is shown, and
     * finishVideoView uses that as its guard.
     */
    private View _customView;
    private Button _backButton;
    /**
     * Set by load(). It stops willBeDisplayed from loading twice and lets updateFragment act only
     * on pages that were loaded at least once.
     */
    private boolean _loaded;
    private CustomSwipeToRefresh _webviewWrapper;
    /**
     * Must be told through onCustomViewHidden when the video view is removed, so the page leaves
     * its own full-screen state.
     */
    private WebChromeClient.CustomViewCallback _customCallback;
    private ADPWebChromeClient _webViewChromeClient;
    /**
     * Set to true in updateFragment when a reset is allowed; nothing in this class sets it back to
     * false.
     */
    public boolean shouldReset;
    /**
     * If loadInSame is set, the fragment has been called from another webview fragment that expects the new url to load in the same window.
     */
    private boolean loadInSame;
    /**
     * Script that reads the src of the first iframe inside each embed container found by class,
     * removes those containers from the page and returns the srcs as an array. evaluateJavascript
     * hands that array to the callback as JSON.
     */
    private String oldVideojs = "(function() { " +
            "let videos = []; " +
            "let elements = document.getElementsByClassName('ixrilio-embed-container');" +
            "let srcs = [...elements];" +
            " srcs.forEach(element => {" +
            "videos.push(element.getElementsByTagName('iframe')[0].src); " +
            "element.remove();" +
            "}); " +
            "return videos; " +
            "})();";
    /**
     * Script that takes the first element whose id starts with "video_", returns its data-media-id
     * and data-player-id and removes it. If no element matches, the script fails and the
     * callback's JSON parsing ends in its catch block.
     */
    private String videojs = "(function() { " +
            "let video = []; " +
            "let element = document.querySelector(\"[id^='video_']\"); " +
            "video.push(element.getAttribute('data-media-id')); " +
            "video.push(element.getAttribute('data-player-id')); " +
            "element.remove(); " +
            "return video; " +
            "})();";

    //Creating basic auth variables
    private final String USERNAME = "<AUTH_USERNAME>";
    private final String PASSWORD = "<AUTH_PASSWORD>";

    // Empty constructor
    public ADPWebViewFragment ()
    {
    }

    //Store window name
    public ADPWebViewFragment (String name) {
        // The name is kept only in this field, not in the arguments Bundle, so an instance rebuilt
        // through the empty constructor has a null name.
        this.name = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // newInstance always sets the arguments. Without them, id stays 0 and url stays null.
        if (getArguments() != null)
        {
            id = getArguments().getInt("id");
            url = getArguments().getString("url");
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the web view's child views and destroys it when the fragment leaves its
        // activity.
        _webView.removeAllViews();
        _webView.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.webview_fragment, container, false);
        view.findViewById(R.id.loading_frame).setFitsSystemWindows(false);
        // The top padding equals getStatusBarHeight(), which is 0 when hasOnScreenSystemBar()
        // reports a bar, so the loading frame then starts at the top.
        view.findViewById(R.id.loading_frame).setPadding(0,getStatusBarHeight(),0,0);
        _webView = view.findViewById(R.id.webview);
        _webviewWrapper = view.findViewById(R.id.webviewWrapper);
        _backButton = view.findViewById(R.id.backButton);
        int buttonColor;
        // Chooses the back button colour from the url's host: white when the host ends with the
        // checked partner suffix, black otherwise. A url without a host gives a null domain and so
        // black.
        Uri baseUri = Uri.parse(url);
        String domain = baseUri.getHost();
        if (domain != null && domain.endsWith ("ifragasatt.se")) {
            buttonColor = 0xffffffff;
        } else {
            buttonColor = 0xff000000;
        }
        // Only urls containing "-1." get the arrow icon, colour and label. Other urls keep the
        // layout's default button look.
        if (url.contains("-1.")) {
            IconicsDrawable backbutton = new IconicsDrawable(getActivity())
                    .icon("slm-icon-arrow-1-left")
                    .color(IconicsColor.colorInt(buttonColor))
                    .size(IconicsSize.dp(20));
            _backButton.setCompoundDrawables(backbutton,null,null,null);
            _backButton.setTextColor(buttonColor);
            _backButton.setText("Tillbaka");
        }
        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The button does the same as the system back key: the activity's back handling.
                getActivity().onBackPressed();
            }
        });

        _frameLayout = view.findViewById(R.id.video);

        _webviewWrapper.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is cleared at once, because the reload itself is the visible
                // feedback. onPageStarted clears it again for every new page.
                _webviewWrapper.setRefreshing(false);
                _webView.reload();
            }
        });
        // The analytics instance can be null when it was not set up. When present, its cookies are
        // attached to this web view, and the "start" tab also sends a tag.
        if (TSMobileAnalytics.getInstance() != null) {
            TSMobileAnalytics.getInstance().activateCookies(_webView);
            if (name != null && name.equalsIgnoreCase("start")) {
                TSMobileAnalytics.getInstance().sendTag("native");
            }
        }

        // Must run after _webView, _backButton and _webviewWrapper are assigned. For id 0 and
        // articles it already calls refresh(), which loads through _webView and fires callbacks
        // that use _webviewWrapper.
        initWebViewSettings();


        // The back button is shown only for "article". A null name leaves the layout's default,
        // and onResume applies the same rule again.
        if (name != null) {
            if (name.equalsIgnoreCase("article")) {
                _backButton.setVisibility(View.VISIBLE);
            } else {
                _backButton.setVisibility(View.GONE);
            }
        }

        // Restores the web view's back/forward history when the fragment is rebuilt with saved
        // state.
        if(savedInstanceState != null){
            _webView.restoreState(savedInstanceState);
        }

        return view;
    }

    /**
     * id and url go into the arguments, while name and loadInSame are plain fields set on the new
     * instance.
     */
    public static ADPWebViewFragment newInstance(int id, String url, String name, boolean loadInSame)
    {
        //Message from fragment that fragment has been called from another webview fragment that expects the new url to load in the same window.
        ADPWebViewFragment fragment = new ADPWebViewFragment(name);
        fragment.loadInSame = loadInSame;
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always loads the fragment's own url from the start, not the page currently shown, then
     * scrolls to the top and marks the fragment as loaded.
     */
    public void load() {
        _webView.loadUrl(url);
        _webView.scrollTo(0,0);
        _loaded = true;
    }

        /**
         * urlFragment is checked, not name. When the activity's refreshAndReset is set, a loaded
         * page that is not "article" or "nyhetsshowen" is only marked with shouldReset. Otherwise
         * a changed login state reloads it. Example: loggedIn false, UserLoggedIn true, name
         * "start", _loaded true: refresh() runs, loggedIn becomes true and the activity flag is
         * cleared, so the next call does nothing. The cast needs the fragment to be attached to
         * MainActivity.
         */
        @Override
        public void updateFragment(String urlFragment) {
            //Message from MainActivity, determine of the reset should be blocked or not.
            MainActivity act = (MainActivity)getActivity();
            if (act.refreshAndReset) {
                if (!"article".equals(urlFragment) && !"nyhetsshowen".equals(urlFragment)) {
                    //Check if page has loaded
                    if (_loaded) {
                        shouldReset = true;
                    }
                }
            } else {
                if (loggedIn != MainApplication.UserLoggedIn) {
                    if (name != null && !"article".equals(urlFragment) && !"nyhetsshowen".equals(urlFragment)) {
                        if (_loaded) {
                            refresh();
                            loggedIn = MainApplication.UserLoggedIn;
                            act.refreshAndReset = false;
                        }
                    }
                }
            }
    }

    public String getCurrentUrl() {
        // Returns the web view's current url, which can be null before anything has loaded.
        return this._webView.getUrl();
    }

    public void refresh ()
    {
        Log.d ("RESET", "refreshing " + name);
        // A refresh is a full load() of the fragment's url, not a reload of the page currently
        // shown.
        load();
    }

    public void toggleBackButton(boolean forward) {
        if (forward) {
            this._backButton.setVisibility(View.VISIBLE);
        } else {
            this._backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the fragment is active
     */
    public void willBeDisplayed() {
        // Displaying the "follow" tab clears that tab's badge in MainActivity.
        if (this.name != null && this.name.equalsIgnoreCase("follow")) {
            MainActivity act = (MainActivity) this.getActivity();
            act.setBadgeForTab("follow", false);
        }
        // Tabs other than id 0 and articles load their page lazily, on the first display only.
        if (!this._loaded) {
            this.load();
            this._loaded = true;
        }
    }

    /**
     * Called when fragment is hidden
     */
    public void willBeHidden() {

    }

    /**
     * Looks up the platform dimension "status_bar_height" in pixels. It returns 0 when the
     * resource is missing or when hasOnScreenSystemBar() is true.
     */
    public int getStatusBarHeight() {
        int result = 0;

        if (!hasOnScreenSystemBar()) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    private boolean hasOnScreenSystemBar(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rawDisplayHeight = 0;
        try {
            // Calls Display.getRawHeight through reflection. If that fails, the raw height stays
            // 0, the difference is negative and the method returns false.
            Method method = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) method.invoke(display);
        } catch (Exception ex) {
        }

        // Returns true when the raw height is larger than the usable height. Example: raw 1920 and
        // usable 1794 differ by 126, so it returns true.
        return rawDisplayHeight - display.getHeight() > 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        // Pages can call the AppJavaScriptProxy methods through window.androidAppProxy.
        _webView.addJavascriptInterface(new AppJavaScriptProxy(getActivity()), "androidAppProxy");
        _webViewChromeClient = new ADPWebChromeClient();
        _webView.setWebChromeClient(_webViewChromeClient);
        _webView.setWebViewClient(new ADPWebViewClient());
        final WebSettings webSettings = _webView.getSettings();
        // Appends the app's suffix to the default user agent, so the server can tell that requests
        // come from the app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + MainApplication.userAgentString);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        // With this mode, an https page never loads http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        _webView.setScrollBarStyle(0);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Handles the back key here. When the web view has history, back goes one page back;
        // otherwise the activity handles back. Every non-down event returns true and is consumed.
        // Other keys on key-down return false, so the web view handles them as usual.
        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        if( _webView.canGoBack() )
                        {
                            _webView.goBack();
                        }
                        else
                        {
                            getActivity().onBackPressed();
                        }
                        return true;
                    }
                }
                else
                {
                    return true;
                }

                return false;
            }
        });

        webSettings.setDomStorageEnabled(true);
        // DOM storage is enabled again here and the web database is switched on. Cookies are
        // accepted globally, and third-party cookies are accepted for this web view.
        webSettings.setDatabaseEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(_webView, true);

        //Articles and start should load at creation
        if (id == 0 || (name != null && name.equalsIgnoreCase("article"))) {
            // Loads right away at creation instead of waiting for willBeDisplayed. load() also
            // sets _loaded, so the first display does not load a second time.
            refresh();
        }
    }

    /**
     * Handles HTML5 full-screen video. It also listens for MediaPlayer completion, so a finished
     * VideoView closes the full-screen state.
     */
    private class ADPWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // When a page closes its own window, the fragment treats it like a back press.
            getActivity().onBackPressed();
        }
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            MainApplication.log("onShowCustomView", "onShowCustomView fired, view: " + view.getClass().getName());
            // Keeps the view and the callback so that finishVideoView can later remove the view
            // and notify the web view.
            _customView = view;
            _customCallback = callback;
            _frameLayout.addView(view);
            // The custom view is cast to FrameLayout. Only when its focused child is a VideoView
            // does the completion listener get attached.
            FrameLayout frame = (FrameLayout) view;
            MainApplication.log("class", frame.getFocusedChild() != null ? frame.getFocusedChild().getClass().getName() : "no focused child");
            if (frame.getFocusedChild() instanceof VideoView) {
                VideoView video = (VideoView) frame.getFocusedChild();
                video.setOnCompletionListener(this);

            }

            // Hides the web page and the bottom bar, goes full screen with orientation left to the
            // user, and shows the video frame on top.
            _webView.setVisibility(View.GONE);
            ((MainActivity)getActivity()).toggleBottomBar(false);
            toggleFullScreen(true);
            _frameLayout.setVisibility(View.VISIBLE);
            _frameLayout.bringToFront();
        }

        @Override
        public void onHideCustomView()
        {
            MainApplication.log("onHideCustomView", "onHideCustomView fired");
            finishVideoView();
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            MainApplication.log("Media", "onCompletion");

            finishVideoView();
        }

        /**
         * Both onHideCustomView and onCompletion can call this. The null check, together with
         * clearing _customView, makes a second call return at once.
         */
        public void finishVideoView ()
        {
            if (_customView == null)
                return;

            _customView.setVisibility(View.GONE);
            _frameLayout.setVisibility(View.GONE);
            _frameLayout.removeView (_customView);
            _customView = null;
            // Tells the web view that the custom view is gone, so the page can leave its own
            // full-screen state.
            _customCallback.onCustomViewHidden();
            ((MainActivity)getActivity()).toggleBottomBar(true);
            // Leaving full screen also locks the activity back to portrait.
            toggleFullScreen(false);
            _webView.setVisibility(View.VISIBLE);
            _webView.bringToFront();
        }
    }

    private class ADPWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every new page clears the spinner. Swipe-to-refresh is re-enabled for any url
            // outside the excluded host, so the disabled state does not carry over to later pages.
            _webviewWrapper.setRefreshing(false);
            if (url.contains(".e-magin.se")) {
                //Disable swipe to refresh on e-magin pages
                _webviewWrapper.setEnabled(false);
            } else {
                _webviewWrapper.setEnabled(true);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished (WebView view, String url)
        {
            super.onPageFinished(view, url);

            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            MainApplication.log(TAG, "Finished loading " + url);

            // Runs on every finished page of any domain. It calls window.setIsApp only when the
            // page defines it.
            _webView.loadUrl("javascript:if(typeof window.setIsApp == 'function') { window.setIsApp(); };");

            // The video and follow-data scripts run only when the host ends with
            // MainApplication.domain. A url without a host skips them.
            if (domain != null && domain.endsWith (MainApplication.domain)) {
                // On "/nyhetsshowen" pages both video scripts run, and each callback can replace
                // the fragment container with a PlayerFragment.
                if (url.contains("/nyhetsshowen")) {
                    _webView.evaluateJavascript (videojs, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            try {
                                // Example: the result '["m1","p1"]' gives mediaId "m1" and
                                // playerId "p1". '["m1"]' gives playerId "". An empty array leaves
                                // mediaId null, and nothing opens.
                                JSONArray arr = new JSONArray(s);
                                String mediaId = null;
                                String playerId = "";
                                if (arr.length() > 0) {
                                    mediaId = arr.getString(0);

                                    if (arr.length() > 1) {
                                        playerId = arr.getString(1);
                                    }
                                }
                                if (mediaId != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("mediaId", mediaId);
                                    bundle.putString("playerId", playerId);
                                    // Replaces the content of fragment_container_view with a
                                    // PlayerFragment that gets the ids as arguments. If the
                                    // fragment is detached, getActivity() is null and the catch
                                    // block logs the error.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setReorderingAllowed(true)
                                            .replace(R.id.fragment_container_view, PlayerFragment.class, bundle)
                                            .commit();
                                }
                            } catch (Exception e) {
                                Log.e("JSON", "Video parse failed", e);
                            }
                        }
                    });

                    _webView.evaluateJavascript (oldVideojs, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            try {
                                JSONArray arr = new JSONArray(s);
                                String mediaId = null;
                                String playerId = "";
                                if (arr.length() > 0) {
                                    // Reads the query parameters "id" and "pi" from the first
                                    // iframe src. Example: "...?id=42&pi=7" gives mediaId "42" and
                                    // playerId "7". Without id nothing opens, and without pi the
                                    // player id is "".
                                    Uri iframeUri = Uri.parse(arr.getString(0));
                                    mediaId = iframeUri.getQueryParameter("id");
                                    playerId = iframeUri.getQueryParameter("pi");
                                }
                                if (mediaId != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("mediaId", mediaId);
                                    bundle.putString("playerId", playerId != null ? playerId : "");
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setReorderingAllowed(true)
                                            .replace(R.id.fragment_container_view, PlayerFragment.class, bundle)
                                            .commit();
                                }
                            } catch (Exception e) {
                                Log.e("JSON", "Video parse failed", e);
                            }
                        }
                    });
                }

                //Sync follow tags & categories
                String getFollowJson = "javascript:if(headerScripts.isLoggedIn()){JSON.parse(localStorage.getItem('followData'));};";
                // The script returns followData from localStorage only when the page reports a
                // login. Otherwise the result is the string "null" and nothing is synced.
                _webView.evaluateJavascript (getFollowJson, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (!s.equalsIgnoreCase("null")) {
                            try {
                                HashMap<String, String> categories = new HashMap<String, String>();
                                ArrayList<String> tags = new ArrayList<String>();
                                // Each value in the follow object is an array: index 1 is the flag
                                // the code reads as isTag, and index 2 is a name. Only flagged
                                // keys with a UUID-shaped part are kept. Example: key
                                // "x-123e4567-e89b-12d3-a456-426614174000" with [0,true,"Sport"]
                                // maps the UUID to "Sport" and adds that UUID to tags.
                                HashMap<String, Object> obj = getHashMapFromJson(s);
                                Set<String> keys = obj.keySet();
                                for (String key:keys) {
                                    JSONArray arr = new JSONArray(obj.get(key).toString());
                                    boolean isTag = arr.getBoolean(1);
                                    if (isTag) {
                                        String pattern = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
                                        Pattern r = Pattern.compile(pattern);
                                        Matcher m = r.matcher(key);
                                        // find() takes the first UUID-shaped substring anywhere in
                                        // the key. Keys without one are skipped even when they are
                                        // flagged.
                                        if (m.find()) {
                                            categories.put(m.group(0), arr.getString(2));
                                            tags.add(m.group(0));
                                        }
                                    }
                                }
                                // The callback runs asynchronously, so the fragment may already be
                                // detached. In that case nothing is stored.
                                if (getActivity() != null) {
                                    ADPPreferences.setStringMap(getActivity(), "follow_categories", categories);
                                    ArrayList<String> followTags = ADPPreferences.getStringArray(getActivity(), "follow_tags");
                                    if (followTags != null) {
                                        // Both lists are sorted so that order does not matter in
                                        // the comparison. The push service syncs only when the set
                                        // of tags changed or when no list was stored before.
                                        Collections.sort(followTags);
                                        Collections.sort(tags);
                                        if (!followTags.equals(tags)) {
                                            ADPPreferences.setStringArray(getActivity(), "follow_tags", tags);
                                            MainApplication._pushServ.sync(getActivity(), "follow_tags");
                                        }
                                    } else {
                                        ADPPreferences.setStringArray(getActivity(), "follow_tags", tags);
                                        MainApplication._pushServ.sync(getActivity(), "follow_tags");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("JsonTest","Failed parsing JSON ", e);
                            }
                        }
                    }
                });

            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Passes every request through unchanged to the default handling.
                return super.shouldInterceptRequest(view, request);
        }

        /**
         * Returning true means the link was handled outside this web view. Returning false lets
         * the web view load the link itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {

            //We need to open using RTSP
            if (url.contains("rtsp=") || url.startsWith("rtsp://") || url.contains(".mp4"))
            {
                _webView.stopLoading();
                toggleFullScreen(false);
                MainApplication.log("url-overload-rtsp", url);
                if (!url.contains(".mp4")) {
                    url = url.replace("http://", "rtsp://");
                }
                Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (url.contains(".mp4")) {
                    videoIntent.setDataAndType(Uri.parse(url), "video/mp4");
                }
                startActivity(videoIntent);
                MainApplication.log("shouldOverrideUrlLoading", "Found video url, open it and abort loading");
                return true;
            //Try to open email
            } else if (url.startsWith("mailto:"))
            {
                // mailto: links open a mail app through SENDTO, and tel: links open the dialer
                // with the number filled in.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(email);
                return true;
                //Try to dial number
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("intent")) {
                try {
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                        return true;
                    } else {
                        String fallbackUrl = i.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            _webView.loadUrl(fallbackUrl);
                            return true;
                        }

                        i = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + i.getPackage()));
                        if (i.resolveActivity(packageManager) != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                } catch (URISyntaxException e) {

                }
            } else if (url.startsWith ("settings")) {
                // A "view=push" link opens PushSettings. Any other settings link opens Settings.
                if (url.contains("view=push")) {
                    Intent intent = new Intent(getActivity(), PushSettings.class);
                    startActivity(intent);
                } else if (url.contains("view=settings")) {
                    Intent intent = new Intent(getActivity(), Settings.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), Settings.class);
                    startActivity(intent);
                }
                return true;
            } else if (url.startsWith ("share")) {
                // Shares the url and title of the page currently shown, not the clicked link,
                // through a chooser.
                _webView.stopLoading();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, _webView.getUrl());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, _webView.getTitle());
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, "HUR VILL DU DELA?"));
                return true;
            } else {
                // Links without a host skip all domain routing and load in this web view.
                String domain = Uri.parse(url).getHost();

                Uri uri = Uri.parse(url);
                //If we have a normal url
                if (domain != null) {
                    // A fragment opened with loadInSame keeps every link that has a host in this
                    // same web view.
                    if (loadInSame) {
                        return false;
                    }
                    //Within the same domain or a handled partner domain
                    if ( domain.endsWith (MainApplication.domain) || domain.endsWith("plista.com") || domain.endsWith("ifragasatt.se") || domain.endsWith("signicat.com") || domain.endsWith("kundo.se") || domain.endsWith("media-group.example")) {
                        //Article page on the own domain, open it as an article
                        if ( domain.endsWith (MainApplication.domain) && uri.getPath().contains("1.")) {
                            // An own-domain path containing "1." counts as an article. A link
                            // without a query that differs from the current url opens as a new
                            // article through showArticle(url, false). A link with a query, or the
                            // same url, falls through and loads here.
                            if (uri.getQuery() == null)
                            {
                                //Without an original url, continue loading here
                                if (_webView.getOriginalUrl() == null) {
                                    // While the web view has no original url yet, the link loads
                                    // in place, so the article's own first page is not sent back
                                    // to showArticle.
                                    return false;
                                }
                                if( getActivity() != null )
                                {
                                    if (!url.equalsIgnoreCase(getCurrentUrl())) {
                                        ((MainActivity)getActivity()).showArticle(url, false);
                                        return true;
                                    }
                                }

                            }
                        } else if ((domain.equalsIgnoreCase(MainApplication.domain) || domain.equalsIgnoreCase("www." + MainApplication.domain)) && uri.getPath().equalsIgnoreCase("/") && uri.getQuery() == null){
                            if (getActivity() != null) {
                                MainActivity act = (MainActivity) getActivity();
                                act.selectTab(0);
                            }
                            return true;
                        } else if (domain.endsWith("plista.com")) {
                            // Links on the first partner suffix open as an article with false as
                            // the second argument. The later group of partner suffixes passes
                            // true.
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showArticle(url, false);
                            }
                            return true;
                        } else if ( domain.endsWith("ifragasatt.se") || domain.endsWith("signicat.com") || domain.endsWith("kundo.se") || domain.endsWith("media-group.example")) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showArticle(url, true);
                            }
                            return true;
                        } else if (name != null && name.equalsIgnoreCase("article")) {
                            if (!uri.getPath().contains("writer-")) {
                                if (uri.getQuery() == null) {
                                    _backButton.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        }
                        //Other domains, open them in the browser
                    } else if (!domain.endsWith("worldoftulo.com") && !domain.endsWith("payex.com") && !domain.endsWith("publisher-tools.example")) {
                        //If attached to an activity
                        if (getActivity() != null) {
                            //Stop current loading
                            _webView.stopLoading();
                            // Hosts outside the handled list open in a Custom Tab, except the
                            // three excluded suffixes, which load here. If the Custom Tab launch
                            // throws ActivityNotFoundException, a plain VIEW intent is used
                            // instead.
                            if (getActivity() != null) {
                                try {
                                    //Open link in browser
                                    openLinkInBrowser(getActivity(), url);
                                } catch (ActivityNotFoundException e) {
                                    //Fall back to a plain VIEW intent
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            // Every case that was not handled above loads in this web view.
            MainApplication.log("shouldOverrideUrlLoading", "Continue loading: " + url);
            return false;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {

            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

            //Determine domain to use credentials; the app's own go to its own domain only
            if (!host.equals(MainApplication.domain) && !host.endsWith("." + MainApplication.domain)) {
                if (credentials == null || credentials.length != 2) handler.cancel();
            } else if (host.startsWith("dev") || host.startsWith("beta")) {
                handler.proceed(USERNAME, USERNAME);
            } else {
                String[] domainArr = host.split("\\.");
                handler.proceed(USERNAME, domainArr[0]);
            }

            if (credentials != null && credentials.length == 2) {
                handler.proceed(credentials[0], credentials[1]);
            } else {
                MainApplication.log("", "Could not find username/password for domain: " + host + ", with realm = "+realm);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String url)
        {
            super.onReceivedError(webView, errorCode, description, url);
        }
    }

    /**
     * Copies only the top-level keys of the JSON object. Values stay as the JSON library's types,
     * so the caller calls toString() on each one and parses it again. Invalid JSON throws a
     * JSONException to the caller.
     */
    private HashMap<String, Object> getHashMapFromJson (String s) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject jObject = new JSONObject(s);
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();

            map.put(key, jObject.get(key));
        }
        return map;
    }


    /**
     * Lists apps that handle a browsable http VIEW intent and keeps only those that also resolve
     * the Custom Tabs service. The order is the order returned by queryIntentActivities.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction("android.intent.action.VIEW")
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList =
                pm.queryIntentActivities(activityIntent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    /**
     * Open link in a custom tab.
     */
    public static void openLinkInBrowser(Context context, String link){
        // Pins the Custom Tab to the first supporting package found. When there is none, launchUrl
        // leaves the choice to the system. A launch failure reaches the caller, which catches
        // ActivityNotFoundException.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        ArrayList<ResolveInfo> packagesSupportingCustomTabs = getCustomTabsPackages(context);
        if (packagesSupportingCustomTabs != null && !packagesSupportingCustomTabs.isEmpty()) {
            customTabsIntent.intent.setPackage(packagesSupportingCustomTabs.get(0).activityInfo.packageName);

        }
        customTabsIntent.launchUrl(context, Uri.parse(link));
    }


    /**
     * Sets or clears FLAG_FULLSCREEN on the activity window. Full screen lets the user rotate
     * freely, and leaving it locks portrait. This needs an attached activity.
     */
    public void toggleFullScreen( boolean enable )
    {
        final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        if (enable) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getActivity().getWindow().setAttributes(attrs);
    }

    @Override
    public void onResume ()
    {
        // Only the id 0 fragment opens the activity's pending article url. It clears the url
        // before showArticle so that the next resume does not open it again.
        if (id == 0) {
            MainActivity act = (MainActivity) getActivity();
            if (act.articleUrl != "") {
                String articleUrl = act.articleUrl;
                act.articleUrl = "";
                act.showArticle(articleUrl, false);
            }
        }
        super.onResume();
        // Visibility is applied on every resume, because toggleBackButton and article navigation
        // may have changed it in the meantime.
        if (name != null && name.equalsIgnoreCase("article")) {
            _backButton.setVisibility(View.VISIBLE);
        } else {
            _backButton.setVisibility(View.GONE);
        }

        if(_webView != null) {
            // Resumes the web view together with the fragment. onPause pauses it again, which
            // stops extra work such as animations while the page is hidden.
            _webView.onResume();
        }
    }

    @Override
    public void onPause()
    {

        super.onPause();

        if(_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(_webView != null) {
            // Destroys the web view when the fragment itself is destroyed.
            _webView.destroy();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

}
