/*
 * Renders the purchase page from BuyViewModel state: one tab for each enabled offer kind, tier or
 * gigabyte options, a discount-code row and a pay button, then a bottom sheet that walks from
 * country to provider to payment. Prices are derived locally from BuyUi through total(),
 * tierPercent() and money(), while selection, code checks and checkout go back to the view model.
 * When the view model reports a payment URL for a new payment id, the screen calls onPay with the
 * formatted amount. The small composables at the end are shared layout pieces, several of them
 * internal.
 */
package com.torvaren.client.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.core.domain.models.PlanTier
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.GlassPill
import com.torvaren.client.ui.components.LocalAuthSnackHost
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing
import java.util.Locale
import com.torvaren.client.core.ui.R as UiR

/** Purchase: subscription tiers or whitelist gigabytes, discount code, then country → provider → payment page. */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onPay: (amount: String) -> Unit,
    vm: BuyViewModel = hiltViewModel(),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    val authorized by vm.isAuthorized.collectAsStateWithLifecycle()
    val tabs by vm.tabs.collectAsStateWithLifecycle()
    val authSnack = LocalAuthSnackHost.current
    // Tabs in a fixed order, kept only when their flag is on. With normal on and whitelist off the
    // list is [SUBSCRIPTION], so the chip row is hidden because it needs more than one tab; with
    // both off the list is empty.
    val shown = listOfNotNull(BuyTab.SUBSCRIPTION.takeIf { tabs.normal }, BuyTab.GIGABYTES.takeIf { tabs.whitelist })
    // Also runs on first composition, so devices are fetched once and again each time the
    // authorization state flips.
    LaunchedEffect(authorized) { vm.refreshDevices() }
    // If the current tab was switched off, this moves to the first shown tab. When nothing is
    // shown, the tab is left as is.
    LaunchedEffect(shown) { if (s.tab !in shown) shown.firstOrNull()?.let(vm::setTab) }
    // Null while nothing is chosen, which disables the pay button and drops the price suffix from
    // its label.
    val amount = s.total()?.let { money(it, s.currency) }
    // Each created payment opens the payment page once; coming back to this screen does not reopen it.
    var opened by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on both the URL and the id, so a second payment with a new id re-runs the effect.
    // onPay gets an empty string if the total is null at that moment.
    LaunchedEffect(s.paymentUrl, s.activePaymentId) {
        if (s.paymentUrl != null && s.activePaymentId != opened) { opened = s.activePaymentId; onPay(amount.orEmpty()) }
    }

    BrandBackdrop {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            PageHeader(stringResource(UiR.string.buy_title), onBack)
            if (shown.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                shown.forEach { t ->
                    Chip(stringResource(if (t == BuyTab.SUBSCRIPTION) UiR.string.buy_tab_subscription else UiR.string.buy_tab_gigabytes), s.tab == t) { vm.setTab(t) }
                }
            }
            // The spinner shows only while loading before any plan exists; later reloads keep the
            // options on screen.
            if (s.loading && s.plan == null) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.red, strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp))
            }
            // Checks the flag as well as the tab, so a disabled section is not drawn in the frame
            // before the tab-correcting effect runs.
            if (s.tab == BuyTab.SUBSCRIPTION && tabs.normal) {
                Muted(stringResource(UiR.string.buy_sub_desc))
                // The one-month tier's undiscounted price is the baseline for saving badges. If
                // there is no one-month tier, no tier shows a saving.
                val month = s.tiers.firstOrNull { it.months == 1 }?.price
                s.tiers.forEach { t -> TierCard(t, s, month) { vm.selectTier(t.months) } }
                val addon = s.deviceInfo?.addon
                // Shown only to authorized users whose device info has the add-on enabled.
                if (authorized && addon?.enabled == true) GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Дополнительные устройства", color = Brand.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Stepper(s.extraDevices, vm::setExtraDevices)
                    }
                }
            }
            if (s.tab == BuyTab.GIGABYTES && tabs.whitelist) {
                Muted(stringResource(UiR.string.buy_gb_desc))
                val unit = stringResource(UiR.string.buy_gb_unit)
                // Package prices are always formatted as RUB, whatever the plan currency.
                s.gbPackages.forEach { p ->
                    OptionCard("${p.sizeGb} $unit", money(p.priceRub, "RUB"), null, s.selectedGbPackageId == p.id) { vm.selectGbPackage(p.id) }
                }
                // The custom option exists only when a per-gigabyte rate is known. It counts as
                // selected whenever no package id is selected, and tapping it re-sends the current
                // amount through setCustomGb.
                s.perGbRate?.let { rate ->
                    OptionCard(stringResource(UiR.string.buy_custom_gb), "${s.customGb} $unit · ${money(rate * s.customGb, "RUB")}", null,
                        s.selectedGbPackageId == null) { vm.setCustomGb(s.customGb) }
                    // The slider runs from 1 to 500 and toInt truncates, so 37.8 becomes 37 GB.
                    Slider(s.customGb.toFloat(), { vm.setCustomGb(it.toInt()) }, valueRange = 1f..500f,
                        colors = SliderDefaults.colors(thumbColor = Brand.red, activeTrackColor = Brand.red))
                }
            }
            // With no tab enabled, the code row and pay button are both hidden.
            if (shown.isNotEmpty()) PromoRow(s, vm)
            // Tapping the error text clears it.
            s.errorMessage?.let { Text(it, color = Brand.red, fontSize = 13.sp, modifier = Modifier.clickable(onClick = vm::clearError)) }
            // Unauthorized users get a snack message instead of the checkout sheet. The button
            // stays disabled until amount is non-null.
            if (shown.isNotEmpty()) PrimaryButton(
                text = stringResource(if (s.tab == BuyTab.SUBSCRIPTION) UiR.string.buy_cta_subscribe else UiR.string.buy_cta_gb) +
                    (amount?.let { " · $it" } ?: ""),
                onClick = { if (authorized) vm.openCheckoutSheet() else authSnack.show(message = "Войдите, чтобы оформить покупку") },
                modifier = Modifier.fillMaxWidth(), enabled = amount != null, loading = s.checkoutBusy,
            )
            // The free-locations card only navigates home; it buys nothing.
            if (tabs.free) GlassCard(Modifier.fillMaxWidth().clickable(onClick = onHome), padding = 14.dp) {
                Column {
                    Text("Бесплатно", color = Brand.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Muted("Бесплатные локации доступны без подписки — подключиться на главной")
                }
            }
        }
        // Drawn after the scrolling column inside the backdrop, so it overlays the page. The
        // trailing slot holds the gift switch and recipient field.
        if (s.checkoutSheetOpen) CheckoutSheet(
            country = s.checkoutCountry, providersLoading = s.providersLoading, providers = s.countryProviders,
            selected = s.selectedProvider, error = s.checkoutError, busy = s.checkoutBusy, amount = amount.orEmpty(),
            onClose = vm::closeCheckoutSheet, onCountry = vm::selectCheckoutCountry, onBackToCountries = vm::backToCountryList,
            onProvider = vm::selectProvider, onPay = { p, phone -> vm.startCheckout(p, phone) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Подарить", color = Brand.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Switch(s.giftEnabled, vm::setGiftEnabled, colors = SwitchDefaults.colors(checkedTrackColor = Brand.red))
            }
            // The recipient field appears only while gifting is on.
            if (s.giftEnabled) Field(s.giftTo, vm::setGiftTo, "Email или ID получателя")
        }
    }
}

