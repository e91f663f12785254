/*
 * Shows the in-app update flow as one modal dialog picked by the current AppUpdateUiState, or no
 * dialog at all. The composable holds no state of its own and only passes button and dismiss
 * events to the caller through the three callbacks. Prompt offers to download or postpone.
 * Downloading shows progress, and Installing shows an empty dialog. Error shows a message with an
 * optional retry. Downloading and Installing ignore dismiss requests, so the user cannot close
 * them from the dialog.
 */
package uz.moliya.finance.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uz.moliya.finance.update.AppUpdateUiState

/**
 * Accent colour fixed here instead of read from the theme, and shared by the confirm buttons and
 * the progress bar.
 */
private val MoliyaPrimary = Color(0xFF4F46E5)

@Composable
fun AppUpdateOverlay(
    state: AppUpdateUiState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // Each branch builds its own AlertDialog, so a state change swaps the dialog's whole content
    // and buttons.
    when (state) {
        is AppUpdateUiState.Prompt ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    Button(
                        onClick = onUpdate,
                        colors = ButtonDefaults.buttonColors(containerColor = MoliyaPrimary),
                    ) { Text("Скачать") }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) { Text("Позже") }
                },
                title = { },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Версия ${state.info.versionName}")
                        // Blank notes, such as an empty string or whitespace only, are skipped so
                        // the dialog shows no empty text row.
                        if (state.info.notes.isNotBlank()) {
                            Text(state.info.notes, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text("Скачать и установить новую версию?", style = MaterialTheme.typography.bodySmall)
                    }
                },
                shape = RoundedCornerShape(14.dp),
            )

        is AppUpdateUiState.Downloading ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                title = { },
                text = {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Версия ${state.info.versionName}")
                        // Progress is passed as a lambda, so the indicator reads the current value
                        // when it draws; it expects a fraction from 0 to 1.
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = MoliyaPrimary,
                        )
                        // The percent is truncated, not rounded: a progress of 0.457 becomes 45.7
                        // and shows as 45%.
                        Text("${(state.progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    }
                },
                shape = RoundedCornerShape(14.dp),
            )

        is AppUpdateUiState.Installing ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                title = { },
                text = { },
                shape = RoundedCornerShape(14.dp),
            )

        is AppUpdateUiState.Error ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    state.info?.let {
                        // The retry button appears only when the error carries update info; with
                        // null info the user can only close.
                        Button(
                            onClick = onRetry,
                            colors = ButtonDefaults.buttonColors(containerColor = MoliyaPrimary),
                        ) { Text("Повторить") }
                    }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
                title = { },
                text = { Text(state.message) },
                shape = RoundedCornerShape(14.dp),
            )

        // Hidden composes nothing, so any dialog shown for an earlier state leaves the screen.
        AppUpdateUiState.Hidden -> Unit
    }
}
