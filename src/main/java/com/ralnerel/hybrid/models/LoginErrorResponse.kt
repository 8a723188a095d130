/*
 * Wraps a required LoginPayload together with a HasTemplate flag.
 */
package com.ralnerel.hybrid.models

data class LoginErrorResponse(
    val HasTemplate: Boolean,
    val Payload: LoginPayload
)
