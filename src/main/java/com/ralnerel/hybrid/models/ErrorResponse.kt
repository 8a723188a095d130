/*
 * Error payload with a required message and code, plus an optional list of Error entries.
 */
package com.ralnerel.hybrid.models

data class ErrorResponse(
    val errors: List<Error>?,
    val message: String,
    val code: String
)
