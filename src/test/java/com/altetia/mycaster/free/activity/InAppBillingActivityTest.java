/*
 * Tests InAppBillingActivity against StoreConnection, a store whose purchases are recorded by hand
 * and cleared after every test. With no purchase recorded, buying ends in an error dialog and the
 * edition stays free. With a subscription already recorded, opening the screen unlocks Pro and
 * finishes it.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.billing.StoreConnection;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.UiUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    @After
    public void forgetPurchases() {
        StoreConnection.clearPurchases();
    }

    @Test
    public void purchaseDialogOpensTheOffersAndTheStoreAnswersUnpaid() {
        InAppBillingActivity host = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        UiUtils.showPurchaseDialog(host);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The purchase dialog's negative button is the one that opens the offers screen, which
        // here is a second InAppBillingActivity started from host.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InAppBillingActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // No purchase is recorded, so the store's answer is a failure. It is shown in a dialog
        // whose message begins with purchase_failed, and the screen stays open.
        host.findViewById(R.id.btn_pro_month).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = error.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(host.getString(R.string.purchase_failed)));
        assertTrue(AppUtils.isFreeEdition());
        assertFalse(host.isFinishing());
    }

    @Test
    public void activeSubscriptionFoundOnOpenUnlocksPro() {
        // The year subscription is recorded before the screen opens, so the screen's own query
        // finds it. Idling lets that answer arrive.
        StoreConnection.recordPurchase("mycaster.pro.year");
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppUtils.isFreeEdition());
        assertTrue(activity.isFinishing());
    }
}
