package com.obvetro.aioproxy

/** A proxy failure whose message is shown to the user as it is. */
class ProxyError(message: String) : Exception(message)
