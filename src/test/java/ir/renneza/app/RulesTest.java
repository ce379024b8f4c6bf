/* The rules that routing, the offline page, back, links, the permission and the WebView check rest on. */
package ir.renneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Checks boundary cases of the rules by driving MainActivity's WebViewClient, back dispatcher,
 * intents and permission callback directly.
 */
public class RulesTest extends AppTest {
  /**
   * The offline page; the failed URL is appended to it, encoded with Uri.encode.
   */
  private static final String OFFLINE = "file:///android_asset/public/offline.html#";
  private static final String EXIT_HINT = "برای خروج دوباره برگشت را بزنید";

  @Test
  public void siteAndPaymentHttpsPagesAndInPageSchemesStay() throws Exception {
    start();
    for (String url : new String[]{"https://PORTAL.example/a", "https://zibal.ir/start", "https://gateway.zibal.ir/start",
        "https://shaparak.ir/", "https://bpm.shaparak.ir/pgw", "https://mohtava.ir/pay/12", "https://www.mohtava.ir/pay/12",
        "blob:https://portal.example/7f3a", "data:text/html,hi", "about:blank"})
      assertFalse(url, route(url));
    // None of the URLs above started another activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void otherPagesAndKnownSchemesGoToAnotherApp() throws Exception {
    start();
    // These go out with the URL as data and the BROWSABLE category. They cover http on the site,
    // mohtava.ir outside /pay, fakezibal.ir (a match must fall on a dot boundary), and foreign
    // hosts and schemes.
    for (String url : new String[]{"http://portal.example/a", "https://mohtava.ir/news", "https://fakezibal.ir/",
        "https://example.com/", "sms:1", "smsto:1", "mailto:a@example.com", "geo:35.7,51.4", "tg://resolve?domain=x"}) {
      assertTrue(url, route(url));
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Uri.parse(url), started.getData());
      assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
  }

  @Test
  public void noAppShowsAToastAndUnknownSchemesAreSwallowed() throws Exception {
    start();
    // intent: URLs are consumed without starting anything. Once starts are checked, a known scheme
    // with no app shows a toast but still returns true.
    assertTrue(route("intent://scan#Intent;scheme=zxing;end"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(route("tg://resolve?domain=x"));
    assertEquals("برنامه‌ای برای باز کردن این لینک پیدا نشد", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void subframesAreNotRouted() throws Exception {
    start();
    // Only main-frame loads are routed, so a subframe tel: link stays with the WebView.
    assertFalse(client().shouldOverrideUrlLoading(webView(), request("tel:1", false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void gatewayErrorsOfTheSiteShowTheOfflinePage() throws Exception {
    start();
    String url = "https://www.portal.example/orders?id=7";
    // Statuses 502, 503 and 504 on a site page each replace it with the offline page for that
    // exact URL. loadUrl restores the page before each step.
    for (int status = 502; status <= 504; status++) {
      webView().loadUrl(url);
      client().onReceivedHttpError(webView(), request(url, true), response(status));
      assertEquals(OFFLINE + Uri.encode(url), webView().getUrl());
    }
  }

  @Test
  public void otherFailuresKeepThePage() throws Exception {
    start();
    // A 404 on the site, a 503 on a foreign host, and a subframe's HTTP error or load error all
    // leave the loaded page alone.
    client().onReceivedHttpError(webView(), request("https://portal.example/missing", true), response(404));
    client().onReceivedHttpError(webView(), request("https://example.com/", true), response(503));
    client().onReceivedHttpError(webView(), request("https://portal.example/frame", false), response(503));
    client().onReceivedError(webView(), request("https://portal.example/frame", false), null);
    assertEquals("https://portal.example", webView().getUrl());
  }

  @Test
  public void backOnTheOfflinePageGoesToTheExitCheck() throws Exception {
    start();
    client().onReceivedError(webView(), request("https://portal.example/", true), null);
    // Even with history available, back on the offline page skips goBack and goes to the exit
    // hint.
    shadowOf(webView()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(0, shadowOf(webView()).getGoBackInvocations());
    assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void secondBackWithin2500msMovesTheTaskBack() throws Exception {
    start();
    // The first back only shows the hint; a second within 2500 ms moves the task back.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void backAfter2500msOnlyShowsTheHintAgain() throws Exception {
    start();
    activity.getOnBackPressedDispatcher().onBackPressed();
    // 2600 ms is past the 2500 ms window, so the second back counts as a first one again: two hint
    // toasts and no move.
    Thread.sleep(2600);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test
  public void viewLinksOfOtherHostsOrHttpAreIgnored() throws Exception {
    // The host of a VIEW link is matched case-insensitively and loaded lowercased. An http link or
    // another host leaves the home page.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://PORTAL.example/a")));
    assertEquals("https://portal.example/a", webView().getUrl());
    for (String link : new String[]{"http://portal.example/a", "https://example.com/a"}) {
      start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      assertEquals("https://portal.example", webView().getUrl());
    }
  }

  @Test
  public void permissionIsAskedOnceAfterASitePageAndEitherAnswerSyncs() throws Exception {
    start();
    // A foreign page does not ask; a site page does. A denial still causes exactly one more sync,
    // and after a restart on the same stored data no new request is made.
    client().onPageFinished(webView(), "https://example.com/");
    assertNull(shadowOf(activity).getLastRequestedPermission());
    client().onPageFinished(webView(), "https://portal.example/");
    Launcher.settle();
    int syncs = bodies.size();
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
    Launcher.settle();
    assertEquals(syncs + 1, bodies.size());
    start();
    client().onPageFinished(webView(), "https://portal.example/");
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void permissionIsNotAskedBelowApi33() throws Exception {
    start();
    // SDK_INT is forced to 32 and restored to 35 in finally, so the static change cannot leak into
    // later tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      client().onPageFinished(webView(), "https://portal.example/");
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Below API 33, asked stays unset as well as nothing being requested.
    assertFalse(new PushStore(activity).asked());
  }

  @Test
  public void noUpdateDialogFrom111OrWithANonNumericVersion() throws Exception {
    // Both 111 and a version with no leading number, "dev", show no update dialog.
    for (String version : new String[]{"111.0.5563.57", "dev"}) {
      webViewVersion(version);
      start();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  /**
   * An error response with the given status and an empty HTML body.
   */
  private static WebResourceResponse response(int status) {
    return new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), new ByteArrayInputStream(new byte[0]));
  }
}
