/*
 * Immutable user options with defaults; Store persists every field as JSON and reads them back.
 */
package com.obvetro.aioproxy

data class Settings(
    val blockIpv6: Boolean = true,
    val checkBeforeConnect: Boolean = true,
    val shareOnLan: Boolean = false,
    val sharePort: Int = 10808,
    val routeMode: RouteMode = RouteMode.ALL,
    val routeApps: Set<String> = emptySet(),
    val theme: ThemeMode = ThemeMode.SYSTEM,
)
