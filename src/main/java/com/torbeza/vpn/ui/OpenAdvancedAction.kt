/*
 * Action that asks the injected navigator to open the page keyed "advanced".
 */
package com.torbeza.vpn.ui

/** Ouvre le sous-écran « Avancé ». */
internal class OpenAdvancedAction(
    private val openPage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openPage("advanced")
    }
}
