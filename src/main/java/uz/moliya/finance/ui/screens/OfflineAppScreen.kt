/*
 * The offline screen is the shared MainShell, driven by the same view model.
 */
package uz.moliya.finance.ui.screens

import androidx.compose.runtime.Composable
import uz.moliya.finance.ui.AppViewModel

@Composable
fun OfflineAppScreen(viewModel: AppViewModel) {
    MainShell(viewModel)
}
