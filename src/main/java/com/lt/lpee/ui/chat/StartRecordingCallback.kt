/*
 * Wraps a (File?, Int) callback and passes both arguments to it unchanged.
 */
package com.lt.lpee.ui.chat

import java.io.File

class StartRecordingCallback(
    private val onComplete: (File?, Int) -> Unit
) : (File?, Int) -> Unit {
    override fun invoke(file: File?, duration: Int) {
        onComplete(file, duration)
    }
}
