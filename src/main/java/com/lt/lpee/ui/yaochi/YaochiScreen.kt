/*
 * Shows the moments list with a compose dialog for new posts and a full-screen image viewer. The
 * draft text and the uploaded image URLs are remembered here. Picking an image runs through
 * YaochiImagePicked, which copies and uploads the file and appends the returned URL to the same
 * postImages state the editor displays. Publishing hands the text and URLs to onPostMoment and
 * clears the draft. View model errors are shown as toasts, and the view model's uploading flag
 * blocks publishing while an upload runs.
 */
package com.lt.lpee.ui.yaochi

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.data.model.Moment
import com.lt.lpee.ui.chat.copyPickedToCache
import com.lt.lpee.ui.theme.WeChatTextSecondary

/**
 * Receives the picked image, copies it into cacheDir and uploads it; the uploaded URL is appended
 * to postImages.
 */
internal class YaochiImagePicked(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val postImages: MutableState<List<String>>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null uri means the picker closed without a choice, so nothing is copied or uploaded.
        if (uri == null) return
        // A null result from copyPickedToCache drops the pick without any message; otherwise the
        // pair is split into file and mime for the upload.
        val (file, mime) = copyPickedToCache(context, uri, "yaochi", "image/jpeg", "jpg") ?: return
        // Each URL is appended to whatever list postImages holds when its callback runs, so
        // several picks build up in the order their uploads complete.
        viewModel.uploadYaochiImage(file, mime) { url -> postImages.value = postImages.value + url }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YaochiScreen(
    viewModel: MainViewModel,
    moments: List<Moment>,
    onLike: (String) -> Unit,
    onAddComment: (String, String) -> Unit,
    onPostMoment: (String, List<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The effect below treats an empty error string as nothing to show.
    val error by viewModel.error.collectAsState()
    val uploading by viewModel.yaochiUploading.collectAsState()
    // A non-null value opens the full-screen preview at the end of this function. The same state
    // object is passed to YaochiListContent.
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var postText by remember { mutableStateOf("") }
    // Held as a MutableState, not a delegated var, so the same state object can be given to
    // YaochiImagePicked and written from its upload callback.
    val postImages = remember { mutableStateOf(listOf<String>()) }
    // GetContent delivers one content Uri, or null, to YaochiImagePicked; the filter is the MIME
    // pattern passed to launch.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), YaochiImagePicked(context, viewModel, postImages))

    BackHandler(onBack = onBack)

    // Keyed on error, so it reruns on every change. An empty value does nothing, and clearError is
    // called only after a toast has been shown.
    LaunchedEffect(error) {
        if (error.isNotEmpty()) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The caller already pads for the system bars, so the top bar adds no insets of its own.
        TopAppBar(
            title = { Text(stringResource(R.string.yaochi_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            actions = {
                IconButton(onClick = { showEditor = true }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.post))
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0)
        )
        // With no moments, a centered placeholder replaces the list.
        if (moments.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_moments), color = WeChatTextSecondary)
            }
        } else {
            // The list body is built by YaochiListContent, which receives the like and comment
            // callbacks along with the preview state.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = YaochiListContent(moments, viewModel, onLike, onAddComment, previewImageUrl)
            )
        }
    }

    // 发帖编辑框
    if (showEditor) {
        // Publishing needs no upload in progress and either non-blank text or at least one image.
        // For example, two spaces alone are refused, while two spaces with one image are allowed
        // and post empty text after trimming.
        val canPublish = !uploading && (postText.isNotBlank() || postImages.value.isNotEmpty())
        AlertDialog(
            // Dismissing by back or an outside tap keeps the draft; cancel clears it.
            onDismissRequest = { showEditor = false },
            title = { Text(stringResource(R.string.post)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // minLines 3 gives the editor room for a few lines before any text is typed.
                    OutlinedTextField(
                        value = postText,
                        onValueChange = { postText = it },
                        placeholder = { Text(stringResource(R.string.write_something)) },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Thumbnails appear only after uploads return URLs, in a row that scrolls
                    // sideways when they overflow.
                    if (postImages.value.isNotEmpty()) {
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            postImages.value.forEach { url ->
                                AsyncImage(
                                    model = url,
                                    contentDescription = stringResource(R.string.image),
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(4.dp))
                                )
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The picker can be launched again during an upload; each result goes
                        // through YaochiImagePicked on its own.
                        TextButton(onClick = { imagePicker.launch("image/*") }) {
                            Text(stringResource(R.string.add_image))
                        }
                        // The spinner follows the view model's uploading flag, the same flag that
                        // disables publish.
                        if (uploading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onPostMoment(postText.trim(), postImages.value)
                        showEditor = false
                        postText = ""
                        postImages.value = emptyList()
                    },
                    enabled = canPublish
                ) { Text(stringResource(R.string.publish)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showEditor = false
                    postText = ""
                    postImages.value = emptyList()
                }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // 全屏查看图片，点击任意处关闭
    previewImageUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { previewImageUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // usePlatformDefaultWidth set to false lets this black box fill the screen. Only the
            // box handles taps, so a tap anywhere, on the image or the label, closes the preview.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { previewImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // Fit at full width shows the whole image scaled to the screen width, with black
                // above and below.
                AsyncImage(
                    model = url,
                    contentDescription = stringResource(R.string.image),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth()
                )
                // The close label is only a visual hint at the top right; the box behind it
                // handles the tap.
                Text(
                    text = stringResource(R.string.close),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
                )
            }
        }
    }
}
