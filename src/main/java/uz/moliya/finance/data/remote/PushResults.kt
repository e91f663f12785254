/*
 * Holds the per-operation results of a push; the list itself may be null.
 */
package uz.moliya.finance.data.remote

data class PushResults(val operations: List<PushOperationResult>?)
