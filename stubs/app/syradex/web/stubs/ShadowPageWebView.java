// Заглушка WebView для тестов (stubs/): WebView Robolectric не передаёт клавиши странице, эта тень
// запоминает клавиши, которые получила бы страница. Остальное — как в WebView Robolectric.
package app.syradex.web.stubs;

import android.view.KeyEvent;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    public final List<KeyEvent> keys = new ArrayList<>();

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        keys.add(event);
        return true;
    }
}
