/*
 * Checks the launch path end to end: the activity opens its page from the asset host, the WebView
 * client serves that page from the APK, and links to other hosts leave the app through a view
 * intent.
 */
package com.galtavia.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaslangicTest {

    @Test
    fun baslaticiIleAcilirVeSayfaVarliklardanGelir() {
        val u = Uygulama()
        val adres = "https://appassets.androidplatform.net/assets/web/index.html"
        assertEquals(adres, shadowOf(u.web).lastLoadedUrl)
        val istemci = u.web.webViewClient

        // The page request must be answered locally as HTML, and the text must name the ADKAndroid
        // bridge that the page calls.
        val yanit = istemci.shouldInterceptRequest(u.web, istek(adres))!!
        assertEquals("text/html", yanit.mimeType)
        val sayfa = yanit.data.reader().readText()
        assertTrue(sayfa.contains("ADKAndroid"))
        println("Sayfa yüklendi: $adres (${sayfa.length} karakter)")

        // The asset host stays in the WebView (false). An outside https link is taken over (true)
        // and must start ACTION_VIEW with the same URL.
        assertFalse(istemci.shouldOverrideUrlLoading(u.web, istek(adres)))
        assertTrue(istemci.shouldOverrideUrlLoading(u.web, istek("https://example.org/a")))
        val acilan = shadowOf(u.akt).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, acilan.action)
        assertEquals("https://example.org/a", acilan.dataString)
    }
}
