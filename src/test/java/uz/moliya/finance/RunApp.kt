package uz.moliya.finance

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The app's start for a person: `mvn test -Dtest=RunApp`. Runs the stub server on this machine's
 * default API base (port 8080), opens MainActivity in Robolectric and writes what the screen shows
 * to target/screen-*.png: the first login, then, signed in as a seed user (-Duser, -Dpassword), the
 * online screen and the offline shell. With -Dupdate=true the stub offers a newer version, and the
 * prompt and the download are shown too.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val update = File("target/update.apk").apply { writeBytes(ByteArray(64 * 1024) { it.toByte() }) }
        val offer = System.getProperty("update") == "true"
        val stub = StubServer(updateFile = update, versionCode = if (offer) 2 else 1, versionName = "1.1", notes = "Исправления и улучшения")
            .start(8080)
        try {
            setOnline(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            rule.waitForIdle()
            shot(activity, "login")
            if (offer) {
                rule.waitUntil(10_000) { rule.has("Скачать") }
                shot(activity, "update-prompt")
                rule.onNodeWithText("Скачать").performClick()
                rule.waitUntil(10_000) { !rule.has("Скачать") && !rule.has("%", substring = true) }
                shot(activity, "update-installing")
                println("Installer asked: ${shadowOf(activity.application).nextStartedActivity}")
                (activity.application as MoliyaApp).container.appUpdateManager.dismissPrompt()
            }
            rule.onNodeWithText("Логин").performTextInput(System.getProperty("user") ?: "aziz")
            rule.onNodeWithText("Пароль").performTextInput(System.getProperty("password") ?: "moliya123")
            rule.onNodeWithText("Кириш").performClick()
            rule.waitUntil(15_000) { !rule.has("Kirish") || rule.has("Неверный", substring = true) }
            shot(activity, "online")
            setOnline(false)
            rule.waitUntil(10_000) { rule.has("UZS", substring = true) || rule.has("Kirish") }
            shot(activity, "offline")
        } finally {
            stub.stop()
        }
    }

    /** Draws every window (the activity and any dialog over it) into target/screen-NAME.png. */
    private fun shot(activity: Activity, name: String) {
        rule.waitForIdle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in WindowManagerGlobal.getInstance().windowViews) {
            canvas.save()
            // Robolectric places every window at 0,0; a dialog goes to the middle, over a dimmed screen.
            if (view != root) {
                canvas.drawARGB(0x66, 0, 0, 0)
                canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            }
            view.draw(canvas)
            canvas.restore()
        }
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen-$name.png")
    }
}
