package com.talsatia.lightestandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;

/**
 * Advanced settings: every value with its unit in a TableRowAdvance list refreshed every 500 ms,
 * and key entry for the tapped address. Opening it turns on the hidden generator access.
 */
public class ActivityAdvance extends AppCompatActivity
{
    /**
     * Written by the TableRowSimple and TableRowAdvance taps; the showing screen's tick reads them.
     */
    static int mAddress = 0;
    static boolean showKey = false;

    private final String TAG = ActivityAdvance.class.getSimpleName();

    static public AppSettings settings = null;

    private boolean page_running = true;
    private int tx_enabler_count = 10;

    private TableRowAdvance tableRowAdapter;
    private ListView table_elements;

    /**
     * Asks for the new value of mAddress: a text is written as its bytes, a number as a float; an
     * entry that is not a number is refused and nothing is written.
     */
    static void showKeyEntry(Activity activity)
    {
        showKey = false;
        final int address = mAddress;
        final EditText input = new EditText(activity);
        input.setText(Value.getText(address).trim());
        new AlertDialog.Builder(activity)
                .setTitle(Value.getLabel(address))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString();
                    if (address < Value.float_start) {
                        Value.writeBytes(address, text.getBytes(StandardCharsets.UTF_8));
                    } else {
                        try {
                            Value.writeSetFloat(address, Float.parseFloat(text));
                        } catch (NumberFormatException e) {
                            Value.showMessage(activity.getString(R.string.invalid_number), activity);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void exitButtonOnClick(View view) {
        page_running = false;
        Intent newIntent = new Intent(ActivityAdvance.this, ActivityPortrait.class);
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    private void updateList()
    {
        Value.EditModelAdvanceArrayList.clear();
        for (int address = Value.float_start; address < Value.float_end; address += 4) {
            Value.EditModelAdvance editModelAdvance = new Value.EditModelAdvance();
            editModelAdvance.addressValue = address;
            editModelAdvance.TitleValue = Value.getLabel(address);
            editModelAdvance.editTextValue = Value.getText(address) + " " + Value.getUnit(address);
            Value.EditModelAdvanceArrayList.add(editModelAdvance);
        }

        if (tableRowAdapter == null) {
            tableRowAdapter = new TableRowAdvance(this);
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
        settings.bluetooth.setAdvance(true);

        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());

        setContentView(R.layout.activity_advance);

        table_elements = findViewById(R.id.advance_elements);
        TextView advance_title = findViewById(R.id.advance_title);

        Value.type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        advance_title.setTypeface(Value.type);

        float sizeText = (float) settings.style.getSize() / 200.0f;
        Value.sizeText = advance_title.getTextSize() * sizeText * 16f / 32f;
        advance_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, advance_title.getTextSize() * sizeText);

        findViewById(R.id.advanceContainer).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        Value.colorText = ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark);
        Value.colorTextLight = ContextCompat.getColor(this, R.color.colorText);
        Value.colorTextAlert = ContextCompat.getColor(this, R.color.colorTextAlert);
        Value.colorTransparent = ContextCompat.getColor(this, R.color.colorTransparent);
        Value.colorTextDark = ContextCompat.getColor(this, R.color.colorTextDark);
        advance_title.setTextColor(Value.colorText);

        findViewById(R.id.exit_button).setOnClickListener(this::exitButtonOnClick);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (page_running) {
                    if (showKey)
                        showKeyEntry(ActivityAdvance.this);
                    updateList();

                    if (++tx_enabler_count > 4) {
                        tx_enabler_count = 0;

                        Value.writeSetBit(4285, true);
                    }

                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        page_running = false;

                        Value.vibrate(ActivityAdvance.this);

                        Intent newIntent = new Intent(ActivityAdvance.this, ActivityConnection.class);

                        Log.d(TAG, "startActivity: " + newIntent);
                        ActivityAdvance.this.startActivity(newIntent);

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
