/*
 * Exposes the token store's authorization flag as a StateFlow so navigation can gate on login.
 */
package com.torvaren.client.navigation

import androidx.lifecycle.ViewModel
import com.torvaren.client.core.storage.TokenStore
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

class AuthGateViewModel @Inject constructor(tokenStore: TokenStore) : ViewModel() {
    val authorized: StateFlow<Boolean> = tokenStore.authorized
}
