/*
 * Describes one pillar: position, codeName and isAccount are required, while all other fields,
 * including the two enum fields, may be null.
 */
package com.ralnerel.hybrid.models

data class Pillar(
    val url: String?,
    val colour: String?,
    val position: String,
    val codeName: String,
    val description: String?,
    val layoutName: LayoutName?,
    val isAccount: Boolean,
    val hasBackground: Boolean?,
    val documentType: DocumentType?,
    val keyId: String?
)
