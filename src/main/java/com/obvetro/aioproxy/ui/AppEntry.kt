package com.obvetro.aioproxy.ui

import android.graphics.drawable.Drawable

/** A launcher app in the per-app routing picker. */
data class AppEntry(val pkg: String, val label: String, val icon: Drawable?)
