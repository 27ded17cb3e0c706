/*
 * A callback that sets the shared boolean ref to true each time it runs and never resets it.
 */
package com.torbeza.vpn.service

import kotlin.jvm.internal.Ref

class FreshRightsFlag(private val freshRightsNeeded: Ref.BooleanRef) : () -> Unit {
    override fun invoke() {
        freshRightsNeeded.element = true
    }
}
