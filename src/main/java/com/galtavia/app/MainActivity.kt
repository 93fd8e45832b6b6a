/*
 * Hosts one full-window WebView that loads bundled web content from the asset host and connects it
 * to native window, speech and permission features. onCreate builds a FrameLayout root around the
 * WebView, makes the window edge-to-edge, installs the JavaScript bridge and the chrome and page
 * clients, and starts the inset listener before the page is loaded. Insets are converted to CSS
 * pixels, kept in sonInset, and pushed to the page through window.__adkInset only after the
 * page-ready lambda has run. Public methods called through the bridge switch to the UI thread, and
 * permission results for request codes 42 and 43 resume whichever pending microphone action is
 * waiting.
 */
package com.galtavia.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    private lateinit var kok: FrameLayout
    private lateinit var web: WebView
    private lateinit var kopru: WebKopru
    /**
     * Language given to mikrofonIzniIste, held until the code-42 result arrives and cleared there
     * whether or not permission was granted.
     */
    private var bekleyenDil: String? = null

    // Sayfa yüklendi mi; yüklenmeden JS'ye boşluk gönderilmez.
    private var sayfaHazir = false

    // Son okunan kenar boşlukları (dp/CSS piksel), sırasıyla
    // üst, sağ, alt, sol ve klavyenin altta kapladığı alan.
    private var sonInset = floatArrayOf(0f, 0f, 0f, 0f, 0f)

    /**
     * Registered as a field initializer because a result launcher must be registered before the
     * activity is started. On RESULT_OK the first recognized phrase is used; a cancel or an empty
     * result list gives null.
     */
    private val sesliYazmaBaslat =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { sonuc ->
            val metin = if (sonuc.resultCode == RESULT_OK)
                sonuc.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            else null
            // Önce sıfırla, sonra döndür: geri çağrı yeni bir istek açarsa
            // o istek burada silinmez.
            val geri = sesliYazmaSonuc
            sesliYazmaSonuc = null
            geri?.invoke(metin)
        }
    /**
     * Callback for the speech request in flight; a new sesliYazmaAc call overwrites it, so only
     * the latest caller receives a result.
     */
    private var sesliYazmaSonuc: ((String?) -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kenardanKenara()

        // The root uses the same color as the WebView background set below, so the strip left by
        // the keyboard bottom margin does not stand out.
        kok = FrameLayout(this).apply { setBackgroundColor(0xFF082618.toInt()) }
        web = WebView(this)
        kok.addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(kok)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false   // ADK sesi izinli
            allowFileAccess = false                    // varlıklar appassets üzerinden geliyor
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            textZoom = 100                             // metin büyütme işletim sistemini aşmasın
            // On API 33 and above this stops the WebView from recoloring the page when the system
            // is in dark theme.
            if (Build.VERSION.SDK_INT >= 33) isAlgorithmicDarkeningAllowed = false
        }
        WebView.setWebContentsDebuggingEnabled(false)

        // Zemin uygulamayla aynı: sayfa yüklenirken tam sayfalık beyaz/siyah çakmasın.
        web.setBackgroundColor(0xFF082618.toInt())
        web.overScrollMode = View.OVER_SCROLL_NEVER

        kopru = WebKopru(this, web)
        // Exposed to scripts as window.ADKAndroid; it is added before loadUrl so the object exists
        // on the first page load.
        web.addJavascriptInterface(kopru, "ADKAndroid")

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Yalnız mikrofon isteğine izin var; başka kaynaklar reddedilir.
                    val izinler = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }.toTypedArray()
                    // Three cases: audio was asked for and RECORD_AUDIO is held, so only the audio
                    // subset is granted (a request for audio and video gets audio alone); audio
                    // was asked for without the permission, so the request is parked and code 43
                    // is requested; no audio at all, so it is denied.
                    if (izinler.isNotEmpty() && ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(izinler)
                    } else if (izinler.isNotEmpty()) {
                        // A request still waiting from earlier is denied before being replaced, so
                        // it is not left unanswered.
                        bekleyenMikIstek?.deny()
                        bekleyenMikIstek = request
                        ActivityCompat.requestPermissions(
                            this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 43)
                    } else {
                        request.deny()
                    }
                }
            }
            // Returning true marks every console message as handled, so page logs are not passed
            // on to the default handler.
            override fun onConsoleMessage(m: ConsoleMessage) = true
        }
        // The lambda sets sayfaHazir and at once sends the stored sonInset, because insets
        // computed before the page was ready were only stored, never sent.
        web.webViewClient = AssetClient(::disAc) { sayfaHazir = true; insetGonder() }

        // The inset listener is installed before loading, so sonInset already holds real values
        // when the page becomes ready.
        boslukDinle()
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // evaluateJavascript returns the result JSON-encoded, so only a literal true from
            // __adkGeri keeps the activity open. A missing hook yields false, and a string result
            // such as "yes" also leads to finish().
            override fun handleOnBackPressed() {
                // Geri tuşu önce sayfaya sorulur; sayfa işlemezse uygulamadan çık.
                web.evaluateJavascript("(window.__adkGeri&&window.__adkGeri())||false") { s ->
                    if (s != "true") finish()
                }
            }
        })
    }

    // Edge-to-edge: içerik çentiğin altına uzansın, sistem çubukları şeffaf.
    private fun kenardanKenara() {
        // The root now receives raw insets instead of framework padding, and boslukDinle handles
        // them itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // These contrast flags exist from API 29; disabling them keeps the system from drawing a
        // scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes = window.attributes.apply {
                // ALWAYS, from API 30, lets content extend into cutouts on every edge; APIs 28 and
                // 29 fall back to SHORT_EDGES.
                layoutInDisplayCutoutMode =
                    if (Build.VERSION.SDK_INT >= 30)
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    // Klavyenin kapladığı alanı WebView'e alt boşluk olarak ver; çentik, sistem
    // çubukları ve klavye boşluklarını JS'ye CSS pikseli olarak ilet.
    private fun boslukDinle() {
        ViewCompat.setOnApplyWindowInsetsListener(kok) { _, ins ->
            val sb = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val im = ins.getInsets(WindowInsetsCompat.Type.ime())
            // The keyboard counts as open only when the IME is visible and reaches above the bars,
            // so an IME inset equal to the navigation bar is ignored.
            val klavye = ins.isVisible(WindowInsetsCompat.Type.ime()) &&
                im.bottom > sb.bottom

            // Klavyenin kökün altından gerçekten örttüğü yükseklik.
            val kapli = if (klavye) {
                // Covered height is the root's bottom in window coordinates minus the keyboard top
                // (rootView height minus im.bottom), clamped to the root height. With the root at
                // y 0, height 2000, rootView 2000 and im.bottom 800, this gives 0 + 2000 - 1200 =
                // 800.
                val konum = IntArray(2)
                kok.getLocationInWindow(konum)
                (konum[1] + kok.height - (kok.rootView.height - im.bottom)).coerceIn(0, kok.height)
            } else 0

            val lp = web.layoutParams as FrameLayout.LayoutParams
            // The bottom margin lifts the WebView above the keyboard; layoutParams is reassigned
            // only on change, avoiding a relayout on every inset pass.
            if (lp.bottomMargin != kapli) {
                lp.bottomMargin = kapli
                web.layoutParams = lp
            }
            // Dividing by density gives CSS pixels: 72 px at density 3 is 24. While the keyboard
            // is up, the bottom bar is sent as 0 and the fifth value carries the keyboard height
            // above the bar, at least 1 px. With im.bottom 900 and sb.bottom 126, that is 774 / 3
            // = 258.
            val d = resources.displayMetrics.density
            sonInset = floatArrayOf(
                sb.top / d, sb.right / d,
                if (klavye) 0f else sb.bottom / d,
                sb.left / d,
                if (klavye) (im.bottom - sb.bottom).coerceAtLeast(1) / d else 0f)
            insetGonder()

            // Tam ekrandayken klavye kapanınca çubukları biraz sonra yeniden gizle.
            if (tamEkranAcik && klavyeAcikti && !klavye)
                // The flag is checked again when the delayed call runs, because full screen may
                // have been turned off during the 250 ms.
                kok.postDelayed({ if (tamEkranAcik) tamEkran(true) }, 250)
            klavyeAcikti = klavye
            // Consuming the insets keeps the WebView from receiving them as well; the page gets
            // the values through sonInset.
            WindowInsetsCompat.CONSUMED
        }
        // Asks for a first pass at once instead of waiting for the next system dispatch.
        ViewCompat.requestApplyInsets(kok)
    }

    private fun insetGonder() {
        if (!sayfaHazir) return
        // Floats are written with Kotlin's toString, e.g. 24.0. The && guard makes the call do
        // nothing until the page defines __adkInset.
        val js = "window.__adkInset&&window.__adkInset(${sonInset[0]},${sonInset[1]},${sonInset[2]},${sonInset[3]},${sonInset[4]})"
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    // Dış bağlantılar sistem tarayıcısında açılsın.
    private fun disAc(url: String) {
        // Any exception from startActivity, such as no app handling the URL, is swallowed.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { /* açacak uygulama yok */ }
    }

    fun ekraniAcikTut(acik: Boolean) {
        runOnUiThread { if (acik) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    /**
     * Stores the requested full-screen state, so focus, configuration and keyboard events can hide
     * the bars again.
     */
    private var tamEkranAcik = false
    /**
     * Keyboard visibility from the previous inset pass, used to detect the moment the keyboard
     * closes.
     */
    private var klavyeAcikti = false

    fun tamEkran(acik: Boolean) = runOnUiThread {
        tamEkranAcik = acik
        val ctl = WindowInsetsControllerCompat(window, kok)
        if (acik) {
            // A swipe shows the bars only temporarily; requestApplyInsets then refreshes sonInset,
            // since the bar insets change.
            ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctl.hide(WindowInsetsCompat.Type.systemBars())
        } else ctl.show(WindowInsetsCompat.Type.systemBars())
        ViewCompat.requestApplyInsets(kok)
    }

    // true ise sistem çubuklarında açık renkli simgeler; odak dönüşünde yeniden uygulanır.
    private var acikIcerik = false

    fun cubukRengi(acik: Boolean) = runOnUiThread {
        acikIcerik = acik
        val ctl = WindowInsetsControllerCompat(window, kok)
        // The "light appearance" flags ask for dark icons, so they are set to the opposite of
        // acik.
        ctl.isAppearanceLightStatusBars = !acik
        ctl.isAppearanceLightNavigationBars = !acik
    }

    fun yon(mod: String) = runOnUiThread {
        // "yatay"/"dikey" sensöre göre iki yöne döner; başka her değer
        // kullanıcının döndürme ayarına bırakılır.
        requestedOrientation = when (mod) {
            "yatay" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "dikey" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
    }

    // Yön değişince tam ekranı biraz sonra yeniden uygula ve boşlukları yeniden iste.
    override fun onConfigurationChanged(yeni: Configuration) {
        super.onConfigurationChanged(yeni)
        // Rechecked after 120 ms, since full screen may have been turned off in the meantime.
        if (tamEkranAcik) kok.postDelayed({ if (tamEkranAcik) tamEkran(true) }, 120)
        ViewCompat.requestApplyInsets(kok)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can come back while another window holds focus, so full screen and icon color are
        // applied again when focus returns.
        if (hasFocus && tamEkranAcik) tamEkran(true)
        // Çubuk rengini her odak dönüşünde yeniden uyguluyoruz.
        if (hasFocus) cubukRengi(acikIcerik)
    }

    /**
     * True only when some activity resolves ACTION_RECOGNIZE_SPEECH.
     */
    fun sesliYazmaVar() =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .resolveActivity(packageManager) != null

    // Sistemin konuşma tanıyıcısını verilen dilde aç.
    fun sesliYazmaAc(dil: String, sonuc: (String?) -> Unit) = runOnUiThread {
        val niyet = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, dil)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try {
            // The callback is stored before launch so the result handler can find it. If launch
            // throws, it is cleared and called with null, so the caller always gets an answer.
            sesliYazmaSonuc = sonuc
            sesliYazmaBaslat.launch(niyet)
        } catch (_: Exception) {
            sesliYazmaSonuc = null
            sonuc(null)
        }
    }

    // JS istediğinde WebView'e odaklanıp klavyeyi aç.
    fun klavyeGoster() = runOnUiThread {
        web.requestFocus()
        val imm = getSystemService(InputMethodManager::class.java)
        // A 60 ms delay after requestFocus gives the focus change time before the keyboard is
        // asked to show.
        kok.postDelayed({ imm?.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT) }, 60)
    }

    // Sayfaya JS gönder; UI iş parçacığında çalışır.
    fun webeGonder(js: String) = runOnUiThread { web.evaluateJavascript(js, null) }

    // Bloğu WebView üzerinden gecikmeli olarak UI iş parçacığında çalıştır.
    fun webeGonderGecikmeli(ms: Long, blok: () -> Unit) =
        web.postDelayed(blok, ms)

    // Konuşma için önce mikrofon izni, sonra dinleme.
    fun mikrofonIzniIste(dil: String) {
        // Only the most recent language is kept if requests overlap.
        bekleyenDil = dil
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
    }

    // Mikrofon izni beklenirken sayfadan gelen mikrofon isteği.
    private var bekleyenMikIstek: PermissionRequest? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, because each request asks for RECORD_AUDIO alone.
        val verildi = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            42 -> {
                val dil = bekleyenDil; bekleyenDil = null
                // On denial or a missing language, the page is told through __adkYerel with error
                // code izin.
                if (verildi && dil != null) kopru.konusmaBasla(dil)
                else webeGonder("window.__adkYerel && window.__adkYerel(JSON.stringify({tur:'konusma',durum:'hata',kod:'izin'}))")
            }
            43 -> {
                val istek = bekleyenMikIstek; bekleyenMikIstek = null
                // The parked request had already been filtered to audio, so granting
                // RESOURCE_AUDIO_CAPTURE covers it.
                runOnUiThread {
                    if (verildi && istek != null)
                        istek.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    else istek?.deny()
                }
            }
        }
    }

    override fun onPause() { super.onPause(); kopru.duraklat() }
    /**
     * The bridge is closed before the WebView is destroyed, and both before super.onDestroy.
     */
    override fun onDestroy() { kopru.kapat(); web.destroy(); super.onDestroy() }
}
