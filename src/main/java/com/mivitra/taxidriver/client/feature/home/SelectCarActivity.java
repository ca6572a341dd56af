/*
 * Saves the typed car and plate to DriverPreferences and opens a fresh QUpMainActivity; the plate
 * is required, but the car type may be left empty.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivitra.driverplus.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import unnamed.DriverPreferences;
import unnamed.Vehicle;

/**
 * The driver gives the car's type and plate; they are saved and home opens again.
 */
public class SelectCarActivity extends AppCompatActivity {
    private static final String EXTRA_MODE = "mode";

    @BindView(R.id.etCarType)
    EditText etCarType;
    @BindView(R.id.etPlateNumber)
    EditText etPlateNumber;

    /**
     * The mode travels as an int extra under "mode".
     */
    public static Intent getIntent(Context context, int mode) {
        return new Intent(context, SelectCarActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_car_activity);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnConfirm)
    void onConfirmClick() {
        String plate = etPlateNumber.getText().toString().trim();
        // A blank or whitespace-only plate marks the field with an error and saves nothing; for
        // example "  " trims to empty and stops here.
        if (TextUtils.isEmpty(plate)) {
            etPlateNumber.setError(getString(R.string.plate_number));
            return;
        }
        DriverPreferences.getInstance(this).setVehicle(new Vehicle(etCarType.getText().toString().trim(), plate));
        // Finishing afterwards drops this screen from the back stack, and the new home screen's
        // socket reads the plate just saved when it first connects.
        startActivity(new Intent(this, QUpMainActivity.class));
        finish();
    }
}
