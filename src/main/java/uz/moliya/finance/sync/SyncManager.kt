/*
 * Keeps a local database in step with a remote API: it pulls accounts, categories, goals and
 * operations into local tables, pushes operations saved locally as pending, and publishes sync
 * status, connectivity and the last sync time as state flows. Connectivity events start a
 * push-and-pull on reconnect, a background loop and public calls launch pulls on one IO scope, and
 * bootstrapSync performs a first full download and returns a result. Pulls share one mutex and a
 * counter that makes some pulls full ones. Local writes go through addOperationLocal, which
 * adjusts the account balance and then requests a sync.
 */
package uz.moliya.finance.sync

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import retrofit2.HttpException
import uz.moliya.finance.data.SessionStore
import uz.moliya.finance.data.local.AccountEntity
import uz.moliya.finance.data.local.AppDatabase
import uz.moliya.finance.data.local.CategoryEntity
import uz.moliya.finance.data.local.GoalEntity
import uz.moliya.finance.data.local.OperationEntity
import uz.moliya.finance.data.local.SyncMetaEntity
import uz.moliya.finance.data.remote.ApiService
import uz.moliya.finance.data.remote.PullData
import uz.moliya.finance.data.remote.PushOperation
import uz.moliya.finance.data.remote.PushRequest

/**
 * apiProvider may return null; pulls then end quietly, while bootstrapSync reports a failure.
 */
