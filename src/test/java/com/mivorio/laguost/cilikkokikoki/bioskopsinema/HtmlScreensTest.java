/*
 * Runs the same checks against both HTML archive screens, one run per screen name. Each screen is
 * built fresh in Robolectric, and its WebView client, chrome client and download listener are
 * called directly instead of loading real pages. open builds the launch intent and finds the web
 * view. click feeds a URL to the client and returns whether the screen handled it itself.
 * nextStarted pops the next activity intent the screen started. Each test then compares loaded
 * URLs, started intents and toasts with the expected ones.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of the HTML archive screens, each run on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * The name pattern makes each run's name the screen's simple class name. open also uses that
     * name to pick the activity class and to build the asset folder and class name of the launch
     * intent.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Html99926"}, {"Html99933"}});
    }

    private final String screen;
    /**
     * This field, activity and webView are replaced on every open call, so after a test calls
     * open(page) they point at the new screen, not the one built in setUp.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    public HtmlScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        open(null);
    }

    private void open(String page) {
        Intent intent = new Intent().setClassName("com.mivorio.laguost.cilikkokikoki.bioskopsinema",
                "com.mivorio.laguost.cilikkokikoki.bioskopsinema." + screen);
        if (page != null) {
            intent.putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, page);
        }
        // Any name other than Html99926 maps to Html99933; the parameter list holds only those two
        // names.
        Class<? extends Activity> screenClass = screen.equals("Html99926") ? Html99926.class : Html99933.class;
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * True means the client took the URL itself (it started an activity, showed a toast or
     * reloaded a link). False means the web view loads it normally.
     */
    private boolean click(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensItsStartPageOrTheAskedPageAndRestoresAfterRecreation() {
        String start = "file:///android_asset/" + screen + "/index.html";
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());
        String page = "file:///android_asset/" + screen + "/page2.html";
        // Pushing page2 onto the history, without loading it, makes it the current URL that the
        // saved state must carry. The restored screen has to show page2, not its start page.
        shadowOf(webView).pushEntryToHistory(page);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The rebuild uses the same class and intent, so only the saved bundle can explain the
        // restored URL.
        WebView restored = (WebView) Robolectric.buildActivity(activity.getClass(), activity.getIntent())
                .setup(state).get().findViewById(R.id.webView1);
        assertEquals(page, restored.getUrl());

        open("/page2.html");
        assertEquals("file:///android_asset/" + screen + "/page2.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadsOrdinaryLinksAndReplaysTheLastLinkOnAboutBlank() {
        String page = "file:///android_asset/" + screen + "/page2.html";
        // An ordinary file link is left to the web view (false). The about:blank that follows is
        // intercepted, and the last link, page2, is loaded again.
        assertFalse(click(page));
        assertTrue(click("about:blank"));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Dashes are dropped from the number: "tel:555-0100" is dialled as "tel:5550100", both at
        // first and when about:blank replays it.
        assertTrue(click("tel:555-0100"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(click("about:blank"));
        Intent again = nextStarted();
        assertEquals(Intent.ACTION_DIAL, again.getAction());
        assertEquals("tel:5550100", again.getDataString());
    }

    @Test
    public void sendsSchemeLinksToTheirApps() {
        // Each row holds the link, the expected action and the expected data. For tel, dashes are
        // removed and "+" survives, encoded as %2B. sms opens with VIEW, while smsto uses SENDTO.
        String[][] links = {
                {"tel:+62-21-555", Intent.ACTION_DIAL, "tel:%2B6221555"},
                {"sms:555", Intent.ACTION_VIEW, "sms:555"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:-6.2,106.8", Intent.ACTION_VIEW, "geo:-6.2,106.8"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] link : links) {
            assertTrue(link[0], click(link[0]));
            Intent started = nextStarted();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
    }

    @Test
    public void showsWhyWhenNoAppTakesASchemeLink() {
        // With activity checking on, startActivity fails when nothing resolves the intent, so
        // every link below falls back to a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The message depends on the scheme; sms and vnd.youtube share the generic one.
        String[][] links = {
                {"tel:555", "No dialer is available"},
                {"sms:555", "No app found to open the link"},
                {"mailto:a@example.com", "No email clients are configured"},
                {"geo:1,2", "No app found to open the map location"},
                {"market://details?id=x", "No app found to open the store link"},
                {"vnd.youtube:abc", "No app found to open the link"}};
        for (String[] link : links) {
            assertTrue(click(link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void opensTheAppScreenAMivorioLinkNames() {
        assertTrue(click("mivorio://Audio366392"));
        assertEquals(Audio366392.class.getName(), nextStarted().getComponent().getClassName());

        assertTrue(click("mivorio://Html99933/page2.html"));
        Intent other = nextStarted();
        assertEquals(Html99933.class.getName(), other.getComponent().getClassName());
        assertEquals("/page2.html", other.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        // For a class that does not exist, nothing is started and the toast quotes the whole link.
        assertTrue(click("mivorio://Nowhere/page.html"));
        assertNull(nextStarted());
        assertEquals("Failed to open mivorio://Nowhere/page.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsSpinnerFollowsLoadingAndBackWalksHistory() {
        // actionBarItem idles the main looper first, so the menu is inflated before the item is
        // looked up.
        MenuItem refresh = Host.actionBarItem(activity, R.id.refresh);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling the client callbacks stands in for a page load. The refresh item's action view
        // is expanded while the page loads and collapsed once it finishes.
        client.onPageStarted(webView, "file:///android_asset/" + screen + "/page2.html", null);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        client.onPageFinished(webView, "file:///android_asset/" + screen + "/page2.html");
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history available, Back steps the web view back once and consumes the key, so the
        // screen stays open.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offersADownloadByTypeAndOpensItAsALinkWhenNoAppTakesIt() {
        String url = "http://127.0.0.1/programme.pdf";
        // Activity checking is still off here, so the typed VIEW intent for the PDF is started as
        // built, with its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
        Intent offered = nextStarted();
        assertEquals("application/pdf", offered.getType());
        assertEquals(url, offered.getDataString());

        // With checking on and only an http browser registered, the typed intent no longer
        // resolves. The screen then opens the URL as a plain link with no type. The URL is never
        // fetched; only the intent is checked.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, links);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
        Intent opened = nextStarted();
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void refusesLocationAtOnceAsShipped() {
        // Starting at true means the assertion below passes only if the callback actually ran with
        // allow set to false.
        final boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
        // No dialog is shown and no runtime permission is requested. The result callback after
        // this only has to return without throwing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
    }
}
