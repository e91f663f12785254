package uz.moliya.finance.data.remote

// ---------- Auth ----------
data class LoginRequest(
    val username: String,
    val password: String,
    val device_name: String = "Android"
)
