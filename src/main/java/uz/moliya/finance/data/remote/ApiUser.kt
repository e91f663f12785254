/*
 * Holds the user profile that LoginResponse carries; only id and username are non-null.
 */
package uz.moliya.finance.data.remote

data class ApiUser(
    val id: Long,
    val username: String,
    val lang: String?,
    val theme: String?,
    val currency: String?
)
