package com.dranetor.kancn.unlock

/**
 * A connection mode: its name, icon, the label under the name, and the detail that its dialog shows.
 */
data class KanCnMode(val name: String, val icon: Int?, val label: String, val detail: String)
