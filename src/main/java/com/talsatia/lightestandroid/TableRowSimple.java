/*
 * Builds list rows from the shared Value.EditModelSimpleArrayList, showing one of three sections
 * of a single row layout according to the row's address. Bit and float rows use the element
 * section: bit rows get an ON/OFF toggle written through Value.writeSetBit, and float rows get a
 * text button. String rows use a separate string section, and an address outside all three ranges
 * shows the export/import section. Tapping a string or float button stores the address in
 * ActivityAdvance.mAddress and sets ActivityAdvance.showKey. Each bit, string or float tap
 * highlights that row's title for 2.5 seconds.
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
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds only the Context, which getView uses to obtain the LayoutInflater.
 */
public class TableRowSimple extends BaseAdapter
{
    public static String TAG = ActivityPortrait.class.getSimpleName();
    private final Context context;
    TableRowSimple(Context context) {
        this.context = context;

    }
    @Override
    public int getViewTypeCount() {
        // One view type whatever the list's size: every branch sets the visibility of all three
        // sections and the views it shows, so a recycled view can serve any position.
        return 1;
    }
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getCount() {
        // Reads the static list on each call, so the row count follows whatever that list holds at
        // the time.
        return Value.EditModelSimpleArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return Value.EditModelSimpleArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            TableRowSimple.ViewHolder holder;
            // A row is inflated only when there is no view to recycle. The holder travels with the
            // view as its tag.
            if (convertView == null) {
                holder = new TableRowSimple.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent the attach flag has no effect, and the inflated root itself
                // is returned.
                convertView = inflater.inflate(R.layout.table_row_simple, null, true);
                convertView.setTag(holder);
            } else {
                holder = (TableRowSimple.ViewHolder) convertView.getTag();
            }

            // The three section containers are looked up on every bind because each branch below
            // sets the visibility of all three.
            holder.elementButtonLayout = convertView.findViewById(R.id.elementButtonLayout);
            holder.stringButtonLayout = convertView.findViewById(R.id.stringButtonLayout);
            holder.exportButtonLayout = convertView.findViewById(R.id.exportButtonLayout);

            // The checks run in order: bit first, then string, then float, with the export section
            // as the fallback. For example, an address equal to float_start fails the string
            // test's first clause and takes the float branch.
            final int address = Value.EditModelSimpleArrayList.get(position).addressValue;
            final String Title = Value.EditModelSimpleArrayList.get(position).TitleValue;
            if (address >= Value.bit_start) {
                // Bit address: tapping toggles its state
                holder.elementEditButton = convertView.findViewById(R.id.elementEditButton);
                // Only the widgets of the section being shown are looked up, so fields for the
                // other sections may still point at an earlier bind's views.
                holder.elementDescription = convertView.findViewById(R.id.elementDescription);
                holder.elementEditButton.setTypeface(Value.type);
                holder.elementDescription.setTypeface(Value.type);
                holder.elementEditButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.elementDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.elementDescription.setTextColor(Value.colorText);
                // The other two sections are hidden explicitly because a recycled row may have
                // shown them.
                holder.elementButtonLayout.setVisibility(View.VISIBLE);
                holder.stringButtonLayout.setVisibility(View.GONE);
                holder.exportButtonLayout.setVisibility(View.GONE);
                // The state is read once at bind time and the listener writes the inverse of this
                // captured value. The text changes only on the next bind.
                final boolean on_state = Value.getBit(address);
                holder.elementEditButton.setText(on_state ? "ON" : "OFF");
                holder.elementEditButton.setTextColor(Value.colorTextDark);
                holder.elementEditButton.setBackgroundColor(on_state ? Value.colorTextLight : Value.colorTextAlert);
                holder.elementDescription.setText(Title);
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
                // String range, from string_start inclusive to float_start exclusive, uses the
                // string section's own button and title rather than the element ones.
                holder.stringEditButton = convertView.findViewById(R.id.stringEditButton);
                holder.stringDescription = convertView.findViewById(R.id.stringDescription);
                holder.stringEditButton.setTypeface(Value.type);
                holder.stringDescription.setTypeface(Value.type);
                holder.stringEditButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.stringDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.stringDescription.setTextColor(Value.colorText);
                holder.elementButtonLayout.setVisibility(View.GONE);
                holder.stringButtonLayout.setVisibility(View.VISIBLE);
                holder.exportButtonLayout.setVisibility(View.GONE);
                holder.stringEditButton.setText(Value.EditModelSimpleArrayList.get(position).editTextValue);
                holder.stringEditButton.setTextColor(Value.colorText);
                holder.stringDescription.setText(Title);
                // The tap highlights the string section's title and hands the address to
                // ActivityAdvance. Nothing is written from here.
                holder.stringEditButton.setOnClickListener(v -> {
                    holder.stringDescription.setBackgroundColor(Value.colorTextAlert);
                    (new Handler()).postDelayed(() -> holder.stringDescription.setBackgroundColor(Value.colorTransparent), 2500);
                    ActivityAdvance.mAddress = address;
                    ActivityAdvance.showKey= true;
                });
            }
            else if (address >= Value.float_start && address < Value.float_end) {

                // Float range, from float_start inclusive to float_end exclusive, shares the
                // element section with bit rows.
                holder.elementEditButton = convertView.findViewById(R.id.elementEditButton);
                holder.elementDescription = convertView.findViewById(R.id.elementDescription);
                holder.elementEditButton.setTypeface(Value.type);
                holder.elementDescription.setTypeface(Value.type);
                holder.elementEditButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.elementDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.elementDescription.setTextColor(Value.colorText);
                holder.elementButtonLayout.setVisibility(View.VISIBLE);
                holder.stringButtonLayout.setVisibility(View.GONE);
                holder.exportButtonLayout.setVisibility(View.GONE);
                holder.elementEditButton.setText(Value.EditModelSimpleArrayList.get(position).editTextValue);
                // The text colour and transparent background are reset because a recycled bit row
                // leaves the dark text and ON/OFF colours on this button.
                holder.elementEditButton.setTextColor(Value.colorText);
                holder.elementEditButton.setBackgroundColor(Value.colorTransparent);
                holder.elementDescription.setText(Title);
                // Same hand-off as string rows, highlighting the element section's title instead.
                holder.elementEditButton.setOnClickListener(v -> {
                    holder.elementDescription.setBackgroundColor(Value.colorTextAlert);
                    (new Handler()).postDelayed(() -> holder.elementDescription.setBackgroundColor(Value.colorTransparent), 2500);
                    ActivityAdvance.mAddress = address;
                    ActivityAdvance.showKey= true;
                });
            }else {

                // Any other address, such as one below string_start, lands here. Only the
                // export/import section is shown and styled, and this adapter attaches no click
                // listeners to its buttons.
                holder.exportButton = convertView.findViewById(R.id.exportButton);
                holder.importButton = convertView.findViewById(R.id.importButton);
                holder.elementButtonLayout.setVisibility(View.GONE);
                holder.stringButtonLayout.setVisibility(View.GONE);
                holder.exportButtonLayout.setVisibility(View.VISIBLE);
                holder.exportButton.setTypeface(Value.type);
                holder.exportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
                holder.importButton.setTypeface(Value.type);
                holder.importButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Value.sizeText);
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
     * Shows msg as a short Toast in the given context.
     */
    private void showMessage(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Fields are filled per branch on each bind. Only the three containers are refreshed every
     * time.
     */
    private static class ViewHolder
    {
        Button elementEditButton, stringEditButton, importButton,exportButton;
        TextView elementDescription, stringDescription;
        TableRow elementButtonLayout, exportButtonLayout;
        LinearLayout stringButtonLayout;
    }
}
