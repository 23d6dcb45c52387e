/*
 * Builds QR codes that carry encrypted address/value commands, and behind a second code word
 * offers a Firestore export screen. Fifteen slot rows, each a type button, an address field and a
 * value field, are filled by hand or by typing a preset name into the custom field. The generate
 * button turns each filled slot into a short command and encrypts it with the current key and
 * motor id into 40 hex characters. The blocks are joined and drawn as a QR bitmap, which is shown,
 * saved as a PNG and can be shared as a JPEG. The key and key_ok fields, set by a date-based
 * unlock code, decide whether the image is marked as invalid. The list under the slots is rebuilt
 * from Value ranges whenever the category buttons or the search text change.
 */
package com.talsatia.lightestandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Single activity whose listeners, all wired in onCreate, share the slot view arrays, the unlock
 * state and lastBitmap; the Firestore callbacks also run back on the main thread.
 */
public class ActivityGenerator extends AppCompatActivity {

    /**
     * Chooses the set passed to requestPermissions: the three READ_MEDIA_* permissions from API 33
     * (TIRAMISU) up, the legacy write/read storage pair below it.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return storage_permissions_33;
        else return storage_permissions;
    }

    /**
     * Log tag used by every Log call here; it takes ActivityPortrait's simple name, so these lines
     * are logged under that class name.
     */
    public static String TAG = ActivityPortrait.class.getSimpleName();

    public static String[] storage_permissions_33 = {
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_AUDIO,
            android.Manifest.permission.READ_MEDIA_VIDEO
    };

