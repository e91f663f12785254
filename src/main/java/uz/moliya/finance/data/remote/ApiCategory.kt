/*
 * Remote category record; type is a plain string, color and icon optional.
 */
package uz.moliya.finance.data.remote

data class ApiCategory(val id: Long, val name: String, val type: String, val color: String?, val icon: String?, val updated_at: String?)
