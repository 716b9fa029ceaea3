package com.obvetro.aioproxy.ui

/**
 * Maps any item to null; the argument is never read.
 */
internal class NullItemKey : (Any) -> Any? {
  override fun invoke(p1: Any): Any? {
    return null
  }
}
