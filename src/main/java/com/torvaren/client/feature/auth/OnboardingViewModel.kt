/*
 * Fetches onboarding slides and exposes them to the UI as state flows, together with a loading
 * flag and two stored flags. The init block starts three coroutines in viewModelScope: two copy
 * the store's flows into local state, and one loads the slides once. markNotifPrimerShown and
 * finish write back to the store, and those changes reach the UI through the collectors.
 */
package com.torvaren.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvaren.client.core.network.BaseUrlProvider
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.OnboardingSlide
import com.torvaren.client.core.network.resolveMediaUrl
import com.torvaren.client.core.storage.OnboardingStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val api: ClientApi,
    private val store: OnboardingStore,
    private val baseUrl: BaseUrlProvider,
) : ViewModel() {

    private val _slides = MutableStateFlow<List<OnboardingSlide>>(emptyList())
    val slides: StateFlow<List<OnboardingSlide>> = _slides

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    // Whether onboarding was already completed; null until the stored
    // value has been read.
    private val _alreadyCompleted = MutableStateFlow<Boolean?>(null)
    val alreadyCompleted: StateFlow<Boolean?> = _alreadyCompleted

    private val _notifPrimerShown = MutableStateFlow<Boolean?>(null)
    val notifPrimerShown: StateFlow<Boolean?> = _notifPrimerShown

    init {
        viewModelScope.launch {
            // These collectors run for the view model's lifetime, so later store writes show up
            // here too.
            store.completed.collect { _alreadyCompleted.value = it }
        }
        viewModelScope.launch {
            store.notifPrimerShown.collect { _notifPrimerShown.value = it }
        }
        viewModelScope.launch {
            // Any failure of the request gives an empty list instead of an error. Slides are
            // ordered by position, so positions 3, 1, 2 become 1, 2, 3.
            val remote = runCatching { api.getOnboarding().data.orEmpty() }
                .getOrDefault(emptyList())
                .sortedBy { it.position }
                .map {
                    it.copy(
                        imageUrl = baseUrl.resolveMediaUrl(it.imageUrl),
                        videoUrl = baseUrl.resolveMediaUrl(it.videoUrl),
                    )
                }
            _slides.value = remote
            // This is set after the slides, so an observer that sees loading false already has the
            // final list.
            _loading.value = false
        }
    }

    fun markNotifPrimerShown() {
        // Unlike finish, this write is cancelled if the view model is cleared before it completes.
        viewModelScope.launch { store.markNotifPrimerShown() }
    }

    /**
     * Persisting is asynchronous; the write outlives the view model, which is cleared as soon as
     * onboarding leaves the back stack.
     */
    fun finish() {
        viewModelScope.launch(NonCancellable) { store.markCompleted() }
    }
}
