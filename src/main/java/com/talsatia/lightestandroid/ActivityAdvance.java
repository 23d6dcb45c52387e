package com.talsatia.lightestandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Advanced settings: every value with its unit in a TableRowAdvance list refreshed every tick, and
 * key entry for the tapped address. Opening it turns on the hidden generator access.
 */
public class ActivityAdvance extends ActivityTicking
{
    /**
     * Written by the TableRowSimple and TableRowAdvance taps; the showing screen's tick reads them.
     */
    static int mAddress = 0;
    static boolean showKey = false;

    private ListView table_elements;

    /**
     * Asks for the new value of mAddress: a text replaces the whole field (20 bytes, 10 from
     * dynamic_pin_10 on), padded with zero bytes or cut to it, in packets of at most 16 bytes; a
     * number is written as a float; an entry that is not a number is refused and nothing is written.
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
                        byte[] field = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), address < Value.dynamic_pin_10 ? 20 : 10);
                        for (int i = 0; i < field.length; i += 16)
                            Value.writeBytes(address + i, Arrays.copyOfRange(field, i, Math.min(i + 16, field.length)));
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

    /**
     * Opens key entry when a row asked for it, then refills the list with every value.
     */
    @Override
    void onTick()
    {
        if (showKey)
            showKeyEntry(this);

        Value.EditModelAdvanceArrayList.clear();
        for (int address = Value.float_start; address < Value.float_end; address += 4) {
            Value.EditModelAdvance editModelAdvance = new Value.EditModelAdvance();
            editModelAdvance.addressValue = address;
            editModelAdvance.TitleValue = Value.getLabel(address);
            editModelAdvance.editTextValue = Value.getText(address) + " " + Value.getUnit(address);
            Value.EditModelAdvanceArrayList.add(editModelAdvance);
        }

        showList(table_elements, () -> new TableRowAdvance(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_advance, R.id.advanceContainer, R.id.advance_title);
        settings.bluetooth.setAdvance(true);

        table_elements = findViewById(R.id.advance_elements);
        findViewById(R.id.exit_button).setOnClickListener(v -> openActivity(ActivityPortrait.class));
    }

    @Override
    public void onBackPressed() {
        openActivity(ActivityPortrait.class);
    }
}
