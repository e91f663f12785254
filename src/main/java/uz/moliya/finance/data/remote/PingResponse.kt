package uz.moliya.finance.data.remote

// ---------- Health / Ping ----------
data class PingResponse(
    val success: Boolean,
    val online: Boolean?,
    val server_time: String?
)
