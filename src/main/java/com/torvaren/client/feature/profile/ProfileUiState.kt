package com.torvaren.client.feature.profile

import com.torvaren.client.core.domain.models.User
import com.torvaren.client.core.network.DeviceItem
import com.torvaren.client.core.network.DeviceState

/**
 * Every field has a default, so ProfileUiState() is the starting state, with no user, no errors
 * and an empty device list. The device limit starts at 3, and devicesOverLimit is a separate flag
 * that is not computed from the list.
 */
data class ProfileUiState(
    val user:   User?   = null,
    val loading:  Boolean = false,
    val loggedOut: Boolean = false,
    val error:    String?  = null,
    val unreadNews: Int = 0,
    val referralBalance: Double? = null,
    val promoSuccess: String? = null,
    val promoError:  String? = null,
    val voucherBusy:   Boolean = false,
    val voucherSuccess: String? = null,
    val voucherError:  String? = null,
    val freeTrafficGb: Int? = null,
    // Selected avatar index.
    val avatarIndex: Int? = null,
    // Registered devices.
    val devices: List<DeviceItem> = emptyList(),
    // Maximum number of devices allowed.
    val deviceLimit: Int = 3,
    // True when there are more devices than the limit allows.
    val devicesOverLimit: Boolean = false,
    val devicesLoading: Boolean = false,
    val devicesRefreshError: String? = null,
    // State of the device section.
    val deviceInfo: DeviceState? = null,
)
