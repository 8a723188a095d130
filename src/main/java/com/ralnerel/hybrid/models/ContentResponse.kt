/*
 * Holds a required list of Pillar entries and an optional, untyped description.
 */
package com.ralnerel.hybrid.models

data class ContentResponse(
    val pillarDescription: Any? = null,
    val pillars: List<Pillar>
)
