/*
 * Wraps a pull reply; data and error are nullable beside the required success flag.
 */
package uz.moliya.finance.data.remote

data class PullResponse(
    val success: Boolean,
    val data: PullData?,
    val error: String?
)
