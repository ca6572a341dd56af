/*
 * Hosts the home fragment, injects it through a Dagger component built from this activity, and
 * asks the server for a map token each time the activity is created. Its onSocketResponse takes
 * getAccessToken answers itself and passes every other event to the base class, which stores the
 * map token.
 */
package com.mivitra.taxidriver.client.core.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.mivitra.driverplus.R;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;

import org.json.JSONObject;

import dagger.Component;
import dagger.Module;
import dagger.Provides;
import unnamed.BaseActivity;
import unnamed.ServerConfig;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * The launcher: shows the home screen under the heading and keeps the server's tokens fresh.
 */
public class QUpMainActivity extends BaseActivity {

    @Component(modules = MainModule.class)
    interface MainComponent {
        void inject(HomeFragment fragment);
    }

    @Module
    static class MainModule {
        private final QUpMainActivity activity;

        MainModule(QUpMainActivity activity) {
            this.activity = activity;
        }

        /**
         * The action bar is looked up each time a fragment is injected, not when the module is
         * built.
         */
        @Provides
        ActionBar actionBar() {
            return activity.getSupportActionBar();
        }
    }

    private MainComponent component;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate because restoring saved fragments there calls
        // onAttachFragment, which injects through this component.
        component = DaggerQUpMainActivity_MainComponent.builder().mainModule(new MainModule(this)).build();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // After recreation the fragment manager restores the old HomeFragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new HomeFragment()).commit();
        }
        getMapToken();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            component.inject((HomeFragment) fragment);
        }
    }

    public void getAccessToken() {
        send(new SocketRequest("getAccessToken", this));
    }

    @Override
    public void onSocketResponse(String event, SocketResponse response) {
        if ("getAccessToken".equals(event) && response.isSuccess()) {
            JSONObject token = (JSONObject) response.getModel();
            // A missing expiresAt reads as 0, which ServerConfig.isAccessTokenExpired treats as
            // already expired.
            ServerConfig.getInstance(this).setAccessToken(token.optString("token"), token.optLong("expiresAt"));
        } else {
            super.onSocketResponse(event, response);
        }
    }
}
