/*
 * Turns the repository's flow of channel names into a StateFlow of screen states: Loading at
 * first, then Success with the list, or Error with the exception.
 */
package com.example.mytv.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.mytv.data.DefaultDataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(dataRepository: DefaultDataRepository) : ViewModel() {

    /**
     * catch sits after map, so any fetch failure becomes Error. WhileSubscribed(5000) reruns the
     * fetch only after five seconds with no collector.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data
        .map<List<String>, MainScreenUiState> { MainScreenUiState.Success(it) }
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MainScreenUiState.Loading)
}
