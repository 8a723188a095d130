/*
 * Enum of document types; ProductPillar is its only constant.
 */
package com.ralnerel.hybrid.models

enum class DocumentType {
    ProductPillar
}
