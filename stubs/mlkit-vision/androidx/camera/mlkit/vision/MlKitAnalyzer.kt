/*
 * Stand-in for MlKitAnalyzer of androidx.camera:camera-mlkit-vision, which is not served here.
 * Own code written from its caller (ru.obrizo.collector.scanner.CameraScanner), with only the members
 * it uses: the constructor and Result.getValue. It is a CameraX ImageAnalysis.Analyzer that runs each
 * ML Kit detector it is given on the frame, one after another, and hands their results to the
 * consumer on the given executor. Coordinates: COORDINATE_SYSTEM_ORIGINAL gives the detectors'
 * own (rotated image) coordinates; any other system maps the image buffer into it through the
 * sensor-to-target matrix that CameraX passes to updateTransform.
 */
package androidx.camera.mlkit.vision

import android.graphics.Matrix
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.util.Consumer
import com.google.mlkit.vision.interfaces.Detector
import java.util.concurrent.Executor

class MlKitAnalyzer(
    private val detectors: List<Detector<*>>,
    private val targetCoordinateSystem: Int,
    private val executor: Executor,
    private val consumer: Consumer<Result>,
) : ImageAnalysis.Analyzer {

    /** Sensor to target coordinates, as CameraX last gave it; null until then. */
    @Volatile private var sensorToTarget: Matrix? = null

    override fun getTargetCoordinateSystem(): Int = targetCoordinateSystem

    override fun updateTransform(matrix: Matrix?) {
        sensorToTarget = matrix?.let(::Matrix)
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(image: ImageProxy) {
        val media = image.image
        // Buffer to target: back from the buffer to the sensor, then on to the target.
        val bufferToTarget = if (targetCoordinateSystem == ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL) null else {
            val toTarget = sensorToTarget
            val m = Matrix()
            if (toTarget == null || !image.imageInfo.sensorToBufferTransformMatrix.invert(m)) {
                // No usable transform to the target yet: nothing could be placed in it, so the frame is dropped.
                image.close()
                return
            }
            m.postConcat(toTarget)
            m
        }
        if (media == null) {
            image.close()
            return
        }
        val rotation = image.imageInfo.rotationDegrees
        val values = HashMap<Detector<*>, Any?>()
        // Detectors run in order; the frame stays open until the last one is done with it.
        fun runFrom(i: Int) {
            if (i == detectors.size) {
                image.close()
                executor.execute { consumer.accept(Result(values)) }
                return
            }
            val detector = detectors[i]
            val task = if (bufferToTarget == null) detector.process(media, rotation)
            else detector.process(media, rotation, bufferToTarget)
            task.addOnCompleteListener(executor) { done ->
                // A detector that failed on this frame has no value in the result.
                if (done.isSuccessful) values[detector] = done.result
                runFrom(i + 1)
            }
        }
        runFrom(0)
    }

    /** The results of one frame, by detector. */
    class Result internal constructor(private val values: Map<Detector<*>, Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(detector: Detector<T>): T? = values[detector] as T?
    }
}
