/*
 * Drives the home screen's banner overlay end to end. With the addBannersOn setting on and phone
 * calls permitted, the test waits for the first banner image, taps it and checks the web intent.
 * It then waits for the rotation to reach a call banner, taps it again and checks the dial intent.
 * Last, it closes the overlay and checks that adding the ads view again leaves none. The
 * fragment's private fields are read by reflection through field.
 */
package com.mivitra.taxidriver.client.feature.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.mivitra.driverplus.R;

import org.junit.Test;

import unnamed.Banner;

/** The fleet's banners from the stand-in server, loaded over HTTP by Glide. */
public class BannerAdsTest extends HomeTestBase {

    @Test
    public void bannersRotateActOnATapAndCloseForGood() throws Exception {
        setting("addBannersOn", true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        start();
        waitUntil(() -> activity.findViewById(R.id.imvAds) != null);
        ImageView image = activity.findViewById(R.id.imvAds);
        View overlay = (View) field(home, "adsLayout");
        waitUntil(() -> image.getDrawable() != null && overlay.getVisibility() == View.VISIBLE);

        image.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:8787/images/banner1.png", web.getDataString());

        Object bannerAds = field(home, "bannerAds");
        // Rotation is asynchronous, so the private currentBanner is polled until its action is the
        // call one, instead of counting rotations.
        waitUntil(() -> ((Banner) field(bannerAds, "currentBanner")).getAction().equals("Make a call"));
        image.performClick();
        assertEquals("tel: +15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // After the close, addAdsView must leave adsLayout null, so a closed overlay stays closed.
        home.addAdsView();
        assertNull(field(home, "adsLayout"));
    }
}
