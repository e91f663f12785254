/*
 * Immutable record of an app update's details; equality and copy come from its five fields.
 */
package uz.moliya.finance.update

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val downloadUrl: String,
    val apkSize: Long
)
