/*
 * Batch body for a push: queued operations, plus transfers that default to empty.
 */
package uz.moliya.finance.data.remote

data class PushRequest(
    val operations: List<PushOperation>,
    val transfers: List<Any> = emptyList(),
)
