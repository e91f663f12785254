package uz.moliya.finance.sync

data class BootstrapResult(val success: Boolean, val error: String? = null)
