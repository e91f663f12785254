package uz.moliya.finance.data.remote

// ---------- Pull ----------
data class PullResponse(
    val success: Boolean,
    val data: PullData?,
    val error: String?
)
