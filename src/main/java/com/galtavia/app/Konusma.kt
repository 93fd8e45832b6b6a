package com.galtavia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Android yerel konuşma motoru.
 *
 * Bu sınıf doğrudan Android SpeechRecognizer hizmetini kullanır; izin, ses seviyesi, geçici metin
 * ve olay yaşam döngüsü tek yerden yönetilir.
 */
class Konusma(
    private val aktivite: MainActivity,
    private val olay: (String, JSONObject) -> Unit
) : RecognitionListener {

    private var taniyici: SpeechRecognizer? = null
    private var aktif = false
    private var dil: String = "tr-TR"
    private var ilkHazir = true
    private var bekleyenYeniden = false
    private var ardisikHata = 0
    private var cevrimdisi = true

    /** Çevrimdışı konuşma motoru; ilk kullanımda oluşturulur. */
    private val cevrimdisiL = lazy {
        CevrimdisiKonusma(aktivite) { durum, kur -> gonder(durum, kur) }
    }

    private val cevrimdisiMotor: CevrimdisiKonusma
        get() = cevrimdisiL.value

    /** Konuşma sürüyor mu (çevrimdışı motor dinlerken de aktiftir)? */
    val aktifMi: Boolean
        get() = aktif || (cevrimdisiL.isInitialized() && cevrimdisiMotor.aktif)

    /** Sesli yazmayı başlatır. [motor]="cevrimdisi" ise destekli dillerde çevrimdışı motor kullanılır. */
    fun basla(dilKodu: String, motor: String = motorTercih) {
        dil = dilKodu.ifBlank { "tr-TR" }
        // The choice is stored so later calls that use the default engine keep it.
        motorTercih = motor
        val izin = ContextCompat.checkSelfPermission(aktivite, Manifest.permission.RECORD_AUDIO)
        if (izin != PackageManager.PERMISSION_GRANTED) {
            // Without the microphone permission nothing starts here. The activity requests the
            // permission instead.
            aktivite.mikrofonIzniIste(dil)
            return
        }
        aktivite.runOnUiThread {
            val altyapiVar = SpeechRecognizer.isRecognitionAvailable(aktivite)
            // Çevrimdışı motor seçildiyse ya da cihazda tanıma hizmeti yoksa buradan karar verilir.
            if ((motor == "cevrimdisi") || !altyapiVar) {
                if (!CevrimdisiKonusma.destekli(dil)) {
                    if (!altyapiVar && aktivite.sesliYazmaVar()) {
                        // Tanıma hizmeti yoksa Android'in kendi sistem sesli yazmasını kullan.
                        aktif = true
                        gonder("basladi")
                        aktivite.sesliYazmaAc(dil) { metin ->
                            aktif = false
                            if (!metin.isNullOrBlank()) gonder("son") { put("metin", metin) }
                            gonder("bitti")
                        }
                    } else if (altyapiVar) {
                        aktif = true
                        ardisikHata = 0
                        ilkHazir = true
                        cevrimdisi = true
                        dinle()
                    } else {
                        hata("yok")
                    }
                } else {
                    // Dil destekleniyor: çevrimdışı motorla dinle.
                    cevrimdisiMotor.basla(dil)
                }
                return@runOnUiThread
            }
            aktif = true
            ardisikHata = 0
            ilkHazir = true
            // Each new session first asks the system recognizer to prefer offline. Errors then
            // turn this preference off.
            cevrimdisi = true
            dinle()
        }
    }

    private fun dinle() {
        try {
            // The old recognizer is destroyed first so only one instance delivers callbacks to
            // this listener.
            taniyici?.destroy()
            val yeni = SpeechRecognizer.createSpeechRecognizer(aktivite)
            yeni.setRecognitionListener(this)
            taniyici = yeni
            val amac = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, dil)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, dil)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // "Önce çevrimdışı" denemesinde yerel dil paketi tercih edilir.
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, cevrimdisi)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, aktivite.packageName)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2200L)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1600L)
            }
            yeni.startListening(amac)
        } catch (e: Exception) {
            hata("genel")
        }
    }

    fun dur() {
        aktivite.runOnUiThread {
            // While the offline engine is listening, only that engine is stopped, and the system
            // recognizer is left as it is.
            if (cevrimdisiL.isInitialized() && cevrimdisiMotor.aktif) { cevrimdisiMotor.dur(); return@runOnUiThread }
            val duruyor = aktif
            aktif = false
            try { taniyici?.stopListening() } catch (_: Exception) {}
            if (duruyor) {
                // Kısa bir süre sonra hâlâ durmuşsa dinleyiciyi temizle ve bitişi bildir.
                aktivite.webeGonderGecikmeli(900L) {
                    // If basla ran again during the 900 ms wait, aktif is true and the new session
                    // is left alone; if a callback already ended it, the recognizer is gone.
                    if (!aktif && taniyici != null) {
                        taniyici?.destroy()
                        taniyici = null
                        gonder("bitti")
                    }
                }
            }
        }
    }

    fun kapat() {
        aktivite.runOnUiThread {
            aktif = false
            taniyici?.destroy()
            taniyici = null
            if (cevrimdisiL.isInitialized()) cevrimdisiMotor.kapat()
        }
    }

    private var motorTercih: String = "oto"

    /** Dil destekleniyorsa çevrimdışı motora geçer, değilse [kod] ile hata bildirir. */
    private fun cevrimdisiyeGec(kod: String) {
        if (CevrimdisiKonusma.destekli(dil)) {
            // Sistem dinleyicisini kapat, çevrimdışı motora geç.
            aktif = false
            taniyici?.destroy()
            taniyici = null
            cevrimdisiMotor.basla(dil)
        } else {
            hata(kod)
        }
    }

    private fun gonder(durum: String, kur: JSONObject.() -> Unit = {}) {
        olay("konusma", JSONObject().apply {
            put("durum", durum)
            kur.invoke(this)
        })
    }

    private fun hata(kod: String) {
        aktif = false
        taniyici?.destroy()
        taniyici = null
        gonder("hata") { put("kod", kod) }
    }

    private fun yenidenDene(gecikme: Long = 150L) {
        // When the session is no longer active, the restart becomes the end-of-session signal; the
        // recognizer is cleared, so dur's delayed block does not report the end again.
        if (!aktif) { taniyici?.destroy(); taniyici = null; gonder("bitti"); return }
        // Only one delayed restart may be pending, so close callbacks such as onResults and
        // onError do not start two recognizers.
        if (bekleyenYeniden) return
        bekleyenYeniden = true
        aktivite.webeGonderGecikmeli(gecikme) {
            bekleyenYeniden = false
            if (aktif) dinle()
        }
    }

    override fun onReadyForSpeech(params: Bundle?) {
        // The recognizer is recreated on every restart, so "basladi" is sent only for the first
        // ready of a session.
        if (ilkHazir) {
            ilkHazir = false
            gonder("basladi")
        }
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {
        // Maps roughly -2..10 dB onto 0..1. For example, 4 dB gives 0.5, and values outside the
        // range are clamped.
        val normal = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        gonder("seviye") { put("seviye", normal) }
    }
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    override fun onError(kod: Int) {
        // Once dur or kapat has cleared aktif, errors from the stopped recognizer end the session
        // with "bitti" (once, as in yenidenDene) and are not treated as failures.
        if (!aktif) { taniyici?.destroy(); taniyici = null; gonder("bitti"); return }
        when (kod) {
            // Network errors get two chances. The first drops the offline preference and retries
            // online. A second one switches to the offline engine, but only if its model for this
            // language is ready; otherwise it reports "ag".
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> {
                // İlk hatada çevrimdışı tercihini bırakıp yeniden dene; sonra model hazırsa çevrimdışı motora geç.
                if (cevrimdisi) { cevrimdisi = false; yenidenDene(); } else { if (CevrimdisiKonusma.destekli(dil) && cevrimdisiMotor.modelHazir(dil)) cevrimdisiyeGec("ag") else hata("ag") }
            }
            SpeechRecognizer.ERROR_AUDIO -> hata("genel")
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                // Silence or no match does not count toward the error streak, so dictation keeps
                // listening through pauses.
                ardisikHata = 0
                yenidenDene()
            }
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                // İlk hatada çevrimdışı tercihini bırakıp yeniden dene; sonra çevrimdışı motora geç.
                if (cevrimdisi) { cevrimdisi = false; yenidenDene(); } else { cevrimdisiyeGec("dil") }
            }
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> hata("izin")
            else -> {
                ardisikHata += 1
                // Unknown errors back off linearly, at 250, 500, 750 and 1000 ms. The fifth error
                // in a row ends the session with "genel".
                if (ardisikHata > 4) hata("genel") else yenidenDene(250L * ardisikHata)
            }
        }
    }

    override fun onResults(sonuc: Bundle?) {
        // A successful result resets the streak, so the backoff starts again from 250 ms.
        ardisikHata = 0
        val metin = sonuc
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        if (metin.isNotBlank()) gonder("son") { put("metin", metin) }
        // Sürekli dikte: oturum durdurulana kadar dinlemeye devam et.
        yenidenDene()
    }

    override fun onPartialResults(sonuc: Bundle?) {
        val metin = sonuc
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        if (metin.isNotBlank()) gonder("kismi") { put("metin", metin) }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
