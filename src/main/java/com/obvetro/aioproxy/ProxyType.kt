package com.obvetro.aioproxy

/** The upstream proxy protocols; HTTPS is HTTP CONNECT inside TLS to the proxy. */
enum class ProxyType(val label: String) { HTTP("HTTP"), HTTPS("HTTPS"), SOCKS5("SOCKS5") }
