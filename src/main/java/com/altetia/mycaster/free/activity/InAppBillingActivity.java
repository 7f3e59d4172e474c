/*
 * Lets the user subscribe to one of two SKUs, and switches the free flag off once any subscription
 * is active. onCreate binds both buttons, creates the BillingHelper and starts setup. A successful
 * setup runs an inventory query over the two SKUs. An active purchase found there, or a purchase
 * completed through a button, calls upgrade. All callbacks share the helper, which onDestroy
 * disposes and clears; the setup and inventory callbacks check it for null first.
 */
package com.altetia.mycaster.free.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.billing.BillingHelper;
import com.altetia.mycaster.free.billing.BillingResult;
import com.altetia.mycaster.free.billing.Inventory;
import com.altetia.mycaster.free.billing.Purchase;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;

import java.util.Arrays;

/**
 * Offers the two Pro subscriptions. Opened by UiUtils.showPurchaseDialog; a subscription that is
 * active, bought here or found by the inventory query, turns the paid flag on.
 */
public class InAppBillingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are the SKU ids as the store knows them. Both go to the inventory query, and each
     * button buys one of them.
     */
    private static final String SKU_MONTH = "mycaster.pro.month";
    private static final String SKU_YEAR = "mycaster.pro.year";

    /**
     * Set to null in onDestroy right after dispose.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_billing);
        findViewById(R.id.btn_pro_month).setOnClickListener(this);
        findViewById(R.id.btn_pro_year).setOnClickListener(this);

        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // A failed setup stops here without a message. With no store connection, every
                // later helper call throws BillingException.
                if (billingHelper == null || !result.isSuccess()) return;
                try {
                    // Only the third argument is read by the helper: it replaces the subscription
                    // SKUs to query. The true flag and the null item list have no effect.
                    billingHelper.queryInventoryAsync(true, null, Arrays.asList(SKU_MONTH, SKU_YEAR), inventoryListener);
                } catch (BillingHelper.BillingException e) {
                    // Reached when another billing operation is still running or the store
                    // connection is gone.
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Either SKU being active is enough. For example, a cancelled monthly purchase next to an
     * active yearly one still upgrades.
     */
    private final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // A failed query leaves the free flag as it is and shows nothing.
            if (billingHelper == null || result.isFailure()) return;
            Purchase month = inventory.getPurchase(SKU_MONTH);
            Purchase year = inventory.getPurchase(SKU_YEAR);
            if ((month != null && month.isActive()) || (year != null && year.isActive())) {
                upgrade();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Any view other than the year button buys the monthly SKU.
        String sku = v.getId() == R.id.btn_pro_year ? SKU_YEAR : SKU_MONTH;
        try {
            // The request code 10001 is handed unchanged to the store's purchase call.
            billingHelper.launchSubscriptionPurchaseFlow(this, sku, 10001, new BillingHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    if (result.isSuccess() && purchase != null && purchase.isActive()) {
                        upgrade();
                    } else {
                        // Covers cancelled and failed purchases, and a success that yields no
                        // active purchase. The text after the prefix is the store result's
                        // message.
                        showError(result.getMessage());
                    }
                }
            });
        } catch (BillingHelper.BillingException e) {
            // Tapping while a query or another purchase is still running lands here instead of
            // starting a second flow.
            showError(e.getMessage());
        }
    }

    private void upgrade() {
        // Writing false under mycaster_free is what marks the app as paid.
        PreferenceHelper.putBoolean2("mycaster_free", false);
        Toast.makeText(this, UiUtils.getString3(R.string.purchase_done, this), Toast.LENGTH_LONG).show();
        finish();
    }

    private void showError(String message) {
        // Prefixes the given message with the localized failure text and offers a single OK
        // button.
        UiUtils.showMessageDialog(UiUtils.getString3(R.string.purchase_failed, this) + " " + message,
                UiUtils.getString3(R.string.ok, this), this);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including the one from upgrade, slides out to the right.
        overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
    }

    @Override
    protected void onDestroy() {
        // Disconnects the store and drops queued listener calls. Nulling the field makes any
        // callback that still runs return early.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }
}
