package com.obvetro.aioproxy

// ---------- Status model ----------
enum class Status { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
