/*
 * Shows a live camera preview and reports the barcode that sits closest to the centre of a marked
 * aim area. If camera permission is missing, it asks for it and shows a retry panel instead. Once
 * permission is granted, a CameraX controller runs an ML Kit analyzer on each frame. Each frame's
 * results pass through acceptCameraRead, then aimRect and pickInAim in PreviewView coordinates,
 * then a CameraDebouncer, before onScan receives the raw value and the formatName label. The white
 * overlay uses the same width and height fractions as aimRect, so the drawn frame matches the area
 * where codes are accepted.
 */
package ru.obrizo.collector.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.SystemClock
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import ru.obrizo.markingcode.normalizeGtin

/**
 * The ML Kit client only detects these formats. The first entry is passed on its own because
 * setBarcodeFormats takes one format plus varargs, so this array must never be empty.
 */
private val FORMATS = intArrayOf(
    Barcode.FORMAT_DATA_MATRIX,
    Barcode.FORMAT_QR_CODE,
    Barcode.FORMAT_EAN_13,
    Barcode.FORMAT_EAN_8,
    Barcode.FORMAT_UPC_A,
    Barcode.FORMAT_UPC_E,
    Barcode.FORMAT_ITF,
    Barcode.FORMAT_CODE_128,
)

/**
 * These labels become the second argument of onScan. A constant not listed here yields "format-"
 * followed by its number.
 */
internal fun formatName(f: Int) = when (f) {
    Barcode.FORMAT_DATA_MATRIX -> "DataMatrix"
    Barcode.FORMAT_QR_CODE -> "QR"
    Barcode.FORMAT_EAN_13 -> "EAN-13"
    Barcode.FORMAT_EAN_8 -> "EAN-8"
    Barcode.FORMAT_UPC_A -> "UPC-A"
    Barcode.FORMAT_UPC_E -> "UPC-E"
    Barcode.FORMAT_ITF -> "ITF"
    Barcode.FORMAT_CODE_128 -> "Code128"
    else -> "format-$f"
}

/** Empty reads are rejected; ITF reads must be a valid GTIN-14, other formats are accepted as is. */
internal fun acceptCameraRead(isItf: Boolean, raw: String): Boolean =
    raw.isNotEmpty() && (!isItf || (raw.length == 14 && runCatching { normalizeGtin(raw) }.isSuccess))

/** Only codes whose center lies within the aim area are accepted. */
private const val AIM_WIDTH_FRACTION = 0.85f
private const val AIM_HEIGHT_FRACTION = 0.75f

