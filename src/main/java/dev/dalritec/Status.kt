/*
 * Declares four plain enum constants that carry no fields or methods.
 */
package dev.dalritec

enum class Status { PRAYED, LATE, WOKE, SLEPT }
