/*
 * Calls the page bridge directly and checks the effect on the activity, its window and system
 * services. It also covers the traffic going the other way: insets and the back key sent to the
 * page as scripts, and the page's own permission requests. The xxhdpi qualifier makes the density
 * 3, which every inset number below depends on.
 */
package com.galtavia.app

import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.os.VibratorManager
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Sayfanın köprü ve pencere işleri (WebKopru → MainActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KayitliWebView::class], qualifiers = "xxhdpi")
class KopruTest {

    private lateinit var u: Uygulama

    @Before
    fun ac() { u = Uygulama() }

    @Test
    fun cihazAdiVeSurum() {
        // The manufacturer is capitalized and put before the model. With both empty, the name
        // falls back to Android cihaz.
        ShadowBuild.setManufacturer("huawei")
        ShadowBuild.setModel("FIG-LX1")
        assertEquals("Huawei FIG-LX1", u.kopru.cihazAdi())
        ShadowBuild.setManufacturer("")
        ShadowBuild.setModel("")
        assertEquals("Android cihaz", u.kopru.cihazAdi())
        // The version must equal the package's versionName.
        assertEquals(u.app.packageManager.getPackageInfo(u.app.packageName, 0).versionName, u.kopru.surum())
    }

    @Test
    fun linkYalnizHttpAdresiniAcar() {
        // A non-http scheme such as mailto starts nothing.
        u.kopru.link("mailto:a@b.c")
        assertNull(shadowOf(u.akt).nextStartedActivity)
        u.kopru.link("https://example.org/")
        val acilan = shadowOf(u.akt).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, acilan.action)
        assertEquals("https://example.org/", acilan.dataString)
    }

    @Test
    fun titresimSuresiSinirlanir() {
        val titresim = shadowOf(u.akt.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // Durations are clamped into 1..80 ms: 500 gives 80 and 0 gives 1.
        u.kopru.titres(500)
        assertEquals(80L, titresim.milliseconds)
        u.kopru.titres(0)
        assertEquals(1L, titresim.milliseconds)
    }

    @Test
    fun panoYazilirVeOkunur() {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", u.kopru.panoOku())
        u.kopru.panoYaz("merhaba")
        assertEquals("merhaba", u.kopru.panoOku())
    }

    @Test
    fun ekranAcikTutulurVeBirakilir() {
        fun acik() = u.akt.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        u.kopru.ekranAcik(true)
        assertTrue(acik())
        u.kopru.ekranAcik(false)
        assertFalse(acik())
    }

    @Test
    fun tamEkranOdakVeYapilandirmaSonrasiYenidenUygulanir() {
        // requestedVisibleTypes reflects what was last asked of the controller. Showing the bars
        // by hand therefore simulates the system revealing them.
        val ctl = u.akt.window.insetsController!!
        val cubuklar = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        fun gizli() = ctl.requestedVisibleTypes and cubuklar == 0
        u.kopru.tamEkran(true)
        assertTrue(gizli())
        ctl.show(WindowInsets.Type.systemBars())
        // Regaining focus hides the bars again while full screen is on.
        u.akt.onWindowFocusChanged(true)
        assertTrue(gizli())
        ctl.show(WindowInsets.Type.systemBars())
        // bekle() lets any work posted by the configuration change run before the check.
        u.akt.onConfigurationChanged(Configuration(u.akt.resources.configuration))
        u.bekle()
        assertTrue(gizli())
        // Once full screen is off, regaining focus no longer hides the bars.
        u.kopru.tamEkran(false)
        u.akt.onWindowFocusChanged(true)
        assertFalse(gizli())
    }

    @Test
    fun yonAyarlanir() {
        // Each keyword maps to a sensor- or user-driven orientation, never a locked one.
        u.kopru.yon("yatay")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, u.akt.requestedOrientation)
        u.kopru.yon("dikey")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, u.akt.requestedOrientation)
        u.kopru.yon("serbest")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, u.akt.requestedOrientation)
    }

    @Test
    fun cubukSimgeleriOdakDonusundeKorunur() {
        val ctl = WindowInsetsControllerCompat(u.akt.window, u.kok)
        // cubuk(true) turns the light-bar appearance off. A manual change is overridden when focus
        // returns, and cubuk(false) turns the appearance on for both bars.
        u.kopru.cubuk(true)
        assertFalse(ctl.isAppearanceLightStatusBars)
        ctl.isAppearanceLightStatusBars = true
        u.akt.onWindowFocusChanged(true)
        assertFalse(ctl.isAppearanceLightStatusBars)
        u.kopru.cubuk(false)
        assertTrue(ctl.isAppearanceLightStatusBars)
        assertTrue(ctl.isAppearanceLightNavigationBars)
    }

    @Test
    fun klavyeAcilir() {
        u.kopru.klavyeGoster()
        // Lets posted work finish before the input method state is read.
        u.bekle()
        assertTrue(shadowOf(u.akt.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun resimMediaStoreyaKaydedilir() {
        // Arbitrary test bytes; they only have to come back unchanged through Base64 and the
        // content resolver.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // The space and the question mark both become underscores, giving benim_resim_.png, stored
        // under Pictures.
        assertTrue(u.kopru.resimKaydet(Base64.encodeToString(png, Base64.DEFAULT), "benim resim?.png"))

        val resimler = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val alanlar = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH)
        u.akt.contentResolver.query(resimler, alanlar, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("benim_resim_.png", c.getString(1))
            assertTrue(c.getString(2).startsWith(Environment.DIRECTORY_PICTURES + "/"))
            val yazilan = u.akt.contentResolver.openInputStream(ContentUris.withAppendedId(resimler, c.getLong(0)))!!
            assertArrayEquals(png, yazilan.use { it.readBytes() })
        }
        // Input that does not decode as Base64 makes the call return false.
        assertFalse(u.kopru.resimKaydet("a=b", "x.png"))
    }

    @Test
    fun boslukSayfaYuklenincePikselOlarakGider() {
        // At density 3 these pixels are a 24 dp top bar, a 16 dp bottom bar and a 300 dp keyboard.
        val klavyeli = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build()
        ViewCompat.dispatchApplyWindowInsets(u.kok, klavyeli)
        // Before the page loads, the insets send no script. The WebView's bottom margin already
        // lifts it by the keyboard's 900 px.
        assertTrue(u.gonderilen.none { "__adkInset" in it })
        assertEquals(900, (u.web.layoutParams as FrameLayout.LayoutParams).bottomMargin)

        // On load the stored insets are sent in dp. The top is 24, the bottom is 0 while the
        // keyboard covers it, and the last value is 284, that is (900 − 48) / 3.
        u.sayfaYuklendi()
        assertEquals("window.__adkInset&&window.__adkInset(24.0,0.0,0.0,0.0,284.0)", u.gonderilen.last())

        val klavyesiz = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(u.kok, klavyesiz)
        // Without the keyboard, the bottom bar's 16 dp is sent, the last value drops to 0 and the
        // margin clears. Because the page has loaded, the script goes out at once.
        assertEquals("window.__adkInset&&window.__adkInset(24.0,0.0,16.0,0.0,0.0)", u.gonderilen.last())
        assertEquals(0, (u.web.layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun geriTusuSayfayaSorulur() {
        // Back is first offered to the page through __adkGeri, and the script's result decides
        // what happens.
        u.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue("__adkGeri" in u.gonderilen.last())
        // The string true means the page handled the key, so the activity stays open.
        shadowOf(u.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(u.akt.isFinishing)
        u.akt.onBackPressedDispatcher.onBackPressed()
        // Any other result, here null, lets the activity finish.
        shadowOf(u.web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(u.akt.isFinishing)
    }

    /**
     * Fake permission request that records grant or deny instead of acting on them.
     */
    private class Istek(private val kaynaklar: Array<String>) : PermissionRequest() {
        var verilen: List<String>? = null
        var reddedildi = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = kaynaklar
        override fun grant(r: Array<String>) { verilen = r.toList() }
        override fun deny() { reddedildi = true }
    }

    @Test
    fun sayfaninMikrofonIstegi() {
        val istemci = shadowOf(u.web).webChromeClient
        val ses = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val goruntu = Istek(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // A request for video only is denied outright.
        istemci.onPermissionRequest(goruntu)
        assertTrue(goruntu.reddedildi)

        val reddedilen = Istek(arrayOf(ses))
        istemci.onPermissionRequest(reddedilen)
        // Audio without the app's microphone permission triggers a runtime request with code 43,
        // and the page's request waits for that answer.
        assertEquals(43, shadowOf(u.akt).lastRequestedPermission.requestCode)
        u.izinCevabi(false)
        assertTrue(reddedilen.reddedildi)

        val verilen = Istek(arrayOf(ses))
        istemci.onPermissionRequest(verilen)
        u.izinCevabi(true)
        // Only the audio resource is granted.
        assertEquals(listOf(ses), verilen.verilen)

        u.mikrofonIzni()
        val karisik = Istek(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, ses))
        istemci.onPermissionRequest(karisik)
        // With the permission already held, a mixed request is granted its audio part at once and
        // video is left out.
        assertEquals(listOf(ses), karisik.verilen)
    }

    @Test
    fun duraklatVeKapatKullanilmayanKonusmayiOlusturmaz() {
        u.denetci.pause().stop().destroy()
        // Reads the private lazy konusmaL by reflection, so renaming that field breaks this test.
        val konusma = WebKopru::class.java.getDeclaredField("konusmaL")
            .apply { isAccessible = true }.get(u.kopru) as Lazy<*>
        // Pausing, stopping and destroying must not build the unused speech machinery, yet the
        // WebView must still be destroyed.
        assertFalse(konusma.isInitialized())
        assertTrue(shadowOf(u.web).wasDestroyCalled())
    }

    @Test
    fun duraklatmaSurenKonusmayiDurdurur() {
        u.tanimaServisiEkle()
        u.mikrofonIzni()
        u.kopru.konusmaBasla("tr-TR")
        val tanici: SpeechRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Pausing during recognition must end it with bitti and destroy the recognizer.
        u.denetci.pause()
        u.bekle()
        assertEquals("bitti", u.durumlar().last())
        assertTrue(shadowOf(tanici).isDestroyed)
    }
}
