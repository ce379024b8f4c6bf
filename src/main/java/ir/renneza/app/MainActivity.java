/*
 * Hosts the site in a Capacitor bridge WebView and fits it to the device: a splash that lasts
 * until the first page loads, edge-to-edge layout with a top progress bar, a back button that
 * walks history, and an offline page for load failures. Every navigation passes through route,
 * which keeps site and payment https pages inside the WebView and hands other known schemes to
 * other apps. Pages of ORIGIN talk back through a web message listener for printing and the device
 * key, and file inputs open a chooser whose result, a camera photo included, returns through
 * filePicker. Notification taps and view links arrive via onNewIntent, and push state is synced in
 * the background through PushStore and PushSync.
 */
package ir.renneza.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BridgeActivity {
  /**
   * Only pages of this origin get the message listener and the print script, and relative push
   * links are resolved against it.
   */
  private static final String ORIGIN = "https://portal.example";
  /**
   * Shown on main-frame failures with the failed URL in its fragment.
   */
  private static final String OFFLINE = "file:///android_asset/public/offline.html";
  private static final int BG = Color.parseColor("#0b0f0e");
  /**
   * Lowest accepted major version of the system WebView package, compared in warnOldWebView.
   */
  private static final int MIN_WEBVIEW = 111;
  /**
   * Replaces the page's print function so it posts 'print' to the RennezaApp listener, which prints
   * natively.
   */
  private static final String PRINT_JS =
      "window.print=function(){RennezaApp.postMessage('print')};";
  /**
   * Pending callback of the current file input; filePicker answers it once and clears it.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Camera target of the open chooser, read by filePicker when the result carries no URI.
   */
  private CameraPhoto photo;
  /**
   * Gate for the splash screen; set by the first finished or failed page, or by the timeout in
   * onCreate.
   */
  private boolean ready = false;
  /**
   * Time of the last back press that only showed the exit hint.
   */
  private long lastBack = 0;
  private ProgressBar progress;
  /**
   * Registered as a field so it exists before the activity starts, as the result API requires; on
   * either answer it syncs push state.
   */
  private final ActivityResultLauncher<String> notificationPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> syncPush());

  /**
   * Runs on a new thread because it is started from UI callbacks.
   */
  private void syncPush() { new Thread(() -> PushSync.run(this, true)).start(); }

  private void askNotifications() {
    // The runtime notification permission exists only from API 33; earlier versions need no
    // prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    PushStore store = new PushStore(this);
    // Asks at most once: once the flag is stored, a later denial is never prompted again.
    if (store.asked() || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    store.setAsked();
    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
  }

  private boolean openPush(Intent intent) {
    String id = intent.getStringExtra(PushSync.EXTRA_ID);
    // Only IDs of exactly 24 lowercase hex characters count as push taps; anything else falls
    // through to normal intent handling.
    if (id == null || !id.matches("[a-f0-9]{24}")) return false;
    PushStore store = new PushStore(this);
    // A push that was already opened once is consumed without navigating again.
    if (!store.add(PushSync.OPENED_EVER, id)) return true;
    // Kept in two lists: opened_ever dedupes taps, while opened is what the sync reports.
    store.add(PushSync.OPENED, id);
    syncPush();
    String link = intent.getStringExtra(PushSync.EXTRA_LINK);
    if (link != null && !link.isEmpty()) {
      // Example: a link of "/inbox" becomes ORIGIN + "/inbox"; absolute links are used as given,
      // and only https ones are opened.
      Uri target = Uri.parse(link.startsWith("/") ? ORIGIN + link : link);
      if ("https".equals(target.getScheme())) {
        WebView webView = bridge.getWebView();
        // Links that route keeps inside the WebView are loaded there; the rest go to an external
        // app.
        if (!route(webView, target)) webView.loadUrl(target.toString());
      }
    }
    return true;
  }

  /** Keeps the splash screen up until the first page finishes or a timeout passes. */
  @Override
  protected void onCreate(Bundle state) {
    // The splash must be installed before super.onCreate.
    SplashScreen screen = SplashScreen.installSplashScreen(this);
    super.onCreate(state);
    // The condition is polled while frames draw, so the splash stays until ready flips.
    screen.setKeepOnScreenCondition(() -> !ready);
    // Hide a failed start page instead of trapping the user behind the splash.
    new Handler(Looper.getMainLooper()).postDelayed(() -> ready = true, 6000);
    // Without a bridge there is no WebView to set up, so the splash is released at once.
    if (bridge == null) { ready = true; return; }
    setupWindow();
    setupBack();
    warnOldWebView();
    PushSync.createChannel(this);
    PushSync.schedule(this);
  }

  @Override
  public void onStart() { super.onStart(); syncPush(); }

  @Override
  protected void load() {
    // The bridge creates its WebView in super.load, so the clients are replaced only afterwards.
    super.load();
    WebView webView = bridge.getWebView();
    bridge.setWebViewClient(new Client());
    webView.setWebChromeClient(new Chrome());
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
      WebViewCompat.addWebMessageListener(webView, "RennezaApp", Collections.singleton(ORIGIN),
          (view, message, origin, mainFrame, reply) -> {
            // Messages from subframes are ignored even when they come from ORIGIN.
            if (!mainFrame) return;
            if ("print".equals(message.getData())) print(view);
            // Replies with the device key, creating it on first request.
            if ("device".equals(message.getData())) reply.postMessage("device:" + new PushStore(this).key());
          });
    // Install on each document of the origin before its scripts run.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
      WebViewCompat.addDocumentStartJavaScript(webView, PRINT_JS, Collections.singleton(ORIGIN));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents arriving without a bridge are not handled.
    if (bridge == null || intent == null) return;
    // A notification tap routes into the already-running WebView.
    if (openPush(intent)) return;
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    if (uri != null && "https".equals(uri.getScheme()) && isRenneza(uri.getHost()))
      bridge.getWebView().loadUrl(uri.buildUpon().authority("portal.example").build().toString());
  }

  private static boolean isRenneza(String host) {
    // Compared case-insensitively; a null host matches neither.
    return "portal.example".equalsIgnoreCase(host) || "www.portal.example".equalsIgnoreCase(host);
  }

  private static boolean isPayment(Uri uri) {
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    String path = uri.getPath() == null ? "" : uri.getPath();
    // Hosts match exactly or as subdomains; the third domain counts only for paths under /pay/, so
    // its other pages leave the app.
    return host.equals("zibal.ir") || host.endsWith(".zibal.ir")
        || host.equals("shaparak.ir") || host.endsWith(".shaparak.ir")
        || ((host.equals("mohtava.ir") || host.endsWith(".mohtava.ir")) && path.startsWith("/pay/"));
  }

  /** Returns whether the URL was handled outside the WebView. */
  private boolean route(WebView view, Uri uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
    // Only https qualifies, so an http link to the site is handed to a browser.
    if ("https".equals(scheme) && (isRenneza(uri.getHost()) || isPayment(uri))) return false;
    // These schemes carry in-page content and stay in the WebView.
    if ("blob".equals(scheme) || "data".equals(scheme) || "about".equals(scheme)) return false;
    switch (scheme) {
      case "http": case "https": case "tel": case "sms": case "smsto":
      case "mailto": case "geo": case "tg": {
        try {
          // The BROWSABLE category limits targets to activities that accept links from a browser.
          startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
          Toast.makeText(this, "برنامه‌ای برای باز کردن این لینک پیدا نشد", Toast.LENGTH_SHORT).show();
        }
        // True even on failure, so the WebView never tries to load these schemes itself.
        return true;
      }
    }
    // Any other scheme is also reported as handled, so it is neither loaded nor opened.
    return true;
  }

  private Intent chooser(WebChromeClient.FileChooserParams params) {
    List<String> mime = new ArrayList<>();
    boolean images = true;
    // One accept entry may hold several comma-separated types; items without a slash, such as file
    // extensions, are skipped.
    for (String accept : params.getAcceptTypes()) for (String item : accept.split(",")) {
      item = item.trim();
      if (item.contains("/")) { mime.add(item); if (!item.startsWith("image/")) images = false; }
    }
    images = images && !mime.isEmpty();
    Intent file = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
    file.setType(images ? "image/*" : "*/*");
    // Without MIME entries the picker stays open to every type.
    if (!mime.isEmpty()) file.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
    file.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
    Intent intent = Intent.createChooser(file, "انتخاب عکس");
    if (images) {
      // Offer the camera only for image-only inputs.
      photo = CameraPhoto.create(this);
      if (photo != null) intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo.intent()});
    }
    return intent;
  }

  private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        // Both fields are taken and cleared first so a chooser opened later starts clean.
        ValueCallback<Uri[]> callback = fileCallback;
        CameraPhoto camera = photo;
        fileCallback = null;
        photo = null;
        if (callback == null) return;
        if (result.getResultCode() != RESULT_OK) {
          // Null tells the WebView the choice was cancelled.
          callback.onReceiveValue(null);
          return;
        }
        Intent data = result.getData();
        // Multiple selections arrive as clip data, single ones through getData.
        if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
          Uri[] uris = new Uri[data.getClipData().getItemCount()];
          for (int index = 0; index < uris.length; index++) uris[index] = data.getClipData().getItemAt(index).getUri();
          callback.onReceiveValue(uris);
        } else if (data != null && data.getData() != null) callback.onReceiveValue(new Uri[]{data.getData()});
        else if (camera != null && camera.taken()) {
          // Shrink off the main thread, then deliver on it.
          new Thread(() -> { camera.shrink(); runOnUiThread(() -> callback.onReceiveValue(new Uri[]{camera.uri})); }).start();
        }
        else callback.onReceiveValue(null);
      });

  private void print(WebView webView) {
    // An empty or missing page title falls back to a fixed one.
    String title = webView.getTitle() == null || webView.getTitle().isEmpty() ? "میدان" : webView.getTitle();
    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
    // With no print service available nothing prints.
    if (manager == null) return;
    manager.print(title, webView.createPrintDocumentAdapter(title),
        new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
  }

  private void setupWindow() {
    getWindow().setBackgroundDrawable(new ColorDrawable(BG));
    // Draw edge to edge; system bar, cutout and keyboard insets are applied as
    // padding on the WebView's parent below.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(BG);
    WindowInsetsControllerCompat chrome = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    chrome.setAppearanceLightStatusBars(false);
    chrome.setAppearanceLightNavigationBars(false);

    // The cast requires the WebView's parent to be a CoordinatorLayout.
    CoordinatorLayout container = (CoordinatorLayout) bridge.getWebView().getParent();
    container.setBackgroundColor(BG);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#20b393")));
    progress.setVisibility(View.GONE);
    // The bar spans the width at 3 dp high.
    CoordinatorLayout.LayoutParams bar = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
        Math.round(3 * getResources().getDisplayMetrics().density));
    bar.gravity = Gravity.TOP;
    container.addView(progress, bar);
    ViewCompat.setOnApplyWindowInsetsListener(container, (view, windowInsets) -> {
      Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
      // Padding on the container keeps the WebView and the progress bar clear of the bars, cutout
      // and keyboard.
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // Consuming stops the same insets from being applied again by the children.
      return WindowInsetsCompat.CONSUMED;
    });
    // Triggers a first dispatch so the padding is set before any inset change.
    ViewCompat.requestApplyInsets(container);
  }

  private void setupBack() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView webView = bridge.getWebView();
        String url = webView.getUrl() == null ? "" : webView.getUrl();
        // On the offline page back skips history and goes straight to the exit check.
        if (webView.canGoBack() && !url.startsWith(OFFLINE)) { webView.goBack(); return; }
        long now = System.currentTimeMillis();
        // Example: presses at t and t+1000 ms send the task to the background; a press at t+3000
        // only shows the hint again and restarts the window.
        if (now - lastBack < 2500) moveTaskToBack(true);
        else { lastBack = now; Toast.makeText(MainActivity.this, "برای خروج دوباره برگشت را بزنید", Toast.LENGTH_SHORT).show(); }
      }
    });
  }

  private void warnOldWebView() {
    PackageInfo info = WebViewCompat.getCurrentWebViewPackage(this);
    if (info == null || info.versionName == null) return;
    try {
      // The part before the first dot is taken as the major version; a non-numeric name skips the
      // warning.
      if (Integer.parseInt(info.versionName.split("\\.")[0]) >= MIN_WEBVIEW) return;
    } catch (NumberFormatException ignored) { return; }
    new AlertDialog.Builder(this).setTitle("به‌روزرسانی لازم است")
        .setMessage("برای نمایش درست میدان، برنامه‌ی «Android System WebView» یا «Chrome» گوشی را به‌روز کنید.")
        .setPositiveButton("باشه", null).show();
  }

  private class Client extends BridgeWebViewClient {
    Client() { super(MainActivity.this.bridge); }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations load inside their frame without routing.
      if (!request.isForMainFrame()) return false;
      return route(view, request.getUrl());
    }
    /**
     * Older WebViews call this overload, which routes every URL, main frame or not.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return route(view, Uri.parse(url)); }
    @Override public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      ready = true;
      // Only site pages trigger the permission prompt.
      if (url != null && url.startsWith(ORIGIN)) askNotifications();
      // Best-effort fallback for a WebView lacking DOCUMENT_START_SCRIPT.
      if (url != null && url.startsWith(ORIGIN) && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
        view.evaluateJavascript(PRINT_JS, null);
    }
    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource failures are ignored; only whole-page failures show the offline page.
      if (!request.isForMainFrame()) return;
      ready = true;
      // The failed URL is encoded into the fragment for the offline page to read.
      view.loadUrl(OFFLINE + "#" + Uri.encode(request.getUrl().toString()));
    }
    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Gateway errors (502-504) from the site show the offline page instead.
      int status = response.getStatusCode();
      // Other status codes and other hosts show the server's own response.
      if (request.isForMainFrame() && isRenneza(request.getUrl().getHost()) && status >= 502 && status <= 504)
        view.loadUrl(OFFLINE + "#" + Uri.encode(request.getUrl().toString()));
    }
  }

  private class Chrome extends BridgeWebChromeClient {
    Chrome() { super(MainActivity.this.bridge); }
    @Override public void onProgressChanged(WebView view, int value) {
      super.onProgressChanged(view, value);
      // Progress is null when setupWindow never ran.
      if (progress == null) return;
      progress.setProgress(value);
      progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
    }
    @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
      // An earlier input still waiting is cancelled first so its callback is not left unanswered.
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = callback;
      // Cleared before chooser runs, so a failed create leaves no stale photo.
      photo = null;
      try { filePicker.launch(chooser(params)); }
      catch (ActivityNotFoundException e) {
        fileCallback = null;
        callback.onReceiveValue(null);
        Toast.makeText(MainActivity.this, "برنامه‌ای برای انتخاب عکس پیدا نشد", Toast.LENGTH_SHORT).show();
      }
      // True tells the WebView the callback will be answered here.
      return true;
    }
  }
}