class SyncManager(
    private val db: AppDatabase,
    private val apiProvider: suspend () -> ApiService?,
    private val sessionStore: SessionStore,
    private val connectivityObserver: ConnectivityObserver
) {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the others on this scope,
     * such as the connectivity collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Holds the server_time of the last successful pull, or a local Instant string when the server
     * sends none.
     */
    private val _lastSyncText = MutableStateFlow<String?>(null)
    val lastSyncText: StateFlow<String?> = _lastSyncText.asStateFlow()
    private val syncMutex = Mutex()
    /**
     * Read and incremented only while syncMutex is held in pullAndApply, and never reset, so it
     * counts every pull that got past the lock.
     */
    private var pullGeneration = 0
    private var backgroundRefreshJob: Job? = null

    init {
        scope.launch {
            // The collector suspends this coroutine for as long as the observer emits. Because
            // _isOnline starts false, the first online emission is handled as a reconnect.
            connectivityObserver.isOnline().collect { online ->
                // When the network returns, what was saved offline is pushed before the flag
                // flips, so no refresh that the online screen starts can take the lock first and
                // leave the pending rows unsent.
                if (online && !_isOnline.value) {
                    pullAndApply(silent = false, pushPending = true, ignoreOnlineCheck = true)
                }
                _isOnline.value = online
            }
        }
    }

    /**
     * Calling this again while the job is running does nothing. refreshLocalCache launches a
     * separate coroutine, so the 8 s delay runs from the launch and does not wait for the pull to
     * finish. If the device is offline when the loop starts, it ends after one pass, and it must
     * be started again later.
     */
    fun startBackgroundRefresh() {
        if (backgroundRefreshJob?.isActive == true) return
        backgroundRefreshJob = scope.launch {
            while (true) {
                if (_isOnline.value && sessionStore.isOnboardedFlow.first()) {
                    refreshLocalCache(silent = true)
                }
                // The loop ends once the device goes offline
                if (!isActive || !_isOnline.value) break
                delay(BACKGROUND_REFRESH_MS)
            }
        }
    }

    fun stopBackgroundRefresh() {
        backgroundRefreshJob?.cancel()
        backgroundRefreshJob = null
    }

    /**
     * Fire-and-forget pull with no push. If another sync holds the lock, the request is dropped,
     * not queued.
     */
    fun refreshLocalCache(silent: Boolean = true, ignoreOnlineCheck: Boolean = false) {
        scope.launch { pullAndApply(silent = silent, ignoreOnlineCheck = ignoreOnlineCheck) }
    }

    /**
     * Does not take syncMutex, so it can overlap a running pullAndApply. It always pulls with
     * since = null and records a pending count of zero.
     */
    suspend fun bootstrapSync(): BootstrapResult = withContext(Dispatchers.IO) {
        if (!_isOnline.value) {
            return@withContext BootstrapResult(false, "Нет интернета")
        }
        val api = apiProvider() ?: return@withContext BootstrapResult(false, "API недоступен")
        val token = sessionStore.tokenFlow.first() ?: return@withContext BootstrapResult(false, "Сессия не найдена")
        _syncState.value = SyncState.SYNCING
        try {
            val response = api.pull(
                since = null,
                accessToken = token,
                authorization = "Bearer $token"
            )
            // A response that parses but reports failure is turned into a message chosen by the
            // server's error code. It does not throw.
            if (!response.success || response.data == null) {
                _syncState.value = SyncState.ERROR
                val msg = when {
                    response.error == "unauthorized" ->
                        "Сервер отклонил токен. Загрузите api.php на хостинг."
                    response.error == "server_error" ->
                        "Ошибка сервера при синхронизации. Обновите ApiSync.php."
                    response.error != null -> "Ошибка синхронизации: ${response.error}"
                    else -> "Не удалось загрузить данные с сервера"
                }
                return@withContext BootstrapResult(false, msg)
            }
            applyPullData(response.data, fullReplace = true)
            val now = response.data.server_time ?: Instant.now().toString()
            db.syncMetaDao().upsert(
                SyncMetaEntity(lastPullAt = now, lastSyncAt = now, pendingCount = 0)
            )
            _lastSyncText.value = now
            _syncState.value = SyncState.SUCCESS
            BootstrapResult(true)
        } catch (e: Exception) {
            _syncState.value = SyncState.ERROR
            BootstrapResult(false, syncErrorMessage(e))
        } finally {
            // Only a state still set to SYNCING is reset; a SUCCESS or ERROR set above is kept.
            if (_syncState.value == SyncState.SYNCING) _syncState.value = SyncState.IDLE
        }
    }

    fun syncNow(silent: Boolean = false) {
        scope.launch { pullAndApply(silent = silent, pushPending = true) }
    }

    /**
     * Steps run in a fixed order: online and onboarding checks, a non-blocking tryLock, optional
     * push, then pull. Any return after the lock is taken goes through finally, which unlocks, so
     * a missing api or token leaves the mutex free.
     */
    private suspend fun pullAndApply(
        silent: Boolean,
        pushPending: Boolean = false,
        ignoreOnlineCheck: Boolean = false
    ) {
        if (!ignoreOnlineCheck && !_isOnline.value) return
        if (!sessionStore.isOnboardedFlow.first()) return
        if (!syncMutex.tryLock()) return
        try {
            val api = apiProvider()
            val token = sessionStore.tokenFlow.first()
            if (api == null || token.isNullOrBlank()) return
            if (!silent) {
                _syncState.value = SyncState.SYNCING
            }
            if (pushPending) {
                // Each pending row is sent as a "create" with its localId as client_id. The
                // response is then applied with fullReplace, and a server row that echoes that
                // client_id gets the same localId as the pending row.
                val pending = db.operationDao().getPending()
                if (pending.isNotEmpty()) {
                    val pushData = api.push(
                        accessToken = token,
                        authorization = "Bearer $token",
                        body = PushRequest(
                            operations = pending.map {
                            PushOperation(
                                client_id = it.localId,
                                action = "create",
                                amount = it.amount,
                                description = it.description,
                                category_id = it.categoryId,
                                account_id = it.accountId,
                                goal_id = it.goalId,
                                expense_date = it.expenseDate,
                                currency = it.currency,
                                type = it.type,
                                goal_transfer = it.goalTransfer
                            )
                        })
                    )
                    pushData.data?.let { applyPullData(it, fullReplace = true) }
                }
            }
            val meta = db.syncMetaDao().observe().first()
            // Every few pulls ignore lastPullAt and fetch everything
            val fullSync = (pullGeneration++ % FULL_PULL_EVERY) == 0
            val pullSince = if (fullSync) null else meta?.lastPullAt
            val pull = api.pull(
                since = pullSince,
                accessToken = token,
                authorization = "Bearer $token"
            )
            if (pull.success && pull.data != null) {
                // On a push run, even a full pull does not clear synced operations, because the
                // push response was already applied as a full replace.
                applyPullData(pull.data, fullReplace = fullSync && !pushPending)
                val now = pull.data.server_time ?: Instant.now().toString()
                db.syncMetaDao().upsert(
                    SyncMetaEntity(
                        lastPullAt = now,
                        lastSyncAt = now,
                        pendingCount = db.operationDao().getPending().size
                    )
                )
                _lastSyncText.value = now
            }
            if (!silent) {
                _syncState.value = SyncState.SUCCESS
            }
        } catch (_: Exception) {
            if (!silent) {
                _syncState.value = SyncState.ERROR
            }
        } finally {
            if (!silent && _syncState.value == SyncState.SYNCING) {
                _syncState.value = SyncState.IDLE
            }
            syncMutex.unlock()
        }
    }

    /**
     * Writes the row with a random UUID localId, no server id and pendingSync set, so the next
     * push sends it.
     */
    suspend fun addOperationLocal(
        amount: Double,
        description: String,
        categoryId: Long?,
        accountId: Long?,
        expenseDate: String,
        currency: String,
        type: String
    ) = withContext(Dispatchers.IO) {
        db.operationDao().upsert(
            OperationEntity(
                localId = UUID.randomUUID().toString(),
                id = null,
                categoryId = categoryId,
                accountId = accountId,
                goalId = null,
                amount = amount,
                description = description,
                expenseDate = expenseDate,
                currency = currency,
                type = type,
                goalTransfer = false,
                deleted = false,
                pendingSync = true,
                updatedAt = Instant.now().toString()
            )
        )
        if (accountId != null) {
            db.accountDao().getById(accountId)?.let { account ->
                val delta = if (type == "income") amount else -amount
                db.accountDao().upsertAll(listOf(account.copy(balance = account.balance + delta)))
            }
        }
        val pendingCount = db.operationDao().getPending().size
        val meta = db.syncMetaDao().observe().first()
        // Keeps the stored timestamps and updates only the pending count.
        db.syncMetaDao().upsert(
            SyncMetaEntity(
                lastPullAt = meta?.lastPullAt,
                lastSyncAt = meta?.lastSyncAt,
                pendingCount = pendingCount
            )
        )
        // syncNow is non-silent, so the UI sees SYNCING after every local add made while online.
        if (_isOnline.value) syncNow()
    }

    /**
     * For HTTP errors with a JSON body, a 500 gives a fixed hint plus any "message" field, and
     * other codes use the "error" field when it is not blank. A body that fails to parse, or lacks
     * those fields, falls through to the generic message with the HTTP code.
     */
    private fun syncErrorMessage(e: Exception): String {
        if (e is HttpException) {
            val code = e.code()
            val body = e.response()?.errorBody()?.string()
            if (!body.isNullOrBlank()) {
                try {
                    val json = Gson().fromJson(body, JsonObject::class.java)
                    val serverMsg = json.get("message")?.asString
                    if (code == 500) {
                        return buildString {
                            append("Ошибка сервера (500). ")
                            append("Загрузите обновлённые api.php и src/ApiSync.php.")
                            if (!serverMsg.isNullOrBlank()) append(" ($serverMsg)")
                        }
                    }
                    json.get("error")?.asString?.let { err ->
                        if (err.isNotBlank()) return "Ошибка сервера: $err"
                    }
                } catch (_: Exception) {
                }
            }
            return "Ошибка сервера HTTP $code. Обновите файлы на хостинге."
        }
        return "Ошибка связи: ${e.message ?: "проверьте интернет и api.php на сервере"}"
    }

    /**
     * Accounts, categories and goals follow one rule. When the response's since is null, the table
     * is cleared and refilled, even with an empty list. Otherwise only a non-empty list is
     * upserted, so incremental pulls never remove rows from these tables.
     */
    private suspend fun applyPullData(data: PullData, fullReplace: Boolean) {
        val accounts = data.accounts.orEmpty().map {
            AccountEntity(
                id = it.id,
                name = it.name,
                currency = it.currency,
                balance = it.balance,
                isDefault = (it.is_default ?: 0) == 1,
                brand = it.brand ?: "cash",
                updatedAt = it.updated_at
            )
        }
        if (accounts.isNotEmpty() || data.since == null) {
            if (data.since == null) {
                db.accountDao().clear()
            }
            db.accountDao().upsertAll(accounts)
        }

        val categories = data.categories.orEmpty().map {
            CategoryEntity(
                id = it.id,
                name = it.name,
                type = it.type,
                color = it.color ?: "#6366f1",
                icon = it.icon ?: "fa-tag",
                updatedAt = it.updated_at
            )
        }
        if (categories.isNotEmpty() || data.since == null) {
            if (data.since == null) {
                db.categoryDao().clear()
            }
            db.categoryDao().upsertAll(categories)
        }

        val goals = data.goals.orEmpty().map {
            GoalEntity(
                id = it.id,
                name = it.name,
                targetAmount = it.target_amount,
                savedAmount = it.saved_amount,
                deadline = it.deadline,
                updatedAt = it.updated_at
            )
        }
        if (goals.isNotEmpty() || data.since == null) {
            if (data.since == null) {
                db.goalDao().clear()
            }
            db.goalDao().upsertAll(goals)
        }

        // Server rows without a client_id get a stable key built from the server id, for example
        // id 42 becomes "srv-42". A set deleted_at keeps the row with deleted = true instead of
        // removing it.
        val serverOps = data.operations.orEmpty().map { op ->
            OperationEntity(
                localId = op.client_id?.takeIf { it.isNotBlank() } ?: "srv-${op.id}",
                id = op.id,
                categoryId = op.category_id,
                accountId = op.account_id,
                goalId = op.goal_id,
                amount = op.amount,
                description = op.description ?: "",
                expenseDate = op.expense_date,
                currency = op.currency,
                type = op.type,
                goalTransfer = (op.goal_transfer ?: 0) == 1,
                deleted = op.deleted_at != null,
                pendingSync = false,
                updatedAt = op.updated_at
            )
        }
        // A full replace deletes every synced local operation row, so afterwards the table holds
        // the rows from this response and the operations still waiting for a push.
        if (fullReplace) {
            db.operationDao().clearSynced()
            db.operationDao().upsertAll(serverOps)
        } else if (serverOps.isNotEmpty()) {
            db.operationDao().upsertAll(serverOps)
        } else if (data.since == null) {
            db.operationDao().clearSynced()
        }
    }

    companion object {
        /**
         * The background loop waits 8000 ms between pulls, and every third pull ignores
         * lastPullAt.
         */
        private const val BACKGROUND_REFRESH_MS = 8_000L
        private const val FULL_PULL_EVERY = 3
    }
}
