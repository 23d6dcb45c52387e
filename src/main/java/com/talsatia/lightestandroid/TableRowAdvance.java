/*
 * Builds the rows of a list from the shared Value.EditModelAdvanceArrayList, each pairing a title
 * with a button whose behaviour depends on the range the row's address falls in. Bit addresses
 * show ON/OFF, and a tap writes the flipped bit through Value.writeSetBit. String and float
 * addresses show the entry's text, and a tap stores the address in ActivityAdvance.mAddress and
 * sets ActivityAdvance.showKey. Typeface, pixel text size and colours are read from static fields
 * of Value on every bind. Every tap highlights the title and clears the highlight 2.5 seconds
 * later.
 */
package com.talsatia.lightestandroid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Holds only the Context, which getView uses to obtain the LayoutInflater.
 */
public class TableRowAdvance extends BaseAdapter {
    public static String TAG = ActivityPortrait.class.getSimpleName();
    private final Context context;
    TableRowAdvance(Context context) {
        this.context = context;
    }
    @Override
    public int getViewTypeCount() {
        // One view type whatever the list's size: every bind of a value row sets its button and
        // title, so a recycled view can serve any position.
        return 1;
    }
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getCount() {
        // Reads the static list on each call, so this adapter keeps no copy of the data.
        return Value.EditModelAdvanceArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return Value.EditModelAdvanceArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A row is inflated only when there is no view to recycle, and the holder is stored as
            // its tag so that a recycled view hands the holder back.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent the attach flag has no effect, and the inflated root itself
                // is returned.
                convertView = inflater.inflate(R.layout.table_row_advance, null, true);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The address picks the branch below. The checks run in order, so an address at or
            // above bit_start is always treated as a bit.
            final int address = Value.EditModelAdvanceArrayList.get(position).addressValue;
            final String Title = Value.EditModelAdvanceArrayList.get(position).TitleValue;

            // Views are looked up again on every bind, so the holder points at this row's own
            // widgets even after recycling.
            holder.elementButtonLayout = convertView.findViewById(R.id.elementButtonLayout);
            holder.elementEditButton = convertView.findViewById(R.id.elementEditButton);
            holder.elementDescription = convertView.findViewById(R.id.elementDescription);
            holder.elementEditButton.setTypeface(Value.type);
            holder.elementDescription.setTypeface(Value.type);
            holder.elementEditButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            holder.elementDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            holder.elementDescription.setTextColor(Value.colorText);
            holder.elementDescription.setText(Title);

            if (address >= Value.bit_start) {
                // Bit address: tapping toggles its state
                holder.elementEditButton.setTextColor(Value.colorTextDark);
                // The state is read once at bind time and the listener writes the inverse of this
                // captured value. The button text itself changes only when the row is bound again.
                final boolean on_state = Value.getBit(address);
                holder.elementEditButton.setText(on_state ? "ON" : "OFF");
                holder.elementEditButton.setBackgroundColor(on_state ? Value.colorTextLight : Value.colorTextAlert);
                // A tap marks the title with the alert colour and darkens the button, then a
                // delayed task restores a transparent title background after 2500 ms.
                holder.elementEditButton.setOnClickListener(v -> {
                    holder.elementDescription.setBackgroundColor(Value.colorTextAlert);
                    holder.elementEditButton.setBackgroundColor(Value.colorTextDark);
                    (new Handler()).postDelayed(() -> holder.elementDescription.setBackgroundColor(Value.colorTransparent), 2500);
                    // These seven addresses use the two-argument writeSetBit, and every other bit
                    // address uses the four-argument form with 200 and 2.
                    if (address == Value.recording_data||address == Value.print_report||address == Value.print_settings||address == Value.write_to_flash||address == Value.write_to_eeprom||address == Value.restore_flash||address == Value.restore_default) {
                        Value.writeSetBit(address, !on_state);
                    }else
                    Value.writeSetBit(address, !on_state, 200, 2);
                });
            }
            else if (address < Value.float_start && address >= Value.string_start) {
                // String range, from string_start inclusive to float_start exclusive. The tap
                // writes nothing here and only hands the address over through ActivityAdvance's
                // static fields.
                holder.elementEditButton.setText(Value.EditModelAdvanceArrayList.get(position).editTextValue);
                holder.elementEditButton.setTextColor(Value.colorText);
                holder.elementEditButton.setBackgroundColor(Value.colorTransparent);
                holder.elementEditButton.setOnClickListener(v -> {
                    holder.elementDescription.setBackgroundColor(Value.colorTextAlert);
                    (new Handler()).postDelayed(() -> holder.elementDescription.setBackgroundColor(Value.colorTransparent), 2500);
                    ActivityAdvance.mAddress = address;
                    ActivityAdvance.showKey= true;
                });
            }
            else if (address >= Value.float_start && address < Value.float_end) {
                // Float range, from float_start inclusive to float_end exclusive. It is handled
                // the same way as the string range.
                holder.elementEditButton.setText(Value.EditModelAdvanceArrayList.get(position).editTextValue);
                holder.elementEditButton.setTextColor(Value.colorText);
                holder.elementEditButton.setBackgroundColor(Value.colorTransparent);
                holder.elementEditButton.setOnClickListener(v -> {
                    holder.elementDescription.setBackgroundColor(Value.colorTextAlert);
                    (new Handler()).postDelayed(() -> holder.elementDescription.setBackgroundColor(Value.colorTransparent), 2500);
                    ActivityAdvance.mAddress = address;
                    ActivityAdvance.showKey= true;
                });
            }

        }
        catch (Exception e) {
            // Any exception while binding is logged, and the view is returned as far as it was set
            // up.
            Log.e(TAG,e.toString());
        }
        return convertView;
    }

    /**
     * Holds the row's widgets, which the click lambdas reach through this object.
     */
    private static class ViewHolder {
        TableRow elementButtonLayout;
        Button elementEditButton;
        TextView elementDescription;
    }
}
