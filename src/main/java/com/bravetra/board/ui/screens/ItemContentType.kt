package com.bravetra.board.ui.screens

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Unlike ItemKey, a null content type is allowed here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
