/*
 * Payload of a sync pull; every field may be null, and transfers arrive as untyped items.
 */
package uz.moliya.finance.data.remote

data class PullData(
    val server_time: String?,
    val since: String?,
    val settings: Map<String, Any?>?,
    val accounts: List<ApiAccount>?,
    val categories: List<ApiCategory>?,
    val operations: List<ApiOperation>?,
    val transfers: List<Any>?,
    val goals: List<ApiGoal>?
)
