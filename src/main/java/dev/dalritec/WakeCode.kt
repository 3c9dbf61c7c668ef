package dev.dalritec

/** A registered wake code: where it is ([label]) and the text its barcode or QR holds ([value]). */
data class WakeCode(val label: String, val value: String)
