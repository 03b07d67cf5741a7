/*
 * Main screen that compares two barcode scans and reports whether they match. On creation it asks
 * for camera permission, loads the saved barcode type from tbl_setting into Globals.iBarType, and
 * clears both scan slots. Each press of Scan starts the library's scanner for the formats that
 * match iBarType. The result comes back in onActivityResult: the first scan fills slot 1 and plays
 * a beep, and each later scan fills slot 2, is compared with slot 1 and plays an OK or NG sound.
 * Clear empties both slots so the next scan starts a new pair, and the menu opens the type and
 * policy screens or the system settings for the app.
 */
package com.calrino.easychecker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    Globals globals;
    /**
     * A new integrator is built on each Scan press, so it always reflects the current iBarType.
     */
    private IntentIntegrator integrator;
    private Button btnClear, btnScan;
    private boolean hasFlash;
    private int mSoundId;
    /**
     * Screen size in pixels, read once in onCreate; each of the two buttons is given half the
     * width.
     */
    private int iScrWidth, iScrHeight;
    /**
     * Scan beep player created in onCreate and released in onDestroy; the OK and NG sounds use
     * their own short-lived players instead.
     */
    private MediaPlayer mPlayer;
    private boolean isFlashOn;
    private SoundPool mSoundPool;
    private Camera camera;
    private Camera.Parameters params;

    /**
     * Request code that ties the camera request in requestCameraPermission1 to its result in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION1 = 1;
    private final int REQUEST_PERMISSION9 = 9;


    // 通常のオーバーライド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ツールバーをアクションバーとしてセットする
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // アクションバーの取得、ナビゲーションモードの変更
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        globals = (Globals) getApplication();

        // Runtime permission requests exist only from API 23 (M) on; older devices grant the
        // camera at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission1();
        }

        // Locked to portrait, and the screen is kept on while scanning.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 画面サイズを取得
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        iScrWidth = outMetrics.widthPixels;
        iScrHeight = outMetrics.heightPixels;

        // Must run before the label switch below, because it fills globals.iBarType from the
        // database.
        get_bartype();
        TextView txtBarType = findViewById(R.id.lbl_qr_bar);
        switch (globals.iBarType) {
            case 1:
                txtBarType.setText(getString(R.string.lbl_qr_bar));
                break;
            case 2:
                txtBarType.setText(getString(R.string.lbl_prod_bar));
                break;
            default:
                txtBarType.setText(getString(R.string.lbl_ean_bar));
                break;
        }


        // Starts with slot 1 empty, so the first scan result is routed into slot 1.
        fn_Clear();

        //スキャンボタンを設定
        btnScan = findViewById(R.id.btnscan);
        btnScan.setWidth(iScrWidth / 2);
        btnScan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Activity activity = MainActivity.this;
                        Log.i("BtnScan", "クリックされました！");
                        String sMsg = "";
                        Resources res = getResources();
                        // Picks the prompt shown on the scanner screen to match the type: 1 for
                        // QR, 2 for product, and anything else for EAN.
                        switch (globals.iBarType)
                        {
                            case 1:
                                sMsg = res.getString(R.string.msg_qr_scan);
                                break;
                            case 2:
                                sMsg = res.getString(R.string.msg_prod_bar_scan);
                                break;
                            default:
                                sMsg = res.getString(R.string.msg_ean_scan);
                                break;
                        }
                        integrator = new IntentIntegrator(activity);
                        // Limits decoding to the chosen family; for example, code 1 accepts only
                        // QR codes, while code 0 (EAN) accepts all one-dimensional formats.
                        switch (globals.iBarType)
                        {
                            case 1:
                                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                                break;
                            case 2:
                                integrator.setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES);
                                break;
                            default:
                                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                                break;
                        }
                        integrator.setPrompt(sMsg);
                        integrator.setOrientationLocked(true);
                        // The scanner opens this portrait screen, and its result comes back
                        // through onActivityResult.
                        integrator.setCaptureActivity(CaptureActivityPortrait.class);
                        integrator.initiateScan();
                    }
                });

        btnClear = findViewById(R.id.btnClear);
        btnClear.setWidth(iScrWidth / 2);
        btnClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("BtnClear", "クリックされました！");
                        fn_Clear();
                    }
                });

        mPlayer = MediaPlayer.create(this, R.raw.scan);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed here because BartypeActivity may have changed globals.iBarType while this
        // activity was paused.
        TextView txtBarType = findViewById(R.id.lbl_qr_bar);
        switch (globals.iBarType) {
            case 1:
                txtBarType.setText(getString(R.string.lbl_qr_bar));
                break;
            case 2:
                txtBarType.setText(getString(R.string.lbl_prod_bar));
                break;
            default:
                txtBarType.setText(getString(R.string.lbl_ean_bar));
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("EVENTr", "on Destroy!");
        // The beep player is stopped if it is still playing and then released, since this activity
        // owns it.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();

    }


// 少し特殊Activityから戻ってきた時
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult Start");
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        // Returns null for results that did not come from the scanner request, and those are
        // passed to the base class.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) {
            Log.d(TAG, "Weird");
            super.onActivityResult(requestCode, resultCode, data);
        } else if (scanResult.getContents() == null) {
            Log.d(TAG, "Cancelled Scan");
        } else {
            Log.d(TAG, "Scanned");
            TextView txtScan1 = findViewById(R.id.textViewScannedData1);
            // Slot 1 being empty means this is the first scan of a pair; after that, every scan
            // goes to slot 2 until Clear is pressed.
            if (txtScan1.getText().toString().equals("")) {
                TextView textViewScannedData = findViewById(R.id.textViewScannedData1);
                textViewScannedData.setText(scanResult.getContents());
                TextView textViewLen = findViewById(R.id.textViewLen1);

                if (textViewScannedData.getTextSize() > 0) {
                    String sData = textViewScannedData.getText().toString();
                    // Shows the character count of the decoded text; for example, a 13-digit EAN
                    // shows "LEN = 13".
                    textViewLen.setText("LEN = " + String.valueOf(sData.length()));
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.start();
                } else {
                    textViewLen.setText("---");
                }


            } else {
                TextView textViewScannedData = findViewById(R.id.textViewScannedData2);
                textViewScannedData.setText(scanResult.getContents());
                TextView textViewLen = findViewById(R.id.textViewLen2);

                if (textViewScannedData.getTextSize() > 0) {
                    String sData = textViewScannedData.getText().toString();
                    textViewLen.setText("LEN = " + String.valueOf(sData.length()));




                    TextView textViewScannedData1 = findViewById(R.id.textViewScannedData1);
                    String sData1 = textViewScannedData1.getText().toString();
                    TextView textViewResult = findViewById(R.id.textViewResult);
                    // The comparison is an exact, case-sensitive string match; "ABC" against "abc"
                    // gives NG.
                    if (sData.equals(sData1)) {
                        textViewResult.setText("○ OK!");
                        playFromMediaPlayerOK();
                    } else {
                        textViewResult.setText("Ｘ NG!");
                        playFromMediaPlayerNG();
                    }

                } else {
                    textViewLen.setText("---");
                }

            }

        }

    }

    /**
     * Returns at once if the camera is already granted; otherwise it starts the request, and the
     * answer comes back in onRequestPermissionsResult.
     */
    public void checkPermission1() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Log.i("Debug", "カメラ許可済み");
            return;
        } else {
            requestCameraPermission1();
        }
    }

    /**
     * Both branches send the same request; when no rationale is due, a toast explaining the need
     * is shown first.
     */
    private void requestCameraPermission1() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION1);
        } else {
            Toast toast = Toast.makeText(this, R.string.msg_permission_request1, Toast.LENGTH_SHORT);
            toast.show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION1);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION1:
                // A single permission was requested, so a grant means exactly one result equal to
                // PERMISSION_GRANTED.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult:GRANTED");
                } else {
                    Log.d(TAG, "onRequestPermissionsResult:DENYED");

                    // After a denial, the dialog appears only while the system still allows asking
                    // again; if the user has blocked further requests, the denial is only logged,
                    // and the app settings screen from the menu is where the camera can be
                    // enabled.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        Log.d(TAG, "[show error]");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.msg_permission_error)
                                .setMessage(R.string.msg_permission_retry)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            // The OK button only dismisses the dialog; it does not
                                            // ask for the permission again.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .create()
                                .show();
                    } else {
                        Log.i("パーミッション結果", "継続的に不許可:カメラ");
                    }
                }
                break;


            // Request codes this activity did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;


        }
    }

    // 設定画面へ
    private void openSettings() {
        // アプリの権限設定画面を開く
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name opens the settings page for this app in particular.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    private void playFromSoundPool() {
        // Plays at full volume on both channels with priority 1, no repeat (0) and normal speed
        // (1.0).
        mSoundPool.play(mSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }


    // Each OK or NG player releases itself once its sound has played.
    private final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /**
     * A new player is created for each result, so results that come close together each play their
     * own sound without sharing a player.
     */
    private void playFromMediaPlayerNG() {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.error_sound1);
        mp.setOnCompletionListener(releaseWhenDone);
        mp.start();
    }

    private void playFromMediaPlayerOK() {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.chime13);
        mp.setOnCompletionListener(releaseWhenDone);
        mp.start();
    }


    /**
     * Empties both slots and their lengths, so the next scan lands in slot 1, and resets the
     * result text to "Result".
     */
    private void fn_Clear() {
        ((TextView) findViewById(R.id.textViewScannedData1)).setText("");
        ((TextView) findViewById(R.id.textViewScannedData2)).setText("");
        ((TextView) findViewById(R.id.textViewLen1)).setText("");
        ((TextView) findViewById(R.id.textViewLen2)).setText("");
        ((TextView) findViewById(R.id.textViewResult)).setText("Result");
    }


    /**
     * Loads the saved barcode type into globals.iBarType. It creates tbl_setting if the database
     * lacks it, and if there is no 'bartype' row it stores and uses 0.
     */
    private void get_bartype() {
        MyOpenHelper objOpenHelper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = objOpenHelper.getReadableDatabase();
        db.execSQL("create table IF NOT EXISTS tbl_setting( _id integer primary key autoincrement,keyname text not null,intvalue integer,strvalue text);");
        // In SQLite, == is the same as =; if several 'bartype' rows exist, only the first one
        // returned by moveToFirst is used.
        String sql = "SELECT intvalue FROM tbl_setting WHERE keyname == 'bartype'";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null) {
            if (cur.moveToFirst()) {                        // 最初の行を選択
                globals.iBarType = cur.getInt(0);
            } else {
                globals.iBarType = 0;
                db.execSQL("INSERT INTO tbl_setting(keyname, intvalue)VALUES('bartype',0);");
            }
        }
        cur.close();
        db.close();

        // A toast names the loaded type when the screen starts, with the same mapping as the
        // label.
        switch (globals.iBarType)
        {
            case 1:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_qr_bar), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_prod_bar), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_ean_bar), Toast.LENGTH_SHORT).show();
                break;
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu_main items are handled in onOptionsItemSelected below.
        return true;
    }

    // アクションバーのアイテムに対するイベントをセットする
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that all four items handled here report the selection as consumed; any
        // other item gets the base class result.
        boolean ret = true;
        int id = item.getItemId();
        if(id == R.id.action_bartype) {
            Intent dbIntent = new Intent(MainActivity.this, BartypeActivity.class);
            startActivity(dbIntent);
        } else if (id == R.id.action_app_setting) {
            openSettings();
        } else if(id == R.id.action_policy) {
            Intent dbIntent = new Intent(MainActivity.this, PolicyActivity.class);
            startActivity(dbIntent);
        } else if (id == R.id.action_quit) {
            // Closes this activity, which the onDestroy override above follows by releasing the
            // beep player.
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
