package uz.moliya.finance

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import uz.moliya.finance.data.SessionStore
import uz.moliya.finance.data.local.AppDatabase
import uz.moliya.finance.data.remote.ApiService
import uz.moliya.finance.sync.ConnectivityObserver
import uz.moliya.finance.sync.SyncManager
import uz.moliya.finance.update.AppUpdateManager

/**
 * The app's single set of real objects; MoliyaApp creates it once per process.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    private val http = OkHttpClient()

    val database: AppDatabase =
        Room.databaseBuilder(appContext, AppDatabase::class.java, "moliya.db").build()
    val sessionStore = SessionStore(appContext)
    val syncManager = SyncManager(database, ::api, sessionStore, ConnectivityObserver(appContext))
    val appUpdateManager = AppUpdateManager(appContext, ::api, http)

    fun defaultApiBase(): String = appContext.getString(R.string.default_api_base)

    /** The API at the saved server address, else the default one; null where it can't be used. */
    suspend fun api(): ApiService? {
        val base = sessionStore.apiBaseFlow.first().ifBlank { defaultApiBase() }
        return try {
            Retrofit.Builder()
                .baseUrl(base)
                .client(http)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
