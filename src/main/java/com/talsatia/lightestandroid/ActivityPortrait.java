/*
 * Hub screen that every other screen returns to: each button but record opens its screen through
 * openActivity, which finishes this one, while the record button starts or stops the log workbook
 * by flipping Value.rec_state. Every inherited 500 ms tick first adds a log row while recording,
 * then runs the two ActivityFireBase calls. onCreate must call setContent first, because that
 * loads settings and Value.type, which the button styling reads.
 */
package com.talsatia.lightestandroid;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

/**
 * The hub: opens the other screens, records the log, and each tick uploads the snapshot and checks
 * the system while the device stays connected.
 */
public class ActivityPortrait extends ActivityTicking
{
    /**
     * Styled together in onCreate with the typeface and the stored size scale.
     */
    private static final int[] buttons = {R.id.statisticsButton, R.id.alertButton, R.id.updateButton,
            R.id.tuningButton, R.id.advanceButton, R.id.recordButton};

    /**
     * Starts the log workbook, or saves it and stops; each tick in between adds a row.
     */
    public void recordButtonOnClick(View view)
    {
        // The flag is read before it flips, so true means a workbook is open and closeLog ends it;
        // the flip afterwards keeps the button text in step.
        if (Value.rec_state)
            expExcel.closeLog(this);
        else
            expExcel.createExcel(expExcel.ExcelType.LOGS, this);
        Value.rec_state = !Value.rec_state;
        ((Button) findViewById(R.id.recordButton)).setText(Value.rec_state ? R.string.stop_record : R.string.record);
    }

    @Override
    void onTick()
    {
        // One row is added per tick, about every 500 ms, only while recording.
        if (Value.rec_state)
            expExcel.addLog(this);

        // These run on every tick whether or not a log is being recorded.
        ActivityFireBase.Firestore_init(this, false);
        ActivityFireBase.SystemCheckUp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_portrait, R.id.portraitContainer, R.id.portrait_title);

        // The stored size over 200 is the scale: 200 keeps the layout size, and 300 turns a 40 px
        // text into 60 px.
        float sizeText = (float) settings.style.getSize() / 200.0f;
        for (int id : buttons) {
            Button button = findViewById(id);
            button.setTypeface(Value.type);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * sizeText);
        }
        ((Button) findViewById(R.id.recordButton)).setText(Value.rec_state ? R.string.stop_record : R.string.record);

        findViewById(R.id.statisticsButton).setOnClickListener(v -> openActivity(ActivityStatistics.class));
        findViewById(R.id.alertButton).setOnClickListener(v -> openActivity(ActivityAlert.class));
        findViewById(R.id.updateButton).setOnClickListener(v -> openActivity(ActivityUpdate.class));
        findViewById(R.id.tuningButton).setOnClickListener(v -> openActivity(ActivityTuning.class));
        findViewById(R.id.advanceButton).setOnClickListener(v -> openActivity(ActivityAdvance.class));
        findViewById(R.id.recordButton).setOnClickListener(this::recordButtonOnClick);
    }
}
