/*
 * Turns a text string into a square QR-code image for Compose by having ZXing encode it into a bit
 * matrix, with error correction level M, UTF-8 text and the given quiet-zone margin, and then
 * painting each matrix cell into an ARGB bitmap in the foreground or background colour.
 */
package com.torvaren.client.feature.subscription

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Генерация QR-кода через ZXing core.
 *
 * Возвращаем [ImageBitmap] в размере [size]×[size]; по умолчанию белые
 * модули на прозрачном фоне. Уровень коррекции ошибок — M.
 */
object QrGenerator {

    fun generate(
        content: String,
        size: Int = 512,
        margin: Int = 1,
        fg: Int = android.graphics.Color.WHITE,
        bg: Int = android.graphics.Color.TRANSPARENT,
    ): ImageBitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to margin,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val matrix: BitMatrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, size, size, hints,
        )
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // matrix[x, y] is true for a dark module, so with the defaults dark modules become
                // white pixels on a transparent background.
                bmp.setPixel(x, y, if (matrix[x, y]) fg else bg)
            }
        }
        return bmp.asImageBitmap()
    }
}
