/*
 * Renders the input form for a new money operation: a header, two buttons choosing the type
 * "expense" or "income", an amount field and a description field. Every value lives in a
 * MutableState holder owned by the caller, so each edit writes straight back and the caller reads
 * the results from the same holders. Switching type also resets categoryId to the first category
 * of the newly chosen list, or to null when that list is empty.
 */
package uz.moliya.finance.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import uz.moliya.finance.data.local.CategoryEntity

@Composable
fun ColumnScope.AddOperationColumnContent(
    amountText: MutableState<String>,
    description: MutableState<String>,
    type: MutableState<String>,
    categoryId: MutableState<Long?>,
    expenseCats: State<List<CategoryEntity>>,
    incomeCats: State<List<CategoryEntity>>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Новая операция", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("Быстро добавьте расход или приход", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Keyed on the state holders, not their values, so the lambda is rebuilt only when the
            // caller passes new holders; it reads .value when clicked, so it always sees the
            // current lists.
            val expenseClick = remember(type, categoryId, expenseCats) {
                {
                    val wasExpense = type.value == "expense"
                    type.value = "expense"
                    // A repeated tap on the already selected type keeps the chosen category; a
                    // switch from "income" or any other type value picks the first expense
                    // category instead.
                    if (!wasExpense) {
                        categoryId.value = expenseCats.value.firstOrNull()?.id
                    }
                }
            }
            // The selected flag is recomputed from type.value on each recomposition, so at most
            // one of the two buttons is shown as selected.
            TypeToggleButton("Расход", Icons.Default.ArrowUpward, type.value == "expense", ExpenseColor, Modifier.weight(1f), expenseClick)
            val incomeClick = remember(type, categoryId, incomeCats) {
                {
                    val wasIncome = type.value == "income"
                    type.value = "income"
                    // Mirrors the expense branch: for example, switching from "expense" with an
                    // empty income list sets categoryId to null.
                    if (!wasIncome) {
                        categoryId.value = incomeCats.value.firstOrNull()?.id
                    }
                }
            }
            TypeToggleButton("Приход", Icons.Default.ArrowDownward, type.value == "income", IncomeColor, Modifier.weight(1f), incomeClick)
        }

        // A comma-decimal keypad's comma becomes a dot, so "1,5" becomes "1.5"; then only digits
        // and dots are kept, so "-20" becomes "20". Repeated dots such as "1.2.3" still pass.
        val amountChange = remember(amountText) {
            { input: String -> amountText.value = input.replace(',', '.').filter { c -> c.isDigit() || c == '.' } }
        }
        OutlinedTextField(
            value = amountText.value,
            onValueChange = amountChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сумма (сум)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = fieldColors()
        )

        // Keyed on the holder, like the handlers above; the text is stored exactly as typed,
        // without trimming, and may be empty.
        val descriptionChange = remember(description) {
            { input: String -> description.value = input }
        }
        OutlinedTextField(
            value = description.value,
            onValueChange = descriptionChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Описание") },
            singleLine = true,
            colors = fieldColors()
        )

    }
}
