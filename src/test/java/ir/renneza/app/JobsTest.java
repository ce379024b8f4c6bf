/* One short test for each of the app's jobs, run from MainActivity's start. */
package ir.renneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts the app as the launcher does and checks one job end to end through the WebView,
 * its client and the shadows.
 */
public class JobsTest extends AppTest {
  @Test
  public void startLoadsTheSiteWithProgressBarChannelAndPushWork() throws Exception {
    start();
    // Start loads the bare site home. The ProgressBar must be the container's last child so that
    // it draws above the WebView. The channel "renneza" and unique work "renneza-push" exist
    // straight after start.
    assertEquals("https://portal.example", webView().getUrl());
    ViewGroup container = (ViewGroup) webView().getParent();
    assertTrue(container instanceof CoordinatorLayout);
    assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof ProgressBar);
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("renneza"));
    List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("renneza-push").get();
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
  }

  @Test
  public void routeKeepsSitePagesAndHandsOtherSchemesOn() throws Exception {
    start();
    // The www host counts as the site, so the WebView keeps the page. tel: is handed to another
    // app with the BROWSABLE category.
    assertFalse(route("https://www.portal.example/orders"));
    assertTrue(route("tel:02112345678"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("tel:02112345678"), started.getData());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test
  public void mainFrameErrorShowsTheOfflinePage() throws Exception {
    start();
    client().onReceivedError(webView(), request("https://portal.example/orders", true), null);
    assertEquals("file:///android_asset/public/offline.html#https%3A%2F%2Fportal.example%2Forders", webView().getUrl());
  }

  @Test
  public void backWalksHistory() throws Exception {
    start();
    // With history available, back goes back one page once instead of reaching the exit check.
    shadowOf(webView()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
  }

  @Test
  public void fileChooserAnswersThePickedFile() throws Exception {
    start();
    List<Uri[]> picked = choose(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf,application/pdf");
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    // The app wraps its picker in ACTION_CHOOSER, and a single pick comes back through the
    // result's data URI.
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    Uri file = Uri.parse("content://documents/report.pdf");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, picked.get(0)[0]);
  }

  @Test
  public void printMessagePrintsThePageOnA4() throws Exception {
    start();
    // The document-start script added for the site origin posts 'print'. Delivering that message
    // prints a job named after the page title on A4.
    assertTrue(DeviceWebView.script.contains("RennezaApp.postMessage('print')"));
    message("print", null);
    assertEquals(webView().getTitle(), DeviceWebView.printed);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, DeviceWebView.printAttributes.getMediaSize());
  }

  @Test
  public void deviceMessageIsAnsweredWithTheStoredKey() throws Exception {
    start();
    AtomicReference<String> reply = new AtomicReference<>();
    message("device", reply);
    // The reply is "device:" followed by 64 hex digits, and it must equal the key PushStore keeps
    // for this app.
    assertTrue(reply.get().matches("device:[0-9a-f]{64}"));
    assertEquals(reply.get(), "device:" + new PushStore(activity).key());
  }

  @Test
  public void notificationPermissionIsAskedAfterASitePage() throws Exception {
    start();
    // Finishing a page on the site is what triggers the POST_NOTIFICATIONS request.
    client().onPageFinished(webView(), "https://portal.example/");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void startSyncsAndShowsNewPushes() throws Exception {
    // The first sync returns this item and it is shown as a notification. The next sync,
    // bodies.get(1), reports its id as received.
    answer = "{\"items\":[{\"id\":\"" + ID + "\",\"title\":\"سفارش\",\"body\":\"ارسال شد\",\"link\":\"/orders\"}]}";
    start();
    Launcher.settle();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertEquals("سفارش", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    assertEquals(ID, bodies.get(1).getJSONArray("received").getString(0));
  }

  @Test
  public void pushTapLoadsItsLinkAndReportsItOpened() throws Exception {
    // A relative push link is resolved against the site, and a later sync reports the id as
    // opened.
    start(push(ID, "/orders"));
    assertEquals("https://portal.example/orders", webView().getUrl());
    Launcher.settle();
    assertTrue(bodies.stream().anyMatch(body -> body.toString().contains("\"opened\":[\"" + ID + "\"]")));
  }

  @Test
  public void viewLinkLoadsOnTheSite() throws Exception {
    // www is dropped and the query kept when a VIEW link is loaded.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/orders?id=7")));
    assertEquals("https://portal.example/orders?id=7", webView().getUrl());
  }

  @Test
  public void oldWebViewShowsTheUpdateDialog() throws Exception {
    // Version 100 is old enough to show the update dialog; RulesTest shows that 111 is not.
    webViewVersion("100.0.4896.127");
    start();
    assertEquals("به‌روزرسانی لازم است", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  private void message(String data, AtomicReference<String> reply) {
    // Delivers the message as if from the site's main frame through the listener DeviceWebView
    // captured. Only string replies are recorded.
    DeviceWebView.listener.onPostMessage(webView(), new WebMessageCompat(data), Uri.parse("https://portal.example"), true,
        new JavaScriptReplyProxy() {
          @Override public void postMessage(String message) { reply.set(message); }
          @Override public void postMessage(byte[] message) {}
        });
  }
}
