/*
 * Hosts a WebView that shows bundled HTML pages and lets taps on special links leave the page for
 * other apps. onCreate sets up the view, its settings and its clients, then picks the start page:
 * a navigation extra first, then saved state, then a default from resources. ChromeClient turns
 * page requests for location into Android runtime permission requests, and keeps the callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. PageClient
 * sends each URL to an app by its scheme or lets the WebView load it, and remembers it in lastUrl
 * so a later about:blank can replay it. Page-load state in pageLoading drives the refresh menu
 * item, which may be created before or after a load starts.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html99926 extends MivorioActivity {

    WebView webView;

    MenuItem refreshItem;

    /**
     * -1 means no ad mode has been set yet, so onCreate looks it up from AppInfo only while the
     * value is still -1.
     */
    int adMode = -1;

    private int requestCode = -1;

    /**
     * Set to false here and only ever read. So the sms branch in handleUrl is taken, and the
     * external-link branch is skipped.
     */
    private boolean externalLinkMode = false;

    /**
     * Set by PageClient and read in onCreateOptionsMenu. A load that started before the menu
     * existed can then still show the indicator.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting and ChromeClient's prompt handler. While false,
     * every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for five zoom and viewport settings in onCreate, so pinch zoom and wide-viewport
     * layout are turned on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * The same fine and coarse pair that the rationale dialog requests inline; both go out under
     * request code 1.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ReachabilityChecker reachability = new ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.Html99926_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a value that was already set and queries AppInfo only when none was.
        if (adMode == -1) {
            adMode = AppInfo.getAdMode(this);
        }

        setToolbarTitle(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.Html99926_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable HTML5 DOM Storage
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies need API 21, so older devices keep the
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Instruct CookieManager that third-party cookies are allowed.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, so only
        // pinch gestures zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView. The URL and MIME type go to any app that can
        // view them, and if none exists IntentHelper.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Can't handle this URI; fall back to default handler
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get the navigation page modifier from the intent
        String navigationPage = "";
        // getStringExtra returns null when the extra is missing, and the check below treats null
        // and empty the same way.
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.NAVIGATION_PAGE");

        if (navigationPage != null && !navigationPage.equals("")) {
            String content = "file:///android_asset/Html99926" + navigationPage;
            webView.loadUrl(content);
        } else if (savedInstanceState != null) {
            // Saved state is used only when no navigation extra is present. An extra therefore
            // wins even when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.Html99926_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so history and the current page survive recreation.
        webView.saveState(outState);
    }


    /**
     * Handles storage quota and geolocation prompts for pages in the WebView.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice what the page estimates it needs; for example, an estimated 5 MB gives
            // a quota of 10 MB, whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If permission is already granted then no need to request it again
            if (ContextCompat.checkSelfPermission(Html99926.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html99926.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Grants access without asking again, and the false flag means WebView does not
                // remember the grant.
                callback.invoke(origin, true, false);
                return;
            }

            // Keep the callback for later
            pendingGeoCallback = callback;
            // Only one pending request is kept, so a second prompt before the result arrives
            // replaces the first callback and origin.
            pendingGeoOrigin = origin;

            // Shows an explanation first only when the system says a rationale is due for either
            // permission; otherwise it asks directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html99926.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html99926.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String title = getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.location_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permissions to allow webview, geoloc scripts to find out what's around
                                ActivityCompat.requestPermissions(Html99926.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap denies the page, just
                        // as Cancel does.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Html99926.this)
                        .setMessage(title)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // Request the permissions to allow webview, geoloc scripts to find out what's around
                ActivityCompat.requestPermissions(Html99926.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Chooses, for each navigation, whether an external app handles the URL or the WebView loads
     * it, and tracks the last URL in lastUrl.
     */
    private final class PageClient extends WebViewClient {

        /**
         * Holds the most recent URL this client handled or launched. handleUrl replays it when the
         * page navigates to about:blank.
         */
        String lastUrl = "";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Do nothing.
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Expands the refresh item into its loading view if the menu already exists;
            // onCreateOptionsMenu covers the other order.
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }


        /**
         * The API 24 form sends the request's URL through the same scheme routing as the string
         * form.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Android N shouldOverrideUrlLoading
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * Returning true stops the WebView from loading the URL, and false lets it load. Checks
         * run in order, so custom schemes win over the fixed schemes, and those win over the
         * external-link branch.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            if (UriChecker.isCustomUri(url)) {
                // (Custom schemes)
                if (!IntentHelper.handleCustomUri(Html99926.this, url)) {
                    // Only failure gets feedback; lastUrl is still updated, so an about:blank that
                    // follows replays this URI.
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.failed_to_open_url, UriChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }  else if ("tel".equals(scheme)) {
                // The phone URI from UriChecker opens the dialer rather than calling directly.
                Uri phone = UriIntentFactory.prepare(UriChecker.getPhoneUri(url), 5432);
                launchIntent(Intent.ACTION_DIAL, phone, com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.dialer_not_available);
                return true;
            } else if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only while externalLinkMode is false. launchUri builds the intent
                // through IntentHelper for the scheme.
                Uri uri = UriIntentFactory.prepare(url, 5432);
                launchUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri uri = UriIntentFactory.prepare(url, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri uri = UriIntentFactory.prepare(url, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri uri = UriIntentFactory.prepare(url, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uri = UriIntentFactory.prepare(url, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinkMode) {
                // Try the Intents to handle it (but exclude links to the archive itself)
                Uri externalUri = null;
                String yarcUrl = null;

                try {
                    // Returning false lets the WebView load archive links in place.
                    if (UriChecker.isArchiveUri(url)) {
                        // If this is an Archive URL and we are in external mode, reload the page in the existing browser
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = UriIntentFactory.toExternalUri(url);
                    yarcUrl = externalUri.toString();

                    // A missing handler only shows a toast; lastUrl still records the converted
                    // URL.
                    try {
                        IntentHelper.openUrl(view.getContext(), yarcUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = yarcUrl;
                } catch (Exception e) {
                    if (UriChecker.isArchiveUri(url)) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.failed_to_open_url, UriChecker.formatUrl(UriChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.failed_to_open_url, UriChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = yarcUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.failed_to_open_url, UriChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Let the generic URL be loaded normally
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isCustomScheme = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                        isCustomScheme = true;
                }

                if (isCustomScheme)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            } else {
                // Ordinary URLs load in the WebView and become the URL to replay.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URL before trying to launch, so lastUrl changes even when no app can open
         * it. A noIntentMessage of 0 suppresses the toast. handleUrl ignores the result and always
         * returns true.
         */
        private boolean launchIntent(String targetType, Uri url, int noIntentMessage) {
            lastUrl = url.toString();

            try {
                Intent intent = new Intent(targetType, url);
                startActivity(intent);
            } catch (Exception e) {
                if (noIntentMessage != 0) {
                    Toast.makeText(getApplicationContext(), noIntentMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
         * failures always show the generic no-app message.
         */
        private boolean launchUri(Uri url, String scheme) {
            lastUrl = url.toString();

            try {
                Intent intent = IntentHelper.createIntent(url, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
    }

    /**
     * Matches the literal 1 used in both requestPermissions calls in ChromeClient.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty grantResults array counts as denied, because allAllowed starts
                    // false when there are no results.
                    boolean allAllowed = (grantResults.length > 0);
                    for (int g : grantResults) {
                        if (g != PackageManager.PERMISSION_GRANTED) {
                            allAllowed = false;
                            break;
                        }
                    }

                    // Return the callback to the function to say if caller is allowed to get locational info
                    pendingGeoCallback.invoke(pendingGeoOrigin, allAllowed, false);
                    // Clearing both fields means later results with this code fall through to the
                    // parent class.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending geolocation request; fall through to the default handling

            default:
                // Also reached from the case above when nothing is pending, since that case has no
                // break outside the if.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // Expanding the action view swaps the refresh item for its loading view;
            // onPageFinished collapses it.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.menu.webview_options_menu, menu);

        // The item is stored so PageClient can expand or collapse it. The pageLoading check covers
        // a load that began before this menu was built.
        refreshItem = menu.findItem(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.id.refresh);
        if (pageLoading)
            showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.id.refresh:
                // Refresh is consumed even when there is no WebView to reload.
                if (webView != null)
                    webView.reload();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause the WebView through reflection
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the WebView through reflection
        callWebViewMethod("onResume");

        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        CookieSyncManager.getInstance().startSync();
    }


    /**
     * Looks up a public no-argument WebView method by name and calls it. If the method is missing,
     * not accessible, or throws, nothing happens.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method pauseMethod = WebView.class.getMethod(name);
                pauseMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.laguost.cilikkokikoki.bioskopsinema.R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
}
