// Заглушка WebView для тестов (stubs/): хранит слушателей сообщений по имени объекта и скрипт
// страницы, чтобы тест мог прислать сообщение в SyradexBack или SyradexFile, как это делает PAGE_JS.
package app.syradex.web.stubs;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.JavaScriptReplyProxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

    private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    private static final Map<String, WebView> views = new HashMap<>();
    /** Последний скрипт страницы. */
    public static String script;

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        // The origin rules are ignored here, so messages from every origin reach the listener; a
        // real WebView delivers only messages from origins that match them.
        listeners.put(jsObjectName, listener);
        views.put(jsObjectName, webView);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        ShadowWebViewCompat.script = script;
        // Returns null, whereas the library returns a ScriptHandler that can remove the script.
        return null;
    }

    /** Сообщение от страницы с адресом origin в объект jsObjectName. */
    public static void postMessage(String jsObjectName, String data, String origin) {
        listeners.get(jsObjectName).onPostMessage(views.get(jsObjectName),
                new WebMessageCompat(data), Uri.parse(origin), true, new JavaScriptReplyProxy() {
                    // Приложение странице не отвечает.
                    @Override public void postMessage(String message) {}
                    @Override public void postMessage(byte[] message) {}
                });
    }
}
