/*
 * Formats an amount in US number style with the given currency's symbol.
 */
package unnamed;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money shown in a currency: rounded to its digits, with its symbol.
 */
public class CurrencyUtils {

    public static String roundNumber(String currencyISO, double value) {
        // An unknown ISO code makes this throw IllegalArgumentException.
        Currency currency = Currency.getInstance(currencyISO);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(currency);
        // Both limits equal the currency's default digits, and rounding is HALF_UP: 0.125 in USD,
        // which has two digits, becomes $0.13.
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
