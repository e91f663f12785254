/*
 * Drives the in-app update prompt in MainActivity against a StubServer that offers version code 2
 * with a random 100,000-byte file. @Before goes online, opens the activity and waits for the
 * prompt's version and notes. One test makes the first download fail, then retries until the
 * installer is asked for. The other test only dismisses the prompt. The stub serves /update.apk
 * only while the file exists, so deleting it and writing it back switches the download between
 * failing and working.
 */
package uz.moliya.finance

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MoliyaApp>()
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random.nextBytes(100_000)) }
    /**
     * Keeps the bytes so that the file can be written back unchanged after deletion, and so that
     * the downloaded copy can be compared with them.
     */
    private val served = apk.readBytes()
    private val stub = StubServer(updateFile = apk, versionCode = 2, versionName = "1.1", notes = "Новые отчёты").start()

    @Before
    fun launch() {
        setOnline(true)
        app.container.sessionStore.saveApiBase(stub.base)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both texts appear only after the version check has reached the stub, so each test starts
        // with the prompt on screen.
        rule.waitUntil(10_000) { rule.has("Версия 1.1") && rule.has("Новые отчёты") }
    }

    @After
    fun stopStub() {
        stub.stop()
        apk.delete()
    }

    /**
     * One download a run: FileProvider keeps the first files folder that it saw, and Robolectric
     * gives each test another one.
     */
    @Test
    fun failedDownloadShowsErrorAndRetryEndsInTheInstaller() {
        // With the file gone, the stub answers /update.apk with 404, which the prompt shows as its
        // error.
        apk.delete()
        rule.onNodeWithText("Скачать").performClick()
        rule.waitUntil(10_000) { rule.has("Не удалось скачать обновление: HTTP 404") }
        apk.writeBytes(served)
        rule.onNodeWithText("Повторить").performClick()
        // The retry counts as done once an activity start is queued on the application. peek
        // leaves that start in place for nextStartedActivity to take.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets the file through the FileProvider authority as a content URI, not as
        // a file path.
        assertEquals("content://uz.moliya.finance.fileprovider/updates/moliya-update.apk", intent.data.toString())
        // The saved file must match the served bytes exactly, so the first failed attempt must
        // leave nothing mixed into it.
        assertArrayEquals(served, File(app.filesDir, "updates/moliya-update.apk").readBytes())
    }

    @Test
    fun laterHidesThePrompt() {
        rule.onNodeWithText("Позже").performClick()
        rule.waitUntil(10_000) { !rule.has("Версия 1.1") }
    }
}
