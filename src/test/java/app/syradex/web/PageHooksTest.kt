/*
 * Robolectric tests of MainActivity's page hooks: Esc on back and files that the page hands to the
 * app. The stub shadows claim support for the web message listener and start script, keep the
 * injected script and the listeners by object name, and record the keys the page would get. A test
 * plays the page by calling ShadowWebViewCompat.postMessage, then moves the paused main looper's
 * clock forward to reach delayed back handling, or polls for a toast that a worker thread posts
 * back to the main thread.
 */
package app.syradex.web

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import app.syradex.web.MainActivity.Companion.ASSET_HOST
import app.syradex.web.stubs.ShadowPageWebView
import app.syradex.web.stubs.ShadowWebViewCompat
import app.syradex.web.stubs.ShadowWebViewFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/** «Назад» через Esc и файлы от страницы — с заглушкой WebView, которая умеет скрипт страницы и её сообщения. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowPageWebView::class])
class PageHooksTest {

    /**
     * The asset host's own origin; messages from any other origin must be ignored.
     */
    private val origin = "https://$ASSET_HOST"

    /**
     * Moves the main looper's clock ahead by ms and runs the tasks that fall due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun backSendsEscAndGoesToBackgroundOnlyWhenNothingChanged() {
        val a = start("local").get()
        // The injected script reports changes to the page by posting 'changed' to SyradexBack.
        assertTrue(ShadowWebViewCompat.script.contains("SyradexBack.postMessage('changed')"))
        val page = Shadow.extract<ShadowPageWebView>(a.web)

        // Back first sends Esc to the page as a key down and key up, rather than leaving at once.
        a.back()
        assertEquals(listOf("${KeyEvent.ACTION_DOWN} ${KeyEvent.KEYCODE_ESCAPE}", "${KeyEvent.ACTION_UP} ${KeyEvent.KEYCODE_ESCAPE}"),
            page.keys.map { "${it.action} ${it.keyCode}" })
        // A 'changed' reply within the wait keeps the app in front.
        ShadowWebViewCompat.postMessage("SyradexBack", "changed", origin)
        idle(350)
        assertFalse(shadowOf(a).isTaskMovedToBack)

        a.back()
        // Without a reply the task moves back at exactly 350 ms: not at 349, only after one more
        // millisecond.
        idle(349)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        idle(1)
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun fileFromPageIsSavedIntoDownloads() {
        val a = start("local").get()
        val resolver = shadowOf(a.contentResolver)
        val written = ByteArrayOutputStream()
        // The first insert without a provider gets id 1.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)
        // The name holds a slash and a colon, which are expected back as underscores: a/b:c.txt is
        // saved as a_b_c.txt.
        val json = """{"name":"a/b:c.txt","mime":"text/plain","data":"aGVsbG8="}"""

        ShadowWebViewCompat.postMessage("SyradexFile", json, "https://example.com")
        // The pause and idle give a worker thread time to answer, so a missing toast shows the
        // foreign origin was dropped rather than still pending.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())

        ShadowWebViewCompat.postMessage("SyradexFile", json, origin)
        assertEquals("Сохранено в «Загрузки»: a_b_c.txt", awaitToast())
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("a_b_c.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/plain", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The stream registered above holds the decoded data, so the file's bytes really reached
        // MediaStore.
        assertEquals("hello", written.toString())
    }

    @Test
    fun badFileMessageGivesFailureToast() {
        start("local")
        // A message without name, type and data gives the failure toast instead of an exception.
        ShadowWebViewCompat.postMessage("SyradexFile", """{"error":1}""", origin)
        assertEquals("Не удалось сохранить файл", awaitToast())
    }
}
