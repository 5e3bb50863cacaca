/*
 * Root composable that renders MainNavigation with nothing around it.
 */
package com.example.mytv.ui.main

import androidx.compose.runtime.Composable
import com.example.mytv.MainNavigation

@Composable
fun App() {
    MainNavigation()
}
