package uz.moliya.finance.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface OperationDao {
    /**
     * Newest first; operations deleted on the server stay in the table but are not listed.
     */
    @Query("SELECT * FROM operations WHERE deleted = 0 ORDER BY expenseDate DESC, updatedAt DESC")
    fun observeAll(): Flow<List<OperationEntity>>

    @Query("SELECT COUNT(*) FROM operations WHERE pendingSync = 1")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM operations WHERE pendingSync = 1")
    suspend fun getPending(): List<OperationEntity>

    @Upsert
    suspend fun upsert(operation: OperationEntity)

    @Upsert
    suspend fun upsertAll(operations: List<OperationEntity>)

    /** Operations not yet pushed stay, so a full replace cannot lose them. */
    @Query("DELETE FROM operations WHERE pendingSync = 0")
    suspend fun clearSynced()
}