@Composable
private fun TierCard(t: PlanTier, s: BuyUi, monthPrice: Double?, onClick: () -> Unit) {
    // 0 unless a code is applied; see tierPercent.
    val pct = s.tierPercent(t.months)
    // Discounted tier price. For example, 600 for 3 months with 10% gives 540.
    val price = t.price * (100 - pct) / 100
    // Compares the discounted tier price with paying the one-month price for every month. With
    // monthPrice 250, 3 months and price 540: 540*100/750 = 72, so the saving is 28%. One-month
    // tiers and zero or negative savings get no badge.
    val saving = monthPrice?.takeIf { t.months > 1 && it > 0 }?.let { (100 - price * 100 / (it * t.months)).toInt() }?.takeIf { it > 0 }
    // Up to two badges, the saving and the code's percent, joined by two spaces. The badge becomes
    // null when both are absent.
    val badges = listOfNotNull(saving?.let { stringResource(UiR.string.buy_saving, it) }, pct.takeIf { it > 0 }?.let { "−$it%" })
    // The per-month figure is the discounted price divided by months, for example 540/3 = 180.
    OptionCard("${t.months} ${monthsWord(t.months)}", "${money(price, s.currency)} · ${money(price / t.months, s.currency)} ${stringResource(UiR.string.buy_per_month)}",
        badges.joinToString("  ").ifEmpty { null }, s.selectedTierMonths == t.months, onClick)
}

