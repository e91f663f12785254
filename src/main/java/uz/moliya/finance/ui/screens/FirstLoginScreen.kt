/*
 * Shows the first-login form and starts the initial data download through AppViewModel. The typed
 * login and password live in local saveable state, while the error text, bootstrapping flag and
 * online flag are collected from the view model as Compose state. Pressing the button passes both
 * values to loginFirstTime. While bootstrapping is true, the fields are disabled and the button is
 * replaced by a spinner, so no second submission can start from this screen. The offline notice
 * and the button's enabled state both follow isOnline.
 */
package uz.moliya.finance.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.moliya.finance.R
import uz.moliya.finance.ui.AppViewModel

@Composable
fun FirstLoginScreen(viewModel: AppViewModel) {
    // rememberSaveable keeps the typed values when the activity is recreated, for example on
    // rotation, so the user does not lose input mid-entry.
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The value is nullable, and both null and blank hide the error line further down.
    val error by viewModel.loginError.collectAsState()
    // This single flag disables both fields and swaps the button for the progress indicator and
    // loading text.
    val bootstrapping by viewModel.isBootstrapping.collectAsState()
    // This flag drives both the orange offline notice and the button's enabled check, so the two
    // cannot disagree.
    val isOnline by viewModel.isOnline.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFEEF2FF),
                        Color(0xFFF8FAFC),
                        Color(0xFFE0E7FF)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll lets the whole card stay reachable when the keyboard or a short screen
        // leaves less height than the content needs. Because padding comes after it, the 24dp
        // padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Image(
                        painter = painterResource(R.drawable.moliya_logo),
                        contentDescription = "Moliya",
                        modifier = Modifier.size(64.dp)
                    )
                    Text("Kirish", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Первый вход — только с интернетом.\nДанные загрузятся на телефон, дальше можно работать оффлайн.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // This notice is shown only while offline, which is exactly when the button
                    // below is disabled.
                    if (!isOnline) {
                        Text(
                            "Нет интернета. Подключитесь к сети для первого входа.",
                            color = Color(0xFFC2410C),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The field is disabled during bootstrapping, so the credentials already sent
                    // cannot be edited while data loads.
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !bootstrapping,
                        label = { Text("Логин") },
                        singleLine = true,
                        colors = fieldColors()
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !bootstrapping,
                        label = { Text("Пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions.Default,
                        singleLine = true,
                        colors = fieldColors()
                    )
                    // Kotlin cannot smart-cast a delegated property such as error, so the null
                    // check here does not carry over. The `!!` on the next line relies on this
                    // guard instead.
                    if (!error.isNullOrBlank()) {
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    }
                    // Either the spinner or the button is composed, never both at once.
                    if (bootstrapping) {
                        CircularProgressIndicator(color = Color(0xFF4F46E5))
                        Text("Загрузка данных…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { viewModel.loginFirstTime(login.trim(), password) },
                            enabled = isOnline && login.isNotBlank() && password.isNotBlank(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                        ) {
                            Text("Кириш")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the text fields here and in AddOperationColumnContent so their cursor and focus border
 * match the button's accent colour.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    cursorColor = Color(0xFF4F46E5),
    focusedBorderColor = Color(0xFF4F46E5)
)
