/*
 * Maps the three visibility levels to and from their lowercase string forms.
 */
package com.altetia.mycasterpro.youtube;

public enum Visibility {
    PUBLIC, UNLISTED, PRIVATE;

    @Override
    public String toString() {
        switch (this) {
            case PRIVATE:
                return "private";

            case UNLISTED:
                return "unlisted";

            case PUBLIC:
                return "public";
        }

        return "private";
    }

    public static Visibility fromString(final String str) {
        switch (str) {
            case "public":
                return Visibility.PUBLIC;
            case "unlisted":
                return Visibility.UNLISTED;
            case "private":
                return Visibility.PRIVATE;
        }

        // Unknown strings fall back to PUBLIC; a null argument throws NullPointerException from
        // the string switch.
        return Visibility.PUBLIC;
    }
}
