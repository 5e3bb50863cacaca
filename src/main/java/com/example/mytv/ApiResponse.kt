/*
 * Pairs a list of categories with a list of channels in one object.
 */
package com.example.mytv

data class ApiResponse(
    val categories: List<ApiCategory>,
    val channels: List<ApiChannel>
)
