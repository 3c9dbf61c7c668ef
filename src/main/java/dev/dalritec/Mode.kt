/*
 * The five alarm screen modes; alarmTitle gives each its heading.
 */
package dev.dalritec

enum class Mode { WAKE, CRITICAL, RECHECK, BEDTIME, NUDGE }
