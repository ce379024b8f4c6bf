/*
 * Test shadows that play the device's part that Robolectric's lacks: the WebView reports the
 * androidx.webkit features MainActivity asks for and hands back the web message listener and the
 * document-start script that the app adds, and the print service records the job it is given.
 */
package ir.renneza.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class DeviceWebView {
  static WebViewCompat.WebMessageListener listener;
  static String script;
  static String printed;
  static PrintAttributes printAttributes;

  @Implements(WebViewFeature.class)
  public static class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener added) {
      if (origins.contains("https://portal.example")) listener = added;
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String added, Set<String> origins) {
      if (origins.contains("https://portal.example")) script = added;
      return null;
    }
  }

  @Implements(PrintManager.class)
  public static class Print {
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      printed = name;
      printAttributes = attributes;
      return null;
    }
  }
}
