package uz.moliya.finance.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * localId is the client id sent with a push; id stays null until the server has the operation.
 */
@Entity(tableName = "operations")
data class OperationEntity(
    @PrimaryKey val localId: String,
    val id: Long?,
    val categoryId: Long?,
    val accountId: Long?,
    val goalId: Long?,
    val amount: Double,
    val description: String,
    val expenseDate: String,
    val currency: String,
    val type: String,
    val goalTransfer: Boolean,
    val deleted: Boolean,
    val pendingSync: Boolean,
    val updatedAt: String?
)
