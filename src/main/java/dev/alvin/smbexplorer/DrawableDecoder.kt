/*
 * Decodes a byte array into a Drawable with ImageDecoder, downsampling large images.
 */
package dev.alvin.smbexplorer

import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import java.nio.ByteBuffer

internal fun decodeDrawable(data: ByteArray): Drawable =
    ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
        // Subsample images whose largest side exceeds the limit.
        val limit = 4096
        val largestSide = maxOf(info.size.width, info.size.height)
        if (largestSide > limit) {
            // Ceiling division: a 10000-pixel side gives sample size 3, and an 8192 side gives 2.
            decoder.setTargetSampleSize((largestSide + limit - 1) / limit)
        }
    }
