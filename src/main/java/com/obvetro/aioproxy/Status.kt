package com.obvetro.aioproxy

// ---------- 状态模型 ----------
enum class Status { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