@Composable
private fun PromoRow(s: BuyUi, vm: BuyViewModel) {
    GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(UiR.drawable.ic_tag), null, Modifier.size(20.dp), tint = Brand.red)
                Spacer(Modifier.width(Spacing.sm))
                Box(Modifier.weight(1f)) { Field(s.promoInput, vm::setPromoInput, "Промокод на скидку", boxed = false) }
                // Exactly one control at a time: a spinner while checking, remove once a code is
                // applied, otherwise apply.
                if (s.promoChecking) CircularProgressIndicator(color = Brand.red, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                else if (s.promoCode != null) Action("Убрать", vm::clearPromo)
                else Action("Применить", vm::checkPromo)
            }
            // Shows activePromoPercent, the same figure total() uses.
            if (s.promoCode != null) Text("Скидка ${s.activePromoPercent}% по коду ${s.promoCode}", color = Brand.success, fontSize = 13.sp)
            s.promoError?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
        }
    }
}

/** Country list, then the providers of the chosen country; [extra] goes above the pay button. */
@Composable
internal fun CheckoutSheet(
    country: PaymentCountry?, providersLoading: Boolean, providers: List<String>?, selected: String?, error: String?,
    busy: Boolean, amount: String, onClose: () -> Unit, onCountry: (PaymentCountry) -> Unit, onBackToCountries: () -> Unit,
    onProvider: (String) -> Unit, onPay: (String, String?) -> Unit, extra: @Composable () -> Unit = {},
) {
    // Held with remember, so the typed phone is lost when the sheet leaves composition.
    var phone by remember { mutableStateOf("") }
    // Tapping the dimmed area outside the sheet closes it.
    Box(Modifier.fillMaxSize().background(Brand.scrim).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The empty clickable on the sheet takes taps inside it, so they never reach the scrim's
        // close handler.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(Brand.sheet)
                .clickable {}.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Two stages: a country list while no country is chosen, then that country's
            // providers.
            if (country == null) {
                Text("Страна оплаты", color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    PAYMENT_COUNTRIES.forEach { c ->
                        Text("${countryFlagEmoji(c.code).orEmpty()}  ${c.name}", color = Brand.onSurface, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { onCountry(c) }.padding(vertical = 10.dp))
                    }
                }
            } else {
                // Tapping the country line goes back to the country list.
                Text("← ${countryFlagEmoji(country.code).orEmpty()} ${country.name}", color = Brand.onSurfaceMuted, fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onBackToCountries).padding(vertical = 4.dp))
                Text("Способ оплаты", color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (providersLoading) CircularProgressIndicator(color = Brand.red, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                // A null list means not loaded yet; only an empty list shows the no-methods
                // message.
                if (providers?.isEmpty() == true) Muted("Для этой страны нет способов оплаты")
                providers?.forEach { p -> ProviderRow(p, p == selected) { onProvider(p) } }
                // The payment method is derived from the selected provider's name by methodOf.
                val method = selected?.let(::methodOf)
                // Keeps digits only and at most 10. Pasting "+7 (912) 345-67-89" gives
                // 79123456789, which is cut to 7912345678. The transformation changes only how the
                // number is displayed.
                if (method == PaymentMethod.SBP) Field(phone, { v -> phone = v.filter(Char::isDigit).take(10) }, "Телефон для SberPay",
                    keyboard = KeyboardType.Phone, transformation = SberpayPhoneTransformation)
                extra()
                error?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
                // The phone is passed only for PaymentMethod.SBP and may be an empty string; other
                // methods get null.
                PrimaryButton(text = "Оплатить · $amount", onClick = { selected?.let { onPay(it, phone.takeIf { method == PaymentMethod.SBP }) } },
                    modifier = Modifier.fillMaxWidth(), enabled = selected != null, loading = busy)
            }
        }
    }
}

