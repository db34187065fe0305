package com.torvaren.client.feature.subscription

import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.domain.models.PlanTier
import com.torvaren.client.core.network.DeviceState
import com.torvaren.client.core.network.GigabytePackage

/**
 * Immutable state for the purchase screen; a change is made by copy() with new fields, and
 * equality covers every field, so two states differ whenever any field differs. The defaults give
 * a blank screen: no plan, empty lists, no provider or tier chosen, subscription tab, 12 custom
 * gigabytes, no gift, no promo and no open payment. Nullable fields stay null until loaded or
 * chosen, and countryProviders keeps null apart from an empty list.
 */
data class BuyUi(
    val plan: Plan? = null,
    val allPlans: List<Plan> = emptyList(),
    val tiers: List<PlanTier> = emptyList(),
    val gbPackages: List<GigabytePackage> = emptyList(),
    val perGbRate: Double? = null,
    /** Payment providers available for checkout. */
    val availableProviders: List<String> = emptyList(),
    val selectedProvider: String? = null,
    val userCountryCode: String? = null,
    /** Whether the per-country checkout sheet is open. */
    val checkoutSheetOpen: Boolean = false,
    val checkoutCountry: PaymentCountry? = null,
    val providersLoading: Boolean = false,
    /** Payment providers for the checkout country; null = not loaded. */
    val countryProviders: List<String>? = null,
    val tab: BuyTab = BuyTab.SUBSCRIPTION,
    val selectedTierMonths: Int? = null,
    val selectedGbPackageId: String? = null,
    val customGb: Int = 12,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val paymentUrl: String? = null,
    val activePaymentId: String? = null,
    val paymentResult: PaymentResult? = null,
    /** A successful purchase. */
    val purchased: PurchasedInfo? = null,
    /** Gift the purchase to someone else instead of buying for self. */
    val giftEnabled: Boolean = false,
    val giftTo: String = "",
    /** Gift recipient of the currently open payment; null = not a gift. */
    val paymentGiftTo: String? = null,
    val promoInput: String = "",
    val promoChecking: Boolean = false,
    val promoCode: String? = null,
    val appliedPromoPct: Int = 0,
    /** Per-tier discount percents of the applied code, keyed by tier months. */
    val tierDiscountMap: Map<Int, Int>? = null,
    val promoError: String? = null,
    val checkoutError: String? = null,
    val checkoutBusy: Boolean = false,
    val deviceInfo: DeviceState? = null,
    val extraDevices: Int = 0,
    val extraDevicesTouched: Boolean = false,
)

/** Discount in force: the tier's own on the subscription tab, else the code's; 0 with no applied code. */
val BuyUi.activePromoPercent: Int get() = when {
    promoCode == null -> 0
    tab == BuyTab.SUBSCRIPTION -> tierDiscountMap?.get(selectedTierMonths) ?: appliedPromoPct
    else -> appliedPromoPct
}

/** Extra device slots paid with a subscription; none on the gigabytes tab or without the add-on. */
val BuyUi.chargedDevices: Int
    get() = if (tab == BuyTab.SUBSCRIPTION && deviceInfo?.addon?.enabled == true) extraDevices else 0
