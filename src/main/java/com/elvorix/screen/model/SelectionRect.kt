package com.elvorix.screen.model

/**
 * The capture square over the screen, in the selection overlay's pixels.
 */
class SelectionRect(
    var left: Int,
    var top: Int,
    var width: Int,
    var height: Int
) {
    fun right(): Int = left + width

    fun bottom(): Int = top + height

    /**
     * Keeps the square inside a view of maxWidth x maxHeight: no larger than the view, and moved
     * back in where it crosses an edge.
     */
    fun normalize(maxWidth: Int, maxHeight: Int) {
        width = width.coerceAtMost(maxWidth)
        height = height.coerceAtMost(maxHeight)
        left = left.coerceAtMost(maxWidth - width).coerceAtLeast(0)
        top = top.coerceAtMost(maxHeight - height).coerceAtLeast(0)
    }
}
