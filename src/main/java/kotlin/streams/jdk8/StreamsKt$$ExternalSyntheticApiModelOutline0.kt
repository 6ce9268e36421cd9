/*
 * Static helpers that each pass their arguments unchanged to one platform constructor or lookup,
 * covering a radial gradient, a per-class cached value and two file-system exceptions. They share
 * no state and need no call order.
 */
package kotlin.streams.jdk8

import android.graphics.RadialGradient
import android.graphics.Shader
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

class `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun createRadialGradient(
            startX: Float,
            startY: Float,
            startRadius: Float,
            endX: Float,
            endY: Float,
            endRadius: Float,
            colors: LongArray,
            stops: FloatArray?,
            tileMode: Shader.TileMode
        ): RadialGradient {
            // The LongArray type of colors selects the RadialGradient constructor that takes long
            // colors.
            return RadialGradient(startX, startY, startRadius, endX, endY, endRadius, colors, stops, tileMode)
        }

        @JvmStatic
        fun getCached(cache: ClassValue<*>, type: Class<*>): Any? {
            // ClassValue computes the value for type on the first call and returns that cached
            // value on later calls.
            return cache.get(type)
        }

        @JvmStatic
        fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
            return FileSystemException(file, other, reason)
        }

        @JvmStatic
        fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
            // Any of the three strings may be null.
            return NoSuchFileException(file, other, reason)
        }

        @JvmStatic
        fun noOp() {
        }
    }
}
