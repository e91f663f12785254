/*
 * Room row in table sync_meta tracking pull and sync times plus a pending count.
 */
package uz.moliya.finance.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "sync_meta"
)
/**
 * Key defaults to "main", so instances built without one share that primary key.
 */
data class SyncMetaEntity(@PrimaryKey val key: String="main", val lastPullAt: String?, val lastSyncAt: String?, val pendingCount: Int)
