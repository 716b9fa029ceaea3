package com.obvetro.aioproxy

import org.junit.rules.ExternalResource

/** Store and VpnState outlive a test's application: each test starts them afresh. */
class FreshApp : ExternalResource() {
    override fun before() {
        forgetStore()
        VpnState.proxy?.stop(); VpnState.proxy = null
        VpnState.set(VpnInfo(Status.DISCONNECTED))
    }
}

/** What a restart of the process does to Store: the next Store.init reads the preferences again. */
fun forgetStore() {
    Store::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Store, null)
}
