/*
 * Keeps a pointer-input scope suspended indefinitely, receiving each pointer event and discarding
 * it until the coroutine is cancelled.
 */
package com.torvaren.client.update

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Бесконечно ожидает pointer-события.
 */
private suspend fun AwaitPointerEventScope.runPointerEventLoop() {
    while (true) { awaitPointerEvent() }
}
