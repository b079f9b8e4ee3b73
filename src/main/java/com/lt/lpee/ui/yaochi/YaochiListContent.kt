/*
 * Fills a lazy list with one MomentCard per moment, binding each card's like and comment callbacks
 * to that moment's id and writing tapped image URLs into the shared preview state.
 */
package com.lt.lpee.ui.yaochi

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lt.lpee.MainViewModel
import com.lt.lpee.data.model.Moment

/**
 * 瑶池列表项内容构建器。
 */
internal class YaochiListContent(
    private val moments: List<Moment>,
    private val viewModel: MainViewModel,
    private val onToggleLike: (String) -> Unit,
    private val onAddComment: (String, String) -> Unit,
    private val previewImageUrl: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by id keeps each card's remembered state with its moment when the list changes
        // order; duplicate ids make the lazy list throw.
        lazyColumn.items(
            items = moments,
            key = { it.id },
        ) { moment ->
            MomentCard(
                moment = moment,
                onToggleLike = { onToggleLike(moment.id) },
                onAddComment = { content -> onAddComment(moment.id, content) },
                onDetailClick = remember { { url: String -> previewImageUrl.value = url } },
                currentUserId = viewModel.currentUser.value?.id,
            )
        }
    }
}
