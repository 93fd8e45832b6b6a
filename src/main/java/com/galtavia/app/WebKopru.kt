package com.galtavia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import java.io.File

import org.json.JSONObject

/**
 * JS ⇄ Android köprüsü: cihaz adı, bağlantı açma, tam ekran, uyanık tut, ekran yönü, pano,
 * titreşim, resim kaydetme ve yerel konuşma tanıma.
 */
class WebKopru(private val aktivite: MainActivity, private val web: WebView) {

    /**
     * Looked up from the activity on every access rather than cached, so each read calls
     * getSystemService again.
     */
    private val pano get() = aktivite.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Android'e özel yerel konuşma altyapısı; ilk kullanımda oluşturulur. */
    private val konusmaL = lazy { Konusma(aktivite) { tur, veri -> yerelOlay(tur, veri) } }
    /**
     * Reading this builds the Konusma instance on first use; its callback sends every speech event
     * through yerelOlay to the page.
     */
    private val konusma get() = konusmaL.value
    /**
     * Tells whether the lazy value exists without creating it, so duraklat and kapat can skip work
     * when speech was never used.
     */
    private val konusmaOlustu get() = konusmaL.isInitialized()

    @JavascriptInterface
    fun cihazAdi(): String {
        // Üretici adı büyük harfle başlar, ardından model gelir (örn. "Huawei FIG-LX1").
        val uretici = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // trim drops the stray space left when a build field is empty, e.g. a blank manufacturer
        // with model "X" gives "X".
        val ad = "$uretici ${Build.MODEL}".trim()
        // When both fields are blank, the trimmed string is empty and the fixed fallback name is
        // returned.
        return ad.ifBlank { "Android cihaz" }
    }

    /** Yalnızca http/https bağlantılarını dış uygulamada açar. */
    @JavascriptInterface
    fun link(url: String) {
        // The prefix test accepts both "http" and "https" addresses; any other string returns
        // without doing anything.
        if (url.startsWith("http")) {
            // JavascriptInterface methods run on a WebView background thread, so starting the
            // activity is posted to the UI thread.
            aktivite.runOnUiThread {
                try {
                    // Errors, such as no installed app handling the intent, are swallowed, and the
                    // page gets no signal.
                    aktivite.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {}
            }
        }
    }

    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun titres(ms: Int) {
        try {
            // API 31 and later take the default vibrator from VibratorManager; older releases use
            // the deprecated VIBRATOR_SERVICE, hence the suppression.
            val v: Vibrator = if (Build.VERSION.SDK_INT >= 31) {
                (aktivite.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                aktivite.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // The duration is clamped to 1–80 ms, so titres(0) vibrates for 1 ms and titres(500)
            // for only 80 ms.
            v.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(1, 80), VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun panoYaz(s: String) {
        // Posted to the UI thread, so this returns to JavaScript before the clip is actually set.
        aktivite.runOnUiThread { pano.setPrimaryClip(ClipData.newPlainText("Nurbil Desk", s)) }
    }

    @JavascriptInterface
    fun panoOku(): String {
        return try {
            // Only the first item is read, and coerceToText turns non-text items into text; an
            // empty clipboard or any exception yields "".
            pano.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(aktivite)?.toString() ?: ""
        } catch (_: Exception) { "" }
    }

    // ── Yön ipucu ────────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun ekranAcik(acik: Boolean) { aktivite.ekraniAcikTut(acik) }

    /** Tam ekranı açar ya da kapatır. */
    @JavascriptInterface
    fun tamEkran(acik: Boolean) {
        aktivite.tamEkran(acik)
    }
    @JavascriptInterface
    fun yon(mod: String) { aktivite.yon(mod) }

    /** Durum satırı simgeleri okunur kalsın — açık içerikte koyu, koyu içerikte açık. */
    @JavascriptInterface
    fun cubuk(acikIcerik: Boolean) { aktivite.cubukRengi(acikIcerik) }

    /** Yazılım klavyesini elle açar. */
    @JavascriptInterface
    fun klavyeGoster() { aktivite.klavyeGoster() }

    /** Base64 PNG resmi kaydeder: Android 10 (Q) ve üzerinde "Pictures/Nurbil Desk" klasörüne,
     *  daha eski sürümlerde uygulamanın kendi resim klasöründeki "Nurbil Desk" altına.
     *  Başarılı olursa true döner. */
    @JavascriptInterface
    fun resimKaydet(b64: String, ad: String): Boolean {
        // Any failure in decoding, naming or writing ends in the catch, and the method returns
        // false.
        return try {
            // Malformed Base64 makes decode throw, which is reported as false.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Every character other than word characters, dot and hyphen becomes an underscore,
            // e.g. "my pic?.png" becomes "my_pic_.png"; a blank name gets the default.
            val temiz = ad.replace(Regex("[^\\w.\\-]"), "_").ifBlank { "Nurbil-Desk.png" }
            // API 29 is Android 10, where RELATIVE_PATH in MediaStore is available.
            if (Build.VERSION.SDK_INT < 29) {
                val dizin = File(
                    aktivite.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "Nurbil Desk"
                )
                dizin.mkdirs()
                val dosya = File(dizin, temiz)
                // An existing file with the same cleaned name is overwritten.
                dosya.writeBytes(bytes)
                // Galeri görsün diye medya taramasına bildir
                MediaScannerConnection.scanFile(
                    aktivite, arrayOf(dosya.absolutePath), arrayOf("image/png"), null
                )
            } else {
                val degerler = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, temiz)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Nurbil Desk")
                }
                val cr = aktivite.contentResolver
                val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, degerler)
                    ?: throw IllegalStateException()
                cr.openOutputStream(uri)?.use { it.write(bytes) }
            }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Version name fixed at build time (BuildConfig), independent of the installed package.
     */
    @JavascriptInterface
    fun surum(): String = BuildConfig.VERSION_NAME

    // ── Android'e özel ses ──────────────────────────────────────────────────────

    @JavascriptInterface
    fun konusmaBasla(dil: String) { konusma.basla(dil) }

    /**
     * Like konusmaBasla but also passes an engine name; both create the Konusma object on first
     * call.
     */
    @JavascriptInterface
    fun konusmaBaslat(dil: String, motor: String) { konusma.basla(dil, motor) }

    /**
     * Asks the platform directly, so checking availability never creates the Konusma object.
     */
    @JavascriptInterface
    fun konusmaServisi(): Boolean = SpeechRecognizer.isRecognitionAvailable(aktivite)

    @JavascriptInterface
    fun konusmaDur() { konusma.dur() }

    // ── Köprü olayları (native → web) ──────────────────────────────────────────

    /** Uygulama arka plana düşerken çalışan konuşma tanımayı durdurur. */
    fun duraklat() { if (konusmaBasladi) konusma.dur() }

    /**
     * konusmaOlustu is checked first so that reading aktifMi never creates a speech object just to
     * query it.
     */
    private val konusmaBasladi get() = konusmaOlustu && konusma.aktifMi

    private fun yerelOlay(tur: String, veri: JSONObject) {
        // This changes the caller's JSON object by adding the event type under "tur".
        veri.put("tur", tur)
        // The JSON text is quoted again as a JS string literal, so the handler receives a string;
        // the && guard skips the call when the page has not defined __adkYerel.
        aktivite.webeGonder(
            "window.__adkYerel && window.__adkYerel(${JSONObject.quote(veri.toString())})"
        )
    }

    /** Activity kapanırken konuşma altyapısını serbest bırakır — oluşturulmamışsa oluşturmadan. */
    fun kapat() { if (konusmaOlustu) konusma.kapat() }

}
