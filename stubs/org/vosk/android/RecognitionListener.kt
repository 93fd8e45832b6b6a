// Stand-in: org.vosk.android (vosk-android) is not served by the registries here. This is a small
// replacement written from CevrimdisiKonusma's calls; see README.md.
package org.vosk.android

/** SpeechService'in olayları; hepsi ana iş parçacığında gelir. */
interface RecognitionListener {
    /** Recognizer'ın kısmi JSON'u ({"partial": …}). */
    fun onPartialResult(h: String?)
    /** Bir cümle bitince Recognizer'ın JSON'u ({"text": …}). */
    fun onResult(h: String?)
    /** Dinleme durunca kalan sesin JSON'u ({"text": …}). */
    fun onFinalResult(h: String?)
    fun onError(e: Exception?)
    fun onTimeout()
}
