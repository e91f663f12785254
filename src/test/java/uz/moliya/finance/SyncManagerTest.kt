/*
 * Runs SyncManager from the app's shared container against an in-process StubServer under
 * Robolectric. Each test points the session store at the stub's base, sets a token, then calls a
 * sync method directly and checks its outcome: the message bootstrapSync returns when the stub
 * does not know the token, and whether an operation saved locally stays pending after a full
 * refresh.
 */
package uz.moliya.finance

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer
import uz.moliya.finance.data.remote.LoginRequest
import uz.moliya.finance.sync.BootstrapResult

@RunWith(AndroidJUnit4::class)
class SyncManagerTest {
    private val stub = StubServer().start()
    private val container = ApplicationProvider.getApplicationContext<MoliyaApp>().container

    @After
    fun stopStub() = stub.stop()

    @Test
    fun rejectedTokenTellsWhyTheFirstSyncFailed() = runBlocking {
        container.sessionStore.saveApiBase(stub.base)
        // The stub's login never issued "expired", so the stub answers every protected endpoint
        // with the error "unauthorized".
        container.sessionStore.saveLogin("expired", "aziz")
        setOnline(true)
        // Waits until the sync manager's isOnline flow has seen the connection from setOnline, so
        // the bootstrap runs while it counts as online.
        withTimeout(10_000) { container.syncManager.isOnline.first { it } }
        assertEquals(
            BootstrapResult(false, "Сервер отклонил токен. Загрузите api.php на хостинг."),
            container.syncManager.bootstrapSync()
        )
    }

    @Test
    fun fullRefreshKeepsOperationsNotYetPushed() = runBlocking {
        container.sessionStore.saveApiBase(stub.base)
        // A real login against the stub's seed user, so later calls carry a token that the stub
        // accepts.
        container.sessionStore.saveLogin(container.api()!!.login(body = LoginRequest("aziz", "moliya123")).token!!, "aziz")
        container.sessionStore.setOnboarded(true)
        val sync = container.syncManager
        // saved offline, so it waits for a push
        sync.addOperationLocal(20000.0, "Кофе", 1, 1, "2026-12-18", "UZS", "expense")
        // the background refresh's first pull is a full one
        sync.refreshLocalCache(ignoreOnlineCheck = true)
        // A non-null lastSyncText is taken as the end of the refresh.
        withTimeout(10_000) { sync.lastSyncText.first { it != null } }
        assertEquals(listOf("Кофе"), container.database.operationDao().getPending().map { it.description })
    }
}
