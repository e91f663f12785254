/*
 * Reply to login; token, user and error are all nullable, so callers check each.
 */
package uz.moliya.finance.data.remote

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    val user: ApiUser?,
    val error: String?
)
