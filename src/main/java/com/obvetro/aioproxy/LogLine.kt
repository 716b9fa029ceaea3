package com.obvetro.aioproxy

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One Activity-tab entry: when, how serious (INFO, WARN, ERROR) and what happened. */
data class LogLine(val at: Long, val level: String, val msg: String) {
    fun format(): String = "${SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(at))}  $level  $msg"
}
