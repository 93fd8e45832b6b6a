// Stand-in: org.vosk.android (vosk-android) is not served by the registries here. This is a small
// replacement written from CevrimdisiKonusma's calls; see README.md.
package org.vosk.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import org.vosk.Recognizer

/**
 * Mikrofondan 16 bit tek kanal ses okur, [tanici]'ya verir ve sonuçlarını dinleyiciye ana iş
 * parçacığında iletir. [ornekleme] tanıyıcınınkiyle aynı olmalı.
 */
class SpeechService(private val tanici: Recognizer, private val ornekleme: Float) {

    private val ana = Handler(Looper.getMainLooper())
    private val tampon = maxOf(
        AudioRecord.getMinBufferSize(ornekleme.toInt(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
        ornekleme.toInt() / 5 * 2)

    @SuppressLint("MissingPermission")
    private val kayit = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, ornekleme.toInt(),
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tampon)

    @Volatile private var dinliyor = false
    private var calisan: Thread? = null

    init {
        if (kayit.state != AudioRecord.STATE_INITIALIZED) {
            kayit.release()
            throw java.io.IOException("mikrofon açılamadı")
        }
    }

    /** Dinlemeye başlar; zaten dinliyorsa false döner. */
    fun startListening(dinleyici: RecognitionListener): Boolean {
        if (calisan != null) return false
        dinliyor = true
        calisan = Thread({ oku(dinleyici) }, "vosk-dinle").also { it.start() }
        return true
    }

    private fun oku(dinleyici: RecognitionListener) {
        try {
            kayit.startRecording()
            val veri = ByteArray(tampon)
            while (dinliyor) {
                val n = kayit.read(veri, 0, veri.size)
                if (n < 0) throw java.io.IOException("ses okunamadı: $n")
                if (n == 0) continue
                if (tanici.acceptWaveForm(veri, n)) {
                    val sonuc = tanici.result
                    ana.post { dinleyici.onResult(sonuc) }
                } else {
                    val kismi = tanici.partialResult
                    ana.post { dinleyici.onPartialResult(kismi) }
                }
            }
            val son = tanici.finalResult
            ana.post { dinleyici.onFinalResult(son) }
        } catch (e: Exception) {
            dinliyor = false
            ana.post { dinleyici.onError(e) }
        } finally {
            runCatching { kayit.stop() }
        }
    }

    /** Dinlemeyi durdurur; kalan sonuç onFinalResult ile gelir. */
    fun stop(): Boolean {
        val t = calisan ?: return false
        dinliyor = false
        t.join()
        calisan = null
        return true
    }

    /** Mikrofonu bırakır. */
    fun shutdown() {
        stop()
        kayit.release()
    }
}
