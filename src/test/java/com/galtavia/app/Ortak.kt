package com.galtavia.app

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Testlerin ortak yolu: MainActivity'yi başlatıcı niyetiyle açar, WebView'i ve köprüyü verir. */
class Uygulama {
    val app = RuntimeEnvironment.getApplication()
    val denetci: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val akt: MainActivity = denetci.get()
    val kok = akt.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val web = kok.getChildAt(0) as WebView
    val kopru = shadowOf(web).getJavascriptInterface("ADKAndroid") as WebKopru

    /** Sayfanın yüklendiğini WebView'in yapacağı gibi bildirir. */
    fun sayfaYuklendi() = web.webViewClient.onPageFinished(web, web.url ?: "")

    /** Bekleyen ve gecikmeli tüm ana iş parçacığı işlerini çalıştırır. */
    fun bekle() = ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)

    /** Sayfaya gönderilen son JS. */
    val sonJs: String? get() = shadowOf(web).lastEvaluatedJavascript
}

fun istek(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
