/*
 * Helpers shared by the test classes. start seeds the saved mode in prefs and then launches
 * MainActivity, and the extension properties find the root layout, its WebView and that WebView's
 * shadow, which records the last URL and the client. Req stands in for the request WebView passes
 * to its client, and awaitToast polls the main looper for toasts posted from worker threads.
 */
package app.syradex.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Настройки приложения, где оно хранит режим. */
val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("syradex", Context.MODE_PRIVATE)

/** Запуск, как его делает Android; mode — сохранённый режим. */
fun start(mode: String? = null, intent: Intent? = null): ActivityController<MainActivity> {
    // commit writes at once, before the activity reads the mode in onCreate; a null mode leaves
    // any saved one in place.
    if (mode != null) prefs.edit().putString("mode", mode).commit()
    // setup runs the activity through create, start and resume, and a null intent gives a plain
    // launch.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * Expects a FrameLayout as the content view whose first child is the WebView; any other layout
 * makes these casts throw.
 */
val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
val MainActivity.web get() = root.getChildAt(0) as WebView
/**
 * Only loadUrl calls are recorded, not navigations the page makes itself.
 */
val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
val MainActivity.client get() = shadowOf(web).webViewClient

/** Системное «назад». */
fun MainActivity.back() = onBackPressedDispatcher.onBackPressed()

/** Запрос, с которым WebView зовёт свой клиент. */
class Req(url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Ждёт тост, который рабочий поток шлёт в главный. */
fun awaitToast(): String? {
    // Up to 200 rounds of 10 ms, about two seconds, then null; a toast already shown earlier in
    // the test is returned at once.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast()?.let { return it }
        Thread.sleep(10)
    }
    return null
}
