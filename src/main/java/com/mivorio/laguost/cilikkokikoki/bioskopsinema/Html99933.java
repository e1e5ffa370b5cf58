/*
 * Hosts a WebView screen that shows a bundled HTML asset page or a configured start page, and
 * sends links with special schemes to other apps. onCreate configures the WebView and attaches
 * three helpers. HtmlChromeClient handles geolocation prompts and database quota,
 * HtmlWebViewClient tracks page loads and routes URLs, and a download listener hands files to a
 * viewer intent. A geolocation prompt that needs a runtime permission parks its callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers it under request code
 * 1. pageLoading and refreshItem link load progress to the refresh menu item, whichever of page
 * load or menu creation happens first.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html99933 extends MivorioActivity {
	/**
	 * Both permissions are requested together under code 1, and the prompt handler treats location
	 * as granted only when both are.
	 */
	private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * key "material".
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	WebView webView;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getAdMode only on the first pass for
	 * this instance.
	 */
	int appCode = -1;
	private int unusedState = -1;
	/**
	 * While false, sms and smsto links get their own branch in handleUri, and other unknown
	 * schemes load in the WebView. When true, the sms branch is skipped and every scheme not
	 * matched earlier goes to the external-open branch.
	 */
	private boolean handleUnknownSchemes = false;
	/**
	 * Set and cleared by the page client so that onCreateOptionsMenu can show the loading state if
	 * a load began before the menu existed.
	 */
	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * While false, every geolocation prompt is denied at once and the WebView geolocation setting
	 * is left at its default.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * This single flag drives built-in zoom, zoom support, overview mode and wide viewport
	 * together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation answer that is waiting on a runtime permission request;
	 * onRequestPermissionsResult invokes it and then clears both pending fields.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html99933_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"})
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appCode == -1) {
            appCode = AppInfo.getAdMode(this);
        }

		setToolbarTitle(R.string.Html99933_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from Lollipop on, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
    	if (Build.VERSION.SDK_INT > 7) {
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Tries to open the download with an ACTION_VIEW intent typed by its mimetype; if no
		// activity matches, it falls back to IntentHelper.openUrl with the raw URL.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition,
								String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String nav = "";

		Intent intent = getIntent();
        if (intent != null) {
			nav = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.NAVIGATION_PAGE");
        }
        if (nav != null && !nav.equals("")) {
            String page = "file:///android_asset/Html99933" + nav;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String page = getString(R.string.Html99933_webview_content);
			webView.loadUrl(page);
		}

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores WebView history in the same bundle that onCreate restores from when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
		// Only answers a pending geolocation request made with code 1; any other result goes to
		// the superclass unchanged.
		if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Grant is true only if the result array is non-empty and every entry is granted. An empty
		// array counts as a denial, and {GRANTED, DENIED} gives false.
		boolean grant = false;
		if (grantResults.length > 0) {
			grant = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					grant = false;
					break;
				}
			}
		}

		// A retain value of false means the WebView will ask again on the next prompt from this
		// origin.
		pendingCallback.invoke(pendingOrigin, grant, false);
		pendingCallback = null;
		pendingOrigin = null;
	}

	protected final void showRefreshing() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view is how the loading state is shown, and it
			// is collapsed in onPageFinished.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the activity handles Back only when there is
		// no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page client can expand or collapse this item as loads start and finish.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Reloading triggers onPageStarted, which expands the refresh item again.
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
    }

	protected void onPause() {
		super.onPause();

		// Called by reflection through invokeWebViewMethod, so a missing or failing
		// WebView.onPause does not interrupt the lifecycle.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    public void onBackPressed() {
    	super.onBackPressed();
    }

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView. It does
	 * nothing if webView is null and swallows the reflection exceptions.
	 */
	private void invokeWebViewMethod(String methodName) {
		try {
			if (webView != null) {
				WebView.class.getMethod(methodName).invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	private final class HtmlChromeClient extends WebChromeClient {
		/**
		 * Answers in this order: deny if geolocation is off, allow if both permissions are already
		 * held, otherwise ask the system directly or after a rationale dialog.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin,
															 final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Html99933.this,
					"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html99933.this,
					"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Need to request permission.
			pendingCallback = callback;
			pendingOrigin = origin;

			// Without a rationale to show, the request is made directly; otherwise the dialog
			// below runs first and requests only on OK.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html99933.this,
					"android.permission.ACCESS_FINE_LOCATION") &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html99933.this,
							"android.permission.ACCESS_COARSE_LOCATION")) {
				ActivityCompat.requestPermissions(Html99933.this, locationPermissions, 1);
				return;
			}

			String msg = getString(R.string.location_permission_request);
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html99933.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingCallback.invoke(pendingOrigin, false, false);
							break;
					}
				}
			};
			// Dismissing the dialog without a button, such as by pressing Back, denies the prompt
			// just as Cancel does.
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingCallback.invoke(pendingOrigin, false, false);
				}
			};
			new android.support.v7.app.AlertDialog.Builder(Html99933.this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, dialogClickListener)
					.setNegativeButton(android.R.string.cancel, dialogClickListener)
					.setOnCancelListener(cancel)
					.create().show();
		}

		@SuppressWarnings("deprecation")
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, so an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	}

	private final class HtmlWebViewClient extends WebViewClient {
		/**
		 * The URL most recently handled; the about:blank branch of handleUri uses it to relaunch
		 * an app link or reload a page.
		 */
		String lastUrl = "";

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
		    showRefreshing();
		}

		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
		    if (refreshItem != null) {
		    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		    }
			// Cookies are flushed after every finished page load, alongside the start and stop
			// sync calls in onResume and onPause.
			CookieSyncManager.getInstance().sync();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String url) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUri(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share handleUri; this one serves Android N and later, the string
			// overload serves older versions.
			return handleUri(view, request.getUrl());
		}

		/**
		 * Records the URI as lastUrl before trying to launch. On any exception it shows the toast
		 * only when errorMessage is non-zero and returns false; handleUri ignores this result and
		 * returns true anyway.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the intent through IntentHelper with the original scheme and always shows the
		 * no-app toast on failure.
		 */
		private boolean launchWithScheme(Uri uri, String originalScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false when it should.
		 * Each branch also updates lastUrl, directly or through a launch helper.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Let's first do "ours". Mivorio, TEL, MAILTO.

			if (UriChecker.isCustomUri(uri)) {
				// Custom URIs are consumed even when opening fails; the only sign of failure is
				// the toast.
				if (!IntentHelper.handleCustomUri(Html99933.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer through ACTION_DIAL with the phone URI that UriChecker
				// extracts, rather than placing a call.
				Uri target = UriIntentFactory.prepare(UriChecker.getPhoneUri(uri), 5432);
				launchAction(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
				return true;
			} else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri target = UriIntentFactory.prepare(uri, 5432);
				launchWithScheme(target, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri target = UriIntentFactory.prepare(uri, 5418);
				launchAction(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri target = UriIntentFactory.prepare(uri, 5418);
				launchAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri target = UriIntentFactory.prepare(uri, 5432);
				launchAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri target = UriIntentFactory.prepare(uri, 5383);
				launchAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
				return true;
			} else if (handleUnknownSchemes) {
				// Note that this can set lastUrl.
				String fallbackUrl = null;
				Uri fallbackUri = null;
				// Archive URIs load in the WebView. Other URIs are converted and opened outside
				// the app, and a missing handler only produces a toast.
				try {
					if (UriChecker.isArchiveUri(uri)) {
						lastUrl = url;
						return false;
					}

					fallbackUri = UriIntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
				}

				// Reached only when conversion or opening throws. A non-null fallbackUri means
				// conversion succeeded, so the toast shows the converted address.
				if (UriChecker.isArchiveUri(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecker.formatUrl(UriChecker.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (fallbackUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecker.getDisplayUrl(fallbackUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrl;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecker.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// If the last URL had an app-launching scheme, handleUri runs again on it, so a
				// blank page after a mailto link relaunches the mail intent; any other last URL is
				// reloaded in the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				boolean launchApp = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						launchApp = true;
					}
				}
				if (launchApp) {
					handleUri(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any URL no branch claimed loads normally in the WebView and becomes lastUrl.
			lastUrl = url;
			return false;
		}
	}
}
