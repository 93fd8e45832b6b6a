/*
 * Exercises speech input through the page bridge: the microphone permission flow, the platform
 * recognizer with its restart and error rules, the voice typing activity used when no recognition
 * service exists, and the offline engine that fetches its model as a zip. A local HTTP server
 * takes over the model host through CevrimdisiKonusma.TABAN, which is set before each test and
 * restored after. Its latch parks every download halfway until a test releases it. Page events are
 * read back from the recorded scripts through Uygulama.
 */
package com.galtavia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Konuşma işleri: izin, sistemin tanıyıcısı, sesli yazma ve çevrimdışı motor. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KayitliWebView::class])
class KonusmaTest {

    private lateinit var u: Uygulama
    private lateinit var sunucu: ModelSunucusu
    /**
     * Captured before ac() changes the base URL, so kapat() can restore it for later tests.
     */
    private val ilkTaban = CevrimdisiKonusma.TABAN

    @Before
    fun ac() {
        u = Uygulama()
        sunucu = ModelSunucusu()
        // Points model downloads at this test's local server.
        CevrimdisiKonusma.TABAN = sunucu.adres
    }

    @After
    fun kapat() {
        sunucu.close()
        CevrimdisiKonusma.TABAN = ilkTaban
    }

    /**
     * Reads the newest platform recognizer. A restart creates a new one, so callers fetch it again
     * each time.
     */
    private fun tanici() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Builds a result bundle with a single candidate text, in the shape the recognizer callbacks
     * receive.
     */
    private fun sonuc(metin: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(metin)) }

    /** Arka plan iş parçacığının olayları ana iş parçacığına ulaşana kadar bekler (en çok 20 sn). */
    private fun bekleKadar(kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + 20_000
        while (!kosul()) {
            // The failure message carries the states seen so far, which shows where the flow
            // stopped.
            check(System.currentTimeMillis() < son) { "beklenen olay gelmedi: ${u.durumlar()}" }
            Thread.sleep(20)
            // Background work reaches the page only through main-looper posts, so the looper is
            // idled on every poll.
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun izinIstenirVerilinceSecilenMotorlaBaslar() {
        u.tanimaServisiEkle()
        u.kopru.konusmaBasla("sv-SE")
        // Without the microphone permission, starting asks for it with request code 42. A denial
        // must reach the page as an error with code izin.
        assertEquals(42, shadowOf(u.akt).lastRequestedPermission.requestCode)
        u.izinCevabi(false)
        assertTrue("durum:'hata',kod:'izin'" in u.gonderilen.last())

        // Released up front, so the model download is served in full without stalling.
        sunucu.devam.countDown()
        // The explicit cevrimdisi engine is used even though a recognition service exists. The
        // wait below ends once that engine reports an error.
        u.kopru.konusmaBaslat("en-US", "cevrimdisi")
        u.mikrofonIzni()
        u.izinCevabi(true)
        bekleKadar { "hata" in u.durumlar() }
        // Exactly one model request, with a path containing -en-, and no platform recognizer show
        // that the chosen engine and language were both honored.
        assertTrue(sunucu.istenen.single().contains("-en-"))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun sistemTaniyicisiDurdurulanaKadarDinler() {
        u.tanimaServisiEkle()
        u.mikrofonIzni()
        assertTrue(u.kopru.konusmaServisi())
        u.kopru.konusmaBasla("tr-TR")
        val ilk = tanici()
        // The page's language tag is passed into the recognizer intent unchanged.
        assertEquals("tr-TR", ilk.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        ilk.triggerOnReadyForSpeech(Bundle())
        // An RMS of 4 must reach the page as a level of 0.5, as checked below.
        ilk.triggerOnRmsChanged(4f)
        ilk.triggerOnPartialResults(sonuc("mer"))
        ilk.triggerOnResults(sonuc("merhaba"))
        // After a final result the bridge keeps listening: running the looper yields a new
        // recognizer.
        u.bekle()
        val ikinci = tanici()
        assertNotSame(ilk, ikinci)
        // The restarted recognizer's ready signal adds no second basladi; the expected list has
        // exactly one.
        ikinci.triggerOnReadyForSpeech(Bundle())
        // Stopping must emit bitti and destroy the current recognizer.
        u.kopru.konusmaDur()
        u.bekle()

        assertEquals(listOf("basladi", "seviye", "kismi", "son", "bitti"), u.durumlar())
        val olaylar = u.olaylar()
        assertEquals(0.5, olaylar[1].getDouble("seviye"), 1e-6)
        assertEquals("mer", olaylar[2].getString("metin"))
        assertEquals("merhaba", olaylar[3].getString("metin"))
        assertTrue(ikinci.isDestroyed)
    }

    @Test
    fun tanimaHatalariKurallaraGoreIslenir() {
        u.tanimaServisiEkle()
        u.mikrofonIzni()
        fun cevrimdisiTercih() =
            tanici().lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
        fun hata(kod: Int) { tanici().triggerOnError(kod); u.bekle() }
        fun sonKod() = u.olaylar().last().getString("kod")

        u.kopru.konusmaBasla("sv-SE")
        // The first attempt prefers offline recognition. A network error retries once without that
        // preference, and a second network error is reported as ag.
        assertTrue(cevrimdisiTercih())
        hata(SpeechRecognizer.ERROR_NETWORK)
        assertFalse(cevrimdisiTercih())
        hata(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("ag", sonKod())

        u.kopru.konusmaBasla("sv-SE")
        // A language error also drops the offline preference and retries. A further language error
        // is then reported as dil.
        hata(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        assertFalse(cevrimdisiTercih())
        hata(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertEquals("dil", sonKod())

        u.kopru.konusmaBasla("sv-SE")
        val olaySayisi = u.olaylar().size
        // Client errors are absorbed silently: four of them, then a speech timeout, then four more
        // add no events. The fifth client error in a row after the timeout is reported as genel.
        repeat(4) { hata(SpeechRecognizer.ERROR_CLIENT) }
        hata(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        repeat(4) { hata(SpeechRecognizer.ERROR_CLIENT) }
        assertEquals(olaySayisi, u.olaylar().size)
        hata(SpeechRecognizer.ERROR_CLIENT)
        assertEquals("genel", sonKod())

        u.kopru.konusmaBasla("sv-SE")
        // A missing-permission error from the recognizer is reported as izin right away.
        hata(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertEquals("izin", sonKod())
    }

    @Test
    fun tanimaHizmetiYoksaSesliYazmaAcilir() {
        u.mikrofonIzni()
        // With no recognition service, the bridge reports that none is available, and starting
        // fails with code yok.
        assertFalse(u.kopru.konusmaServisi())
        u.kopru.konusmaBasla("sv-SE")
        assertEquals("yok", u.olaylar().last().getString("kod"))

        // Registering an activity for ACTION_RECOGNIZE_SPEECH makes the bridge fall back to voice
        // typing through startActivityForResult.
        shadowOf(u.app.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ses"; name = "ses.Yaz" } })
        u.kopru.konusmaBasla("sv-SE")
        val acilan = shadowOf(u.akt).nextStartedActivityForResult.intent
        assertEquals("sv-SE", acilan.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // An OK result yields basladi, then son with the first text, then bitti. The cancelled
        // attempt below yields only basladi and bitti.
        shadowOf(u.akt).receiveResult(acilan, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hej")))
        u.kopru.konusmaBasla("sv-SE")
        shadowOf(u.akt).receiveResult(shadowOf(u.akt).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(listOf("hata", "basladi", "son", "bitti", "basladi", "bitti"), u.durumlar())
        assertEquals("hej", u.olaylar()[2].getString("metin"))
    }

    @Test
    fun cevrimdisiModelIndirilipAcilir() {
        u.mikrofonIzni()
        // No recognition service is registered, so starting goes to the offline engine, which
        // first downloads its model.
        u.kopru.konusmaBasla("tr-TR")
        bekleKadar { "model" in u.durumlar() }
        sunucu.devam.countDown()
        // The test accepts either an error or a start, because it checks only download progress
        // and extraction.
        bekleKadar { "hata" in u.durumlar() || "basladi" in u.durumlar() }

        // The progress ratios from model events must number at least two, never decrease, and end
        // at exactly 1.0.
        val oranlar = u.olaylar().filter { it.getString("durum") == "model" }.map { it.getDouble("oran") }
        assertTrue(oranlar.size >= 2)
        assertEquals(oranlar.sorted(), oranlar)
        assertEquals(1.0, oranlar.last(), 0.0)

        // The model folder name comes from the single requested path; for example, /name.zip gives
        // name.
        val ad = sunucu.istenen.single().removePrefix("/").removeSuffix(".zip")
        val konusma = File(u.akt.filesDir, "konusma")
        assertEquals("model", File(konusma, "$ad/am/final.mdl").readText())
        assertTrue(File(konusma, "$ad/conf/model.conf").isFile)
        assertFalse(File(konusma, "kacak.txt").exists())
        assertFalse(File(konusma, "$ad/ust.txt").exists())
    }

    @Test
    fun indirmeSirasindaDurInceBiter() {
        u.tanimaServisiEkle()
        u.mikrofonIzni()
        // Forces the offline engine even though a service exists, then stops while the download is
        // parked halfway.
        u.kopru.konusmaBaslat("tr-TR", "cevrimdisi")
        bekleKadar { "model" in u.durumlar() }
        u.kopru.konusmaDur()
        // Releasing the latch after the stop lets the download end. Apart from progress events,
        // only bitti may then be reported.
        sunucu.devam.countDown()
        bekleKadar { "bitti" in u.durumlar() }
        u.bekle()

        assertEquals(listOf("bitti"), u.durumlar().filter { it != "model" })
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Any entry left in the model directory must have a .tmp name, so a cancelled download
        // leaves no finished model.
        assertFalse(File(u.akt.filesDir, "konusma").list().orEmpty().any { !it.endsWith(".tmp") })
    }

    /** Bu makinede (127.0.0.1) model zip'ini sunar; ilk yarıdan sonra [devam]'ı bekler. */
    private class ModelSunucusu : AutoCloseable {
        /**
         * Request paths in arrival order. They are appended on the server's handler thread, hence
         * the lock.
         */
        val istenen = mutableListOf<String>()
        /**
         * Holds every response after its first half until a test counts it down.
         */
        val devam = CountDownLatch(1)
        /**
         * Port 0 takes a free port, which is read back into adres. A backlog of 0 uses the system
         * default.
         */
        private val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ist ->
                val ad = ist.requestURI.path.removePrefix("/").removeSuffix(".zip")
                synchronized(istenen) { istenen += ist.requestURI.path }
                val zip = modelZip(ad)
                ist.sendResponseHeaders(200, zip.size.toLong())
                ist.responseBody.use {
                    // Sends the first half and flushes it, so the client has received part of the
                    // body before the wait. The 20 s timeout ends the wait even if no test counts
                    // down.
                    it.write(zip, 0, zip.size / 2)
                    it.flush()
                    devam.await(20, TimeUnit.SECONDS)
                    it.write(zip, zip.size / 2, zip.size - zip.size / 2)
                }
            }
            start()
        }
        val adres = "http://127.0.0.1:${sunucu.address.port}/"

        /**
         * Counting down first frees any handler parked mid-download before the server stops.
         */
        override fun close() { devam.countDown(); sunucu.stop(0) }

        private fun modelZip(ad: String) = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z ->
                fun ekle(yol: String, veri: ByteArray) { z.putNextEntry(ZipEntry(yol)); z.write(veri); z.closeEntry() }
                // The archive holds the folder entry, two files under it, and two entries outside
                // it for the escape checks.
                ekle("$ad/", ByteArray(0))
                ekle("$ad/am/final.mdl", "model".toByteArray())
                // Seeded random bytes keep the archive identical in every run while giving it real
                // size.
                ekle("$ad/conf/model.conf", Random(1).nextBytes(8000))
                // This path resolves outside the model folder through the .. segment.
                ekle("$ad/../kacak.txt", "kacak".toByteArray())
                // This entry has no folder prefix at all.
                ekle("ust.txt", "ust".toByteArray())
            }
        }.toByteArray()
    }
}
