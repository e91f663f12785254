/*
 * Remote operation record carrying a Long id, an optional string client_id, nullable category,
 * account and goal ids, and nullable deleted_at.
 */
package uz.moliya.finance.data.remote

data class ApiOperation(val id: Long, val client_id: String?, val category_id: Long?, val account_id: Long?, val goal_id: Long?, val amount: Double, val description: String?, val expense_date: String, val currency: String, val type: String, val goal_transfer: Int?, val deleted_at: String?, val updated_at: String?)
