/*
 * Carries a Long ResponseCode and its ResponseMessage text; neither may be null.
 */
package com.ralnerel.hybrid.models

data class LoginPayload(
    val ResponseCode: Long,
    val ResponseMessage: String
)
