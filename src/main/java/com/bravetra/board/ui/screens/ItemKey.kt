package com.bravetra.board.ui.screens

/** Maps a list index to the key of the item at that index. */
internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key must be non-null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
