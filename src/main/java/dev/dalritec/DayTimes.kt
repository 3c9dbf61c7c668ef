/*
 * Holds one date's prayer start times as epoch milliseconds. start maps each Prayer to its field,
 * and it never returns sunrise.
 */
package dev.dalritec

import java.time.LocalDate

/** One day of prayer times, as epoch-millis. */
data class DayTimes(
    val date: LocalDate,
    val fajr: Long,
    val sunrise: Long,
    val dhuhr: Long,
    val asr: Long,
    val maghrib: Long,
    val isha: Long,
) {
    fun start(p: Prayer) = when (p) {
        Prayer.FAJR -> fajr; Prayer.DHUHR -> dhuhr; Prayer.ASR -> asr
        Prayer.MAGHRIB -> maghrib; Prayer.ISHA -> isha
    }
}
