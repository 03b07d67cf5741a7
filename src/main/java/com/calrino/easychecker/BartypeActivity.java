/*
 * Lets the user choose the barcode type to scan for (EAN, QR or product codes) and store that
 * choice. Choosing an item in the spinner writes its position straight into the shared
 * Globals.iBarType. MainActivity rereads that value in onResume, so an unsaved choice already
 * changes how it scans. The save button copies the value into the 'bartype' row of tbl_setting,
 * which MainActivity loads when it is created. The label under the spinner shows the type in
 * effect when this screen opens and again after each save.
 */
package com.calrino.easychecker;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BartypeActivity extends AppCompatActivity {

    private Spinner selectSpinner;
    Globals globals;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bartype);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The up arrow enabled here sends android.R.id.home to onOptionsItemSelected, which treats
        // it like the back button.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        // The same Application object MainActivity uses, so changes to iBarType here are visible
        // there without passing extras.
        globals = (Globals) getApplication();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the snackbar and then leaves the screen at once, returning to
                // MainActivity.
                Snackbar.make(view, "Return to MainActivity", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                onBackPressed();
            }
        });

        FloatingActionButton upt = findViewById(R.id.upt);
        assert upt != null;
        upt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the in-memory choice to tbl_setting so that MainActivity.get_bartype picks
                // it up on its next onCreate; codes are 0 EAN, 1 QR and 2 product.
                MyOpenHelper objOpenHelper = new MyOpenHelper(getApplicationContext());
                SQLiteDatabase db = objOpenHelper.getReadableDatabase();
                db.execSQL("UPDATE tbl_setting SET intvalue = " + String.valueOf(globals.iBarType) + " WHERE keyname = 'bartype'");
                db.close();
                TextView txtBartype = findViewById(R.id.textBartype);
                // Refreshes the label only after the write, so the label tracks what was saved
                // rather than what the spinner shows.
                switch (globals.iBarType) {
                    case 1:
                        txtBartype.setText(getString(R.string.lbl_qr_bar));
                        break;
                    case 2:
                        txtBartype.setText(getString(R.string.lbl_prod_bar));
                        break;
                    default:
                        txtBartype.setText(getString(R.string.lbl_ean_bar));
                        break;
                }
                Toast.makeText(getApplicationContext(), "Save Complete!", Toast.LENGTH_SHORT).show();
            }
        });


        // The order these items are added in matters: position 0 is EAN, 1 is QR and 2 is product,
        // matching the iBarType codes used by MainActivity.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BartypeActivity.this, R.layout.spinner_item);
        adapter.add(this.getString(R.string.lbl_ean_bar));
        adapter.add(this.getString(R.string.lbl_qr_bar));
        adapter.add(this.getString(R.string.lbl_prod_bar));

        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        selectSpinner = findViewById(R.id.Spinner01);
        selectSpinner.setAdapter(adapter);
        selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the selected position into globals.iBarType as is, since positions and
                // type codes line up; the change lives only in memory until the save button is
                // pressed.
                Spinner spinner = (Spinner) parent;
                // 選択されたアイテムの取得
                switch (spinner.getSelectedItemPosition()) {
                    case 0:
                        globals.iBarType = 0;
                        break;
                    case 1:
                        globals.iBarType = 1;
                        break;
                    case 2:
                        globals.iBarType = 2;
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Uses the current code directly as the spinner position; for example, 1 preselects the QR
        // item.
        selectSpinner.setSelection(globals.iBarType);
        TextView txtBartype = findViewById(R.id.textBartype);
        // Any code other than 1 or 2 shows the EAN label, the same fallback MainActivity uses.
        switch (globals.iBarType) {
            case 1:
                txtBartype.setText(R.string.lbl_qr_bar);
                break;
            case 2:
                txtBartype.setText(R.string.lbl_prod_bar);
                break;
            default:
                txtBartype.setText(R.string.lbl_ean_bar);
                break;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the home arrow and otherwise defers to the base class.
        boolean ret = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


}
