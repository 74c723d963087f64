/*
 * Two resume modes: start from the beginning or continue.
 */
package app.model

enum class ResumeMode { FROM_BEGINNING, CONTINUE }
