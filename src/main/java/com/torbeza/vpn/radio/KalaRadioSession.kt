/*
 * Invisible session that runs one pending airplane command. On show it passes its args to the
 * dispatcher, and on task finish or destroy it reports back.
 */
package com.torbeza.vpn.radio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

internal class KalaRadioSession(private val ctx: Context) : VoiceInteractionSession(ctx) {
    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        super.onPrepareShow(args, showFlags)
        // Disabling the UI keeps the session from drawing anything.
        setUiEnabled(false)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Hides at once when nothing was dispatched.
        if (!AirplaneAssistant.dispatch(ctx, args) { startVoiceActivity(it) }) hide()
    }

    override fun onTaskFinished(intent: Intent?, taskId: Int) {
        AirplaneAssistant.complete(intent)
        hide()
    }

    override fun onDestroy() {
        AirplaneAssistant.sessionLost()
        super.onDestroy()
    }
}
