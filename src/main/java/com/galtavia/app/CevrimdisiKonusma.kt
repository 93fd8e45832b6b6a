/*
 * Runs on-device speech recognition for a language code and reports each stage as a named event
 * through gonder. basla maps the code to a model name. On a worker thread it then downloads and
 * unpacks the model if needed, loads it and builds a Recognizer. It then switches to the UI thread
 * to start a SpeechService with this object as listener, whose callbacks turn recognizer JSON into
 * "kismi" and "son" events. dur and kapat stop a session through the shared volatile iptal flag,
 * which the download loop and both thread hops check.
 */
package com.galtavia.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Çevrimdışı (cihaz-içi) ses tanıma, Vosk ile. Model cihaza ilk kullanımda
 * indirilip `filesDir/konusma/<model>` altında saklanır; sonrasında çevrimdışı çalışır.
 * Tüm olaylar [gonder] ile iletilir.
 */
class CevrimdisiKonusma(
    private val aktivite: MainActivity,
    private val gonder: (olay: String, doldur: (JSONObject.() -> Unit)) -> Unit,
) : RecognitionListener {

    /**
     * Set by dur and by indir's cancel path; checked after the download and again on the UI
     * thread, so a stop that arrives before the service exists still ends the session.
     */
    @Volatile private var iptal = false
    private var servis: SpeechService? = null
    private var model: Model? = null
    private var modelAdi: String? = null

    /**
     * True from basla until a "bitti" or "hata" event is sent; only this class changes it.
     */
    @Volatile var aktif = false; private set

    companion object {
        /** Modellerin indirildiği sunucu; testler bu makinedeki bir sunucuya çevirir. */
        @Volatile internal var TABAN = "https://alphacephei.com/vosk/models/"
        /**
         * Keys are lowercase base language codes; each value names both the zip on the server and
         * the folder on disk.
         */
        private val MODELLER = mapOf(
            "tr" to "vosk-model-small-tr-0.3",
            "en" to "vosk-model-small-en-us-0.15",
            "de" to "vosk-model-small-de-0.15",
            "fr" to "vosk-model-small-fr-0.22",
            "es" to "vosk-model-small-es-0.42",
            "ru" to "vosk-model-small-ru-0.22",
            "zh" to "vosk-model-small-cn-0.22",
            "hi" to "vosk-model-small-hi-0.22",
            "pt" to "vosk-model-small-pt-0.3",
            "ja" to "vosk-model-small-ja-0.22",
            "ko" to "vosk-model-small-ko-0.22",
            "it" to "vosk-model-small-it-0.22",
            "nl" to "vosk-model-small-nl-0.22",
            "pl" to "vosk-model-small-pl-0.22",
            "uk" to "vosk-model-small-uk-v3-small",
            "fa" to "vosk-model-small-fa-0.42",
        )

        /**
         * Only the part before the first hyphen counts, lowercased: "pt-BR" and "PT" both look up
         * "pt".
         */
        fun destekli(dil: String) = MODELLER.containsKey(dil.substringBefore('-').lowercase())
    }

    private fun klasor(ad: String) = File(aktivite.filesDir, "konusma/$ad")

    fun modelHazir(dil: String): Boolean {
        val ad = MODELLER[dil.substringBefore('-').lowercase()] ?: return false
        val k = klasor(ad)
        // A folder counts as a usable model when it holds an am or conf subfolder; an empty or
        // missing folder gives false.
        return File(k, "am").isDirectory || File(k, "conf").isDirectory
    }

    fun basla(dilKodu: String) {
        val ad = MODELLER[dilKodu.substringBefore('-').lowercase()]
        // An unsupported code fails at once with kod "dil", before aktif is set or any thread
        // starts.
        if (ad == null) { gonder("hata") { put("kod", "dil") }; return }
        aktif = true
        iptal = false
        thread(name = "adk-konusma") {
            try {
                if (!modelHazir(dilKodu)) indir(ad)
                // indir turns a cancel into iptal = true instead of throwing, so a cancelled
                // download ends here with "bitti" rather than an error.
                if (iptal) { aktif = false; gonder("bitti") {}; return@thread }
                // Model ağır olduğundan yalnızca dil değişince yeniden yüklenir.
                if (model == null || modelAdi != ad) {
                    // The old model is closed before the new one replaces it, so only one model is
                    // held at a time.
                    model?.close()
                    model = Model(klasor(ad).absolutePath)
                    modelAdi = ad
                }
                // The Recognizer and the SpeechService must use the same 16000 Hz rate.
                val rec = Recognizer(model, 16000.0f)
                aktivite.runOnUiThread {
                    // dur may have run while the model loaded; servis was still null then, so dur
                    // sent nothing and this branch must close the recognizer and send "bitti"
                    // itself.
                    if (iptal) {
                        aktif = false
                        rec.close()
                        gonder("bitti") {}
                        return@runOnUiThread
                    }
                    try {
                        val s = SpeechService(rec, 16000.0f)
                        s.startListening(this)
                        servis = s
                        gonder("basladi") {}
                    } catch (_: Exception) {
                        rec.close()
                        aktif = false; gonder("hata") { put("kod", "genel") }
                    }
                }
            } catch (_: IOException) {
                // An IOException, such as a non-200 response from indir, maps to kod "ag"; any
                // other failure maps to "genel".
                aktif = false; gonder("hata") { put("kod", "ag") }
            } catch (_: Throwable) {
                aktif = false; gonder("hata") { put("kod", "genel") }
            }
        }
    }

    private fun indir(ad: String) {
        val hedef = klasor(ad)
        val zip = File(aktivite.cacheDir, "$ad.zip")
        val baglanti = (URL(TABAN + ad + ".zip").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
        }
        try {
            if (baglanti.responseCode != 200) throw IOException("http ${baglanti.responseCode}")
            // A missing length (-1) or zero gives no percent, so no progress event is sent then.
            val boyut = baglanti.contentLengthLong
            baglanti.inputStream.use { giris ->
                zip.outputStream().use { cikis ->
                    val tampon = ByteArray(65536)
                    var okunan = 0L
                    var sonOran = -1
                    while (true) {
                        if (iptal) throw InterruptedException()
                        val n = giris.read(tampon)
                        if (n < 0) break
                        cikis.write(tampon, 0, n)
                        okunan += n
                        // Progress is sent only when the whole percent changes: with boyut
                        // 2,000,000 and 65,536 bytes read, 6,553,600 / 2,000,000 = 3, sent as oran
                        // 0.03.
                        val oran = if (boyut > 0) (okunan * 100 / boyut).toInt() else sonOran
                        if (oran != sonOran) { sonOran = oran; gonder("model") { put("oran", oran / 100.0) } }
                    }
                }
            }
            // Önce .tmp klasörüne aç, sonra taşı (yarım model bırakma).
            val tmp = File(hedef.parentFile, "$ad.tmp")
            tmp.deleteRecursively(); tmp.mkdirs()
            ZipInputStream(zip.inputStream().buffered()).use { zis ->
                var e = zis.nextEntry
                while (e != null) {
                    // Zip'in üst klasörü atılır; boş ya da ".." içeren yollar atlanır (zip-slip).
                    val yol = e.name.substringAfter('/', "")
                    if (yol.isEmpty() || yol.contains("..")) { e = zis.nextEntry; continue }
                    val hedefDosya = File(tmp, yol)
                    if (e.isDirectory) hedefDosya.mkdirs()
                    else { hedefDosya.parentFile?.mkdirs(); hedefDosya.outputStream().use { zis.copyTo(it) } }
                    e = zis.nextEntry
                }
            }
            // The old folder is removed only after unpacking succeeds, so a failed download leaves
            // any earlier model in place.
            hedef.deleteRecursively()
            tmp.renameTo(hedef)
        } catch (e: InterruptedException) {
            iptal = true
        } finally {
            // The downloaded zip is deleted on success, failure and cancel alike.
            baglanti.disconnect(); zip.delete()
        }
    }

    fun dur() {
        iptal = true
        // servis is cleared before the UI hop, so a second dur call finds null and sends no second
        // "bitti".
        val s = servis; servis = null
        if (s != null) aktivite.runOnUiThread {
            try { s.stop(); s.shutdown() } catch (_: Exception) {}
            aktif = false; gonder("bitti") {}
        }
    }

    /** Konuşmayı durdurur ve modeli serbest bırakır. */
    fun kapat() {
        dur()
        try { model?.close() } catch (_: Exception) {}
        // Clearing modelAdi as well forces the next basla to load the model again.
        model = null; modelAdi = null
    }

    // --- RecognitionListener ---
    override fun onPartialResult(h: String?) {
        // Null or malformed JSON makes the parse fail, giving an empty string, so no event is
        // sent.
        val t = runCatching { JSONObject(h ?: "").optString("partial") }.getOrNull().orEmpty()
        if (t.isNotBlank()) gonder("kismi") { put("metin", t) }
    }

    override fun onResult(h: String?) {
        val t = runCatching { JSONObject(h ?: "").optString("text") }.getOrNull().orEmpty()
        if (t.isNotBlank()) gonder("son") { put("metin", t) }
    }

    /**
     * Final text is sent as "son", exactly like a mid-session result.
     */
    override fun onFinalResult(h: String?) = onResult(h)
    /**
     * The service is shut down so the microphone is released; "bitti" is never sent, "hata" ends
     * the session.
     */
    override fun onError(e: Exception?) { aktif = false; try { servis?.shutdown() } catch (_: Exception) {}; servis = null; gonder("hata") { put("kod", "genel") } }
    /**
     * A timeout sends no event and leaves aktif unchanged.
     */
    override fun onTimeout() {}
}
