/*
 * Copies the reported friendship flag into the shared isFriend state, replacing whatever it held
 * before.
 */
package com.lt.lpee.ui.contact

import androidx.compose.runtime.MutableState

internal class SearchUserFriendUpdate(
    private val isFriend: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(nowFriend: Boolean) {
        isFriend.value = nowFriend
    }
}
