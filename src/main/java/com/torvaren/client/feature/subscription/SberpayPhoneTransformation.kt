/*
 * Displays a raw digit string as "XXX XXX-XX-XX" without changing the stored text, and maps cursor
 * positions both ways around the inserted separators.
 */
package com.torvaren.client.feature.subscription

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object SberpayPhoneTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // XXX XXX-XX-XX
        val out = buildString {
            // A separator goes before the characters at indexes 3, 6 and 8, so "9123456789" shows
            // as "912 345-67-89".
            text.text.forEachIndexed { i, c ->
                when (i) {
                    3 -> append(' ')
                    6 -> append('-')
                    8 -> append('-')
                }
                append(c)
            }
        }
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Counts the separators before an original offset, for example offset 7 → 9
                // because it passes the space and the first dash.
                val before = when {
                    offset <= 3 -> 0
                    offset <= 6 -> 1
                    offset <= 8 -> 2
                    else -> 3
                }
                return offset + before
            }

            override fun transformedToOriginal(offset: Int): Int {
                // The limits shift by the separators already passed, for example transformed 8
                // lies after the first dash, so 2 are removed and it maps to 6.
                val removed = when {
                    offset <= 3 -> 0
                    offset <= 7 -> 1
                    offset <= 10 -> 2
                    else -> 3
                }
                // Clamps so a cursor never points past the raw text.
                return (offset - removed).coerceIn(0, text.length)
            }
        }
        return TransformedText(AnnotatedString(out), offsetMapping)
    }
}
