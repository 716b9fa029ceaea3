/*
 * Holds fixed outbound link strings, most built by appending a path to one shared site prefix.
 */
package com.obvetro.aioproxy

object Links {
    const val SITE = "https://vendor.example"
    const val BUY = "$SITE/proxies"
    const val GUIDE = "$SITE/guides/android"
    const val SUPPORT = "$SITE/tickets"
    const val TELEGRAM = "https://t.me/vendor_channel"
}
