/*
 * Shows a list of strings from a view model as greetings. The stateful MainScreen collects the
 * view model's uiState while the lifecycle is active and picks what to draw: nothing while
 * Loading, the list overload on Success, or an error text.
 */
package com.example.mytv.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.navigation3.runtime.NavKey
import com.example.mytv.data.DefaultDataRepository
import com.example.mytv.theme.MyTVTheme

@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel = viewModel(factory = InitializerViewModelFactoryBuilder().apply {
        // The initializer runs only when the owner holds no stored view model, so the repository
        // is not rebuilt on recomposition.
        initializer {
            MainScreenViewModel(
                DefaultDataRepository()
            )
        }
    }.build())
) {

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Binding to state lets Kotlin smart-cast to reach data and throwable, which the delegated
    // uiState property cannot.
    when (val state = uiState) {
        MainScreenUiState.Loading -> {
            // TODO:: add loading
        }

        is MainScreenUiState.Success -> {
            // The List<String> argument selects the stateless overload below.
            MainScreen(state.data, modifier = modifier)
        }

        is MainScreenUiState.Error -> {
            Text(text = "Error loading data: ${state.throwable.message}")
        }

    }
}

@Composable
fun MainScreen(
    data: List<String>,
    modifier: Modifier = Modifier
    ) {
    Column(
        modifier = modifier
        ) {
        // An empty list leaves the Column empty.
        for (item in data) {
            Greeting(name = item)
        }
    }
}


@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    MyTVTheme {
        App()
    }
}
@Preview(showBackground = true, device = "spec:width=411dp,height=891dp,dpi=420,orientation=portrait")
@Composable
fun MainScreenPortraitPreview() {
    MyTVTheme {
        App()
    }
}
