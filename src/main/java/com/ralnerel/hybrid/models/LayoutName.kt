/*
 * Enum of two layout constants, Left and Top, used by Pillar.layoutName.
 */
package com.ralnerel.hybrid.models

enum class LayoutName {
    Left,
    Top
}
