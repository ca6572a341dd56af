/*
 * Each getInstance call makes a new object holding the application context. isInChina is true only
 * when a telephony service exists and the registered network's country code is "cn" in any case.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Where the phone is, from the mobile network's country.
 */
public class RegionUtils {
    private final Context context;

    private RegionUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RegionUtils getInstance(Context context) {
        return new RegionUtils(context);
    }

    public boolean isInChina() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && "cn".equalsIgnoreCase(telephony.getNetworkCountryIso());
    }
}
