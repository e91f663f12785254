package uz.moliya.finance.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.moliya.finance.data.local.AppDatabase

object LocalDataStore {
    /** Empties every table; Room refuses this on the main thread. */
    suspend fun clearAll(db: AppDatabase) = withContext(Dispatchers.IO) { db.clearAllTables() }
}
