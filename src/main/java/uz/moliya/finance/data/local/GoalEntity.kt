package uz.moliya.finance.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "goals")
data class GoalEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val targetAmount: Double,
    val savedAmount: Double,
    val deadline: String?,
    val updatedAt: String?
)