@Composable
private fun ProviderRow(provider: String, selected: Boolean, onClick: () -> Unit) {
    // A matching PayMethod supplies the title and a fallback icon; the provider string is used
    // when none matches.
    val pay = PayMethod.entries.firstOrNull { it.provider == provider }
    val logo = providerLogo(provider)
    OptionRow(selected, onClick) {
        when {
            // A brand logo wins over the PayMethod icon. Unspecified tint keeps the logo's own
            // colours.
            logo != null -> Icon(painterResource(logo.res), provider, Modifier.height(logo.height), tint = Color.Unspecified)
            pay != null -> Icon(pay.icon, null, Modifier.size(22.dp), tint = Brand.red)
        }
        Spacer(Modifier.width(Spacing.md))
        Column(Modifier.weight(1f)) {
            Text(pay?.title ?: provider, color = Brand.onSurface, fontSize = 15.sp)
            // The subtitle comes from the same substring rule as the phone field.
            Text(if (methodOf(provider) == PaymentMethod.SBP) "СБП" else "Банковская карта", color = Brand.onSurfaceMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Case-sensitive substring test. Any provider name containing neither token is treated as a card.
 */
private fun methodOf(provider: String) = if ("sbp" in provider || "sberpay" in provider) PaymentMethod.SBP else PaymentMethod.CARD

/**
 * The first matching branch wins, so the order of checks matters. Unknown providers return null
 * and fall back to the PayMethod icon or to no icon.
 */
private fun providerLogo(p: String): ProviderLogo? = when {
    p.startsWith("payhot") -> ProviderLogo(UiR.drawable.ic_pay_payhot, 22.dp)
    // The light theme uses ic_pay_wata and the dark theme uses the _light drawable.
    p.startsWith("wata") -> ProviderLogo(if (Brand.isLight) UiR.drawable.ic_pay_wata else UiR.drawable.ic_pay_wata_light, 22.dp)
    p.startsWith("aura") -> ProviderLogo(UiR.drawable.ic_pay_aura, 22.dp)
    "googlepay" in p -> ProviderLogo(UiR.drawable.ic_pay_googlepay, 22.dp)
    else -> null
}

/** Tier's discount: its own from the code, else the code's percent. */
private fun BuyUi.tierPercent(months: Int) = if (promoCode == null) 0 else tierDiscountMap?.get(months) ?: appliedPromoPct

/**
 * Subscriptions use the plan's currency, or RUB before a plan is loaded. Gigabytes are always RUB.
 */
private val BuyUi.currency get() = if (tab == BuyTab.SUBSCRIPTION) plan?.currency ?: "RUB" else "RUB"

/** Price of the current choice with the discount in force; null while nothing is chosen. */
private fun BuyUi.total(): Double? = when (tab) {
    // Null when no tier has the selected month count.
    BuyTab.SUBSCRIPTION -> tiers.firstOrNull { it.months == selectedTierMonths }?.price
    // A matching package wins; otherwise the rate times customGb is used. For example, rate 2.5
    // and 40 GB gives 100, which a 15% code turns into 85. The discount here is activePromoPercent
    // for every tier, not the per-tier figure from tierPercent.
    BuyTab.GIGABYTES -> gbPackages.firstOrNull { it.id == selectedGbPackageId }?.priceRub ?: perGbRate?.times(customGb)
}?.let { it * (100 - activePromoPercent) / 100 }

internal fun money(v: Double, currency: String): String {
    // Whole values print without decimals; others get two decimals in the ru locale, so 85.0
    // becomes "85" and 180.5 becomes "180,50".
    val n = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.forLanguageTag("ru"), "%.2f", v)
    // Known codes become symbols; any other code is printed as it is after the number.
    return "$n ${when (currency) { "RUB" -> "₽"; "EUR" -> "€"; "USD" -> "$"; else -> currency }}"
}

@Composable
internal fun monthsWord(n: Int) = stringResource(when {
    // Picks the plural form from the last one and two digits. 1, 21 and 101 use buy_month_1 but 11
    // does not; 2–4 and 22–24 use buy_month_few, but 12–14 fall to buy_month_many, as do 5–20.
    n % 10 == 1 && n % 100 != 11 -> UiR.string.buy_month_1
    n % 10 in 2..4 && n % 100 !in 12..14 -> UiR.string.buy_month_few
    else -> UiR.string.buy_month_many
})

@Composable
internal fun PageHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A round back button; its ripple is clipped to the circle because clip comes before
        // clickable.
        Box(Modifier.size(40.dp).clip(CircleShape).background(Brand.glass2).border(1.dp, Brand.border, CircleShape).clickable(onClick = onBack),
            contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(UiR.string.common_back), Modifier.size(18.dp), tint = Brand.onSurface)
        }
        Spacer(Modifier.width(Spacing.md))
        Text(title, color = Brand.onSurface, fontSize = 24.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
internal fun Muted(text: String) = Text(text, color = Brand.onSurfaceMuted, fontSize = 13.sp)

@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a red tint and bold text.
    GlassPill(Modifier.clickable(onClick = onClick), padding = 10.dp, color = if (selected) Brand.red.copy(alpha = 0.25f) else Brand.glass2) {
        Text(text, color = Brand.onSurface, fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 6.dp))
    }
}

@Composable
private fun OptionRow(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // A selected card is tinted red and gets a check icon at the end of the row.
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick), padding = 14.dp,
        color = if (selected) Brand.red.copy(alpha = 0.16f) else Brand.cardGlass) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            content()
            if (selected) Icon(painterResource(UiR.drawable.ic_check), null, Modifier.size(18.dp), tint = Brand.red)
        }
    }
}

