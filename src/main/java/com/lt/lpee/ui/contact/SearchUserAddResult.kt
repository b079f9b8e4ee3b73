/*
 * Reports the outcome of an add attempt: isAdding is cleared on both outcomes, then success sets
 * isFriend and toasts the fixed friendAddedMsg, while failure toasts the msg it was given.
 */
package com.lt.lpee.ui.contact

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SearchUserAddResult(
    private val context: Context,
    private val friendAddedMsg: String,
    private val isAdding: MutableState<Boolean>,
    private val isFriend: MutableState<Boolean>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        isAdding.value = false
        if (success) {
            isFriend.value = true
            Toast.makeText(context, friendAddedMsg, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
