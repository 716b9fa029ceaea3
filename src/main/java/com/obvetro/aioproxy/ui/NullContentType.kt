package com.obvetro.aioproxy.ui

/**
 * The content type of every item: null, as the argument is never read.
 */
internal class NullContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? {
    return null
  }
}