@Composable
internal fun OptionCard(title: String, subtitle: String, badge: String?, selected: Boolean, onClick: () -> Unit) =
    OptionRow(selected, onClick) {
        // The weight lets the text column fill the row and keeps the check icon at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Brand.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Brand.onSurfaceMuted, fontSize = 13.sp)
            badge?.let { Text(it, color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }

@Composable
internal fun Stepper(value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // No bounds are applied here; the value can go below zero unless onChange limits it.
        Action("−") { onChange(value - 1) }
        Text("$value", color = Brand.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
        Action("+") { onChange(value + 1) }
    }
}

@Composable
private fun Action(text: String, onClick: () -> Unit) = Text(text, color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp))

@Composable
private fun Field(
    value: String, onChange: (String) -> Unit, hint: String, boxed: Boolean = true,
    keyboard: KeyboardType = KeyboardType.Text, transformation: VisualTransformation = VisualTransformation.None,
) {
    // The boxed style adds a rounded background and padding. PromoRow uses the unboxed style
    // because its card already gives the frame.
    val m = if (boxed) Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.glass2).padding(12.dp) else Modifier.fillMaxWidth()
    Box(m) {
        // The hint is drawn under the transparent field only while the value is empty, acting as a
        // placeholder.
        if (value.isEmpty()) Text(hint, color = Brand.onSurfaceMuted, fontSize = 15.sp)
        BasicTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Brand.onSurface, fontSize = 15.sp),
            cursorBrush = SolidColor(Brand.red), keyboardOptions = KeyboardOptions(keyboardType = keyboard), visualTransformation = transformation)
    }
}
