// Stand-in for the Kantar Sifo audience measurement SDK (TSMobileAnalytics), not the real SDK: it
// keeps the values it is given and logs the tags it is asked to send; nothing is sent anywhere.
package se.kantarsifo.mobileanalytics.framework;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Builder collects the settings, build() copies them into an instance whose fields cannot change,
 * and createInstance stores that instance as the shared one that getInstance returns (null until
 * createInstance runs) and logs its settings; the Context argument is not used.
 */
public class TSMobileAnalytics {
    private static final String TAG = "TSMobileAnalytics";
    private static TSMobileAnalytics instance;

    private final String cpId;
    private final String applicationName;
    private final boolean panelistTrackingOnly;
    private final boolean logPrintsActivated;
    private final boolean isWebViewBased;

    private TSMobileAnalytics(Builder builder) {
        cpId = builder.cpId;
        applicationName = builder.applicationName;
        panelistTrackingOnly = builder.panelistTrackingOnly;
        logPrintsActivated = builder.logPrintsActivated;
        isWebViewBased = builder.isWebViewBased;
    }

    public static TSMobileAnalytics createInstance(Context context, TSMobileAnalytics analytics) {
        instance = analytics;
        Log.i(TAG, "createInstance cpId=" + analytics.cpId + " applicationName=" + analytics.applicationName
                + " panelistTrackingOnly=" + analytics.panelistTrackingOnly + " logPrints=" + analytics.logPrintsActivated
                + " webViewBased=" + analytics.isWebViewBased);
        return instance;
    }

    public static TSMobileAnalytics getInstance() {
        return instance;
    }

    /** Lets the web view keep the measurement's third-party cookies. */
    public void activateCookies(WebView webView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        Log.i(TAG, "activateCookies");
    }

    public void sendTag(String category) {
        Log.i(TAG, "sendTag " + category);
    }

    public static class Builder {
        private String cpId;
        private String applicationName;
        private boolean panelistTrackingOnly;
        private boolean logPrintsActivated;
        private boolean isWebViewBased;

        public Builder setCpId(String cpId) {
            this.cpId = cpId;
            return this;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setPanelistTrackingOnly(boolean panelistTrackingOnly) {
            this.panelistTrackingOnly = panelistTrackingOnly;
            return this;
        }

        public Builder setLogPrintsActivated(boolean logPrintsActivated) {
            this.logPrintsActivated = logPrintsActivated;
            return this;
        }

        public Builder setIsWebViewBased(boolean isWebViewBased) {
            this.isWebViewBased = isWebViewBased;
            return this;
        }

        public TSMobileAnalytics build() {
            return new TSMobileAnalytics(this);
        }
    }
}
