/*
 * Turns each entry of Value.EditModelStatisticsArrayList into a list row with an optional title
 * and two value cells, Sx and Dx. Each cell reads its live value from Value by address. getView
 * inflates or reuses a row, styles it from Value's shared typeface, size and colour, and formats
 * each cell by the kind of address it holds. Tapping a value whose address can be reset vibrates,
 * asks for confirmation, then writes the reset values and sets the write_to_eeprom bit. The
 * adapter keeps no row data of its own, so every call reads the static list as it is at that
 * moment.
 */
package com.talsatia.lightestandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.Locale;

public class TableRowStatistics extends BaseAdapter {

    //region Variables
    public static String TAG = ActivityStatistics.class.getSimpleName();
    /**
     * Used to inflate rows, resolve string resources and build the reset AlertDialogs, which need
     * a context that can show a dialog.
     */
    private final Context context;
    private boolean todo_text_adjust = true;
    //endregion

    //region Constructors
    TableRowStatistics(Context context) {
        // let's save the parameters as variable for later acess
        this.context = context;
    }
    //endregion

    //region Adapter configure functions
    @Override
    public int getViewTypeCount() {
        // One view type whatever the list's size, which the list reads only when the adapter is
        // set: every bind sets each view of the row, so a recycled row can serve any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The single type, 0, stays below getViewTypeCount().
        return 0;
    }

    /**
     * Reads the shared static list's size on every call, so the row count follows whatever that
     * list holds when the list view asks.
     */
    public int getCount() {
        return Value.EditModelStatisticsArrayList.size();
    }

    /**
     * Returns the shared list's element itself; a position outside the list makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return Value.EditModelStatisticsArrayList.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart; BaseAdapter's default hasStableIds()
     * is false.
     */
    public long getItemId(int position) {
        return 0;
    }
    //endregion

    // truncates to one decimal place
    public float truncateOneDecimal(float f){
        // The int cast truncates toward zero: 3.47f gives 34.7, then 34, then 3.4f, and -3.47f
        // gives -3.4f. A float whose tenfold value is beyond int range saturates at
        // Integer.MAX_VALUE or MIN_VALUE before the division.
        return (int)(f*10) / 10.0f;
    }

