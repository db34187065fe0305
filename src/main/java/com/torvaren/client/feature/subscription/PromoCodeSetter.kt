package com.torvaren.client.feature.subscription

/**
 * Ссылка на [PromoViewModel.setCode] для поля ввода промокода.
 */
internal class PromoCodeSetter(private val receiver: PromoViewModel) : Function1<String, Unit> {
    /**
     * This delegates unchanged to setCode, so the text field gets the same cleaning as any other
     * caller.
     */
    override fun invoke(value: String) = receiver.setCode(value)
}
