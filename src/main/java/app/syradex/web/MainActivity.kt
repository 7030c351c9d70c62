package app.syradex.web

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.io.File

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout

    private val prefs by lazy { getSharedPreferences("syradex", MODE_PRIVATE) }
    /** "cloud" — claude.ai, "local" — локальная страница из assets, null — показать стартовый экран. */
    private var mode: String?
        get() = prefs.getString("mode", null)
        set(v) = prefs.edit { putString("mode", v) }

    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val main = Handler(Looper.getMainLooper())
    /** true, если после Esc страница поменялась (закрылся диалог/окно). */
    private var backChanged = false
    /** Скрипт страницы и слушатели сообщений подключены. */
    private var pageHooks = false
    /** Хелперы новых окон, ещё не уничтоженные (окно могло так и не получить адрес). */
    private val helpers = mutableListOf<WebView>()

    /**
     * This is registered as a property initializer, so it exists before the activity starts. A
     * cancelled picker gives null, which still answers the page. The callback is cleared so it is
     * never answered twice.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Рисуем от края до края, сами паддим контент под статус/навигацию.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        root = FrameLayout(this)
        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            // Паддим под системные панели, вырез экрана и клавиатуру (IME).
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // The IME is included, so the page shrinks above the keyboard instead of being
            // covered.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are consumed here, so the WebView does not apply them a second time.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)

        setupWebView()

        // Системное «назад» обрабатывает goBack().
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })

        // ACTION_CHOOSE always shows the launcher, whatever mode is saved.
        open(if (intent?.action == ACTION_CHOOSE) LAUNCHER_URL else startUrl())
    }

    // Повторный запуск с ACTION_CHOOSE открывает стартовый экран поверх текущей страницы.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ACTION_CHOOSE) open(LAUNCHER_URL)
    }

    // Сохраняем куки на диск при уходе в фон.
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // Pending callbacks are removed first, so the delayed back check and the save toasts never
        // run after destroy.
        main.removeCallbacksAndMessages(null)
        helpers.forEach { it.destroy() }
        web.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        web.setBackgroundColor(getColor(R.color.brand_black))

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true            // localStorage
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false             // ресурсы — только через http(s), не через file://
            allowContentAccess = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        assets = WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web.webViewClient = Client()
        web.webChromeClient = Chrome()
        web.setDownloadListener { url, ua, cd, mime, _ -> download(url, ua, cd, mime) }

        // Both features are required. If either is missing, pageHooks stays false, back uses plain
        // history, and blob:/data: downloads only show a toast.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            // Only the "changed" message sets the flag. goBack clears it before each Esc.
            WebViewCompat.addWebMessageListener(web, "SyradexBack", setOf("*")) { _, msg, _, _, _ ->
                if (msg.data == "changed") backChanged = true
            }
            // Принимает от страницы файлы, которые она создаёт сама (blob:/data:) —
            // WebView сам их скачать не умеет. Страница кодирует их в base64 и передаёт приложению.
            WebViewCompat.addWebMessageListener(web, "SyradexFile", setOf("*")) { _, msg, origin, _, _ ->
                if (fileOrigin(origin)) msg.data?.let { saveFromPage(it) }
            }
            // PAGE_JS runs once per document because of window.__syradexApp. It also delays
            // URL.revokeObjectURL by 60 s, so a blob link can still be fetched after the page
            // revokes it right after click().
            WebViewCompat.addDocumentStartJavaScript(web, PAGE_JS, setOf("*"))
            pageHooks = true
        }
    }

    private lateinit var assets: WebViewAssetLoader

    private fun startUrl(): String = when (mode) {
        "cloud" -> CLOUD_URL
        "local" -> LOCAL_URL
        else -> LAUNCHER_URL
    }

    private fun open(url: String) {
        paintBars(url)
        web.loadUrl(url)
    }

    /** Пользователь выбрал режим на лаунчере. */
    private fun choose(m: String) {
        mode = m
        open(startUrl())
    }

    // ---- навигация и ссылки ----------------------------------------------------

    /**
     * Хосты, которые в облачном режиме открываются внутри приложения.
     * Всё остальное уходит во внешний браузер.
     */
    private val IN_APP = listOf(
        Regex("^claude\\.ai$"),
        Regex("\\.claude\\.ai$"),
        Regex("(^|\\.)claudeusercontent\\.com$"),
        Regex("(^|\\.)anthropic\\.com$"),
        Regex("^accounts\\.google\\.com$"),          // вход через Google
        Regex("^appleid\\.apple\\.com$"),
    )

    /**
     * The patterns are anchored. For example "chat.claude.ai" matches "\.claude\.ai$" but
     * "notclaude.ai" does not. A null host is never in-app.
     */
    private fun inApp(host: String?): Boolean = host != null && IN_APP.any { it.containsMatchIn(host) }

    /** Файлы принимаем только от своих страниц: assets и, в облачном режиме, хостов из IN_APP. */
    private fun fileOrigin(origin: Uri): Boolean =
        origin.scheme == "https" &&
            (origin.host == ASSET_HOST || (mode == "cloud" && inApp(origin.host)))

    /**
     * Кнопка «назад»:
     *  • лаунчер: если режим выбран и это не оффлайн-заглушка — обратно на стартовую
     *    страницу, иначе сворачиваем приложение
     *  • облачный режим вне стартовой страницы — назад по истории
     *  • без скрипта страницы — назад по истории или сворачиваем
     *  • иначе шлём странице Esc; если она ничего не закрыла — сворачиваем.
     */
    private fun goBack() {
        val url = web.url.orEmpty()
        // Лаунчер, в том числе оффлайн-заглушка.
        if (url.startsWith("https://$ASSET_HOST/assets/launcher.html")) {
            // The offline stub appears after a main-frame network error, so going to the start
            // page again would probably fail the same way. With no mode chosen there is nothing to
            // go back to, so the app moves to the background.
            if (mode == null || url.contains("offline=1")) moveTaskToBack(true)
            else open(startUrl()) // режим выбран — обратно на стартовую страницу
            return
        }
        // Pages past CLOUD_URL, such as sign-in hosts, step back through history. At CLOUD_URL
        // itself the page gets Esc instead.
        if (mode == "cloud" && !url.startsWith(CLOUD_URL) && web.canGoBack()) {
            web.goBack()
            return
        }
        if (!pageHooks) {
            if (web.canGoBack()) { web.goBack(); return }
            moveTaskToBack(true)
            return
        }
        // Esc страница поймает сама и, если что-то закрыла, сообщит.
        backChanged = false
        // The WebView needs focus, or the Esc events below may never reach the document.
        web.requestFocus()
        // PAGE_JS reacts only to keydown. The up event completes the key press.
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
        // The page script watches the DOM for 250 ms after Esc before it posts "changed". The 350
        // ms wait leaves room for that message to arrive. Without it, the app would go to the
        // background even when the page closed a dialog.
        main.postDelayed({
            if (!backChanged) {
                moveTaskToBack(true)
            }
        }, 350)
    }

    /** Цвет фона и системных панелей под текущую страницу. */
    private fun paintBars(url: String?) {
        // The launcher is always dark. Other pages follow the system night mode.
        val launcher = url?.contains("/assets/launcher.html") == true
        val night = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val dark = launcher || night
        root.setBackgroundColor(if (dark) getColor(R.color.brand_black) else Color.WHITE)
        WindowInsetsControllerCompat(window, root).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    // ---- chrome ---------------------------------------------------------------

    private fun openExternal(uri: Uri) = try {
        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    } catch (_: ActivityNotFoundException) {
        toast("Нет приложения, чтобы открыть ссылку")
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun download(url: String, ua: String?, cd: String?, mime: String?) {
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // With page hooks, the anchor click was already sent to SyradexFile by PAGE_JS.
            if (pageHooks) return   // скачает страница сама через SyradexFile
            return toast("Этот файл можно сохранить в браузере: откройте Syradex на claude.ai")
        }
        // "http" also covers https. Every other scheme is ignored.
        if (!url.startsWith("http")) return
        try {
            val name = URLUtil.guessFileName(url, cd, mime)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                if (!mime.isNullOrEmpty()) setMimeType(mime)
                if (!ua.isNullOrEmpty()) addRequestHeader("User-Agent", ua)
                // The WebView cookies are passed along, so downloads that need the signed-in
                // session still work.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            toast("Скачивается: $name")
        } catch (_: Exception) {
            toast("Не удалось скачать файл")
        }
    }

    /** Файл от страницы (blob:/data:, которые WebView скачать не умеет). */
    private fun saveFromPage(json: String) = Thread {
        val msg = try {
            val o = JSONObject(json)
            // The page sends {error: 1} when its fetch fails. Throwing here ends in the failure
            // toast.
            if (o.has("error")) throw IllegalStateException()
            val mime = o.optString("mime").ifEmpty { "application/octet-stream" }
            // Path separators and reserved characters become "_", so "a/b:c.txt" becomes
            // "a_b_c.txt". A name that is blank after trimming gets a name guessed from "syradex"
            // and the mime type.
            val safe = Regex("""[\\/:*?"<>|]""")
                .replace(o.optString("name"), "_").trim()
                .ifEmpty { URLUtil.guessFileName("syradex", null, mime) }
            // "data" is the part after the comma of a data URL. If it is empty, the result is a
            // zero-byte file.
            val bytes = Base64.decode(o.optString("data"), Base64.DEFAULT)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // getExternalFilesDir returns null when external storage is unavailable. In that
                // case the file goes to internal filesDir.
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                File(dir, safe).writeBytes(bytes)
                "Сохранено: ${File(dir, safe).absolutePath}"
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null insert result is turned into an exception, so the user sees the failure
                // toast.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException()
                contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                "Сохранено в «Загрузки»: $safe"
            }
        } catch (_: Exception) { "Не удалось сохранить файл" }
        // Decoding and writing run on this worker thread. The toast is posted back to the main
        // looper.
        main.post { toast(msg) }
    }.start()

    // ---------------------------------------------------------------------------

    private inner class Client : WebViewClientCompat() {

        // The loader returns null for anything other than ASSET_HOST/assets/, and those requests
        // go to the network as usual.
        override fun shouldInterceptRequest(
            view: WebView, request: WebResourceRequest
        ): WebResourceResponse? = assets.shouldInterceptRequest(request.url)

        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest
        ): Boolean {
            val url = request.url
            // Локальные ресурсы — внутри WebView, через assets.
            if (url.host == ASSET_HOST) {
                // Выбор режима на лаунчере приходит ссылкой /__choose/<режим>.
                Regex("/__choose/(cloud|local)$").find(url.path ?: "")
                    ?.let { choose(it.groupValues[1]); return true }
                return false
            }
            // Переходы во фреймах WebView грузит как есть.
            if (!request.isForMainFrame) return false

            // В облачном режиме claude.ai и связанное — внутри приложения.
            if (mode == "cloud" && (url.scheme == "https" || url.scheme == "http") &&
                inApp(url.host)
            ) return false

            // Всё остальное — во внешнем браузере.
            openExternal(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            paintBars(url)
        }

        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat
        ) {
            // Только main frame и только обычная загрузка, без наших assets.
            if (!request.isForMainFrame) return
            // Asset load errors never replace the page with the offline stub.
            if (request.url.host == ASSET_HOST) return
            // When the error code cannot be read, it is treated as ERROR_CONNECT, which is in
            // NETWORK_ERRORS. So any main-frame failure then shows the offline stub.
            val code = if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)
            ) error.errorCode else WebViewClient.ERROR_CONNECT
            if (code in NETWORK_ERRORS) {
                // оффлайн-заглушка лаунчера
                open("$LAUNCHER_URL&offline=1")
            }
        }
    }

    private inner class Chrome : WebChromeClient() {

        // выбор файлов для загрузки на страницу
        override fun onShowFileChooser(
            view: WebView,
            cb: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // An earlier request that is still pending gets null first, so it is not left
            // unanswered when a new one replaces it.
            fileCallback?.onReceiveValue(null)
            fileCallback = cb
            return try {
                pickFiles.launch(params.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                fileCallback = null
                toast("Нет приложения для выбора файлов")
                // false tells WebView no chooser was shown. fileCallback is already cleared, so it
                // will not be answered later.
                false
            }
        }

        // Новое окно (window.open, target=_blank): ловим первый адрес во вспомогательном
        // WebView, открываем его во внешнем браузере и уничтожаем хелпер.
        override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
        ): Boolean {
            val helper = WebView(this@MainActivity).also { helpers += it }
            var handled = false   // грузился ли уже какой-то URL в хелпере

            fun handle(s: String?) {
                // window.open often starts on about:blank before navigating. Blank and empty URLs
                // are ignored until a real address arrives.
                if (handled || s.isNullOrEmpty() || s == "about:blank") return
                handled = true
                openExternal(Uri.parse(s))
                // Destroy is posted so it does not run inside the helper's own client callback.
                main.post { helper.destroy(); helpers -= helper }
            }

            helper.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    // Returning true keeps the helper from loading the page itself.
                    handle(r.url.toString()); return true
                }
                override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) = handle(url)
            }

            (resultMsg.obj as WebView.WebViewTransport).webView = helper
            resultMsg.sendToTarget()
            return true
        }

        // запросы доступа (камера, микрофон и т. п.) — отклоняем
        override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
    }

    companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val LAUNCHER_URL = "https://$ASSET_HOST/assets/launcher.html?p=android"
        const val LOCAL_URL = "https://$ASSET_HOST/assets/syradex.html"
        const val CLOUD_URL = "https://claude.ai/artifact/YOUR_ARTIFACT_ID"

        /** Action, с которым приложение открывает стартовый экран выбора режима. */
        const val ACTION_CHOOSE = "app.syradex.web.CHOOSE"

        private val NETWORK_ERRORS = setOf(
            WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_IO,
            WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        )

        /**
         * Скрипт для каждой страницы: сообщает приложению, отреагировала ли страница на Esc
         * (SyradexBack), и передаёт ему файлы blob:/data: для сохранения (SyradexFile).
         */
        private val PAGE_JS = """
(function () {
  if (window.__syradexApp) return; window.__syradexApp = 1;
  // «Назад» присылает Esc: сообщаем приложению, если страница на него отреагировала (закрылось окно, чат и т. п.)
  document.addEventListener('keydown', function (e) {
    if (e.key !== 'Escape' || !e.isTrusted || !window.SyradexBack) return;
    var changed = false;
    var mo = new MutationObserver(function () { changed = true; });
    mo.observe(document.documentElement, { subtree: true, childList: true, attributes: true, characterData: true });
    setTimeout(function () { mo.disconnect(); if (changed) SyradexBack.postMessage('changed'); }, 250);
  }, true);
  // файлы, которые создаёт сама страница (blob:/data:), WebView скачать не умеет — передаём их приложению
  function save(a) {
    var href = a.href || '';
    if (!window.SyradexFile || !/^(blob|data):/.test(href)) return false;
    fetch(href).then(function (r) { return r.blob(); }).then(function (b) {
      var fr = new FileReader();
      fr.onload = function () {
        SyradexFile.postMessage(JSON.stringify({ name: a.getAttribute('download') || '', mime: b.type || '', data: String(fr.result).split(',')[1] || '' }));
      };
      fr.readAsDataURL(b);
    }).catch(function () { SyradexFile.postMessage(JSON.stringify({ error: 1 })); });
    return true;
  }
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () { if (this.hasAttribute('download') && save(this)) return; return click.apply(this, arguments); };
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest && e.target.closest('a[download]');
    if (a && save(a)) e.preventDefault();
  }, true);
  var revoke = URL.revokeObjectURL;
  URL.revokeObjectURL = function (u) { setTimeout(function () { revoke.call(URL, u); }, 60000); };
})();
"""
    }
}
