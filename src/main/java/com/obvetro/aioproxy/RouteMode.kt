package com.obvetro.aioproxy

/** Per-app routing: every app, only the chosen apps, or every app but the chosen ones. */
enum class RouteMode { ALL, ONLY_SELECTED, EXCLUDE_SELECTED }
