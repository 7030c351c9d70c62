/*
 * Robolectric tests of MainActivity that launch it through start with a saved mode, then act as
 * the WebView would by calling its WebViewClient, WebChromeClient and download listener directly
 * with Req requests. Results are read from outside: the last URL loaded, the intent the activity
 * started, the latest toast, DownloadManager requests, and the root view's padding and colors. The
 * mode lives in the prefs that start writes, so a mode chosen inside a test stays saved for the
 * rest of that test.
 */
package app.syradex.web

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RoboCookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.syradex.web.MainActivity.Companion.ACTION_CHOOSE
import app.syradex.web.MainActivity.Companion.ASSET_HOST
import app.syradex.web.MainActivity.Companion.CLOUD_URL
import app.syradex.web.MainActivity.Companion.LAUNCHER_URL
import app.syradex.web.MainActivity.Companion.LOCAL_URL
import app.syradex.web.stubs.ShadowFileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Expected background on the start screen and in night mode, where the status bars must also
     * be dark; local mode by day expects Color.WHITE instead.
     */
    private val black = Color.parseColor("#0B0B0F")

    /**
     * Reads the body the client serves for an asset URL from shouldInterceptRequest; the !! fails
     * the test with an exception when the client does not intercept that URL.
     */
    private fun MainActivity.page(url: String) =
        client.shouldInterceptRequest(web, Req(url))!!.data.bufferedReader().readText()

    /**
     * The cast fails the test if the activity gives the root any drawable other than a plain
     * color.
     */
    private fun MainActivity.background() = (root.background as ColorDrawable).color

    /**
     * A fresh controller on the same window reports the flag the activity set, because the flag is
     * window state.
     */
    private fun MainActivity.lightBars() = WindowInsetsControllerCompat(window, root).isAppearanceLightStatusBars

    /**
     * Only the code matters to the client here; the description is filler so the object is
     * complete.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR"
    }

    /**
     * No saved mode: the start screen comes from assets and offers both choices as in-page links.
     */
    @Test
    fun startScreenOpensFromAssetsWhenNoModeIsSaved() {
        val a = start().get()
        // Prints the loaded URL to the test log only; nothing is asserted by it.
        println("MainActivity открыл: ${a.loaded}")
        assertEquals(LAUNCHER_URL, a.loaded)
        val html = a.page(LAUNCHER_URL)
        assertTrue(html.contains("\"/__choose/cloud\"") && html.contains("\"/__choose/local\""))
        assertEquals(black, a.background())
        assertFalse(a.lightBars())
    }

    @Test
    fun choosingSavesTheModeAndOpensItsPage() {
        val a = start().get()
        // True means the client handled the link itself, so the WebView loads nothing; the choice
        // must also be saved before the mode's page is loaded.
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, Req("https://$ASSET_HOST/__choose/local")))
        assertEquals("local", prefs.getString("mode", null))
        assertEquals(LOCAL_URL, a.loaded)
        assertTrue(a.page(LOCAL_URL).contains("Syradex"))

        // Choosing again overwrites the saved mode, so the start screen can switch modes.
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, Req("https://$ASSET_HOST/__choose/cloud")))
        assertEquals("cloud", prefs.getString("mode", null))
        assertEquals(CLOUD_URL, a.loaded)
        // Other links on the asset host stay in the WebView.
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, Req("https://$ASSET_HOST/__choose/other")))
        // An unknown choice path leaves the saved mode untouched.
        assertEquals("cloud", prefs.getString("mode", null))
    }

    @Test
    fun laterStartOpensTheSavedModesPage() {
        assertEquals(LOCAL_URL, start("local").get().loaded)
    }

    @Test
    fun chooseActionOpensStartScreenWhateverModeIsSaved() {
        // The choose action in the launching intent wins over a saved mode.
        assertEquals(LAUNCHER_URL, start("local", Intent(ACTION_CHOOSE)).get().loaded)

        val running = start("cloud")
        assertEquals(CLOUD_URL, running.get().loaded)
        // newIntent delivers the action to the already running instance, which must reload the
        // start screen without being recreated.
        running.newIntent(Intent(ACTION_CHOOSE))
        assertEquals(LAUNCHER_URL, running.get().loaded)

        // The shortcut sends the action to MainActivity, whose launch mode hands it to onNewIntent.
        val a = running.get()
        val xml = a.resources.getXml(R.xml.shortcuts)
        var action: String? = null
        // Walks every tag in the shortcuts XML; with several intent tags, only the last one's
        // action is kept and checked.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")
                action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action")
        }
        assertEquals(ACTION_CHOOSE, action)
        // Resolving with the app's own package proves MainActivity declares the action; the !!
        // fails the test when nothing resolves.
        val target = a.packageManager.resolveActivity(Intent(action).setPackage(a.packageName), 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        // A standard launch mode would create a new activity instead of calling onNewIntent, so
        // any other mode passes.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, target.launchMode)
    }

    @Test
    fun cloudModeKeepsOnlyInAppHostsAndFrames() {
        val a = start("cloud").get()
        // The in-app host itself, one of its subdomains and any subframe load all stay in the
        // WebView.
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, Req("https://claude.ai/chat")))
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, Req("https://chat.claude.ai/x")))
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, Req("https://example.com/frame", mainFrame = false)))
        // Nothing was started, so none of the three links left the app.
        assertNull(shadowOf(a).nextStartedActivity)

        // A host that only ends with the same letters is not a subdomain and must still go to the
        // browser, like any other host.
        for (url in listOf("https://notclaude.ai/", "https://example.com/")) {
            assertTrue(a.client.shouldOverrideUrlLoading(a.web, Req(url)))
            // nextStartedActivity removes the intent it returns, so each round sees only its own.
            val out = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(Uri.parse(url), out.data)
        }
    }

    @Test
    fun localModeSendsEveryLinkOutAndToastsWithoutBrowser() {
        val a = start("local").get()
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, Req("https://claude.ai/chat")))
        assertEquals(Uri.parse("https://claude.ai/chat"), shadowOf(a).nextStartedActivity.data)

        // From here on, startActivity throws ActivityNotFoundException when no app resolves the
        // intent; the activity must catch it and show a toast instead.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, Req("https://example.com/")))
        assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newWindowSendsItsFirstRealAddressToTheBrowser() {
        val a = start("cloud").get()
        // The new window is handed over in the transport carried by the message, which the chrome
        // client fills with its helper WebView.
        val transport = a.web.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // True means the activity accepted the window and set transport.webView.
        assertTrue(shadowOf(a.web).webChromeClient.onCreateWindow(a.web, false, true, msg))

        val helper = transport.webView
        val client = shadowOf(helper).webViewClient
        // about:blank is the address a new window starts on, so it must not open the browser.
        client.onPageStarted(helper, "about:blank", null)
        assertNull(shadowOf(a).nextStartedActivity)
        // The first real address is sent out as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(helper, Req("https://example.com/doc")))
        assertEquals(Uri.parse("https://example.com/doc"), shadowOf(a).nextStartedActivity.data)
        // The address already sent out is not sent a second time when its page starts.
        client.onPageStarted(helper, "https://example.com/doc", null)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun backFollowsTheStartScreenCloudAndHistoryRules() {
        // No mode chosen: the start screen goes to the background.
        val fresh = start().get()
        // With no mode saved there is no page to go back to, so the task moves to the background.
        fresh.back()
        assertTrue(shadowOf(fresh).isTaskMovedToBack)

        // Start screen with a mode: back to that mode's page.
        val cloud = start("cloud").get()
        cloud.web.loadUrl(LAUNCHER_URL)
        cloud.back()
        assertEquals(CLOUD_URL, cloud.loaded)
        // Past CLOUD_URL, such as a sign-in host: back through history.
        cloud.web.loadUrl("https://accounts.google.com/signin")
        // The shadow keeps no real history, so it is told there is some; goBackInvocations then
        // counts the calls.
        shadowOf(cloud.web).setCanGoBack(true)
        cloud.back()
        assertEquals(1, shadowOf(cloud.web).goBackInvocations)
        // Going back through history must not also move the task to the background.
        assertFalse(shadowOf(cloud).isTaskMovedToBack)

        // Without page hooks: history first, then the background.
        val local = start("local").get()
        // Local mode follows history while there is any.
        shadowOf(local.web).setCanGoBack(true)
        local.back()
        assertEquals(1, shadowOf(local.web).goBackInvocations)
        shadowOf(local.web).setCanGoBack(false)
        local.back()
        assertTrue(shadowOf(local).isTaskMovedToBack)
    }

    @Test
    fun mainFrameNetworkErrorOpensOfflineStartScreen() {
        val a = start("cloud").get()
        // A subframe error is ignored even when the host cannot be found.
        a.client.onReceivedError(a.web, Req("https://claude.ai/x", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        // A connect error on LOCAL_URL and a bad-URL error on CLOUD_URL both leave the loaded page
        // as it was.
        a.client.onReceivedError(a.web, Req(LOCAL_URL), error(WebViewClient.ERROR_CONNECT))
        a.client.onReceivedError(a.web, Req(CLOUD_URL), error(WebViewClient.ERROR_BAD_URL))
        assertEquals(CLOUD_URL, a.loaded)

        // Only a host-lookup error on the main frame switches to the start screen with offline=1.
        a.client.onReceivedError(a.web, Req(CLOUD_URL), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals("$LAUNCHER_URL&offline=1", a.loaded)
        val html = a.page(a.loaded)
        assertTrue(html.contains("offline=1") && html.contains("Нет подключения"))
        // Unlike the start screen at a mode's launch, the offline one sends back to the
        // background.
        a.back()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        val a = start("cloud").get()
        val url = "https://files.claude.ai/report.pdf"
        // The cookie goes into the shared cookie store; the download request must carry it as a
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(a.web).downloadListener
        // Arguments are URL, user agent, Content-Disposition, MIME type and length; the file name
        // is taken from the disposition.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=report.pdf", "application/pdf", 10)

        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertTrue(req.requestHeaders.contains(Pair.create("Cookie", "sid=42")))
        assertTrue(req.requestHeaders.contains(Pair.create("User-Agent", "UA/1")))
        // The file is saved under the public Download folder under its disposition name.
        assertTrue(req.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("Скачивается: report.pdf", ShadowToast.getTextOfLatestToast())

        // An ftp link is not queued, and the request count stays 1.
        listener.onDownloadStart("ftp://example.com/a.bin", null, null, null, 1)
        assertEquals(1, dm.requestCount)
        // A scheme that is neither http nor https nor ftp gives the failure toast.
        listener.onDownloadStart("httpx://example.com/a.bin", null, null, null, 1)
        assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast())
        // Without page hooks a file the page makes can only be saved in the browser.
        listener.onDownloadStart("blob:https://claude.ai/1", null, null, null, 1)
        assertEquals("Этот файл можно сохранить в браузере: откройте Syradex на claude.ai", ShadowToast.getTextOfLatestToast())
        assertEquals(1, dm.requestCount)
    }

    /**
     * Minimal params with fixed answers for one file of any type; the stub shadow supplies
     * parseResult.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserAnswersThePageOnceWithTheResult() {
        val a = start("local").get()
        val chrome = shadowOf(a.web).webChromeClient
        // Starts as an empty array, not null, so the later assertNull proves the cancel really
        // answered with null.
        var answer: Array<Uri>? = arrayOf()
        val picked = Uri.parse("content://files/1")

        // True tells the WebView the callback will be answered; the activity must start a picker
        // for a result.
        assertTrue(chrome.onShowFileChooser(a.web, { answer = it }, Params()))
        val started = shadowOf(a).nextStartedActivityForResult
        // Sends the result back through the same intent, as the system would on return from the
        // picker.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer)

        // A second request works once the first is answered, so each request keeps its own
        // callback.
        assertTrue(chrome.onShowFileChooser(a.web, { answer = it }, Params()))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)

        shadowOf(a.application).checkActivities(true)
        // With no picker app, the chooser refuses with false and shows a toast.
        assertFalse(chrome.onShowFileChooser(a.web, { answer = it }, Params()))
        assertEquals("Нет приложения для выбора файлов", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagePermissionRequestsAreDenied() {
        // Starts as none, so the test can tell a deny apart from no answer at all.
        var answer = "none"
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(CLOUD_URL)
            // Camera and microphone are asked for from the app's own cloud origin.
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "grant" }
            override fun deny() { answer = "deny" }
        }
        shadowOf(start("cloud").get().web).webChromeClient.onPermissionRequest(request)
        // Even that origin is denied.
        assertEquals("deny", answer)
    }

    @Test
    fun windowPadsForBarsFollowsPageAndNightModeAndFlushesCookies() {
        val running = start("local")
        val a = running.get()
        assertEquals(Color.WHITE, a.background())
        assertTrue(a.lightBars())

        // Bars take 24 at the top and 48 at the bottom; the keyboard takes 300 at the bottom.
        ViewCompat.dispatchApplyWindowInsets(a.root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build())
        // The bottom padding follows the keyboard's 300 rather than the bars' 48, so content stays
        // above the keyboard.
        assertEquals(listOf(0, 24, 0, 300), with(a.root) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })

        // RoboCookieManager.flush() does nothing: a counting one takes its place.
        val flushes = AtomicInteger()
        // Swaps the shadow's static cookieManager field, so CookieManager.getInstance returns the
        // counting object from now on.
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }
            .set(null, object : RoboCookieManager() { override fun flush() { flushes.incrementAndGet() } })
        // Pausing must flush cookies exactly once, so they are saved if the process is killed.
        running.pause()
        assertEquals(1, flushes.get())

        // The night qualifier applies only to activities created after it, so a new launch is
        // needed.
        RuntimeEnvironment.setQualifiers("+night")
        val night = start("local").get()
        assertEquals(black, night.background())
        assertFalse(night.lightBars())
    }
}
