/*
 * Turns a per-entry key function into an index-based lookup on items.
 */
package com.obvetro.aioproxy.ui

internal class ItemKeyAt(val items: List<AppEntry>, val key: (AppEntry) -> Any) :
    (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
