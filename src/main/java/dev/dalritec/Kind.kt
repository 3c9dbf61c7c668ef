/*
 * Names each scheduled kind of alert, with a loud flag and the prayer it belongs to; reminder
 * reads that prayer and treats names ending in FINAL as last calls.
 */
package dev.dalritec

enum class Kind(val loud: Boolean, val prayer: Prayer?) {
    FAJR_WAKE(true, Prayer.FAJR),
    FAJR_CRITICAL(true, Prayer.FAJR),
    FAJR_RECHECK(true, Prayer.FAJR),
    DHUHR_START(false, Prayer.DHUHR),
    DHUHR_FINAL(false, Prayer.DHUHR),
    ASR_START(false, Prayer.ASR),
    ASR_FINAL(false, Prayer.ASR),
    MAGHRIB_START(false, Prayer.MAGHRIB),
    MAGHRIB_FINAL(false, Prayer.MAGHRIB),
    ISHA_START(false, Prayer.ISHA),
    BEDTIME(true, Prayer.ISHA),
    SNOOZE(true, Prayer.ISHA),
    TEST(true, null),
    NUDGE(false, null),
}
