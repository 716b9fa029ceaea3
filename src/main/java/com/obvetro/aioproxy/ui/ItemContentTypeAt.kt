/*
 * Turns a per-entry content-type function into an index-based lookup on items.
 */
package com.obvetro.aioproxy.ui

internal class ItemContentTypeAt(
    val items: List<AppEntry>,
    val contentType: (AppEntry) -> Any?
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
