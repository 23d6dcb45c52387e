package com.talsatia.lightestandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Settings: the device's texts and flags in a TableRowSimple list refreshed every 500 ms, key
 * entry for a tapped text, and the heart-rate sensor pick.
 */
public class ActivityTuning extends AppCompatActivity
{
    /**
     * The nation codes Value.populateCountry names, in its order.
     */
    static final int[] country_table = {0, 1, 2, 3, 4, 9};

    private final String TAG = ActivityTuning.class.getSimpleName();

    static public AppSettings settings = null;

    private boolean page_running = true;
    private int tx_enabler_count = 10;

    private TableRowSimple tableRowAdapter;
    private ListView table_elements;

    public void exitButtonOnClick(View view) {
        page_running = false;
        Intent newIntent = new Intent(ActivityTuning.this, ActivityPortrait.class);
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    /**
     * Opens the connection screen to pick a sensor; this screen stays open below it.
     */
    public void hrsButtonOnClick(View view) {
        settings.bluetooth.setHrsScan(true);
        Intent newIntent = new Intent(ActivityTuning.this, ActivityConnection.class);
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
    }

    private void addListElement(int address)
    {
        Value.EditModelSimple editModelSimple = new Value.EditModelSimple();
        editModelSimple.addressValue = address;
        editModelSimple.TitleValue = Value.getLabel(address);
        editModelSimple.editTextValue = Value.getText(address);
        Value.EditModelSimpleArrayList.add(editModelSimple);
    }

    /**
     * The texts at the addresses expExcel lists, then every flag.
     */
    private void updateList()
    {
        Value.EditModelSimpleArrayList.clear();
        for (int txt = 0x34; txt < 0xB6; txt += 0x14)
            addListElement(txt);
        addListElement(0xB6);
        for (int bit = 0x1000; bit < 0x11A0; bit++)
            addListElement(bit);

        if (tableRowAdapter == null) {
            tableRowAdapter = new TableRowSimple(this);
            table_elements.setAdapter(tableRowAdapter);
        } else
            tableRowAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        page_running = true;

        Value.last_context = getApplicationContext();

        settings = new AppSettings(this);

        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());

        setContentView(R.layout.activity_tuning);

        table_elements = findViewById(R.id.tuning_elements);
        TextView tuning_title = findViewById(R.id.tuning_title);
        Button hrsButton = findViewById(R.id.hrsButton);

        Value.type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        tuning_title.setTypeface(Value.type);
        hrsButton.setTypeface(Value.type);

        float sizeText = (float) settings.style.getSize() / 200.0f;
        Value.sizeText = tuning_title.getTextSize() * sizeText * 16f / 32f;
        tuning_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tuning_title.getTextSize() * sizeText);
        hrsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hrsButton.getTextSize() * sizeText);

        findViewById(R.id.tuningContainer).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        Value.colorText = ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark);
        Value.colorTextLight = ContextCompat.getColor(this, R.color.colorText);
        Value.colorTextSuccess = ContextCompat.getColor(this, R.color.colorTextSuccess);
        Value.colorTextAlert = ContextCompat.getColor(this, R.color.colorTextAlert);
        Value.colorTransparent = ContextCompat.getColor(this, R.color.colorTransparent);
        Value.colorTextDark = ContextCompat.getColor(this, R.color.colorTextDark);
        tuning_title.setTextColor(Value.colorText);

        findViewById(R.id.exit_button).setOnClickListener(this::exitButtonOnClick);
        hrsButton.setOnClickListener(this::hrsButtonOnClick);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (page_running) {
                    if (ActivityAdvance.showKey)
                        ActivityAdvance.showKeyEntry(ActivityTuning.this);
                    updateList();

                    if (++tx_enabler_count > 4) {
                        tx_enabler_count = 0;

                        Value.writeSetBit(4285, true);
                    }

                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        page_running = false;

                        Value.vibrate(ActivityTuning.this);

                        Intent newIntent = new Intent(ActivityTuning.this, ActivityConnection.class);

                        Log.d(TAG, "startActivity: " + newIntent);
                        ActivityTuning.this.startActivity(newIntent);

                        Log.d(TAG, "Finish " + TAG);
                        finish();
                    } else
                        new Handler().postDelayed(this, 500);
                }
            }
        }, 10);

        Value.KeepScreenOn(this);

        /* Turn on lcd connection */
        Value.writeSetBit(4285, true, 100, 5);
    }

    /**
     * Back from a heart-rate pick: the scan flag is cleared and the picked sensor is connected
     * through the bound service's callback, leaving the device link as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (settings.bluetooth.isInHrsScan()) {
            settings.bluetooth.setHrsScan(false);
            BluetoothDeviceService.setAddress(Bluetooth.getDeviceAddress(), Bluetooth.getHeartRateAddress());
            BluetoothDeviceService.hrsGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Bluetooth.getHeartRateAddress())
                    .connectGatt(this, false, ActivityConnection.bluetoothDeviceService.gattCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Value.writeSetBit(4284, false, 200, 2);
        Value.writeSetBit(4285, false, 200, 2, 100); //Forced smooth disconnect
    }

    @Override
    public void onBackPressed() {
        exitButtonOnClick(null);
    }
}
