/*
 * Two pure conversions, Date.time out and Date(millis) back, so a value survives the round trip
 * unchanged.
 */
package converter

import java.util.Date

/**
 * Dates are stored as epoch milliseconds; null stays null both ways.
 */
class DateConverter {
    fun dateToTimestamp(date: Date?): Long? = date?.time

    fun timestampToDate(value: Long?): Date? = value?.let { Date(it) }
}
