// Заглушка WebView для тестов (stubs/): у WebView Robolectric нет WEB_MESSAGE_LISTENER и
// DOCUMENT_START_SCRIPT, эта тень сообщает, что обе есть. Об остальных отвечает Robolectric.
package app.syradex.web.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Claims both features whatever the real WebView has; all other features are answered by
        // the unshadowed method.
        if (WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) ||
                WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)) return true;
        return reflector(Original.class).isFeatureSupported(feature);
    }

    @ForType(WebViewFeature.class)
    interface Original {
        @Static @Direct boolean isFeatureSupported(String feature);
    }
}
