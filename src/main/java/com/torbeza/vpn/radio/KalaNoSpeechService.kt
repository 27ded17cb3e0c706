/*
 * Speech recognizer that never recognizes: each listen request fails at once with a client error,
 * and cancel and stop do nothing.
 */
package com.torbeza.vpn.radio

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class KalaNoSpeechService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) = listener?.error(SpeechRecognizer.ERROR_CLIENT) ?: Unit
    override fun onCancel(listener: Callback?) = Unit
    override fun onStopListening(listener: Callback?) = Unit
}
