package uz.moliya.finance

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import uz.moliya.finance.data.remote.LoginRequest
import uz.moliya.finance.data.remote.PushOperation
import uz.moliya.finance.data.remote.PushRequest

@RunWith(AndroidJUnit4::class)
class AppFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val container get() = ApplicationProvider.getApplicationContext<MoliyaApp>().container
    private val db get() = container.database
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        setOnline(true)
        container.sessionStore.saveApiBase(stub.base)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopStub() = stub.stop()

    private fun login(password: String = "moliya123") {
        rule.onNodeWithText("Логин").performTextInput("aziz")
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText("Кириш").performClick()
    }

    private fun loginAndGoOffline() {
        login()
        rule.waitUntil(10_000) { !rule.has("Kirish") }
        setOnline(false)
        rule.waitUntil(10_000) { rule.has("Naqd pul: 1500000 UZS") }
    }

    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }

    @Test
    fun opensOnFirstLoginWithLogo() {
        rule.onNodeWithText("Kirish").assertExists()
        rule.onNodeWithContentDescription("Moliya").assertExists()
    }

    @Test
    fun wrongPasswordShowsErrorAndStaysOnFirstLogin() {
        login(password = "wrong")
        rule.waitUntil(10_000) { rule.has("Неверный логин или пароль") }
        assertFalse(runBlocking { container.sessionStore.isOnboardedFlow.first() })
    }

    @Test
    fun firstLoginFillsTablesOpensWebAppAndKeepsSessionOverRestart() {
        login()
        rule.waitUntil(10_000) { !rule.has("Kirish") }
        val token = runBlocking {
            assertEquals(listOf("Naqd pul", "Uzcard"), db.accountDao().observeAll().first().map { it.name })
            assertEquals(2, db.categoryDao().observeByType("expense").first().size)
            withContext(Dispatchers.IO) {
                db.query("SELECT name FROM goals", null).use { assertTrue(it.moveToFirst() && it.getString(0) == "Отпуск") }
            }
            // the deleted seed operation is stored but not listed
            assertEquals(listOf("Обед", "Зарплата за ноябрь"), db.operationDao().observeAll().first().map { it.description })
            container.sessionStore.tokenFlow.first()!!
        }
        rule.waitForIdle()
        assertEquals(stub.base, shadowOf(activity.window.decorView.webView()).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(stub.base).contains("access_token=$token"))

        // While the web app shows, the background refresh brings in what another client added.
        runBlocking {
            val api = container.api()!!
            val other = api.login(body = LoginRequest("aziz", "moliya123")).token!!
            api.push(
                accessToken = other,
                authorization = "Bearer $other",
                body = PushRequest(listOf(PushOperation("web-1", amount = 5000.0, description = "С сайта", category_id = 1, account_id = 1, expense_date = "2026-12-18", currency = "UZS", type = "expense")))
            )
        }
        rule.waitUntil(15_000) { runBlocking { db.operationDao().observeAll().first().any { it.description == "С сайта" } } }
        // that pull was incremental: what it did not carry stays
        assertEquals(2, runBlocking { db.accountDao().observeAll().first().size })

        val restarted = AppContainer(activity).sessionStore
        runBlocking {
            assertTrue(restarted.isOnboardedFlow.first())
            assertEquals(token, restarted.tokenFlow.first())
            assertEquals("aziz", restarted.usernameFlow.first())
        }
    }

    @Test
    fun offlineOperationShowsPendingAndIsPushedWhenOnline() {
        loginAndGoOffline()
        assertTrue(rule.has("Обед", substring = true))
        assertFalse(rule.has("Такси", substring = true))
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()

        // typed as a comma-decimal keypad types it
        rule.onNodeWithText("Сумма (сум)").performTextInput("20000,5")
        rule.onNodeWithText("Описание").performTextInput("Кофе")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.has("Сохранено оффлайн · синхронизация при появлении сети") }
        rule.waitUntil(10_000) { rule.has("Кофе  −20000.5 UZS  · ожидает отправки", substring = true) }
        rule.waitUntil(10_000) { rule.has("Naqd pul: 1479999.5 UZS") }

        setOnline(true)
        rule.waitUntil(10_000) { runBlocking { db.operationDao().getPending().isEmpty() } }
        val pushed = stub.rows("operations", 1).single { it["description"].asString == "Кофе" }
        assertEquals(1L, pushed["account_id"].asLong)
        assertEquals(1479999.5, stub.rows("accounts", 1).single { it["id"].asLong == 1L }["balance"].asDouble, 0.0)
        assertEquals(1479999.5, runBlocking { db.accountDao().getById(1)!!.balance }, 0.0)
    }

    @Test
    fun logoutEmptiesEveryTableAndReturnsToFirstLogin() {
        loginAndGoOffline()
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.has("Kirish") }
        runBlocking {
            assertTrue(db.accountDao().observeAll().first().isEmpty())
            assertTrue(db.categoryDao().observeByType("expense").first().isEmpty())
            assertTrue(db.operationDao().getPending().isEmpty() && db.operationDao().observeAll().first().isEmpty())
            assertEquals(null, db.syncMetaDao().observe().first())
        }
    }
}
