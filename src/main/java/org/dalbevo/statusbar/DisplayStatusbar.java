/*
 * Writes account text to the platform status line, replacing what it showed before.
 */
package org.dalbevo.statusbar;

import org.openide.awt.StatusDisplayer;

// The application's status line
public class DisplayStatusbar {

    public static void setAccountText(String text) {
        StatusDisplayer.getDefault().setStatusText(text);
    }
}
