package uz.moliya.finance.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * type holds "expense" or "income".
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val type: String,
    val color: String,
    val icon: String,
    val updatedAt: String?
)
