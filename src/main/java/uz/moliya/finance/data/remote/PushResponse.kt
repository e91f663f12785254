/*
 * Server reply to a push: an overall flag, nullable per-operation results, PullData and
 * string-keyed error maps.
 */
package uz.moliya.finance.data.remote

data class PushResponse(
    val success: Boolean,
    val results: PushResults?,
    val data: PullData?,
    val errors: List<Map<String, String>>?,
)
