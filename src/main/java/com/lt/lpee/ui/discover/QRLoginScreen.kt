/*
 * Runs the phone side of scan-to-log-in. Once the camera permission is held, it shows a camera
 * preview, lets the user confirm or cancel a scanned code, and reflects the view model's QR
 * status. The analyzer writes decoded text into scannedState, and the confirm row reads that same
 * state through scannedCode. Confirming passes the text to the view model, whose qrStatus, qrError
 * and qrCodeData flows then drive the status area and the rescan button. Back presses from the
 * system and from the app bar go through helper objects built from the view model and onBack.
 */
package com.lt.lpee.ui.discover

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRLoginScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept as the State holder, not as a delegated value, because the account label is built from
    // this holder.
    val currentUserState = viewModel.currentUser.collectAsState()
    val qrStatus by viewModel.qrStatus.collectAsState()
    val qrError by viewModel.qrError.collectAsState()
    val qrCodeData by viewModel.qrCodeData.collectAsState()
    // flashEnabled is handed only to the top-bar flash action.
    val flashEnabled = remember { mutableStateOf(false) }
    // Held as a named State so the analyzer callback can write to it. scannedCode below delegates
    // to this same state, so both always see one value.
    val scannedState = remember { mutableStateOf("") }
    var scannedCode by scannedState
    // The initial check runs once while this screen stays in composition; after that, only the
    // permission launcher's result changes the value.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
    }
    // 分析器在后台线程回调，切回主线程再写入状态
    val analyzer = remember {
        val mainHandler = Handler(Looper.getMainLooper())
        // Remembered so the remembered camera factory keeps receiving one analyzer. Every frame
        // that holds a code posts its text again, overwriting the previous value.
        QRCodeAnalyzer { code -> mainHandler.post { scannedState.value = code } }
    }
    // Keyed on the State holder, which collectAsState keeps for the same flow, so the label object
    // is not recreated when the user changes.
    val accountLabel = remember(currentUserState) { AccountLabelText(currentUserState) }
    val restartQRLogin = remember { RestartQRLogin(viewModel) }

    BackHandler(onBack = StopPollingAndBack(viewModel, onBack))

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The navigation slot builds its helper object on each composition of that slot and
        // invokes it in place; the action slot remembers its object before invoking it.
        TopAppBar(
            title = { Text(stringResource(R.string.scan_title)) },
            navigationIcon = { BackNavigationIcon(viewModel, onBack)() },
            actions = { with(remember { FlashTopAction(flashEnabled) }) { invoke() } }
        )
        accountLabel()

        // Without permission the preview is never created, so the analyzer receives no frames.
        if (!hasPermission) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.need_camera_permission), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(
                    stringResource(R.string.camera_permission_desc),
                    color = WeChatTextSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                // The click handler is remembered per launcher, so it is rebuilt only if the
                // launcher instance changes.
                Button(
                    onClick = remember(permissionLauncher) { RequestCameraPermission(permissionLauncher) },
                    colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen)
                ) { Text(stringResource(R.string.grant_permission)) }
            }
        } else {
            // AndroidView runs the factory when the view is first created; remembering the factory
            // keeps the same instance across recompositions.
            AndroidView(
                factory = remember { CameraPreviewFactory(analyzer) },
                modifier = Modifier.fillMaxWidth().height(300.dp)
            )
            Text(
                stringResource(R.string.scan_hint),
                color = WeChatTextSecondary,
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(8.dp)
            )
        }

        // 扫描到的二维码，等待确认
        if (scannedCode.isNotEmpty() && qrStatus != "confirmed") {
            // This row stays hidden once the status is confirmed, even if a code is still held.
            Text(scannedCode, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Confirm passes the scanned text unchanged to the view model; the status area
                // below shows what follows.
                Button(
                    onClick = { viewModel.confirmQRLogin(scannedCode) },
                    colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen)
                ) { Text(stringResource(R.string.confirm)) }
                // Cancel only clears the local code; nothing is sent to the view model.
                OutlinedButton(onClick = { scannedCode = "" }) { Text(stringResource(R.string.cancel)) }
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A status outside the strings handled here draws nothing in this area and gets no
            // rescan button.
            when (qrStatus) {
                "pending" -> {
                    val data = qrCodeData
                    if (data != null) {
                        // Falls back to the code when qrContent is empty.
                        Text(data.qrContent.ifEmpty { data.code }, fontSize = 14.sp)
                    }
                    Text(stringResource(R.string.auto_scan), color = WeChatTextSecondary, fontSize = 13.sp)
                }
                "confirmed" -> {
                    Text(stringResource(R.string.login_confirmed), color = WeChatGreen, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(stringResource(R.string.website_logged_in), color = WeChatTextSecondary, fontSize = 14.sp)
                }
                "confirmed_by_other", "expired", "error" -> {
                    Text(qrError, color = WeChatRed, fontSize = 14.sp)
                }
            }
            // The rescan button appears only for the four end states. Its click restarts through
            // the remembered helper and also clears the local code, so the confirm row disappears.
            if (qrStatus == "confirmed" || qrStatus == "confirmed_by_other" || qrStatus == "expired" || qrStatus == "error") {
                Button(
                    onClick = {
                        restartQRLogin()
                        scannedCode = ""
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen),
                    modifier = Modifier.padding(top = 8.dp)
                ) { Text(stringResource(R.string.rescan)) }
            }
        }
    }
}
