package com.torvaren.client.feature.subscription

/** A country offered at checkout: ISO code and Russian name. */
data class PaymentCountry(val code: String, val name: String)

/**
 * ISO-3166 alpha-2 codes offered for card payments, with Russian display names.
 */
val PAYMENT_COUNTRIES = listOf(
    // CIS primary
    PaymentCountry("RU", "Россия"),
    PaymentCountry("BY", "Беларусь"),
    PaymentCountry("KZ", "Казахстан"),
    PaymentCountry("UA", "Украина"),
    PaymentCountry("AM", "Армения"),
    PaymentCountry("AZ", "Азербайджан"),
    PaymentCountry("GE", "Грузия"),
    PaymentCountry("KG", "Кыргызстан"),
    PaymentCountry("MD", "Молдова"),
    PaymentCountry("TJ", "Таджикистан"),
    PaymentCountry("TM", "Туркменистан"),
    PaymentCountry("UZ", "Узбекистан"),

    // Other markets
    PaymentCountry("AT", "Австрия"),
    PaymentCountry("AU", "Австралия"),
    PaymentCountry("AE", "ОАЭ"),
    PaymentCountry("BE", "Бельгия"),
    PaymentCountry("BG", "Болгария"),
    PaymentCountry("BR", "Бразилия"),
    PaymentCountry("CA", "Канада"),
    PaymentCountry("CH", "Швейцария"),
    PaymentCountry("CN", "Китай"),
    PaymentCountry("CY", "Кипр"),
    PaymentCountry("CZ", "Чехия"),
    PaymentCountry("DE", "Германия"),
    PaymentCountry("DK", "Дания"),
    PaymentCountry("EE", "Эстония"),
    PaymentCountry("ES", "Испания"),
    PaymentCountry("FI", "Финляндия"),
    PaymentCountry("FR", "Франция"),
    PaymentCountry("GB", "Великобритания"),
    PaymentCountry("GR", "Греция"),
    PaymentCountry("HR", "Хорватия"),
    PaymentCountry("HU", "Венгрия"),
    PaymentCountry("ID", "Индонезия"),
    PaymentCountry("IE", "Ирландия"),
    PaymentCountry("IL", "Израиль"),
    PaymentCountry("IN", "Индия"),
    PaymentCountry("IS", "Исландия"),
    PaymentCountry("IT", "Италия"),
    PaymentCountry("JP", "Япония"),
    PaymentCountry("KR", "Южная Корея"),
    PaymentCountry("LI", "Лихтенштейн"),
    PaymentCountry("LT", "Литва"),
    PaymentCountry("LU", "Люксембург"),
    PaymentCountry("LV", "Латвия"),
    PaymentCountry("MT", "Мальта"),
    PaymentCountry("MX", "Мексика"),
    PaymentCountry("MY", "Малайзия"),
    PaymentCountry("NL", "Нидерланды"),
    PaymentCountry("NO", "Норвегия"),
    PaymentCountry("NZ", "Новая Зеландия"),
    PaymentCountry("PL", "Польша"),
    PaymentCountry("PT", "Португалия"),
    PaymentCountry("RO", "Румыния"),
    PaymentCountry("RS", "Сербия"),
    PaymentCountry("SE", "Швеция"),
    PaymentCountry("SG", "Сингапур"),
    PaymentCountry("SI", "Словения"),
    PaymentCountry("SK", "Словакия"),
    PaymentCountry("TH", "Таиланд"),
    PaymentCountry("TR", "Турция"),
    PaymentCountry("US", "США"),
    PaymentCountry("VN", "Вьетнам"),
    PaymentCountry("ZA", "ЮАР"),
)

/** Renders a 2-letter country code as a flag emoji by translating each letter into a
 * Unicode regional-indicator symbol. Null when the code is invalid. */
fun countryFlagEmoji(code: String): String? {
    // Anything not exactly two ASCII letters yields null, so "R" or "RU1" gets no flag.
    if (code.length != 2) return null
    val upper = code.uppercase()
    if (upper[0] !in 'A'..'Z' || upper[1] !in 'A'..'Z') return null
    // Each letter is offset from the first regional-indicator code point: "ru" becomes RU, giving
    // base+17 and base+20.
    val base = 0x1F1E6  // REGIONAL INDICATOR SYMBOL LETTER A
    return StringBuilder()
        .appendCodePoint(base + (upper[0] - 'A'))
        .appendCodePoint(base + (upper[1] - 'A'))
        .toString()
}

/** Looks up a payment country by its code, ignoring case. */
fun paymentCountryByCode(code: String?): PaymentCountry? =
    code?.uppercase()?.let { c -> PAYMENT_COUNTRIES.firstOrNull { it.code == c } }
