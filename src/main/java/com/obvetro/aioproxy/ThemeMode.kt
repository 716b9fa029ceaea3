package com.obvetro.aioproxy

/** Theme selection: follow the system, light or dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
