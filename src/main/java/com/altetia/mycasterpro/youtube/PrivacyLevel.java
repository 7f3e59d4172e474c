/*
 * Three broadcast privacy levels whose toString returns a value string for each, so toString and
 * name() differ.
 */
package com.altetia.mycasterpro.youtube;

import java.io.Serializable;

/**
 * Defines the privacy level for a broadcast
 */

public enum PrivacyLevel  implements Serializable {
    PUBLIC, FRIENDS, PRIVATE;

    @Override
    public String toString() {
        switch (this) {
            case PUBLIC: return "EVERYONE";
            case FRIENDS: return "ALL_FRIENDS";
            case PRIVATE: return "SELF";
            default: return "SELF";
        }
    }
}
