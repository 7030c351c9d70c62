// Заглушка WebView для тестов (stubs/): FileChooserParams.parseResult разбирает ответ выбора файлов
// в самом WebView, которого у Robolectric нет. Здесь: выбранный файл при RESULT_OK, иначе null.
package app.syradex.web.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
