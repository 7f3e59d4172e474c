/*
 * Classifies the active network as Wi-Fi, mobile, Ethernet or unknown and reports it as one of the
 * int codes in the public fields. Every method goes through getNetworkType, which asks
 * ConnectivityManager for the active NetworkInfo.
 */
package com.altetia.mycasterpro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkType {
    public static int wifiType = 1;
    public static int mobileType = 2;
    public static int ethernetType = 9;
    public static int unknownType = 0;

    public static int getNetworkType(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // No active network, or any other transport type, gives unknownType.
        if (networkInfo != null ) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return wifiType;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return mobileType;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                return ethernetType;
            else {
                return unknownType;
            }

        }

        return unknownType;
    }

    public static int getType(Context context) {
        return getNetworkType(context);
    }

    public static int getNetworkCode(Context context) {
        int networkType = getNetworkType(context);
        // This returns fixed literals rather than the fields, so it agrees with getNetworkType
        // only while the fields keep their initial values 1, 2, 9 and 0.
        return  (networkType == wifiType)? 1: (networkType==mobileType) ? 2 :
                (networkType == ethernetType) ? 9 : 0;

    }


}
