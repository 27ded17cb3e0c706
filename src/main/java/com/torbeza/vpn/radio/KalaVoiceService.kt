/*
 * Assistant service whose lifetime gates commands. When ready it registers itself, and on shutdown
 * or destroy it unregisters, failing any pending command.
 */
package com.torbeza.vpn.radio

import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

class KalaVoiceService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        // Sessions get no assist data or screenshot.
        setDisabledShowContext(
            VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT
        )
        AirplaneAssistant.attach(this)
    }

    override fun onShutdown() {
        AirplaneAssistant.detach(this)
        super.onShutdown()
    }

    override fun onDestroy() {
        // A second detach is harmless because the stored service no longer matches.
        AirplaneAssistant.detach(this)
        super.onDestroy()
    }
}
