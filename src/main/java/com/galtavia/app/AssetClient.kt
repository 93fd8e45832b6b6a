/*
 * Serves the app's bundled web page inside a WebView. Resource requests go through an asset
 * loader, navigations to other hosts go to the disAc callback, and each finished page load calls
 * yuklendi.
 */
package com.galtavia.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * https://appassets.androidplatform.net/assets/… adreslerini APK'nın varlıklarından sunar;
 * başka adreslere gidişi [disAc]'a verir, sayfa yüklenince [yuklendi]'yi çağırır.
 */
class AssetClient(
    private val disAc: (String) -> Unit,
    private val yuklendi: () -> Unit,
) : WebViewClient() {

    /**
     * A new loader is built for every request. Only URLs on the loader's default host under
     * /assets/ get a response; null lets the WebView fetch anything else itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(view.context))
            .build()
            .shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false keeps navigation on the asset host inside the WebView. Any other host, a
        // missing one included, goes to disAc, and true cancels the WebView's own load.
        if (request.url.host == WebViewAssetLoader.DEFAULT_DOMAIN) return false
        disAc(request.url.toString())
        return true
    }

    /**
     * Runs for each finished page load, so yuklendi can fire more than once.
     */
    override fun onPageFinished(view: WebView, url: String) { yuklendi() }
}
