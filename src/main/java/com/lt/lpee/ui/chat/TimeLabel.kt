/*
 * Maps the age of a timestamp onto one of five labels, with cut points at one minute, one hour,
 * one day and two days.
 */
package com.lt.lpee.ui.chat

import android.content.Context
import com.lt.lpee.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Relative time label for a millisecond timestamp; older than 48 hours shows the date. */
fun formatTimeLabel(context: Context, timestamp: Long, now: Long = System.currentTimeMillis()): String {
    // A timestamp ahead of now gives a negative diff, which falls into the just-now branch.
    val diff = now - timestamp
    return when {
        diff < 60_000L -> context.getString(R.string.just_now)
        // Integer division truncates. For example, a diff of 5,400,000 ms is past the hour cut
        // point, so the next branch gives hours_ago with 1.
        diff < 3_600_000L -> context.getString(R.string.minutes_ago, (diff / 60_000L).toInt())
        diff < 86_400_000L -> context.getString(R.string.hours_ago, (diff / 3_600_000L).toInt())
        diff < 172_800_000L -> context.getString(R.string.yesterday)
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }
}
