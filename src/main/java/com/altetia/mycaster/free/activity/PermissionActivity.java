/*
 * Before showing the home screen, this activity decides whether to check subscriptions through
 * billing, using stored preferences. If the app is marked as not free, a stored expiry date in
 * "license_time_expire" is compared with the current time. An expired licence switches the app
 * back to free mode and resets settings; otherwise billing setup starts. Billing setup registers a
 * PurchaseReceiver and queries the two subscription SKUs, and inventoryListener sets
 * "mycaster_free" from the result. The permission check then runs whatever billing does, and
 * onDestroy disposes and nulls billingHelper so that late callbacks return early.
 */
package com.altetia.mycaster.free.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.altetia.mycaster.free.billing.BillingHelper;
import com.altetia.mycaster.free.billing.BillingResult;
import com.altetia.mycaster.free.billing.Inventory;
import com.altetia.mycaster.free.billing.PurchaseReceiver;
import com.altetia.mycaster.free.billing.Purchase;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.SettingsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PermissionActivity extends Activity implements PurchaseReceiver.PurchaseListener
{
    private  BillingHelper billingHelper;
    private  int pendingState = 0;
    private Calendar calendar;
    private PurchaseReceiver purchaseReceiver;
    private static String TAG = PermissionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();

        // The default of true means a fresh install counts as free, so neither the licence check
        // nor billing runs.
        if(AppUtils.getPreferenceBooleanValue2("mycaster_free",true) == false)
        {
            boolean isCheatMode = AppUtils.getPreferenceBooleanValue2("license_mode", false);

            if(isCheatMode)
            {
                try {

                    Calendar expirationDate = Calendar.getInstance();

                    System.currentTimeMillis();
                    expirationDate.setTime(new Date());

                    // The default is an empty string, so a missing expiry falls through to billing
                    // instead of being parsed.
                    String licenseExpiration = AppUtils.getPreferenceStringValue2("license_time_expire","");

                    if(licenseExpiration.isEmpty()){
                        setupBilling();
                        return;
                    }

                    Calendar license = Calendar.getInstance();
                    // The pattern LicenseFragment stores the expiry in, read in the device's
                    // default time zone. A value in any other shape throws ParseException.
                    SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd");
                    license.setTime(t.parse(licenseExpiration));

                    // The stored day parses to its own midnight. On that day the current time is
                    // already after it, so the licence counts as expired from the start of its
                    // stored day.
                    if (license.before(expirationDate)) { //Expired
                        AppUtils.savePreferenceBooleanValue2("license_mode", false);
                        AppUtils.savePreferenceBooleanValue2("mycaster_free", true);
                        // The expired path doesn't call setupBilling, so no purchase is looked up
                        // on this launch.
                        SettingsUtils.resetInvalidSettings();
                    }else{
                        setupBilling();
                    }

                } catch (ParseException e) {
                    // An unparsable expiry leaves both flags unchanged and skips billing;
                    // checkPermissions still runs below.
                    e.printStackTrace();
                }
            }else{
                setupBilling();
            }

        }

        checkPermissions();
    }

    private void setupBilling(){
        billingHelper = new BillingHelper(this,"YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result)
            {
                // When setup fails, no receiver is registered and no query is made, so the stored
                // free flag stays as it was.
                if (!result.isSuccess()) {
                    return;
                }

                // onDestroy may already have disposed and nulled the helper before this callback
                // arrives.
                if (billingHelper == null) return;

                // The receiver exists only after a successful setup, which is why onDestroy
                // unregisters it only when it is non-null.
                purchaseReceiver = new PurchaseReceiver(PermissionActivity.this);

                IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                registerReceiver(purchaseReceiver, intentFilter);

                Log.d(TAG, "Setup successful. Querying inventory.");

                try
                {
                    List<String> iabkSkuList = new ArrayList<String>();
                    iabkSkuList.add("mycaster.pro.month");
                    iabkSkuList.add("mycaster.pro.year");

                    // The result is delivered asynchronously to inventoryListener, which may run
                    // after this activity has moved on to HomeActivity.
                    billingHelper.queryInventoryAsync(true, null, iabkSkuList, inventoryListener);
                }
                catch (BillingHelper.BillingException e)
                {

                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        if (billingHelper != null)
        {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Shared by the first query and by queryInventory, so each completed query rewrites the free
     * flag in the same way.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener()
    {
        @Override
        public void onQueryInventoryFinished(BillingResult result, final Inventory inventory)
        {
            if (billingHelper == null) return;

            if (result.isFailure())
            {
                return;
            }

            // The monthly SKU is checked first, but an active purchase of either SKU is enough to
            // clear the free flag.
            Purchase premiumPurchase1 = inventory.getPurchase("mycaster.pro.month");
            Purchase premiumPurchase2 = inventory.getPurchase("mycaster.pro.year");

            if (premiumPurchase1 != null && premiumPurchase1.isActive())
            {
                AppUtils.savePreferenceBooleanValue2("mycaster_free", false);
            }
            else
            {
                if (premiumPurchase2 != null && premiumPurchase2.isActive())
                {
                    AppUtils.savePreferenceBooleanValue2("mycaster_free", false);

                } else
                {
                    // Settings are reset before the flag is set to free, whenever neither
                    // subscription is active.
                    SettingsUtils.resetInvalidSettings();

                    AppUtils.savePreferenceBooleanValue2("mycaster_free", true);
                }
            }
        }
    };

    private void checkPermissions()
    {
        // On API 22 and below, permissions are granted at install time, so the screen moves
        // straight on.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            openHomeActivity();
            return;
        }

        // Only the camera and write-storage permissions decide whether to skip the request.
        if (hasCameraPermission() && hasWriteStoragePermission())
        {
            openHomeActivity();
            return;
        }

        requestAppPermissions();
        return;

    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        // An empty result array comes back when the request is interrupted; the screen then stays
        // open without a message.
        if (grantResults.length == 0)
        {
            return;
        }

        // A single denied entry shows the toast and keeps the user on this screen.
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "We need all the permissions so the application can run properly, re-open the application and allow them all!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        openHomeActivity();
    }

    private void openHomeActivity()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppPermissions()
    {
        if (hasReadStoragePermission() && hasCameraPermission() && hasWriteStoragePermission() && hasPhoneStatePermission())
        {
            return;
        }
        // The request code 1 isn't read in onRequestPermissionsResult, so every result takes the
        // same path.
        requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                1);
    }

    @NonNull
    private Boolean hasWriteStoragePermission()
    {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @NonNull
    private Boolean hasReadStoragePermission()
    {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @NonNull
    private Boolean hasPhoneStatePermission()
    {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
    }
    @NonNull
    private Boolean hasCameraPermission()
    {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    }

    /**
     * Called through PurchaseReceiver.PurchaseListener when a purchase update is broadcast. It
     * repeats the inventory query so that the free flag follows the new purchase.
     */
    @Override
    public void queryInventory() {
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.BillingException e) {
            Log.d(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }
}
