/*
 * Robolectric tests that drive the launcher activity through its buttons, menu, permission
 * callbacks and returned scan results, then check its labels, toasts, sounds, stored setting and
 * started intents. Each test opens the app with Start.launch, so the activity under test is
 * whichever one the manifest names as launcher. The @Before step registers the three raw sounds
 * with ShadowMediaPlayer and records each created player in players, which soundPlaying and the
 * release checks read by position. Scans go through scan, which taps the button, advances the main
 * looper one second and feeds a RESULT_OK intent back. The stored barcode type is read straight
 * from the 'bartype' row of tbl_setting.
 */
package com.calrino.easychecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The players that MediaPlayer.create made, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void tellMediaPlayerAboutTheSounds() {
        // ShadowMediaPlayer cannot prepare a data source it has no MediaInfo for, so each raw
        // sound the activity may play is registered here; 300 is the duration in milliseconds and
        // 0 the preparation delay.
        for (int sound : new int[]{R.raw.scan, R.raw.chime13, R.raw.error_sound1}) {
            // The key pairs the package name with the resource id, so each MediaInfo matches only
            // a player made from that resource in this package.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.calrino.easychecker/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // The listener fires once per MediaPlayer.create, so list positions follow creation order;
        // in the pair test, index 0 is the scan sound, 1 the chime and 2 the error sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static String text(Activity activity, int id) {
        // The cast assumes the id names a TextView; an id absent from the layout gives a
        // NullPointerException here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowActivity.IntentForResult tapScan(Activity main) {
        main.findViewById(R.id.btnscan).performClick();
        // The started intent is taken off the shadow's queue, so each tap can be read once, and
        // null comes back if the click started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Taps Scan and, a second later, hands back what the capture screen returns. */
    private static void scan(Activity main, String contents) {
        Intent request = tapScan(main).intent;
        // Advancing one second runs posted callbacks and lets any earlier 300 ms sound complete,
        // so at most one player is in STARTED state when the result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // receiveResult finds the request code that was used for this intent and calls
        // onActivityResult with it, as the capture screen's return would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }

    /** The sound now playing: each lasts 300 ms and scans come a second apart, so one at most. */
    private int soundPlaying() {
        Object[] playing = players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).toArray();
        // Exactly one started player is required: none, or two overlapping sounds, fail the test.
        assertEquals(1, playing.length);
        return ((ShadowMediaPlayer) playing[0]).getSourceResId();
    }

    private static int storedType(Activity activity) {
        SQLiteDatabase db = new MyOpenHelper(activity).getReadableDatabase();
        try (Cursor cur = db.rawQuery("SELECT intvalue FROM tbl_setting WHERE keyname = ?", new String[]{"bartype"})) {
            // A missing 'bartype' row makes moveToFirst false and fails here rather than reading a
            // default.
            assertTrue(cur.moveToFirst());
            return cur.getInt(0);
        } finally {
            // A fresh helper is opened per call, so its database is closed in finally even when
            // the assertion fails.
            db.close();
        }
    }

    @Test
    public void startShowsStoredTypeAndEmptySlotsAndAsksForCamera() throws Exception {
        Activity activity = Start.launch().get();

        assertTrue(activity instanceof MainActivity);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo() != null);
        assertEquals(activity.getString(R.string.lbl_ean_bar), text(activity, R.id.lbl_qr_bar));
        // The type label is also the last toast, shown after the permission request toast checked
        // on the next line.
        assertEquals(activity.getString(R.string.lbl_ean_bar), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_permission_request1)));
        assertEquals("", text(activity, R.id.textViewScannedData1));
        assertEquals("", text(activity, R.id.textViewScannedData2));
        // "Result" is the placeholder shown until two scans are compared.
        assertEquals("Result", text(activity, R.id.textViewResult));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Without the 'bartype' row, the start stores 0 again and shows that same type.
        SQLiteDatabase db = new MyOpenHelper(activity).getWritableDatabase();
        // Removing the row and relaunching checks that start writes type 0 back instead of failing
        // on the missing setting.
        db.delete("tbl_setting", "keyname = ?", new String[]{"bartype"});
        db.close();
        Activity again = Start.launch().get();
        assertEquals(0, storedType(again));
        assertEquals(activity.getString(R.string.lbl_ean_bar), text(again, R.id.lbl_qr_bar));
    }

    @Test
    public void scanAsksForTheFormatsAndPromptOfEachType() throws Exception {
        Activity main = Start.launch().get();
        String[][] formats = {IntentIntegrator.ONE_D_CODE_TYPES.toArray(new String[0]),
                IntentIntegrator.QR_CODE_TYPES.toArray(new String[0]),
                IntentIntegrator.PRODUCT_CODE_TYPES.toArray(new String[0])};
        int[] prompts = {R.string.msg_ean_scan, R.string.msg_qr_scan, R.string.msg_prod_bar_scan};
        // Globals.iBarType is set directly, bypassing the database; index 0 expects the 1D formats
        // with the EAN prompt, 1 the QR formats, 2 the product formats.
        for (int type = 0; type < 3; type++) {
            ((Globals) main.getApplication()).iBarType = type;
            ShadowActivity.IntentForResult started = tapScan(main);
            assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
            assertEquals(CaptureActivityPortrait.class.getName(), started.intent.getComponent().getClassName());
            // The formats travel as one comma-joined string, so the order of IntentIntegrator's
            // lists must match.
            assertEquals(TextUtils.join(",", formats[type]), started.intent.getStringExtra(Intents.Scan.FORMATS));
            assertEquals(main.getString(prompts[type]), started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
            assertTrue(started.intent.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, false));
        }
    }

    @Test
    public void captureScreenOpensOnTheScanIntentAndShowsThePrompt() throws Exception {
        Activity main = Start.launch().get();
        Intent request = tapScan(main).intent;

        // Building the capture activity from the very intent Scan produced checks that the prompt
        // extra reaches ZXing's status view.
        Activity capture = Robolectric.buildActivity(CaptureActivityPortrait.class, request).setup().get();
        assertEquals(main.getString(R.string.msg_ean_scan),
                text(capture, com.google.zxing.client.android.R.id.zxing_status_view));
    }

    @Test
    public void pairThenThirdScanComparesEachLaterScanWithSlotOne() throws Exception {
        Activity main = Start.launch().get();

        // First scan of a pair fills slot 1, shows its length and plays only the scan sound; no
        // comparison is made yet.
        scan(main, "4901234567894");
        assertEquals("4901234567894", text(main, R.id.textViewScannedData1));
        assertEquals("LEN = 13", text(main, R.id.textViewLen1));
        assertEquals(R.raw.scan, soundPlaying());
        assertEquals("Result", text(main, R.id.textViewResult));

        scan(main, "4901234567894");
        assertEquals("4901234567894", text(main, R.id.textViewScannedData2));
        assertEquals("LEN = 13", text(main, R.id.textViewLen2));
        // Second scan fills slot 2 and, as "4901234567894" equals slot 1, shows OK and plays the
        // chime.
        assertEquals("○ OK!", text(main, R.id.textViewResult));
        assertEquals(R.raw.chime13, soundPlaying());

        // A third scan replaces slot 2 while slot 1 stays, so "ABC-12" (6 characters) is compared
        // with the 13-digit value and gives NG with the error sound.
        scan(main, "ABC-12");
        assertEquals("4901234567894", text(main, R.id.textViewScannedData1));
        assertEquals("ABC-12", text(main, R.id.textViewScannedData2));
        assertEquals("LEN = 6", text(main, R.id.textViewLen2));
        assertEquals("Ｘ NG!", text(main, R.id.textViewResult));
        assertEquals(R.raw.error_sound1, soundPlaying());

        // The OK and NG players are released when their sounds end; the scan sound's stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
    }

    @Test
    public void cancelledScanAndOtherRequestCodeChangeNothing() throws Exception {
        Activity main = Start.launch().get();
        scan(main, "123");

        // A cancelled result carries null data; the activity must ignore it without reading the
        // extra.
        shadowOf(main).receiveResult(tapScan(main).intent, Activity.RESULT_CANCELED, null);
        // Request code 7 is not IntentIntegrator.REQUEST_CODE, so this result must be ignored even
        // though it is RESULT_OK with contents.
        shadowOf(main).callOnActivityResult(7, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "999"));
        assertEquals("123", text(main, R.id.textViewScannedData1));
        assertEquals("", text(main, R.id.textViewScannedData2));
        assertEquals("Result", text(main, R.id.textViewResult));
    }

    @Test
    public void clearEmptiesBothSlotsAndTheNextScanStartsANewPair() throws Exception {
        Activity main = Start.launch().get();
        scan(main, "111");
        scan(main, "222");

        // Clear empties data and length fields of both slots and puts back the "Result"
        // placeholder.
        main.findViewById(R.id.btnClear).performClick();
        for (int id : new int[]{R.id.textViewScannedData1, R.id.textViewScannedData2, R.id.textViewLen1, R.id.textViewLen2}) {
            assertEquals("", text(main, id));
        }
        assertEquals("Result", text(main, R.id.textViewResult));

        scan(main, "222");
        assertEquals("222", text(main, R.id.textViewScannedData1));
        // After Clear the next scan counts as the first of a new pair: it goes to slot 1 with the
        // scan sound, and only the one after it is compared.
        assertEquals(R.raw.scan, soundPlaying());
        scan(main, "222");
        assertEquals("○ OK!", text(main, R.id.textViewResult));
    }

    @Test
    public void barcodeTypeIsChosenSavedAndShownOnReturn() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Activity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_bartype);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BartypeActivity.class.getName(), started.getComponent().getClassName());
        // Pausing main before the type screen starts lets the later resume check that main reloads
        // the label in onResume.
        controller.pause();

        Activity bartype = Robolectric.buildActivity(BartypeActivity.class, started).setup().get();
        assertEquals(bartype.getString(R.string.lbl_ean_bar), text(bartype, R.id.textBartype));
        ((Spinner) bartype.findViewById(R.id.Spinner01)).setSelection(1);
        // setSelection delivers its item-selected callback through the main looper, so it is idled
        // before Save reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        bartype.findViewById(R.id.upt).performClick();
        // Choosing position 1 and tapping Save stores 1 in the database and updates the type label
        // on the same screen.
        assertEquals(1, storedType(bartype));
        assertEquals(bartype.getString(R.string.lbl_qr_bar), text(bartype, R.id.textBartype));
        assertEquals("Save Complete!", ShadowToast.getTextOfLatestToast());

        bartype.findViewById(R.id.fab).performClick();
        assertTrue(bartype.isFinishing());
        // Resuming main after the type screen finishes must show the QR label, read from what was
        // saved.
        controller.resume();
        assertEquals(main.getString(R.string.lbl_qr_bar), text(main, R.id.lbl_qr_bar));
    }

    @Test
    public void nextStartLoadsTheSavedTypeNotAnUnsavedChoice() throws Exception {
        Activity bartype = Robolectric.buildActivity(BartypeActivity.class).setup().get();
        Spinner spinner = bartype.findViewById(R.id.Spinner01);
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        bartype.findViewById(R.id.upt).performClick();
        // Position 1 is chosen after saving but never saved, so it must not survive leaving the
        // screen.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(bartype).clickMenuItem(android.R.id.home);
        assertTrue(bartype.isFinishing());

        Activity main = Start.launch().get();
        // The next launch reads the saved 2, giving the product label both on screen and in the
        // toast.
        assertEquals(2, storedType(main));
        assertEquals(main.getString(R.string.lbl_prod_bar), text(main, R.id.lbl_qr_bar));
        assertEquals(main.getString(R.string.lbl_prod_bar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionIsLogged() throws Exception {
        Activity main = Start.launch().get();
        // The request code is taken from the activity's own permission request so the callback
        // matches its check.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // A granted camera permission only logs a line ending in ":GRANTED" under the activity's
        // tag; no dialog opens.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.endsWith(":GRANTED")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionShowsDialogWhileAppMayAskAndOnlyLogsWhenDeniedForGood() throws Exception {
        Activity main = Start.launch().get();
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // With shouldShowRequestPermissionRationale false, as Robolectric reports by default, a
        // denial is treated as final: only a log line under the second tag, no dialog.
        main.onRequestPermissionsResult(requestCode, camera, denied);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ShadowLog.getLogsForTag("パーミッション結果").isEmpty());

        // Once the system reports that a rationale may be shown, the same denial opens an
        // AppCompat AlertDialog with the error title and retry message.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(requestCode, camera, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.msg_permission_error),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(R.string.msg_permission_retry),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void appSettingsMenuOpensTheAppsDetailsSettings() throws Exception {
        Activity main = Start.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_app_setting);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings screen is opened for this app through a "package:" URI built from its
        // package name.
        assertEquals("package:com.calrino.easychecker", started.getDataString());
    }

    @Test
    public void policyMenuOpensPolicyAndUpReturns() throws Exception {
        Activity main = Start.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_policy);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), started.getComponent().getClassName());

        AppCompatActivity policy = Robolectric.buildActivity(PolicyActivity.class, started).setup().get();
        assertEquals(policy.getString(R.string.policy_text), text(policy, R.id.textPolicy));
        assertFalse(policy.isFinishing());
        // The Up arrow arrives as android.R.id.home, which PolicyActivity turns into a back press
        // that finishes it.
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void quitMenuFinishesMainActivity() throws Exception {
        Activity main = Start.launch().get();
        // Quit finishes the main activity directly instead of starting another screen.
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertTrue(main.isFinishing());
    }
}
