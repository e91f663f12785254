/*
 * Describes the app build the server offers; every field apart from success is nullable.
 */
package uz.moliya.finance.data.remote

data class AppVersionResponse(
    val success: Boolean,
    val version_code: Int?,
    val version_name: String?,
    val notes: String?,
    val download_url: String?,
    val apk_available: Boolean?,
    val apk_size: Long?
)
