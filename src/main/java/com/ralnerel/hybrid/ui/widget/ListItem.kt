/*
 * Plain holder for one widget row's link, label and colour.
 */
package com.ralnerel.hybrid.ui.widget

class ListItem {
    var url: String? = null
    var codeName: String? = null
    var colour: String? = null
}
