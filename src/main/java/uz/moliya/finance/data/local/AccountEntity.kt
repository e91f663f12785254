package uz.moliya.finance.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val currency: String,
    val balance: Double,
    val isDefault: Boolean,
    val brand: String,
    val updatedAt: String?
)
