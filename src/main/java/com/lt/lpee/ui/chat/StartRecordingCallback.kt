package com.lt.lpee.ui.chat

import java.io.File

class StartRecordingCallback(
    private val onComplete: (File?, Int) -> Unit
) : (File?, Int) -> Unit {
    /**
     * Forwards file and duration unchanged, including a null file.
     */
    override fun invoke(f: File?, dur: Int) {
        onComplete(f, dur)
    }
}
