package com.altetia.mycasterpro.dialog;

import java.io.Serializable;

/**
 * Interface definition for a callback to be invoked when there's a user action corresponding to a
 * dialog.
 */
public interface ActionListener extends Serializable {

    /**
     * @param tag       a string tag that identifies the dialog that fired the event
     * @param positive  whether the positive button was pressed: false for negative or neutral
     * @param data      a optional parameter to pass along with the event
     */
    void onAction(String tag, boolean positive, Object data);
}
