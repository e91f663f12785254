/*
 * Server's reply for one pushed operation, matched by client_id; every field is nullable.
 */
package uz.moliya.finance.data.remote

data class PushOperationResult(
    val client_id: String?,
    val id: Long?,
    val success: Boolean?,
    val action: String?,
)
