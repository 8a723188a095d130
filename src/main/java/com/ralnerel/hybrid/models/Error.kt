/*
 * Pairs a field name with its error text; either may be null.
 */
package com.ralnerel.hybrid.models

data class Error(
    val field: String?,
    val error: String?
)
