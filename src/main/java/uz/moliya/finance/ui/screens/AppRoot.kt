/*
 * Chooses the top-level screen from the view model's onboarding and connectivity flows and draws
 * an app-update overlay above it. Until onboarding is done, only FirstLoginScreen shows; after
 * that, connectivity switches between the web and offline screens. Update checks start whenever
 * the app is online, and the overlay's buttons call the update manager.
 */
package uz.moliya.finance.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import uz.moliya.finance.AppContainer
import uz.moliya.finance.ui.AppViewModel
import uz.moliya.finance.ui.components.AppUpdateOverlay

@Composable
fun AppRoot(container: AppContainer, viewModel: AppViewModel) {
    val isOnboarded by viewModel.isOnboarded.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val updateState by container.appUpdateManager.uiState.collectAsState()

    // Keyed on isOnline, so this reruns on every connectivity change, including the first
    // composition, but checks only when online.
    LaunchedEffect(isOnline) {
        if (isOnline) container.appUpdateManager.checkForUpdate()
    }

    Box(Modifier.fillMaxSize()) {
        if (!isOnboarded) {
            FirstLoginScreen(viewModel)
        } else {
            // For 150 ms, both screens stay composed while they cross-fade.
            Crossfade(
                targetState = isOnline,
                animationSpec = tween(150),
                label = "onlineOffline",
            ) { online ->
                if (online) WebAppScreen(container) else OfflineAppScreen(viewModel)
            }
        }
        // Declared last in the Box, so it draws over whichever screen is showing.
        AppUpdateOverlay(
            state = updateState,
            onUpdate = { container.appUpdateManager.startDownload() },
            onDismiss = { container.appUpdateManager.dismissPrompt() },
            onRetry = { container.appUpdateManager.retryDownload() },
        )
    }
}
