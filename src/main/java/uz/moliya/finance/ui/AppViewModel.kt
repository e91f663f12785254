/*
 * Publishes session settings, connectivity, sync status and database-backed accounts, categories
 * and operations as StateFlows for the UI, and runs UI actions as coroutines on viewModelScope.
 * Session flows start eagerly, so they hold a value before any screen collects them. Database
 * flows stop five seconds after their last collector leaves. First login runs in a fixed order:
 * check connectivity, log in, save the token, bootstrap sync, apply the web session, then mark
 * onboarding done.
 */
package uz.moliya.finance.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uz.moliya.finance.AppContainer
import uz.moliya.finance.data.LocalDataStore
import uz.moliya.finance.data.SessionBridge
import uz.moliya.finance.data.remote.LoginRequest

class AppViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val db = container.database
    private val session = container.sessionStore
    private val sync = container.syncManager

    /**
     * The seed false means a reader sees not-onboarded until the stored value arrives.
     */
    val isOnboarded: StateFlow<Boolean> = session.isOnboardedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val username: StateFlow<String?> = session.usernameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val apiBase: StateFlow<String> = session.apiBaseFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val isOnline = sync.isOnline
    val syncState = sync.syncState

    /**
     * WhileSubscribed(5000) keeps the query running across short gaps in collection, such as a
     * configuration change, instead of restarting it.
     */
    val accounts = db.accountDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val expenseCategories = db.categoryDao().observeByType("expense")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val incomeCategories = db.categoryDao().observeByType("income")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val operations = db.operationDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val pendingCount = db.operationDao().observePendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _isBootstrapping = MutableStateFlow(false)
    val isBootstrapping: StateFlow<Boolean> = _isBootstrapping.asStateFlow()

    /**
     * Set by addOperation and kept until clearMessage resets it to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    fun saveApiBase(url: String) {
        viewModelScope.launch { session.saveApiBase(url) }
    }

    fun loginFirstTime(user: String, pass: String) {
        viewModelScope.launch {
            // Cleared first so an error from an earlier attempt is not shown during this one.
            _loginError.value = null
            // Connectivity is read only once, here; a network drop after this check ends up in the
            // catch block.
            if (!isOnline.value) {
                _loginError.value = "Первый вход возможен только с интернетом"
                return@launch
            }
            _isBootstrapping.value = true
            try {
                // On null this sets the error and leaves the launch block, and finally still
                // resets the bootstrapping flag.
                val api = container.api()
                    ?: return@launch run { _loginError.value = "API недоступен" }
                val res = api.login(body = LoginRequest(user, pass))
                val token = res.token
                if (!res.success || token.isNullOrBlank()) {
                    _loginError.value = "Неверный логин или пароль"
                    return@launch
                }
                // Falls back to the entered user name when the response has no user.
                val name = res.user?.username ?: user
                // The token is stored before bootstrapSync runs, so a bootstrap failure returned
                // below leaves it saved while isOnboarded stays false.
                session.saveLogin(token, name)
                val boot = sync.bootstrapSync()
                if (!boot.success) {
                    _loginError.value = boot.error ?: "Не удалось загрузить данные. Проверьте интернет."
                    return@launch
                }
                // A blank saved base, such as the initial empty string, falls back to
                // container.defaultApiBase().
                val base = session.apiBaseFlow.first().ifBlank { container.defaultApiBase() }
                SessionBridge.applyWebSession(base, token)
                // This is set last, so isOnboarded becomes true only after every earlier step has
                // passed.
                session.setOnboarded(true)
            } catch (e: Exception) {
                _loginError.value = "Нет связи с сервером"
                // Any exception after login clears the session, so the token saved above is not
                // kept after a failed run.
                session.clear()
            } finally {
                _isBootstrapping.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Both steps run in order in one coroutine: the session is cleared first, then the
            // local data.
            session.clear()
            LocalDataStore.clearAll(db)
        }
    }

    fun syncNow() {
        sync.syncNow()
    }

    fun addOperation(
        amount: Double,
        description: String,
        categoryId: Long?,
        accountId: Long?,
        type: String,
        currency: String,
        date: String,
    ) {
        viewModelScope.launch {
            sync.addOperationLocal(
                amount = amount,
                description = description,
                categoryId = categoryId,
                accountId = accountId,
                expenseDate = date,
                currency = currency,
                type = type,
            )
            // The message depends on connectivity at the moment addOperationLocal returns.
            _message.value = if (isOnline.value) {
                "Операция сохранена"
            } else {
                "Сохранено оффлайн · синхронизация при появлении сети"
            }
        }
    }
}