/** Centered aim area inside a view of the given size. */
fun aimRect(viewW: Int, viewH: Int): Rect {
    // Sizes are truncated by toInt. For example, a 1000x400 view gives w=850 and h=300, and the
    // rectangle is (75, 50, 925, 350).
    val w = (viewW * AIM_WIDTH_FRACTION).toInt()
    val h = (viewH * AIM_HEIGHT_FRACTION).toInt()
    return Rect((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2)
}

/** Among codes centered inside the aim, the one closest to the aim center. */
fun <T> pickInAim(codes: List<Pair<Rect, T>>, aim: Rect): T? =
    codes.filter { (rect, _) -> aim.contains(rect.centerX(), rect.centerY()) }
        .minByOrNull { (rect, _) ->
            val dx = (rect.centerX() - aim.centerX()).toLong()
            // Rect.contains excludes the right and bottom edges, and a zero-size aim contains
            // nothing, so in that case nothing is picked. Squared distances are computed in Long
            // to avoid Int overflow, and no square root is needed because only the ordering
            // matters. On ties, the first code in the list wins.
            val dy = (rect.centerY() - aim.centerY()).toLong()
            dx * dx + dy * dy
        }?.second

@Suppress("WrongConstant") // imageAnalysisBackpressureStrategy — IntDef, androidx compiler can't verify STRATEGY_KEEP_ONLY_LATEST
@Composable
fun CameraScanPanel(
    onScan: (String, String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts from the current permission state, so the request is skipped when permission is
    // already granted.
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the automatic request fires once per entry into composition. After that,
    // only the button asks again.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }

    // This early return means no controller, analyzer or effect is created without permission.
    // When the launcher sets granted, recomposition continues into the camera setup.
    if (!granted) {
        Column(modifier.fillMaxWidth().padding(12.dp)) {
            Text("Нужен доступ к камере, чтобы сканировать без сканера")
            Button({ launcher.launch(Manifest.permission.CAMERA) }, content = CameraScannerLabels.allowCameraText)
            FilledTonalButton(onClose, content = CameraScannerLabels.closeText)
        }
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is built once inside the effect. Reading through this state lets it call the
    // latest onScan without being rebuilt.
    val currentOnScan by rememberUpdatedState(onScan)
    var torchOn by remember { mutableStateOf(false) }
    // Remembered so recomposition reuses the same controller and view. The effect below configures
    // them.
    val controller = remember { LifecycleCameraController(context) }
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // Keyed on lifecycleOwner. A new owner disposes everything (unbind, clear, close) and rebuilds
    // it against the new owner.
    DisposableEffect(lifecycleOwner) {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(FORMATS[0], *FORMATS.drop(1).toIntArray()).build(),
        )
        // A new debouncer is created with each effect, so its history resets whenever the camera
        // is rebuilt.
        val debouncer = CameraDebouncer()
        // The main executor runs both the analysis and the result callback. This is why
        // previewView.width can be read and onScan can be called directly inside it.
        val executor = ContextCompat.getMainExecutor(context)

        controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        // Request analysis resolution around 1920x1080.
        controller.imageAnalysisResolutionSelector =
            ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER),
                )
                .build()
        // KEEP_ONLY_LATEST — analyze only latest frame, drops queue (no lag)
        controller.imageAnalysisBackpressureStrategy =
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        // View-referenced coordinates: bounding boxes in getValue come in PreviewView space,
        // the same space as aimRect.
        controller.setImageAnalysisAnalyzer(
            executor,
            MlKitAnalyzer(
                listOf(scanner),
                CameraController.COORDINATE_SYSTEM_VIEW_REFERENCED,
                executor,
            ) { result ->
                val codes = result.getValue(scanner).orEmpty()
                // Codes without a rawValue are dropped. ITF codes must also pass the GTIN-14
                // check.
                val accepted = codes.filter { barcode ->
                    val raw = barcode.rawValue ?: return@filter false
                    acceptCameraRead(barcode.format == Barcode.FORMAT_ITF, raw)
                }
                // boundingBox is in PreviewView coordinate space (same as aimRect)
                val aim = aimRect(previewView.width, previewView.height)
                // Codes without a bounding box cannot be placed relative to the aim, so they are
                // discarded.
                val best = pickInAim(accepted.mapNotNull { b -> b.boundingBox?.let { it to b } }, aim)
                val raw = best?.rawValue
                // The debouncer sees every frame, including frames with no pick (raw is null). The
                // callback fires only when it returns true and a value exists.
                if (debouncer.onFrame(raw, SystemClock.uptimeMillis()) && raw != null) {
                    currentOnScan(raw, formatName(best.format))
                }
            },
        )
        // Binding happens after the use cases, resolution, backpressure and analyzer are set, so
        // the camera starts with the final configuration. The view is then attached to the bound
        // controller.
        controller.bindToLifecycle(lifecycleOwner)
        previewView.controller = controller

        onDispose {
            // Unbinding first stops frame delivery. The analyzer is then cleared, and the scanner
            // is closed last so no frame reaches a closed client.
            controller.unbind()
            controller.clearImageAnalysisAnalyzer()
            scanner.close()
        }
    }

    Column(modifier.fillMaxWidth()) {
        // The preview uses FILL_CENTER, which can scale beyond this 180dp box. Clipping keeps the
        // overflow from drawing outside it.
        Box(Modifier.fillMaxWidth().height(180.dp).clipToBounds()) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            // This box fills the same area as previewView, so these fractions line up with the
            // aimRect computed from previewView's size.
            Box(
                Modifier.align(Alignment.Center).fillMaxWidth(AIM_WIDTH_FRACTION).fillMaxHeight(AIM_HEIGHT_FRACTION)
                    .border(3.dp, Color.White.copy(alpha = 0.8f), MaterialTheme.shapes.small),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // torchOn starts false for each new composition. The button flips it and passes the
            // new value to the controller.
            FilledTonalButton(
                onClick = { torchOn = !torchOn; controller.enableTorch(torchOn) },
                modifier = Modifier.weight(1f),
            ) { Text(if (torchOn) "Выключить фонарь" else "Фонарь", maxLines = 1) }
            FilledTonalButton(onClose, modifier = Modifier.weight(1f), content = CameraScannerLabels.noCameraText)
        }
    }
}
