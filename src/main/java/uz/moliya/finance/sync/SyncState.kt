package uz.moliya.finance.sync

enum class SyncState { IDLE, SYNCING, SUCCESS, ERROR }
