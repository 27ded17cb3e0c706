/*
 * Gives every new voice session a KalaRadioSession bound to this service's context and ignores the
 * bundle.
 */
package com.torbeza.vpn.radio

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class KalaVoiceSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = KalaRadioSession(this)
}
