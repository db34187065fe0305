/*
 * Loads promotion slides once, when the view model is created. It orders them by position and
 * rewrites their image and video addresses with resolveMediaUrl and the injected base URL. The
 * result and a loading flag are exposed as state flows.
 */
package com.torvaren.client.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.BaseUrlProvider
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.OnboardingSlide
import com.torvaren.client.core.network.resolveMediaUrl
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PromotionsViewModel @Inject constructor(
    private val api: ClientApi,
    private val baseUrl: BaseUrlProvider
) : ViewModel() {
    private val _slides = MutableStateFlow<List<OnboardingSlide>>(emptyList())
    val slides: StateFlow<List<OnboardingSlide>> = _slides

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    init {
        viewModelScope.launch {
            // Any exception from the request becomes null, so a failed call ends with an empty
            // list instead of an error.
            val resp = runCatching { api.getPromotions() }.getOrNull()
            _slides.value = (resp?.data ?: emptyList())
                .sortedBy { it.position }
                .map { s ->
                    s.copy(
                        imageUrl = resolveMediaUrl(baseUrl, s.imageUrl),
                        videoUrl = resolveMediaUrl(baseUrl, s.videoUrl)
                    )
                }
            // Cleared after the list is published, on success and on failure alike.
            _loading.value = false
        }
    }
}
