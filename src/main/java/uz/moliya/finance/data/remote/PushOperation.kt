package uz.moliya.finance.data.remote

/**
 * One queued change sent to the server; snake_case property names mirror the wire field names.
 */
data class PushOperation(
    val client_id: String,
    val action: String = "create",
    val amount: Double,
    val description: String,
    val category_id: Long?,
    val account_id: Long?,
    val goal_id: Long? = null,
    val expense_date: String,
    val currency: String,
    val type: String,
    val goal_transfer: Boolean = false,
)
