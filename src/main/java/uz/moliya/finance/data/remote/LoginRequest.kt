/*
 * Body for login; device_name defaults to Android when a caller passes none.
 */
package uz.moliya.finance.data.remote

data class LoginRequest(
    val username: String,
    val password: String,
    val device_name: String = "Android"
)
