/*
 * Holds an import's raw text and password so that one invoke runs the view model's analysis.
 */
package com.torbeza.vpn.ui

internal class BeginImportAction(
        private val viewModel: AppViewModel,
        private val raw: String,
        private val password: String,
    ) {
    suspend operator fun invoke(): AppViewModel.ImportUi = viewModel.analyse(raw, password)
}
