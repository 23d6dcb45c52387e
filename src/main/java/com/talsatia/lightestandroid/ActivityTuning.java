package com.talsatia.lightestandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * Settings: the device's texts and flags in a TableRowSimple list refreshed every tick, key entry
 * for a tapped text, and the heart-rate sensor pick.
 */
public class ActivityTuning extends ActivityTicking
{
    /**
     * The nation codes Value.populateCountry names, in its order.
     */
    static final int[] country_table = {0, 1, 2, 3, 4, 9};

    private ListView table_elements;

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
     * Opens key entry when a row asked for it, then refills the list: the texts at the addresses
     * expExcel lists, then every flag.
     */
    @Override
    void onTick()
    {
        if (ActivityAdvance.showKey)
            ActivityAdvance.showKeyEntry(this);

        Value.EditModelSimpleArrayList.clear();
        for (int txt = Value.firmware_date_20; txt < Value.static_pin_10; txt += 0x14)
            addListElement(txt);
        addListElement(Value.static_pin_10);
        for (int bit = Value.bit_start; bit < Value.bit_end; bit++)
            addListElement(bit);

        showList(table_elements, () -> new TableRowSimple(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_tuning, R.id.tuningContainer, R.id.tuning_title);

        table_elements = findViewById(R.id.tuning_elements);
        Button hrsButton = findViewById(R.id.hrsButton);
        hrsButton.setTypeface(Value.type);
        hrsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hrsButton.getTextSize() * settings.style.getSize() / 200.0f);

        findViewById(R.id.exit_button).setOnClickListener(v -> openActivity(ActivityPortrait.class));
        hrsButton.setOnClickListener(this::hrsButtonOnClick);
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
    public void onBackPressed() {
        openActivity(ActivityPortrait.class);
    }
}
