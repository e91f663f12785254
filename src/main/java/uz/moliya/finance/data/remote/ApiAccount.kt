/*
 * Remote account record; is_default is a nullable Int, not a Boolean.
 */
package uz.moliya.finance.data.remote

data class ApiAccount(val id: Long, val name: String, val currency: String, val balance: Double, val is_default: Int?, val brand: String?, val updated_at: String?)
