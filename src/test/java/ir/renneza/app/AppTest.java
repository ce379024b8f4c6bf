/*
 * Base of the tests: each starts MainActivity as the launcher does, with a push server on a free
 * local port that records each sync's device key and body and answers with status and answer.
 */
package ir.renneza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config instruments androidx.webkit so that the DeviceWebView shadows can replace its static
 * feature, listener and script calls, and it installs those shadows for every subclass's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit",
    shadows = {DeviceWebView.Feature.class, DeviceWebView.Compat.class, DeviceWebView.Print.class})
public abstract class AppTest {
  // A well-formed push id of 24 lowercase hex characters, used both as the item id the server
  // returns and as the id that push taps open.
  static final String ID = "5f1a2b3c4d5e6f7a8b9c0d1e";
  // Holds the X-Device-Key of each sync in arrival order, and String.valueOf records a missing
  // header as the text "null". The list is copy-on-write because the server thread appends while
  // the test thread reads.
  final List<String> keys = new CopyOnWriteArrayList<>();
  final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
  // These are volatile because tests write them on their own thread and the server's handler reads
  // them on its thread; by default the answer is 200 with an empty item list.
  volatile int status = 200;
  volatile String answer = "{\"items\":[]}";
  // Set by start(), so webView(), client() and choose() always act on the most recently started
  // activity.
  MainActivity activity;
  private HttpServer server;

  @Before
  public void device() throws Exception {
    // Each test begins with a version new enough to show no update dialog; tests that need an
    // older one call webViewVersion again before start().
    webViewVersion("124.0.6367.82");
    // The DeviceWebView fields are static, so the listener caught by an earlier test would
    // otherwise survive into this one.
    DeviceWebView.listener = null;
    // Port 0 lets the system pick a free local port; the port is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/push/sync", exchange -> {
      keys.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Device-Key")));
      // A body that is not JSON is still recorded, as an empty object, so that bodies and keys
      // keep matching indexes.
      try { bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8))); }
      catch (Exception e) { bodies.add(new JSONObject()); }
      byte[] out = answer.getBytes(UTF_8);
      exchange.sendResponseHeaders(status, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    // Points PushSync at this server's base address, so that its syncs reach the /push/sync
    // handler above.
    PushSync.api = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() throws Exception {
    // settle() first, so that sync threads started by the test finish against a live server before
    // it stops.
    Launcher.settle();
    server.stop(0);
  }

  static void webViewVersion(String version) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = version;
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  MainActivity start() throws Exception { return start(new Intent(Intent.ACTION_MAIN)); }

  // launch() creates the manifest's content providers before the activity. A second start() in the
  // same test replaces the activity field.
  MainActivity start(Intent intent) throws Exception { return activity = Launcher.launch(intent); }

  // Builds the same action and extras that a notification's tap intent carries.
  static Intent push(String id, String link) {
    return new Intent("ir.renneza.app.OPEN_PUSH").putExtra("push_id", id).putExtra("push_link", link);
  }

  WebView webView() { return activity.getBridge().getWebView(); }

  WebViewClient client() { return shadowOf(webView()).getWebViewClient(); }

  // Only the URL and main-frame flag vary; the request always reports a user gesture, no redirect,
  // GET and no headers.
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Opens the file chooser as a file input would; the list collects the page's answers. */
  List<Uri[]> choose(int mode, String... accept) {
    // The page's callback appends here, so the list stays empty until a result arrives, and a null
    // entry means "nothing picked".
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    // createIntent returns null, so the tests check only the intents the app builds from the mode
    // and accept types.
    shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
    return answers;
  }

  // True means the app took the URL away from the WebView; false means the WebView loads it.
  boolean route(String url) { return client().shouldOverrideUrlLoading(webView(), request(url, true)); }
}
