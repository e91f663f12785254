/*
 * Models the update UI as a closed set of states, so a when over it must cover hidden, prompt,
 * downloading, installing and error.
 */
package uz.moliya.finance.update

sealed class AppUpdateUiState {
    data object Hidden : AppUpdateUiState()
    data class Prompt(val info: AppUpdateInfo) : AppUpdateUiState()
    data class Downloading(
        val progress: Float,
        val info: AppUpdateInfo,
    ) : AppUpdateUiState()

    data class Installing(val info: AppUpdateInfo) : AppUpdateUiState()
    /**
     * Only this state lets the update info be null.
     */
    data class Error(
        val message: String,
        val info: AppUpdateInfo?,
    ) : AppUpdateUiState()
}
