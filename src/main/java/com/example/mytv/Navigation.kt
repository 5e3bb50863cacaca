/*
 * Builds a Navigation 3 host whose back stack starts with Main. MainScreen item clicks push their
 * key onto the stack, and back pops the top entry.
 */
package com.example.mytv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

import com.example.mytv.ui.main.MainScreen

import kotlinx.serialization.Serializable

/**
 * Serializable lets rememberNavBackStack save and restore a stack holding this key.
 */
@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    // Keyed on backStack, so recompositions reuse the same lambda. removeLastOrNull does nothing
    // on an empty stack.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider {
            // Main is the only key given an entry here.
            entry<Main> {
                MainScreen(
                    onItemClick = { key -> backStack.add(key) },
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(16.dp),
                )
            }
        }
    )
}
