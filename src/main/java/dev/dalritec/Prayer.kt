package dev.dalritec

/** The five daily prayers in the order of the day; label is the name the screens print. */
enum class Prayer(val label: String) {
    FAJR("Fajr"), DHUHR("Dhuhr"), ASR("Asr"), MAGHRIB("Maghrib"), ISHA("Isha")
}