    public static String[] storage_permissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Reports whether the storage-related permissions for the running API level are already
     * granted; it only reads the current grant state and never asks the user.
     */
    boolean isWriteExternalStorageEnabled() {

        boolean file = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 (M) permissions are granted at install time, so this reflects the
            // manifest and both the write and read checks must pass.
            file = ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 up, all three media read permissions must be granted; a single denied
            // one makes the result false.
            file = ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED));
        }
        else {
            // Between API 23 and 32 only the read permission is checked, not the write one.
            file = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
        }

        Log.d(TAG, "isWriteExternalStorageEnabled file " + file);

        return file;
    }

    /**
     * Warning dialog raised by the 1000W, 750W and 500W presets; show() does not block, so the
     * slots are filled while it is on screen, and OK only closes it.
     */
    void checkBattery() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("attento...")
                .setMessage("ricordati di controllare che non abbia una nostra batteria da 36V.\nIl cliente non può impostare la tensione a 36V ma minimo a 48V.\ninoltre nella nostra batteria si brucia il fusibile")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Reminder dialog raised only by the HT250 preset; like checkBattery it does not stop the slot
     * filling that follows.
     */
    void infoTorque() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("promemoria...")
                .setMessage("ricordati che il 250W con high torque non va 120Nm ma a 90Nm")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks for the permissions() set with request code 1; the answer comes back later, so a check
     * right after this call sees only permissions granted before.
     */
    void enableWriteStorageExternal() {
        Log.w(TAG, "Enabling Storage after OnClick Event");
        ActivityCompat.requestPermissions(this, permissions(), 1);
    }

    /**
     * Appends one line to the on-screen log by re-reading the current text and adding t plus a
     * newline; the export button empties the log before each run.
     */
    void addText(String t) {
        ((TextView)findViewById(R.id.log)).setText(((TextView)findViewById(R.id.log)).getText()+t+"\n");
    }

    /**
     * Firestore handle, null until database() succeeds; getCollection depends on it being set.
     */
    private FirebaseFirestore db;
    /**
     * Starts an asynchronous read of a whole Firestore collection and reports progress in the log;
     * the documents are processed only inside the completion callback.
     */
    void getCollection(String collection_name) {
        try {
            // Stored in a public static field, so the name of the last requested collection stays
            // readable after this call and across instances.
            lastCloudSource = collection_name;

            addText("Search for collection "+collection_name);

            // If Firebase init failed and db is still null, this throws; the outer catch then logs
            // the NOT FOUND or ERROR line.
            CollectionReference my_collection = db.collection(collection_name);

            addText("Waiting internet reply...");

            // The Task completion listener fires on both success and failure; on failure the
            // failure listener below fires as well, so both its lines can appear.
            my_collection.get().addOnCompleteListener(task -> {
                // Written before the success check, so "found" shows up even when the read failed.
                addText(collection_name+" -> found");
                if (task.isSuccessful()) {
                    // Number of documents returned; an empty or missing collection gives 0 and
                    // stops at the check below.
                    int documents_count = task.getResult().size();
                    Log.d(TAG, "Firebase - number of logs: " + documents_count);
                    addText(collection_name + " have " + documents_count + " Logs");
                    if (documents_count < 1) {
                        addText("NOTING TO SAVE!!\nEND");
                        return;
                    }
                    //extract data from collection and save to excel file
                    Map<String, Object>[] data = new HashMap[documents_count];
                    // The same result object is read again to get the ordered document list; data
                    // holds exactly documents_count slots, one per document.
                    QuerySnapshot querySnapshot = task.getResult();
                    List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                    // Copies each document's field map by index so the array keeps the query's
                    // order.
                    for (int i = 0; i < documents.size(); i++) {
                        Log.d(TAG, "Firebase - " + i + ".Document \"" + documents.get(i).getId() + "\"");
                        data[i] = documents.get(i).getData();
                    }

                    Log.d(TAG, "Excel - wait please...");
                    // Rough estimate of 0.3 seconds per document, truncated by the int cast; 25
                    // documents give 7.5, shown as 7 sec.
                    addText("Excel - wait please...\nwill take about " + ((int) (0.3F * (float) documents_count)) + "sec...");

                    // Hands the collected maps to expExcel with the CLOUD type and this activity
                    // as context; the work after this point is done by that class.
                    expExcel.createExcel(expExcel.ExcelType.CLOUD,this,data);
                }
                else
                    Log.w(TAG, "Firebase - Error getting documents.", task.getException());
            }).addOnFailureListener(error -> {
                // Failure path: only the log and Logcat are updated; the completion listener above
                // has already handled its own branch.
                addText(collection_name+" -> error");
                Log.e(TAG, "Firebase - Failed to get documents: " + error.getMessage());
            });
        }
        catch(Exception e) {
            // Catches only exceptions raised while setting up the request, not errors that arrive
            // later in the callbacks.
            addText(collection_name+" -> NOT FOUND or ERROR!");
            e.printStackTrace();
        }
    }

    /**
     * Initialises Firebase and the Firestore instance, then always goes on to read the named
     * collection, even if initialisation threw.
     */
    void database(String collection_name) {
        addText("EXPORTING "+collection_name+"...");
        //Setup Database
        try {
            Log.d(TAG, "Firebase - try to init database");
            // Must run before FirebaseFirestore.getInstance() so a default FirebaseApp exists for
            // this context.
            FirebaseApp.initializeApp(this);
            // Access Cloud Firestore instance from your Activity
            db = FirebaseFirestore.getInstance();
            addText("Firebase init successfully!");
        }
        catch(Exception e) {
            Log.w(TAG, "Firebase - ERROR");
            e.printStackTrace();
            addText("Error while Firebase init!");
        }

        // Called outside the try, so after a failed init the read still runs, using db from an
        // earlier run or null.
        getCollection(collection_name);
    }

    /**
     * Collection name of the last export request; an empty string until getCollection runs.
     */
    public static String lastCloudSource = "";

    /**
     * Slot editor area, visible at start.
     */
    ConstraintLayout beb_container;
    /**
     * Export area, hidden until the FIRE code word is typed into the custom field.
     */
    ConstraintLayout fire_container;

    /**
     * Key copied into key once the BEB unlock code has been entered.
     */
    final String okkey = "YOUR_SECRET_KEY_HERE";
    /**
     * Key used while locked; QR codes encrypted with it also carry the red invalid-code marks.
     */
    final String failkey = "FragolaAmaraDolcetre";
    /**
     * Current key passed to encrypt; only the first 18 characters are used and shorter keys are
     * padded with spaces.
     */
    char[] key = failkey.toCharArray();
    /**
     * True after the BEB code; controls both which key is used and whether invalid-code marks are
     * drawn.
     */
    boolean key_ok = false;
    /**
     * Category shown in the helper list, 0 for the bit range and 2 for the float range, kept so
     * the search watcher can rebuild the same category.
     */
    int list_type = 0;
    /**
     * Last QR bitmap rendered by encodeAsBitmap; shareImage does nothing while it is null.
     */
    Bitmap lastBitmap = null;

    /**
     * Wires every view and listener and puts the screen into its locked first state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first so the activity is ready for setContentView.
        super.onCreate(savedInstanceState);
        // Each creation, including a recreation, starts locked and uses failkey.
        Log.d(TAG, "onCreate");

        // Relocks on each creation because key_ok and key are not saved across instances.
        key_ok = false;
        key = failkey.toCharArray();

        // Must run before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_generator);

        // Editor shown and export area hidden; the FIRE code word swaps these two.
        beb_container = findViewById(R.id.beb_container);
        fire_container = findViewById(R.id.fire_container);
        beb_container.setVisibility(View.VISIBLE);
        fire_container.setVisibility(View.GONE);

        // Slot i in the layout (1 to 15) maps to array index i-1; preset filling and generate both
        // rely on this order.
        type_btn[0] = findViewById(R.id.type_btn1);
        type_btn[1] = findViewById(R.id.type_btn2);
        type_btn[2] = findViewById(R.id.type_btn3);
        type_btn[3] = findViewById(R.id.type_btn4);
        type_btn[4] = findViewById(R.id.type_btn5);
        type_btn[5] = findViewById(R.id.type_btn6);
        type_btn[6] = findViewById(R.id.type_btn7);
        type_btn[7] = findViewById(R.id.type_btn8);
        type_btn[8] = findViewById(R.id.type_btn9);
        type_btn[9] = findViewById(R.id.type_btn10);
        type_btn[10] = findViewById(R.id.type_btn11);
        type_btn[11] = findViewById(R.id.type_btn12);
        type_btn[12] = findViewById(R.id.type_btn13);
        type_btn[13] = findViewById(R.id.type_btn14);
        type_btn[14] = findViewById(R.id.type_btn15);

        // Value fields, with the same slot index order as type_btn.
        val_input[0] = findViewById(R.id.val_input1);
        val_input[1] = findViewById(R.id.val_input2);
        val_input[2] = findViewById(R.id.val_input3);
        val_input[3] = findViewById(R.id.val_input4);
        val_input[4] = findViewById(R.id.val_input5);
        val_input[5] = findViewById(R.id.val_input6);
        val_input[6] = findViewById(R.id.val_input7);
        val_input[7] = findViewById(R.id.val_input8);
        val_input[8] = findViewById(R.id.val_input9);
        val_input[9] = findViewById(R.id.val_input10);
        val_input[10] = findViewById(R.id.val_input11);
        val_input[11] = findViewById(R.id.val_input12);
        val_input[12] = findViewById(R.id.val_input13);
        val_input[13] = findViewById(R.id.val_input14);
        val_input[14] = findViewById(R.id.val_input15);

        // Address fields, with the same slot index order as type_btn.
        adr_input[0] = findViewById(R.id.adr_input1);
        adr_input[1] = findViewById(R.id.adr_input2);
        adr_input[2] = findViewById(R.id.adr_input3);
        adr_input[3] = findViewById(R.id.adr_input4);
        adr_input[4] = findViewById(R.id.adr_input5);
        adr_input[5] = findViewById(R.id.adr_input6);
        adr_input[6] = findViewById(R.id.adr_input7);
        adr_input[7] = findViewById(R.id.adr_input8);
        adr_input[8] = findViewById(R.id.adr_input9);
        adr_input[9] = findViewById(R.id.adr_input10);
        adr_input[10] = findViewById(R.id.adr_input11);
        adr_input[11] = findViewById(R.id.adr_input12);
        adr_input[12] = findViewById(R.id.adr_input13);
        adr_input[13] = findViewById(R.id.adr_input14);
        adr_input[14] = findViewById(R.id.adr_input15);

        // Temporary handler; the later setOnClickListener on the same view replaces it with
        // shareImage.
        findViewById(R.id.qr).setOnClickListener((View view) ->
                findViewById(R.id.qr).setVisibility(View.GONE));

        // Tapping the custom field empties it; the empty text makes the preset watcher return
        // without touching the slots.
        findViewById(R.id.custom).setOnClickListener((View view) ->
                ((EditText)findViewById(R.id.custom)).setText(""));

        // Switches the helper list to category 0 and highlights this button; clearing the search
        // first means the whole category is listed.
        findViewById(R.id.flag_btn).setOnClickListener((View view) -> {
            ((EditText)findViewById(R.id.search)).setText("");
            // Saved so later search edits rebuild the same category.
            list_type = 0;
            // Rebuilds the list; the search was just cleared, so no filtering is applied.
            populate_list(0);
            ((Button)findViewById(R.id.flag_btn)).setTextColor(getResources().getColor(R.color.colorTextAlert));
            ((Button)findViewById(R.id.generate_btn)).setTextColor(getResources().getColor(R.color.colorText));
            ((Button)findViewById(R.id.num_btn)).setTextColor(getResources().getColor(R.color.colorText));
        });

        ((EditText)findViewById(R.id.custom)).addTextChangedListener(new TextWatcher() {
            // Not needed; the slots are filled only once the edit is complete.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Not needed; the code words are checked by the second watcher instead.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Preset filler: runs after every edit of the custom field and rewrites all fifteen
            // slots from the typed name.
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than s; both hold the same content at this point.
                String msg = ((EditText)findViewById(R.id.custom)).getText().toString();
                // An empty field leaves the slots as they are, so clearing the field keeps the
                // last preset.
                if(msg.length() < 1) return;
                // Any non-empty text, even a partial or unknown name, first resets every slot to
                // an empty FLAG; typing a preset name therefore wipes the slots until the full
                // name matches.
                for(int i=0;i<15;i++) {
                    type_btn[i].setText("FLAG");
                    adr_input[i].setText("");
                    val_input[i].setText("");
                }
                // Shared slot cursor; each branch below either resets it to 0 or relies on it
                // still being 0.
                int x = 0;
                // Names are compared ignoring case, so "space" and "SPACE" both match.
                if(msg.equalsIgnoreCase("SPACE")) {
                    // Fills slots 1 to 3 with CHAR entries and leaves slot 0 empty, so generate
                    // skips it.
                    for(x = 1;x < 4;x++) {
                        type_btn[x].setText("CHAR");
                        val_input[x].setText(" ");
                        // Address is slot index plus 106, so slots 1, 2 and 3 get 107, 108 and
                        // 109.
                        adr_input[x].setText(""+(x+106));
                    }
                }
                else if(msg.equalsIgnoreCase("SUPER1")) {
                    // All fifteen slots become FLAG with value 1; the addresses are then written
                    // in slot order.
                    for(x = 0;x < 15;x++) {
                        type_btn[x].setText("FLAG");
                        val_input[x].setText("1");
                    }
                    // Cursor restarted so the addresses below go to slots 0 to 14.
                    x = 0;
                    adr_input[x++].setText("41");
                    adr_input[x++].setText("47");
                    adr_input[x++].setText("163");
                    adr_input[x++].setText("164");
                    adr_input[x++].setText("169");
                    adr_input[x++].setText("170");
                    adr_input[x++].setText("171");
                    adr_input[x++].setText("173");
                    adr_input[x++].setText("174");
                    adr_input[x++].setText("175");
                    adr_input[x++].setText("177");
                    adr_input[x++].setText("178");
                    adr_input[x++].setText("179");
                    adr_input[x++].setText("194");
                    adr_input[x++].setText("196");
                }
                else if(msg.equalsIgnoreCase("SUPER2")) {
                    // Same pattern as SUPER1 with a different set of fifteen addresses.
                    for(x = 0;x < 15;x++) {
                        type_btn[x].setText("FLAG");
                        val_input[x].setText("1");
                    }
                    // Cursor restarted for the fifteen addresses that follow.
                    x = 0;
                    adr_input[x++].setText("197");
                    adr_input[x++].setText("198");
                    adr_input[x++].setText("199");
                    adr_input[x++].setText("200");
                    adr_input[x++].setText("201");
                    adr_input[x++].setText("202");
                    adr_input[x++].setText("204");
                    adr_input[x++].setText("207");
                    adr_input[x++].setText("208");
                    adr_input[x++].setText("209");
                    adr_input[x++].setText("211");
                    adr_input[x++].setText("212");
                    adr_input[x++].setText("215");
                    adr_input[x++].setText("216");
                    adr_input[x++].setText("217");
                }
                else if(msg.equalsIgnoreCase("SUPER3")) {
                    // Values 1 are set on all fifteen slots, but only thirteen addresses follow,
                    // so slots 13 and 14 have no address and generate skips them.
                    for(x = 0;x < 15;x++) {
                        type_btn[x].setText("FLAG");
                        val_input[x].setText("1");
                    }
                    // Cursor restarted for the thirteen addresses that follow.
                    x = 0;
                    adr_input[x++].setText("218");
                    adr_input[x++].setText("222");
                    adr_input[x++].setText("143");
                    adr_input[x++].setText("148");
                    adr_input[x++].setText("149");
                    adr_input[x++].setText("150");
                    adr_input[x++].setText("152");
                    adr_input[x++].setText("153");
                    adr_input[x++].setText("154");
                    adr_input[x++].setText("156");
                    adr_input[x++].setText("157");
                    adr_input[x++].setText("158");
                    adr_input[x++].setText("236");
                    // x is 13 after the last post-increment, so x-1 targets slot 12 and sets its
                    // value to 0.
                    val_input[x-1].setText("0");
                }
                else if(msg.equalsIgnoreCase("1000W")) {
                    // Shows the battery warning first, then fills ten NUM slots, 0 to 9; slots 10
                    // to 14 stay empty.
                    checkBattery();
                    // Each entry sets type, address and value on slot x, then moves the cursor on.
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("142");
                    val_input[x].setText("1000");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("253");
                    val_input[x].setText("45");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("141");
                    val_input[x].setText("1513");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("254");
                    val_input[x].setText("45");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("255");
                    val_input[x].setText("45");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("256");
                    val_input[x].setText("45");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("406");
                    val_input[x].setText("1200");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("407");
                    val_input[x].setText("1200");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("393");
                    val_input[x].setText("1200");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("394");
                    // Last entry, slot 9; the cursor is not moved on afterwards.
                    val_input[x].setText("0");
                }
                else if(msg.equalsIgnoreCase("750W")) {
                    // Same ten addresses as 1000W with different values; the battery warning is
                    // shown first.
                    checkBattery();
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("142");
                    val_input[x].setText("750");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("253");
                    val_input[x].setText("32");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("141");
                    val_input[x].setText("1513");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("254");
                    val_input[x].setText("32");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("255");
                    val_input[x].setText("32");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("256");
                    val_input[x].setText("32");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("406");
                    val_input[x].setText("1000");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("407");
                    val_input[x].setText("1000");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("393");
                    val_input[x].setText("1000");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("394");
                    val_input[x].setText("0");
                }
                else if(msg.equalsIgnoreCase("500W")) {
                    // Ten NUM slots; here address 141 comes before 253, unlike the 1000W and 750W
                    // lists.
                    checkBattery();
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("142");
                    val_input[x].setText("500");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("141");
                    val_input[x].setText("1513");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("253");
                    val_input[x].setText("20");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("254");
                    val_input[x].setText("25");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("255");
                    val_input[x].setText("25");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("256");
                    val_input[x].setText("20");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("406");
                    val_input[x].setText("800");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("407");
                    val_input[x].setText("800");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("393");
                    val_input[x].setText("800");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("394");
                    val_input[x].setText("0");
                }
                else if(msg.equalsIgnoreCase("250W")) {
                    // Ten NUM slots with no warning dialog.
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("142");
                    val_input[x].setText("250");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("253");
                    val_input[x].setText("6");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("141");
                    val_input[x].setText("1510");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("254");
                    val_input[x].setText("25");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("255");
                    val_input[x].setText("25");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("256");
                    val_input[x].setText("6");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("406");
                    val_input[x].setText("600");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("407");
                    val_input[x].setText("600");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("393");
                    val_input[x].setText("600");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("394");
                    val_input[x].setText("0");
                }
                else if(msg.equalsIgnoreCase("HT250")) {
                    // Four NUM slots, 0 to 3, after the torque reminder dialog.
                    infoTorque();
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("405");
                    val_input[x].setText("90");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("412");
                    val_input[x].setText("26");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("392");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("399");
                    val_input[x].setText("26");
                }
                else if(msg.equalsIgnoreCase("HT500")) {
                    // Same four addresses as HT250 with different values and no dialog.
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("405");
                    val_input[x].setText("120");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("412");
                    val_input[x].setText("30");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("392");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("399");
                    val_input[x].setText("26");
                }
                else if(msg.equalsIgnoreCase("HT71")) {
                    // Same four addresses as HT500; only the value for address 399 differs.
                    x = 0;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("405");
                    val_input[x].setText("120");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("412");
                    val_input[x].setText("30");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("392");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("399");
                    val_input[x].setText("30");
                }
                else if(msg.equalsIgnoreCase("PASIN1")) {
                    // Twelve FLAG slots followed by two NUM slots, fourteen in total; slot 14
                    // stays empty.
                    x = 0;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("45");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("46");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("238");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("239");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("56");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("57");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("58");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("61");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("38");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("277");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("278");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("192");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("270");
                    val_input[x].setText("50");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("271");
                    val_input[x].setText("50");
                    // The cursor ends at 14 and is not used again.
                    x++;
                }
                else if(msg.equalsIgnoreCase("PASIN2")) {
                    // No reset is needed: only one branch runs per edit, so x is still 0 from its
                    // declaration and the four NUM entries land in slots 0 to 3.
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("259");
                    val_input[x].setText("8");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("267");
                    val_input[x].setText("10");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("268");
                    val_input[x].setText("200");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("269");
                    val_input[x].setText("65");
                }
                else if(msg.equalsIgnoreCase("PASOUT1")) {
                    // Fourteen slots like PASIN1, with the same flag addresses mostly set to the
                    // opposite values and 37 in place of 38.
                    x = 0;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("45");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("46");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("238");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("239");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("56");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("57");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("58");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("277");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("278");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("61");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("37");
                    val_input[x].setText("1");
                    x++;
                    type_btn[x].setText("FLAG");
                    adr_input[x].setText("192");
                    val_input[x].setText("0");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("270");
                    val_input[x].setText("5");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("271");
                    val_input[x].setText("0");
                    x++;
                }
                else if(msg.equalsIgnoreCase("PASOUT2")) {
                    // x is still 0 here, so the five NUM entries land in slots 0 to 4.
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("259");
                    val_input[x].setText("12");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("267");
                    val_input[x].setText("20");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("268");
                    val_input[x].setText("10");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("269");
                    val_input[x].setText("10");
                    x++;
                    type_btn[x].setText("NUM");
                    adr_input[x].setText("510");
                    val_input[x].setText("3000");
                }
            }
        });
        // Shows or hides the first block of extra slot rows; each tap flips its visibility.
        findViewById(R.id.type_btn_add).setOnClickListener((View view) -> findViewById(R.id.more1).setVisibility((findViewById(R.id.more1).getVisibility() == View.VISIBLE) ?View.GONE:View.VISIBLE));
        // Same toggle for the second block of extra slot rows.
        findViewById(R.id.type_btn_add2).setOnClickListener((View view) -> findViewById(R.id.more2).setVisibility((findViewById(R.id.more2).getVisibility() == View.VISIBLE) ?View.GONE:View.VISIBLE));

        // Export flow: clears the log, asks for storage permissions and, if they are already held,
        // offers the collection choice.
        findViewById(R.id.export_btn).setOnClickListener(v -> {
            ((TextView)findViewById(R.id.log)).setText("");
            addText("Check permission...");
            // The request is asynchronous, so on a first run the check below is usually still
            // false and the user must tap again after granting.
            enableWriteStorageExternal();
            // The chooser dialog opens only when the check says all required permissions are
            // granted.
            if (isWriteExternalStorageEnabled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Seleziona il database");

                // Display labels; the switch below maps each position to the same string used as
                // the collection name.
                CharSequence[] options = new CharSequence[] {
                        "Lightest 16P",
                        "Lightest 12P",
                        "Easy",
                        "Best",
                        "Alert"
                };

                // Each choice exports one collection through database(), which also initialises
                // Firebase.
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Setup Database
                        switch(which) {
                            // Position 0 to 4 follows the options array order; any other value
                            // exports nothing.
                            case 0:
                                database("Lightest 16P");
                                break;
                            case 1:
                                database("Lightest 12P");
                                break;
                            case 2:
                                database("Easy");
                                break;
                            case 3:
                                database("Best");
                                break;
                            case 4:
                                database("Alert");
                                break;
                        }

                        // Closes the chooser while the Firestore read goes on in the background.
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }

        });

        // Ends the whole app process immediately instead of finishing the activity.
        findViewById(R.id.exit_btn).setOnClickListener(v -> {
            addText("EXIT...");
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        ((EditText)findViewById(R.id.custom)).addTextChangedListener(new TextWatcher() {
            // Code word watcher: on each edit of the custom field it looks for the unlock word and
            // the export word, both built from today's date.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Defensive early exit; the checks below need text of at least two characters.
                if(s == null) return;
                // Empty and one-character texts never match a code word.
                if(s.length() <= 1) return;
                Date date = new Date();
                // Month and day as four digits, so each code word is a fixed prefix followed by
                // MMdd and is valid only for that calendar day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd", Locale.getDefault());
                // Runs in onTextChanged, before the preset watcher's afterTextChanged for the same
                // edit, so the key is switched before the slots are reset.
                if(s.toString().equals("BEB"+dateFormat.format(date))) {
                    // Puts the unlock key in place and marks the session unlocked for generate and
                    // encodeAsBitmap.
                    key = okkey.toCharArray();
                    key_ok = true;
                    ((EditText)findViewById(R.id.custom)).setText("READY!");
                    // Clears the confirmation text after 2000 ms; that change goes back through
                    // both watchers, where empty text is ignored.
                    new Handler().postDelayed(() -> ((EditText)findViewById(R.id.custom)).setText(""), 2000);
                }
                // The export code word swaps the editor area for the export area.
                if(s.toString().equals("FIRE"+dateFormat.format(date))) {
                    ((EditText)findViewById(R.id.custom)).setText("");
                    // Editor hidden, export area shown; nothing shown here switches them back.
                    beb_container.setVisibility(View.GONE);
                    // The export area, with the export and exit buttons, becomes visible.
                    fire_container.setVisibility(View.VISIBLE);
                    // Hides the keyboard for the export area.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // getCurrentFocus() can be null; the resulting exception is swallowed and
                        // the keyboard simply stays.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    catch(Exception e){}
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Generate button, with two states: a tap labelled CLEAR hides the QR image, otherwise it
        // builds and shows a new one.
        findViewById(R.id.generate_btn).setOnClickListener((View view) -> {
            // Reloads the unlock key from okkey so the encryption uses it while key_ok is true.
            if(key_ok)key = okkey.toCharArray();//refresh key
            // The button label holds the state: GENERATE to build, CLEAR to hide.
            Button btn = findViewById(R.id.generate_btn);
            if(btn.getText() == "CLEAR") {
                btn.setText("GENERATE");
                findViewById(R.id.qr).setVisibility(View.GONE);
            }
            else {
                // Label flipped before generating; if generation stops early, the next tap still
                // only hides the image.
                btn.setText("CLEAR");
                ((EditText)findViewById(R.id.search)).setText("");
                // Motor id text; it must be non-empty and is parsed as an int further down.
                String id = ((EditText)findViewById(R.id.id_input)).getText().toString();
                // Snapshot of all fifteen slots as strings, index-aligned with the view arrays.
                String [] adr = new String[15];
                String [] val = new String[15];
                String [] typ = new String[15];
                // Reads every slot, including empty ones, which generateQR skips later.
                for (int slot = 0; slot < 15; slot++) {
                    adr[slot] = adr_input[slot].getText().toString();
                    val[slot] = val_input[slot].getText().toString();
                    typ[slot] = type_btn[slot].getText().toString();
                }
                // Free text from the custom field; anything left here after the preset names are
                // blanked is encrypted directly.
                String cmd = ((EditText)findViewById(R.id.custom)).getText().toString();
                // Preset names only fill the slots, so they are blanked here and the slot contents
                // get encoded instead of the name.
                if(cmd.equalsIgnoreCase("SUPER1")) cmd = "";
                if(cmd.equalsIgnoreCase("SUPER2")) cmd = "";
                if(cmd.equalsIgnoreCase("SUPER3")) cmd = "";
                if(cmd.equalsIgnoreCase("1000W")) cmd = "";
                if(cmd.equalsIgnoreCase("750W")) cmd = "";
                if(cmd.equalsIgnoreCase("500W")) cmd = "";
                if(cmd.equalsIgnoreCase("250W")) cmd = "";
                if(cmd.equalsIgnoreCase("HT250")) cmd = "";
                if(cmd.equalsIgnoreCase("HT500")) cmd = "";
                if(cmd.equalsIgnoreCase("HT71")) cmd = "";
                if(cmd.equalsIgnoreCase("PASIN1")) cmd = "";
                if(cmd.equalsIgnoreCase("PASIN2")) cmd = "";
                if(cmd.equalsIgnoreCase("PASOUT1")) cmd = "";
                if(cmd.equalsIgnoreCase("PASOUT2")) cmd = "";
                if(cmd.equalsIgnoreCase("SPACE")) cmd = "";
                // Nothing is generated without an id; a toast reports it instead.
                if(!id.isEmpty()) {
                    Log.d(TAG, "CHECK PERMISSION...");
                    // Same asynchronous permission pattern as export: the check below sees only
                    // permissions already granted.
                    enableWriteStorageExternal();
                    // Generating also writes the PNG file, so nothing is built without the grant.
                    if (isWriteExternalStorageEnabled())
                    {
                        // Either path renders, shows and saves a QR code through encodeAsBitmap.
                        Log.d(TAG, "generating...");
                        // Covers both the free-text path and the slot path.
                        try {
                            // Custom text of two or more characters, such as a prompt still shown
                            // in the field, is encrypted as one 40-character block and the slots
                            // are ignored.
                            if(cmd.length() > 1) {
                                // Single 40-character block for the free text.
                                char[] output = new char[40];
                                Log.d(TAG, "cmd: " + cmd + " id: " + id);
                                // A non-numeric id throws NumberFormatException, which is not one
                                // of the exceptions caught here.
                                char[] out = encrypt(cmd.toCharArray(), key, Integer.parseInt(id));
                                // encrypt returns exactly 40 characters, so this copies the whole
                                // block.
                                System.arraycopy(out, 0, output, 0, 40);
                                // Renders the single block as the QR content.
                                encodeAsBitmap(String.valueOf(output));
                            }
                            else
                                generateQR(adr,val,typ,Integer.parseInt(id));
                        } catch (IOException | WriterException e) {
                            // QR and file errors are rethrown unchecked and leave the click
                            // handler.
                            throw new RuntimeException(e);
                        }
                        // Logged once either path returns.
                        Log.d(TAG, "... end generating");
                    }
                } else{
                    // Shown when the id field is empty; the label has already changed to CLEAR.
                    Toast.makeText(this, "ID MISSING!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Switches the helper list to category 2, the float range, and highlights this button.
        findViewById(R.id.num_btn).setOnClickListener((View view) -> {
            ((EditText)findViewById(R.id.search)).setText("");
            // Saved for the search watcher.
            list_type = 2;
            // Rebuilds the list for the float range.
            populate_list(2);
            ((Button)findViewById(R.id.flag_btn)).setTextColor(getResources().getColor(R.color.colorText));
            ((Button)findViewById(R.id.generate_btn)).setTextColor(getResources().getColor(R.color.colorText));
            ((Button)findViewById(R.id.num_btn)).setTextColor(getResources().getColor(R.color.colorTextAlert));
        });

        ((EditText)findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            // Not needed; filtering waits for the finished edit.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Not needed for the same reason.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Every edit of the search field rebuilds the current category with the new filter.
            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds with the saved category, so a search stays within flags or numbers.
                populate_list(list_type);
            }
        });
        // Each slot's type button cycles its own label through switch_type.
        for (int i=0;i<15;i++)
            type_btn[i].setOnClickListener(view -> switch_type((Button)view));

        // Replaces the hide-on-tap listener set earlier, so tapping the QR image shares it.
        findViewById(R.id.qr).setOnClickListener((View view) -> shareImage());

        //setup first state
        findViewById(R.id.qr).setVisibility(View.GONE);
        // Extra slot rows start collapsed; the add buttons toggle them.
        findViewById(R.id.more1).setVisibility(View.GONE);
        // Second block collapsed as well.
        findViewById(R.id.more2).setVisibility(View.GONE);

        // key_ok was just reset to false, so the prompt is always written on creation; setting it
        // also runs both watchers, and the preset watcher resets all slots to empty FLAG entries.
        if(!key_ok || key != okkey.toCharArray()) {
            ((EditText)findViewById(R.id.custom)).setText("WAITING CODE!");
        }
        ((EditText)findViewById(R.id.search)).setText("");
        // Starting state: flag category, unfiltered, with the flag button highlighted.
        list_type = 0;
        // Rebuilds the helper list for the bit range.
        populate_list(0);
        ((Button)findViewById(R.id.flag_btn)).setTextColor(getResources().getColor(R.color.colorTextAlert));
        ((Button)findViewById(R.id.generate_btn)).setTextColor(getResources().getColor(R.color.colorText));
        ((Button)findViewById(R.id.num_btn)).setTextColor(getResources().getColor(R.color.colorText));
    }

    /**
     * Writes the last QR bitmap into MediaStore as a JPEG and opens the system share chooser with
     * its content URI.
     */
    void shareImage() {
        // Nothing to share before the first successful generate.
        if(lastBitmap != null) {
            // ACTION_SEND with an image MIME type is what the chooser uses to list apps that
            // accept images.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            ContentValues values = new ContentValues();
            // Same title text as drawn on the image: ID plus the id field, then " - " and the
            // upper-cased custom text when it has two or more characters.
            String txt = "ID"+((TextView)findViewById(R.id.id_input)).getText();
            if(((TextView)findViewById(R.id.custom)).getText() != null && ((TextView)findViewById(R.id.custom)).getText().length() > 1)
                txt += (" - "+((TextView)findViewById(R.id.custom)).getText()).toUpperCase();
            // Display name and title both use that label.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, txt);
            // Same label for the title column.
            values.put(MediaStore.Images.Media.TITLE, txt);
            // Matches the JPEG compression below.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Creates an empty media entry and returns its URI, which is then written and shared.
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Holds the stream opened on the new entry.
            OutputStream outstream;
            // Errors only go to stderr; the share intent is still sent with the URI.
            try {
                // Opens the new entry for writing.
                outstream = getContentResolver().openOutputStream(uri);
                // Quality 100 is the JPEG maximum; the PNG copy saved by SaveBitmap uses 90.
                lastBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                // Closing flushes the data before another app reads the URI.
                outstream.close();
            } catch (Exception e) {
                // The exception text is printed and the share still goes ahead.
                System.err.println(e.toString());
            }

            // The share target reads the image through this URI.
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(share, "Share Image"));

        }
    }
    /**
     * Flips a slot type between FLAG and NUM; any other label, such as CHAR from the SPACE preset,
     * becomes FLAG.
     */
    void switch_type(Button b) {
        // contentEquals compares the button text by content.
        if("FLAG".contentEquals(b.getText())) b.setText("NUM");
        else b.setText("FLAG");
    }

    /**
     * Fills the helper ListView with one label per register in the chosen Value range, optionally
     * narrowed by the search text.
     */
    void populate_list(int cases) {
        // Current search text, applied only when it has two or more characters.
        String txt = ((EditText)findViewById(R.id.search)).getText().toString();
        // Default for any case other than 0 and 1: the float range, stepping by 4.
        int start = Value.float_start;
        // End of the float range, excluded by the loop.
        int end = Value.float_end;
        // With a step of 4 the entry count is the difference of start and end shifted right by 2.
        int list_size = (end>>2)-(start>>2);
        // Step between consecutive addresses in the loop.
        int coil_type = 4;
        // Case 0 uses the bit range with a step of 1; the size comes from the low 12 bits of the
        // bounds.
        if(cases == 0) {
            // Step of 1 for the bit range.
            coil_type = 1;
            // Start of the bit range.
            start = Value.bit_start;
            // End of the bit range, excluded by the loop.
            end = Value.bit_end;
            // Entry count from the low 12 bits of the bounds.
            list_size = (end&0xFFF)-(start&0xFFF);
        }
        // Case 1 uses the string range in the same way as case 0.
        if(cases == 1) {
            // Step of 1 for the string range.
            coil_type = 1;
            // Start of the string range.
            start = Value.string_start;
            // End of the string range, excluded by the loop.
            end = Value.string_end;
            // Entry count from the low 12 bits of the bounds.
            list_size = (end&0xFFF)-(start&0xFFF);
        }
        // Full unfiltered list handed to the adapter when there is no search.
        String StringData[] = new String[list_size];
        // Same labels kept for matching.
        String StringDataSelector[] = new String[list_size];
        // Count of labels actually written.
        int len = 0;
        // One entry per address from start up to end, stepping by coil_type.
        for (int i=start;i < end;i+=coil_type) {
            // Label is a three-digit index and a four-digit address from the low 12 bits; float
            // indexes start at 0x30, so the first float entry reads 048.
            StringDataSelector[len] = String.format(Locale.getDefault(), "%03d.%04d ",(cases>1)?len+0x30:len,(i&0xFFF));
            // Label text for the full address i comes from Value.getLabel.
            StringDataSelector[len] += Value.getLabel(i,getApplicationContext());
            // len++ picks the slot and then advances, so len-1 on the right names that same slot;
            // both arrays get the same label.
            StringData[len++] = StringDataSelector[len-1];
        }
        // Logs the search text before filtering.
        Log.d(TAG, "text to find: "+txt);
        // Two passes: count the matches to size the result array exactly, then fill it.
        if(txt.length() > 1) {
            //first, count match
            String text_original;
            // Lower-cased with underscores and spaces removed, so "max speed" also finds
            // "MAX_SPEED".
            String text_to_find = txt.toLowerCase().replace("_","").replace(" ","");
            // Counter for the first pass.
            int match = 0;
            // First pass only counts.
            for (int i=0;i < len;i++) {
                // Each label normalised the same way as the search text.
                text_original = StringDataSelector[i].toLowerCase().replace("_","").replace(" ","");
                // Substring match on the normalised forms.
                if(text_original.contains(text_to_find)) match++;
            }
            // Logs the match count.
            Log.d(TAG, "find "+match+" matchs");
            // Sized by the count from the first pass.
            String StringData2[] = new String[match];
            // Reused as the write position for the second pass.
            match = 0;
            // Second pass stores the original, unnormalised labels.
            for (int i=0;i < len;i++) {
                // Same normalisation as the first pass.
                text_original = StringDataSelector[i].toLowerCase().replace("_","").replace(" ","");
                // Keeps matching labels in their original order.
                if(text_original.contains(text_to_find)) StringData2[match++] = StringDataSelector[i];
            }
            // No matches gives an empty list.
            StringData = StringData2;
        }
        // Helper list under the slots.
        ListView list = findViewById(R.id.list_helper);
        // Standard single-line rows, adjusted in getView.
        list.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, StringData) {
            // Restyles each row after the base adapter has filled it.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter builds the row and sets its text.
                View view = super.getView(position, convertView, parent);
                // simple_list_item_1 keeps its text in android.R.id.text1.
                TextView text = view.findViewById(android.R.id.text1);
                // No padding, so the rows sit close together.
                text.setPadding(0, 0, 0, 0);
                // White text for the dark list background.
                text.setTextColor(Color.WHITE);
                // Returns the restyled row.
                return view;
            }
        });
    }

    /**
     * Only logs; no state is saved here.
     */
    @Override
    public void onPause() {
        // The base class must always run in this lifecycle callback.
        super.onPause();
        // Logs the pause.
        Log.d(TAG, "onPause");
    }

    /**
     * Turns the low 4 bits of its argument into an upper-case hex digit, so 10 gives 'A' and 15
     * gives 'F'.
     */
    char getHex(int four_bit) {
        // Masking drops the higher bits, so callers can pass a shifted value without cleaning it
        // first.
        four_bit &= 0xF;
        // 0 to 9 map from '0', 10 to 15 map from 'A'.
        return (char) ((four_bit>9)?('A'+(four_bit-10)):('0'+four_bit));
    }

    /**
     * Turns a command into a fixed 40-character hex block: a 'K' marker, 18 scrambled characters
     * and a checksum, each kept as its low byte only.
     */
    char[] encrypt(char[] input, char[] key, int id) {
        // Two hex digits for each of the 20 encrypted characters.
        char [] output = new char[40];// string length is 40 (20*2)
        // Marker, 18 payload characters and a checksum.
        char [] encrypted = new char[20];
        // char arithmetic wraps at 65536, so long sums never overflow into a negative value.
        char sum = 0;
        // 'K' is 0x4B, so every block begins with the hex pair "B4".
        encrypted[0] = 'K';
        // Exactly 18 positions: longer input or key is cut off, shorter is padded.
        for(int i=0;i<18;i++) {
            // Positions past the end of the key use a space.
            char keyx = (i > key.length-1) ? ' ' : key[i];
            // Positions past the end of the input use a space, so the padding is also added into
            // sum.
            char inputx = (i > input.length - 1) ? ' ' : input[i];
            // Checksum over the padded input characters.
            sum += inputx;
            // * binds tighter than ^, so the last term is (i*3)^0xFF: 255 at i=0 and 252 at i=1;
            // the id is added directly, and the cast keeps 16 bits.
            encrypted[i + 1] = (char) (inputx + keyx + id + (i * 3 ^ 0xFF));
        }
        // Checksum slot: the padded-input sum with 0xAA XORed into its low byte.
        encrypted[19] = (char)(sum ^ 0xAA);
        // Two output characters per encrypted character, so i advances twice per loop.
        for(int i=0;i<40;i++) {
            // Even positions hold the low nibble.
            output[i] = getHex(encrypted[i>>1]);
            i++;
            // Odd positions hold bits 4 to 7, so a value is written low digit first: 0x4B becomes
            // "B4".
            output[i] = getHex(encrypted[i>>1]>>4);
        }
        return output;
    }
    /**
     * Saves a PNG copy of the bitmap under a download subfolder named by getOutputMediaFile;
     * failures are only logged.
     */
    void SaveBitmap(Bitmap bmp) {
        // Null when the folder cannot be created.
        File pictureFile = getOutputMediaFile();
        // Without a file nothing is written and no toast appears.
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return;
        }
        // Errors are logged by type below.
        try {
            // Opens or truncates the file, so an existing file with the same name is overwritten.
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless; the quality argument does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            // Closing completes the write.
            fos.close();
            // Confirms the save with the folder path.
            Toast.makeText(this, "File saved in\n/Download/Lightest/QR", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            // The file could not be opened for writing.
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            // Writing or closing failed.
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }
    /**
     * Builds the PNG path from the id field and a minute timestamp, creating the folder tree if
     * needed; it returns null when the folder is missing and cannot be made.
     */
    private File getOutputMediaFile() {
        // Path under the root of external storage.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Download/Lightest/QR");
        // mkdirs also creates missing parent folders.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            return null;
        // Minute resolution, so two saves for the same id within one minute share a name.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm", Locale.getDefault()).format(new Date());
        // The id is zero-padded to six digits, so id 42 gives ID000042; a non-numeric id would
        // throw here, but generate has already parsed it.
        String qr_filename = String.format(Locale.getDefault(), "QR_LIGHTEST_ID%06d_%s.png", Integer.parseInt(((EditText)findViewById(R.id.id_input)).getText().toString()), timeStamp);
        // Final file in the QR folder.
        return new File(mediaStorageDir.getPath() + File.separator + qr_filename);
    }

    /**
     * Renders str as a QR bitmap, marks it when locked, draws the title, then shows it, hides the
     * keyboard and saves it; later sharing uses the stored lastBitmap.
     */
    void encodeAsBitmap(String str) throws WriterException, IOException {
        // ZXing writer used for the QR matrix.
        QRCodeWriter writer = new QRCodeWriter();
        // 400 by 400 is requested; the size is read back from the matrix rather than assumed.
        BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, 400, 400);
        // Pixel width of the matrix.
        int w = bitMatrix.getWidth();
        // Pixel height of the matrix.
        int h = bitMatrix.getHeight();
        // Column of the red diagonal; it moves one step right per row.
        int diag = 0;
        // One opaque ARGB value per pixel, row by row.
        int[] pixels = new int[w * h];
        // Fills the pixels row by row.
        for (int y = 0; y < h; y++) {
            // One pixel per matrix cell in the row.
            for (int x = 0; x < w; x++) {
                // Set modules are opaque black, all others opaque white.
                pixels[y * w + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            // While locked, each row gets a red run centred on column diag, which equals y, giving
            // a diagonal line about seven pixels thick.
            if(!key_ok) {//alert invalid code in qr code with a red diagonal line
                // Offsets 0 to +3 here and -1 to -3 below, each skipped if outside the array.
                int i = y * w + diag; i+=0; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offset +1.
                i = y * w + diag; i+=1; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offset +2.
                i = y * w + diag; i+=2; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offset +3.
                i = y * w + diag; i+=3; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offsets are flat array indexes, so near column 0 the negative ones land at the
                // end of the previous row.
                i = y * w + diag; i-=1; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offset -2.
                i = y * w + diag; i-=2; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Offset -3.
                i = y * w + diag; i-=3; if (i > 0 && i < pixels.length) pixels[i] = 0xFFFF0000;
                // Moves the centre one column right for the next row.
                diag++;
            }
        }
        // Bitmap of the same size as the matrix.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride w matches the row layout of the pixels array.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        //ADD TITLE
        //setup string
        String txt = "ID"+((TextView)findViewById(R.id.id_input)).getText();
        // Same label rule as shareImage: the custom text is added, upper-cased, only when it has
        // two or more characters.
        if(((TextView)findViewById(R.id.custom)).getText() != null && ((TextView)findViewById(R.id.custom)).getText().length() > 1)
            txt += (" - "+((TextView)findViewById(R.id.custom)).getText()).toUpperCase();
        //write string to bitmap
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Black anti-aliased 12 px text for the title.
        Paint paint = new Paint();
        // Black text.
        paint.setColor(Color.BLACK);
        // 12 px text.
        paint.setTextSize(12);
        // Anti-aliasing smooths the small text.
        paint.setAntiAlias(true);
        // y is the text baseline, so the title sits in the top 10 pixels over the quiet zone.
        canvas.drawText(txt, 10, 10, paint);
        // Locked output gets two warning lines under the title.
        if(!key_ok) {//alert invalid code on top
            // First warning line at baseline 20.
            canvas.drawText("INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE!",10,20,paint);
            // Second warning line at baseline 35.
            canvas.drawText("INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE! INVALID CODE!",10,35,paint);
        }
        // Kept for shareImage.
        lastBitmap = bitmap;
        // The QR view becomes visible; tapping it shares this bitmap.
        findViewById(R.id.qr).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.qr)).setImageBitmap(bitmap);
        // Hides the keyboard so the image is not covered.
        try {
            // Keyboard service used to hide the soft input.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Fails when no view has focus; the exception is ignored.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){}
        // Every rendered QR code is also written to storage.
        SaveBitmap(bitmap);
    }
    /**
     * Encodes every slot with both an address and a value as one encrypted 40-character block,
     * joins the blocks in slot order and renders them as one QR code.
     */
    void generateQR(String [] s_address, String[] s_new_val, String[] s_type, int motor_id) throws IOException, WriterException {
        //cmd: '<' = FLAG, '=' = CHAR, '>' = NUM
        int code_number = 0;
        // First pass counts the usable slots so the output can be sized exactly.
        for (int i = 0; i < s_address.length; i++) {
            // A slot missing either field is skipped, such as the empty slots around presets.
            if ((s_address[i]).length() <= 0 || (s_new_val[i]).length() <= 0)
                continue;
            // One block per usable slot.
            code_number++;
        }
        // All slots empty leads to the Invalid Input toast.
        if(code_number > 0) {
            // For example, three usable slots give a 120-character QR payload.
            char[] output = new char[40 * code_number];
            // Write position in blocks; it only advances for slots that are encoded.
            int case_i = 0;
            // Second pass builds and encrypts the commands.
            for (int i = 0; i < s_address.length; i++) {
                // Same skip rule as the counting pass, so the block count matches.
                if ((s_address[i]).length() <= 0 || (s_new_val[i]).length() <= 0)
                    continue;
                // A non-numeric address throws NumberFormatException, which leaves this method.
                int address = Integer.parseInt(s_address[i]);
                // Prefix is '<' for FLAG, '=' for CHAR and '>' for anything else, followed by the
                // address padded to three digits: FLAG 41 gives "<041".
                String cmd = String.format(Locale.US, "%c%03d", Objects.equals(s_type[i], "FLAG") ? '<' : Objects.equals(s_type[i], "CHAR") ? '=' : '>', address);
                // CHAR values are sent as raw text.
                if(Objects.equals(s_type[i], "CHAR")) {
                    // Raw text is appended, so the SPACE preset gives "=107 " for slot 1.
                    cmd += s_new_val[i];
                }
                else {
                    // Parsed as a float and then widened for formatDouble, so 0.1 is written as
                    // 0.10000000149011612.
                    float new_val = Float.parseFloat(s_new_val[i]);
                    // FLAG values are checked strictly.
                    if(Objects.equals(s_type[i], "FLAG")) {
                        // A FLAG may only be 0 or 1.
                        if (new_val != 0.0 && new_val != 1.0) {
                            // Names the address whose FLAG value is wrong.
                            Toast.makeText(this, "address " + address + "invalid FLAG/NUM", Toast.LENGTH_SHORT).show();
                            // Stops the whole generation; no QR code is built from the slots.
                            return;
                        }
                    }else if(Objects.equals(s_type[i], "NUM")) {
                        // NUM with 0 or 1 only gets a warning toast and is still encoded.
                        if(new_val == 0.0 || new_val == 1.0) {
                            // Warning only; generation goes on.
                            Toast.makeText(this, "check " + address + " FLAG/NUM??", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // FLAG 41 with value 1 becomes "<0411"; NUM 142 with 1000 becomes ">1421000".
                    cmd += formatDouble(new_val);
                }

                // Logs each plain command before encryption.
                Log.d(TAG, "cmd: " + cmd + " id: " + motor_id);
                // Each command is encrypted separately with the same key and id.
                char[] out = encrypt(cmd.toCharArray(), key, motor_id);
                // Copies the block to its slot position in the joined output.
                System.arraycopy(out, 0, output, case_i*40, 40);
                // Moves to the next block position.
                case_i++;
            }
            // The whole joined hex string goes into a single QR code.
            encodeAsBitmap(String.valueOf(output));
        }
        else Toast.makeText(this, "Invalid Input!", Toast.LENGTH_SHORT).show();
    }
    /**
     * Prints a number with 17 significant digits, then strips trailing zeros and a bare decimal
     * point before the end or an exponent.
     */
    public static String formatDouble(double x) {
        // 1.0 gives "1.0000000000000000", cut to "1"; 0.5 gives "0.5"; 0.00001 gives
        // "1.0000000000000000e-05", cut to "1e-05".
        return String.format(Locale.US, "%.17g", x).replaceFirst("\\.?0+(e|$)", "$1");
    }

    /**
     * Back finishes the activity; it does not end the process as the exit button does.
     */
    @Override
    public void onBackPressed() {
        // The base class handles the back press first.
        super.onBackPressed();
        // Logs the back-button finish.
        Log.d(TAG, "Finish " + TAG + " by back button");
        // Makes sure the activity finishes.
        finish();
    }

    /**
     * Address fields for the fifteen slots; field initialisers run before onCreate, so the arrays
     * exist when the views are stored.
     */
    private EditText adr_input[] = new EditText[15];
    /**
     * Value fields, index-aligned with adr_input.
     */
    private EditText val_input[] = new EditText[15];
    /**
     * Type buttons whose label, FLAG, NUM or CHAR, chooses the command prefix and value rules in
     * generateQR.
     */
    private Button type_btn[] = new Button[15];
}
