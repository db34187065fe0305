/*
 * Keeps the chat screen state for one support ticket: it polls the repository for the ticket,
 * marks it read, and posts text, image attachments and stickers. Every change replaces the
 * immutable SupportChatUi in _state, which the screen reads through state. Polling starts at
 * construction and runs until viewModelScope is cancelled. Sends set isSending so only one post
 * runs at a time, and they append the posted messages to the loaded ticket until the next poll
 * replaces it.
 */
package com.torvaren.client.feature.support

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.SupportMessage
import com.torvaren.client.core.network.SupportTicketWithMessages
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class SupportChatViewModel @Inject constructor(
    private val repo: SupportRepository,
    handle: SavedStateHandle,
) : ViewModel() {
    /**
     * Construction fails with IllegalStateException if the "id" argument is absent.
     */
    private val ticketId: String = checkNotNull(handle.get<String>("id")) { "ticket id missing" }

    private val _state = MutableStateFlow(SupportChatUi(ticketId = ticketId))
    val state: StateFlow<SupportChatUi> = _state.asStateFlow()

    init {
        // Refreshes the ticket every 3 seconds while the view model is alive.
        startPoll()
    }

    private fun startPoll() {
        viewModelScope.launch {
            // loading is raised once before the loop and cleared by the first success or by a
            // first-load failure.
            _state.value = _state.value.copy(loading = true)
            while (isActive) {
                // A success replaces the whole detail and clears any error; a markRead failure is
                // swallowed so it never stops the loop.
                runCatching { repo.get(ticketId) }.onSuccess { ticket ->
                    _state.value = _state.value.copy(detail = ticket, loading = false, error = null)
                    runCatching { repo.markRead(ticketId) }
                }.onFailure { t ->
                    if (_state.value.detail == null) {
                        _state.value = _state.value.copy(loading = false, error = t.userMessage("Не удалось загрузить тикет"))
                    }
                }
                delay(3000)
            }
        }
    }

    fun setDraft(value: String) { _state.value = _state.value.copy(draft = value) }

    /** At most 5 pending attachments. */
    fun addAttachment(dataUrl: String) {
        val cur = _state.value.pendingAttachments
        // Calls beyond the limit are dropped without any error.
        if (cur.size >= 5) return
        _state.value = _state.value.copy(pendingAttachments = cur + dataUrl)
    }

    fun removeAttachment(index: Int) {
        val cur = _state.value.pendingAttachments
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= cur.size) return
        _state.value = _state.value.copy(pendingAttachments = cur.toMutableList().also { it.removeAt(index) })
    }

    /** Sends the text and each attachment as separate messages. */
    fun send() {
        val s = _state.value
        val text = s.draft.trim()
        val atts = s.pendingAttachments
        if (text.isEmpty() && atts.isEmpty()) return
        if (s.isSending) return
        viewModelScope.launch {
            _state.value = s.copy(isSending = true)
            val added = mutableListOf<SupportMessage>()
            // A whitespace-only draft counts as already posted, so it is still cleared when
            // attachments go out.
            var textPosted = text.isEmpty()
            var attachmentsPosted = 0
            // The first exception stops the sequence; for example, with three attachments where
            // the second fails, attachmentsPosted is 1 and two stay pending.
            val failure = runCatching {
                if (!textPosted) {
                    added += repo.postMessage(ticketId, text, null, null)
                    textPosted = true
                }
                // Attachments are posted one by one after the text; if one fails, what went through
                // is shown and only the rest stays for a retry.
                for (att in atts) {
                    added += repo.postMessage(ticketId, "", att, "image")
                    attachmentsPosted++
                }
            }.exceptionOrNull()
            // The current state is read again after the posts, so poll updates made meanwhile are
            // kept; a success leaves any earlier error in place.
            _state.value = _state.value.copy(
                detail = added.fold(_state.value.detail) { acc, m -> acc.appendMessage(m) },
                draft = if (textPosted) "" else _state.value.draft,
                pendingAttachments = atts.drop(attachmentsPosted),
                error = failure?.userMessage("Не удалось отправить сообщение") ?: _state.value.error,
                isSending = false,
            )
        }
    }

    /** Sends a sticker message. */
    fun sendSticker(id: String) {
        if (_state.value.isSending) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSending = true)
            runCatching {
                // The sticker travels in the attachment field, so id "42" is sent as "sticker:42".
                repo.postMessage(ticketId, "", "sticker:$id", "sticker")
            }.onSuccess { added ->
                _state.value = _state.value.copy(detail = _state.value.detail.appendMessage(added), isSending = false)
            }.onFailure { t ->
                _state.value = _state.value.copy(error = t.userMessage("Не удалось отправить стикер"), isSending = false)
            }
        }
    }

    private fun SupportTicketWithMessages?.appendMessage(msg: SupportMessage): SupportTicketWithMessages? {
        // With no ticket loaded yet, the posted message is not shown until a poll loads the
        // ticket.
        if (this == null) return this
        return copy(messages = messages + msg)
    }
}
