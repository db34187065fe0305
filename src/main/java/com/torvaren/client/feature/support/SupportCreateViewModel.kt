/*
 * Holds the support-ticket form in a single StateFlow and turns a submit into a create call
 * followed by attachment uploads. Setting the subject or body clears any shown error, attachments
 * are capped at five and removed by index. Submit works from a snapshot of the state, marks it as
 * sending, creates the ticket and then posts each pending attachment. It ends with either the
 * created ticket id or an error message.
 */
package com.torvaren.client.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SupportCreateViewModel @Inject constructor(private val repo: SupportRepository) : ViewModel() {
    private val _state = MutableStateFlow(SupportCreateUi())
    val state: StateFlow<SupportCreateUi> = _state.asStateFlow()

    fun setSubject(value: String) { _state.value = _state.value.copy(subject = value, error = null) }
    fun setBody(value: String) { _state.value = _state.value.copy(body = value, error = null) }
    fun addAttachment(dataUrl: String) {
        val cur = _state.value.pendingAttachments
        // A sixth attachment is dropped without notice, so the list never grows past five.
        if (cur.size >= 5) return
        _state.value = _state.value.copy(pendingAttachments = cur + dataUrl)
    }
    fun removeAttachment(index: Int) {
        val cur = _state.value.pendingAttachments
        // An out-of-range index, such as 3 on a three-item list, is ignored.
        if (index in cur.indices) _state.value = _state.value.copy(
            pendingAttachments = cur.toMutableList().apply { removeAt(index) },
        )
    }

    fun submit() {
        val s = _state.value
        if (!s.isValid || s.isSending) return
        viewModelScope.launch {
            _state.value = s.copy(isSending = true, error = null)
            runCatching {
                // Only a failure here, before any attachment is posted, reaches onFailure and sets
                // the error.
                val id = repo.create(s.subject.trim(), s.body.trim())
                // Post each attachment to the new ticket as an image message
                // with an empty body; a failed attachment doesn't fail the ticket.
                s.pendingAttachments.forEach { att ->
                    runCatching { repo.postMessage(id, "", att, "image") }
                }
                id
            }.onSuccess { id ->
                _state.value = _state.value.copy(isSending = false, createdTicketId = id)
            }.onFailure { e ->
                _state.value = _state.value.copy(isSending = false, error = e.userMessage("Не удалось создать тикет"))
            }
        }
    }
}
