package uz.moliya.finance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import uz.moliya.finance.ui.AppViewModel
import uz.moliya.finance.ui.screens.AppRoot
import uz.moliya.finance.ui.theme.MoliyaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as MoliyaApp).container
        val viewModel: AppViewModel by viewModels {
            viewModelFactory { initializer { AppViewModel(container) } }
        }
        setContent { MoliyaTheme { AppRoot(container, viewModel) } }
    }
}
