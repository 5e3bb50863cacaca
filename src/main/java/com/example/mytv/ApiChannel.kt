/*
 * Holds one channel record as nullable strings, including stream URL and category link.
 */
package com.example.mytv

data class ApiChannel(
    val id: String?,
    val channel_number: String?,
    val name: String?,
    val stream_url: String?,
    val logo: String?,
    val category_id: String?
)
