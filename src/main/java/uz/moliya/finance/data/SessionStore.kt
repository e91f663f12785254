package uz.moliya.finance.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The signed-in session and the server address, kept in shared preferences so they survive a
 * restart. Every write bumps [changes], so each flow re-reads its value.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val changes = MutableStateFlow(0)

    val isOnboardedFlow: Flow<Boolean> = read { getBoolean(KEY_ONBOARDED, false) }
    val usernameFlow: Flow<String?> = read { getString(KEY_USERNAME, null) }
    /** Blank when no address was saved. */
    val apiBaseFlow: Flow<String> = read { getString(KEY_API_BASE, null).orEmpty() }
    val tokenFlow: Flow<String?> = read { getString(KEY_TOKEN, null) }

    fun saveApiBase(url: String) = edit { putString(KEY_API_BASE, url.trim()) }

    fun saveLogin(token: String, username: String) = edit {
        putString(KEY_TOKEN, token)
        putString(KEY_USERNAME, username)
    }

    fun setOnboarded(onboarded: Boolean) = edit { putBoolean(KEY_ONBOARDED, onboarded) }

    /** Ends the session; the saved server address stays. */
    fun clear() = edit {
        remove(KEY_TOKEN)
        remove(KEY_USERNAME)
        remove(KEY_ONBOARDED)
    }

    private fun <T> read(value: SharedPreferences.() -> T): Flow<T> =
        changes.map { prefs.value() }.distinctUntilChanged()

    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(change).apply()
        changes.value++
    }

    private companion object {
        const val KEY_ONBOARDED = "onboarded"
        const val KEY_USERNAME = "username"
        const val KEY_API_BASE = "api_base"
        const val KEY_TOKEN = "token"
    }
}
