/*
 * Turns a byte count into a two-decimal string in KB, MB or GB using powers of 1024; for example,
 * 1536 gives "1.50 KB".
 */
package com.altetia.mycasterpro.util;

import java.text.DecimalFormat;

public final class FileSizeUtils {

    public static String logTag = "StorageUtils";
    public static String screenDirName = "myCasterLiveScreen";

    public static String formatFileSize(long fileSize) {
        String fileSizeString = "" ;
        DecimalFormat df = new DecimalFormat("0.00");
        // Sizes below 1 KiB still show in KB, so 512 gives "0.50 KB", and sizes of 1 TiB or more
        // return an empty string.
        if ((float) fileSize < 1048576) {
            fileSizeString = df.format((float) fileSize / 1024) + " KB" ;
        } else if((float) fileSize < 1073741824) {
            fileSizeString = df.format((float) fileSize / 1048576) + " MB" ;
        } else if ((float) fileSize < 1099511627776L) {
            fileSizeString = df.format((float) fileSize / 1073741824) + " GB" ;
        }
        return fileSizeString;
    }
}
