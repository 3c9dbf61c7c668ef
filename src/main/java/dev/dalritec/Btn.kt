/*
 * Five button styles that the button helpers take, such as DANGER.
 */
package dev.dalritec

enum class Btn { PRIMARY, SECONDARY, GHOST, DANGER, GOOD }
