/*
 * Both arguments are ignored.
 */
package com.altetia.mycasterpro.youtube;

import java.security.GeneralSecurityException;

/**
 * STAND-IN for the licence decoder. Its secret belongs to the app's maker and can't be had here,
 * so this one holds no key and can decrypt no code: every call is refused with
 * GeneralSecurityException, and the licence check stays in force.
 */
public class LicenseDecoder {

    public static String decrypt(String key, String code) throws GeneralSecurityException {
        throw new GeneralSecurityException("No licence key is available to decrypt this code");
    }
}
