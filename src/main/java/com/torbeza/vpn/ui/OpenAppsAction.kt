/*
 * Action that asks the injected navigator to open the page keyed "apps".
 */
package com.torbeza.vpn.ui

/** Ouvre le sous-écran « Applications ». */
internal class OpenAppsAction(
    private val openPage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openPage("apps")
    }
}
