package com.example.mytv

/**
 * A category of the catalogue. The name is non-null, since the featured category is found by
 * lowercasing it.
 */
data class ApiCategory(
    val id: String?,
    val name: String
)