    /**
     * Binds one row in two guarded stages. First it gets a view and its holder, and if that fails
     * it returns whatever convertView holds. Then it fills the title and both cells, and any
     * failure there leaves the row partly bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        try {
            // A new row gets a fresh holder stored as the view's tag, so later recycled calls can
            // take it back with getTag().
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.table_row_statistics, null, true);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return convertView;
        }

        try {

            // The holder's fields are looked up again on every bind, not only after inflation, so
            // the holder never saves the findViewById calls.
            viewHolder.elementLayout = convertView.findViewById(R.id.elementLayout);

            viewHolder.elementSxDescription = convertView.findViewById(R.id.elementSxDescription);
            viewHolder.elementDxDescription = convertView.findViewById(R.id.elementDxDescription);
            viewHolder.elementSxValue = convertView.findViewById(R.id.elementSxValue);
            viewHolder.elementDxValue = convertView.findViewById(R.id.elementDxValue);
            viewHolder.elementSxUnit = convertView.findViewById(R.id.elementSxUnit);
            viewHolder.elementDxUnit = convertView.findViewById(R.id.elementDxUnit);
            viewHolder.elementTitle = convertView.findViewById(R.id.elementTitle);
            viewHolder.elementTable = convertView.findViewById(R.id.elementTable);

            // Typeface, size and colour are set on every bind from Value's shared fields, so a
            // change there shows on rows as they are next bound.
            viewHolder.elementSxDescription.setTypeface(Value.type);
            viewHolder.elementDxDescription.setTypeface(Value.type);
            viewHolder.elementSxValue.setTypeface(Value.type);
            viewHolder.elementDxValue.setTypeface(Value.type);
            viewHolder.elementSxUnit.setTypeface(Value.type);
            viewHolder.elementDxUnit.setTypeface(Value.type);
            viewHolder.elementTitle.setTypeface(Value.type);

            viewHolder.elementSxDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            viewHolder.elementDxDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            // Sizes are raw pixels. With sizeText 20, the two values are drawn at 50 px, the title
            // at 30 px and the other texts at 20 px.
            viewHolder.elementSxValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText * 2.5f);
            viewHolder.elementDxValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText * 2.5f);
            viewHolder.elementSxUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            viewHolder.elementDxUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
            viewHolder.elementTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText * 1.5f);

            viewHolder.elementSxDescription.setTextColor(Value.colorText);
            viewHolder.elementDxDescription.setTextColor(Value.colorText);
            viewHolder.elementSxValue.setTextColor(Value.colorText);
            viewHolder.elementDxValue.setTextColor(Value.colorText);
            viewHolder.elementSxUnit.setTextColor(Value.colorText);
            viewHolder.elementDxUnit.setTextColor(Value.colorText);
            viewHolder.elementTitle.setTextColor(Value.colorText);

            // Both addresses are final because the click listeners and dialog callbacks below
            // capture them.
            final int addressSx = Value.EditModelStatisticsArrayList.get(position).addressSxValue;
            final int addressDx = Value.EditModelStatisticsArrayList.get(position).addressDxValue;

            String Title = Value.EditModelStatisticsArrayList.get(position).Title;
            // A null title hides the title view. Setting GONE here matters because a recycled row
            // may still show an earlier row's title.
            if (Title != null) {
                viewHolder.elementTitle.setVisibility(View.VISIBLE);
                viewHolder.elementTitle.setText(Title);
            } else {
                viewHolder.elementTitle.setVisibility(View.GONE);
            }

            //inizio sx
            if (addressSx >= Value.float_start && addressSx < Value.float_end) {
                viewHolder.elementSxDescription.setVisibility(View.VISIBLE);
                viewHolder.elementSxValue.setVisibility(View.VISIBLE);
                viewHolder.elementSxUnit.setVisibility(View.VISIBLE);

                String Label = Value.getLabel(addressSx);
                // Keeps the label's first word only. A label with no space, or one whose first
                // space is at index 0, is kept whole, so "avg speed" becomes "avg".
                if (Label.indexOf(' ') > 0) {
                    Label = Label.substring(0, Label.indexOf(' '));
                }

                // The three time addresses are read as whole seconds and shown in two fields
                // chosen by size. For example, 75 s gives 01:15 MIN:SEC, 7384 s gives min 123 and
                // hour 2, so 02:03 HOUR:MIN, and 400000 s gives hour 111, above 99, so 04:15
                // DAY:HOUR.
                if ((addressSx == Value.trip_second) || (addressSx == Value.tot_second) || (addressSx == Value.clock)) {
                    int sec = Value.getInt(addressSx);
                    int min = sec / 60;
                    int hour = min / 60;

                    if (hour > 99) {
                        //DAY:HOUR
                        int day = hour / 24;
                        viewHolder.elementSxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", day, hour % 24));
                        viewHolder.elementSxUnit.setText("DAY:HOUR");
                    } else if (min > 59) {
                        //HOUR:MIN
                        viewHolder.elementSxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, min % 60));
                        viewHolder.elementSxUnit.setText("HOUR:MIN");
                    } else {
                        //MIN:SEC
                        viewHolder.elementSxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", min, sec % 60));
                        viewHolder.elementSxUnit.setText("MIN:SEC");
                    }

                } else if (addressSx == Value.trip_km) {
                    // The stored trip_km is used as a mark on the tot_km count, and the shown trip
                    // is the difference: tot 1250.5 with mark 1200.0 shows 50.5.
                    viewHolder.elementSxValue.setText(context.getString(R.string.blank_f, (Value.getFloat(Value.tot_km)) - (Value.getFloat(addressSx))));
                    viewHolder.elementSxUnit.setText(Value.getUnit(addressSx));
                } else if ((addressSx == Value.rec_max_mosfet_temp) || (addressSx == Value.rec_max_motor_temp) || (addressSx == Value.rec_max_battery_temp)) {
                    // Shows the float divided by 1000 and truncated to int, labelled MIN: 25043
                    // shows 25. The Dx side shows the remainder of the same address instead.
                    viewHolder.elementSxValue.setText(context.getString(R.string.blank_d, (int) (Value.getFloat(addressSx) / 1000)));
                    viewHolder.elementSxUnit.setText(Value.getUnit(addressSx));
                    Label = "MIN";
                } else if ((addressSx == Value.rec_avg_motor_temp) || (addressSx == Value.motor_temp)) {
                    // These temperature addresses get a fixed label in place of the trimmed one.
                    Label = "motor";
                    viewHolder.elementSxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressSx)));
                    viewHolder.elementSxUnit.setText(Value.getUnit(addressSx));
                } else if ((addressSx == Value.rec_avg_mosfet_temp) || (addressSx == Value.mosfet_temp)) {
                    Label = "mosfet";
                    viewHolder.elementSxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressSx)));
                    viewHolder.elementSxUnit.setText(Value.getUnit(addressSx));
                } else {
                    // Every other address is shown as a float through the blank_f string resource,
                    // with its unit from Value.
                    viewHolder.elementSxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressSx)));
                    viewHolder.elementSxUnit.setText(Value.getUnit(addressSx));
                }

                viewHolder.elementSxDescription.setText(Label);

                // Label may be reassigned above, so a copy is needed for the lambda, which only
                // captures effectively final locals.
                String finalLabel = Label;
                // The listener is set on every bind and replaces the one a recycled row had, so a
                // tap always acts on this row's address.
                viewHolder.elementSxValue.setOnClickListener(v -> {
                    // Vibrates on every tap, including taps on values that cannot be reset.
                    Value.vibrate();
                    // Resettable addresses are those from avg_wheel_speed to max_power_out
                    // inclusive, plus trip_km and trip_second. Other taps do nothing beyond the
                    // vibration.
                    if (((addressSx >= Value.avg_wheel_speed) && (addressSx <= Value.max_power_out)) || ((addressSx == Value.trip_km) || (addressSx == Value.trip_second))) {
                        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.reset_info_title).setMessage(context.getString(R.string.reset_info, finalLabel)).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            if (addressSx == Value.trip_km) { //caso speciale
                                // Writing the current tot_km into the mark makes the shown
                                // difference zero, which is how a trip reset works without
                                // clearing tot_km.
                                Value.writeSetFloat(Value.trip_km, Value.getFloat(Value.tot_km), 200, 4);
                            } else if (addressSx == Value.trip_second) { //caso speciale
                                // trip_second is zeroed alone, with no companion address.
                                Value.writeSetFloat(addressSx, 0f, 200, 4, 1000);
                            } else {
                                Value.writeSetFloat(addressSx, 0f, 200, 4, 1000);
                                // Also zeroes the address at the same offset from cc_wheel_speed
                                // as addressSx sits from avg_wheel_speed, so avg_wheel_speed + 3
                                // also clears cc_wheel_speed + 3. This relies on both blocks
                                // listing their values in the same order.
                                Value.writeSetFloat((addressSx - Value.avg_wheel_speed) + Value.cc_wheel_speed, 0f, 200, 4, 1000);
                            }
                            // The write_to_eeprom bit is requested after the value writes in each
                            // branch.
                            Value.writeSetBit(Value.write_to_eeprom, true, 2000);
                        }).setNegativeButton(android.R.string.no, null).show();
                    }
                });
            } else {
                // Hiding all three views keeps a recycled row from showing an earlier Sx cell.
                viewHolder.elementSxDescription.setVisibility(View.GONE);
                viewHolder.elementSxValue.setVisibility(View.GONE);
                viewHolder.elementSxUnit.setVisibility(View.GONE);
            }
            //fine sx

            //inizio dx
            if (addressDx >= Value.float_start && addressDx < Value.float_end) {
                // The Dx cell mirrors the Sx cell. It differs in the rec_max temperature branch,
                // which uses its own reading and label, and in the reset callback, which also
                // logs.
                viewHolder.elementDxDescription.setVisibility(View.VISIBLE);
                viewHolder.elementDxValue.setVisibility(View.VISIBLE);
                viewHolder.elementDxUnit.setVisibility(View.VISIBLE);

                String Label = Value.getLabel(addressDx);
                if (Label.indexOf(' ') > 0) {
                    Label = Label.substring(0, Label.indexOf(' '));
                }

                if ((addressDx == Value.trip_second) || (addressDx == Value.tot_second) || (addressDx == Value.clock)) {
                    int sec = Value.getInt(addressDx);
                    int min = sec / 60;
                    int hour = min / 60;

                    if (hour > 99) {
                        //DAY:HOUR
                        int day = hour / 24;
                        viewHolder.elementDxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", day, hour % 24));
                        viewHolder.elementDxUnit.setText("DAY:HOUR");
                    } else if (min > 59) {
                        //HOUR:MIN
                        viewHolder.elementDxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, min % 60));
                        viewHolder.elementDxUnit.setText("HOUR:MIN");
                    } else {
                        //MIN:SEC
                        viewHolder.elementDxValue.setText(String.format(Locale.getDefault(), "%02d:%02d", min, sec % 60));
                        viewHolder.elementDxUnit.setText("MIN:SEC");
                    }

                } else if (addressDx == Value.trip_km) {
                    viewHolder.elementDxValue.setText(context.getString(R.string.blank_f, (Value.getFloat(Value.tot_km)) - (Value.getFloat(addressDx))));
                    viewHolder.elementDxUnit.setText(Value.getUnit(addressDx));
                } else if ((addressDx == Value.rec_max_mosfet_temp) || (addressDx == Value.rec_max_motor_temp) || (addressDx == Value.rec_max_battery_temp)) {
                    // Reads the address as int and keeps the remainder of its absolute value by
                    // 1000, labelled max. 25043 and -25043 both show 43.
                    Label = "max";
                    int min = (Math.abs(Value.getInt(addressDx)));
                    min -= 1000 * (min / 1000);
                    viewHolder.elementDxValue.setText(context.getString(R.string.blank_d, min));
                    viewHolder.elementDxUnit.setText(Value.getUnit(addressDx));
                } else if ((addressDx == Value.rec_avg_motor_temp) || (addressDx == Value.motor_temp)) {
                    Label = "motor";
                    viewHolder.elementDxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressDx)));
                    viewHolder.elementDxUnit.setText(Value.getUnit(addressDx));
                } else if ((addressDx == Value.rec_avg_mosfet_temp) || (addressDx == Value.mosfet_temp)) {
                    Label = "mosfet";
                    viewHolder.elementDxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressDx)));
                    viewHolder.elementDxUnit.setText(Value.getUnit(addressDx));
                } else {
                    viewHolder.elementDxValue.setText(context.getString(R.string.blank_f, Value.getFloat(addressDx)));
                    viewHolder.elementDxUnit.setText(Value.getUnit(addressDx));
                }

                // The possibly replaced label goes into the description, and finalLabel passes the
                // same text to the reset dialog message.
                viewHolder.elementDxDescription.setText(Label);

                String finalLabel = Label;
                viewHolder.elementDxValue.setOnClickListener(v -> {
                    Value.vibrate();
                    if (((addressDx >= Value.avg_wheel_speed) && (addressDx <= Value.max_power_out)) || ((addressDx == Value.trip_km) || (addressDx == Value.trip_second))) {
                        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.reset_info_title).setMessage(context.getString(R.string.reset_info, finalLabel)).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Logs the full, untrimmed label when the Dx reset is confirmed.
                            Log.d(TAG, Value.getLabel(addressDx) + " start reset");
                            if (addressDx == Value.trip_km) { //caso speciale
                                Value.writeSetFloat(Value.trip_km, Value.getFloat(Value.tot_km), 200, 4);
                            } else if (addressDx == Value.trip_second) { //caso speciale
                                Value.writeSetFloat(addressDx, 0f, 200, 4, 1000);
                            } else {
                                Value.writeSetFloat(addressDx, 0f, 200, 4, 1000);
                                // Uses the same offset rule as the Sx side, pairing this address
                                // with its counterpart from cc_wheel_speed.
                                Value.writeSetFloat((addressDx - Value.avg_wheel_speed) + Value.cc_wheel_speed, 0f, 200, 4, 1000);
                            }
                            Value.writeSetBit(Value.write_to_eeprom, true, 2000);
                        }).setNegativeButton(android.R.string.no, null).show();
                    }
                });
            } else {
                // Hiding here keeps a recycled row from showing an earlier Dx cell.
                viewHolder.elementDxDescription.setVisibility(View.GONE);
                viewHolder.elementDxValue.setVisibility(View.GONE);
                viewHolder.elementDxUnit.setVisibility(View.GONE);
            }
            //fine dx
        } catch (Exception ex) {
            // Any exception while binding is only logged. The row is still returned, possibly
            // showing a mix of new and recycled values.
            Log.e(TAG, ex.toString());
        }
        return convertView;
    }

    /**
     * Holds the row's views. It is attached once as the row's tag, and its fields are looked up
     * again on each bind.
     */
    private static class ViewHolder {
        LinearLayoutCompat elementLayout;
        TextView elementSxDescription, elementDxDescription, elementSxValue, elementDxValue, elementSxUnit, elementDxUnit, elementTitle;
        TableLayout elementTable;
    }
}
