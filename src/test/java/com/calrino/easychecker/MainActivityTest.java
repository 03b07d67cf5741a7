package com.calrino.easychecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsStoredTypeAndEmptySlotsAndAsksForCamera() throws Exception {
        Activity activity = Start.launch().get();

        assertTrue(activity instanceof MainActivity);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo() != null);
        assertEquals(activity.getString(R.string.lbl_ean_bar), text(activity, R.id.lbl_qr_bar));
        assertEquals(activity.getString(R.string.lbl_ean_bar), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_permission_request1)));
        assertEquals("", text(activity, R.id.textViewScannedData1));
        assertEquals("", text(activity, R.id.textViewScannedData2));
        assertEquals("Result", text(activity, R.id.textViewResult));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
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
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }
}
