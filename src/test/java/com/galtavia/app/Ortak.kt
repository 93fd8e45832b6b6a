/*
 * Shared test harness. Uygulama launches MainActivity with the launcher intent and exposes its
 * views and bridge, plus helpers for permissions and main-looper time. Page events are parsed from
 * the scripts that KayitliWebView records. istek builds a minimal request for tests of the WebView
 * client.
 */
package com.galtavia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.speech.RecognitionService
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Testlerin ortak yolu: MainActivity'yi başlatıcı niyetiyle açar, WebView'i ve köprüyü verir. */
class Uygulama {
    val app = RuntimeEnvironment.getApplication()
    val denetci: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val akt: MainActivity = denetci.get()
    /**
     * Relies on the layout: the content view's first child is the root, and that root's first
     * child is the WebView.
     */
    val kok = akt.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val web = kok.getChildAt(0) as WebView
    /**
     * The bridge is looked up under the ADKAndroid interface name.
     */
    val kopru = shadowOf(web).getJavascriptInterface("ADKAndroid") as WebKopru

    /** Sayfanın yüklendiğini WebView'in yapacağı gibi bildirir. */
    fun sayfaYuklendi() = web.webViewClient.onPageFinished(web, web.url ?: "")

    /** Bekleyen ve gecikmeli tüm ana iş parçacığı işlerini çalıştırır. */
    fun bekle() = ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)

    /** Cihaza bir konuşma tanıma hizmeti ekler (SpeechRecognizer.isRecognitionAvailable true olur). */
    fun tanimaServisiEkle() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "ses"; name = "ses.Tanima" } })

    /** Mikrofon iznini verir. */
    fun mikrofonIzni() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Son izin isteğine sistemin yolundan cevap verir. */
    fun izinCevabi(verildi: Boolean) {
        val istek = shadowOf(akt).lastRequestedPermission
        val sonuc = if (verildi) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the answer through the activity-result path used for permission requests, so
        // the activity handles it like a real reply. Exactly one result value is sent, which
        // matches requests for a single permission.
        shadowOf(akt).internalCallDispatchActivityResult("@android:requestPermissions:", istek.requestCode,
            Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", istek.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(sonuc)))
    }

    /** Sayfaya gönderilen tüm JS (testin sınıfında @Config(shadows = [KayitliWebView::class]) gerekir). */
    val gonderilen get() = Shadow.extract<KayitliWebView>(web).gonderilen

    /** Sayfaya gelen konuşma olaylarının durumları, sırasıyla. */
    fun durumlar() = olaylar().map { it.getString("durum") }

    /** window.__adkYerel'e verilen JSON dizgileri, nesne olarak. */
    fun olaylar() = gonderilen.filter { it.startsWith("window.__adkYerel && window.__adkYerel(\"") }
        .map { JSONObject(JSONArray("[" + it.substringAfter("__adkYerel(").dropLast(1) + "]").getString(0)) }
}

/** Her evaluateJavascript'i kaydeden WebView gölgesi; Robolectric'inki yalnız sonuncuyu tutar. */
@Implements(WebView::class)
class KayitliWebView : ShadowWebView() {
    val gonderilen = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        gonderilen += script
        // Calling through keeps the base shadow's last script and callback, which the back-key
        // test reads.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Minimal main-frame GET with a user gesture and no headers, enough for the client's intercept and
 * override calls.
 */
fun istek(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
