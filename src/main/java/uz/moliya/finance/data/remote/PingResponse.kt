/*
 * Reply to ping; online and server_time are nullable beside the required success flag.
 */
package uz.moliya.finance.data.remote

data class PingResponse(
    val success: Boolean,
    val online: Boolean?,
    val server_time: String?
)
