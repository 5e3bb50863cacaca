/*
 * Closed set of screen states, so a when over it needs no else.
 */
package com.example.mytv.ui.main

sealed interface MainScreenUiState{
    object Loading : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
    data class Error(val throwable: Throwable): MainScreenUiState
}
