/*
 * Remote goal record holding target and saved amounts and an optional deadline.
 */
package uz.moliya.finance.data.remote

data class ApiGoal(val id: Long, val name: String, val target_amount: Double, val saved_amount: Double, val deadline: String?, val updated_at: String?)
