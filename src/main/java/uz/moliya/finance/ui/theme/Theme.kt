/*
 * Wraps composable content in a single fixed light Material 3 color scheme, so MoliyaTheme always
 * applies these colors through MaterialTheme.colorScheme whatever the system dark mode setting.
 */
package uz.moliya.finance.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF4F46E5)
private val Background = Color(0xFFEEF2FF)
private val Surface = Color(0xFFFFFFFF)
private val Text = Color(0xFF0F172A)
private val TextMuted = Color(0xFF64748B)
private val Expense = Color(0xFFEF4444)
private val Income = Color(0xFF16A34A)

/**
 * The Income color fills the secondary role and the Expense color the error role. Muted text goes
 * to onSurfaceVariant, and any role not set here keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(primary = Primary, onPrimary = Color.White, secondary = Income,
    background = Background, onBackground = Text, surface = Surface, onSurface = Text,
    onSurfaceVariant = TextMuted, error = Expense)

@Composable
fun MoliyaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
