/*
 * The start: Robolectric plays the device and starts MainActivity from the manifest, as Android
 * would, then prints what the app did. It adds only what Robolectric's device lacks: an installed
 * WebView package (version from -Dwebview), app data kept in -Ddevice between starts, and the
 * WebView's report that the first page finished. -Dpush.api points PushSync at the push server
 * stand-in, -Dlink starts it with a VIEW link, -Dpush.id and -Dpush.link with a notification's
 * extras. See README.md for the command.
 */
package ir.renneza.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = System.getProperty("webview", "124.0.6367.82");
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    if (System.getProperty("push.api") != null) PushSync.api = System.getProperty("push.api");
    File device = new File(System.getProperty("device", "target/device"));
    File prefs = new File(app.getDataDir(), "shared_prefs");
    copy(device, prefs);

    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (System.getProperty("link") != null)
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
    if (System.getProperty("push.id") != null)
      intent = new Intent("ir.renneza.app.OPEN_PUSH").putExtra("push_id", System.getProperty("push.id"))
          .putExtra("push_link", System.getProperty("push.link"));
    MainActivity activity = launch(intent);
    WebView webView = activity.getBridge().getWebView();
    System.out.println("bridge created; WebView in " + webView.getParent().getClass().getName());
    ViewGroup container = (ViewGroup) webView.getParent();
    for (int index = 0; index < container.getChildCount(); index++)
      if (container.getChildAt(index) instanceof ProgressBar) System.out.println("progress bar in the same layout");
    shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    settle();

    System.out.println("WebView URL: " + webView.getUrl());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    NotificationChannel channel = notifications.getNotificationChannel("renneza");
    System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
    for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("renneza-push").get())
      System.out.println("work renneza-push: " + work.getState() + " " + work.getTags());
    if (shadowOf(activity).getLastRequestedPermission() != null)
      System.out.println("permission asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null)
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
      System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / "
          + shadowOf(notification).getContentText() + " icon "
          + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
          + " -> " + tap.getAction() + " " + tap.getExtras());
    }
    copy(prefs, device);
  }

  /**
   * Starts the app's process as Android does: the manifest's content providers (WorkManager's
   * start-up among them), then MainActivity with the given intent.
   */
  static MainActivity launch(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Waits for the app's sync threads and runs what they posted to the main thread. */
  static void settle() throws InterruptedException {
    shadowOf(getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().matches("Thread-\\d+")) thread.join(60000);
    shadowOf(getMainLooper()).idle();
  }

  private static void copy(File from, File to) throws Exception {
    to.mkdirs();
    File[] files = from.listFiles();
    if (files != null) for (File file : files)
      Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
