/*
 * Shows a platform notification balloon with a title and details, an empty icon and no action
 * listener.
 */
package org.dalbevo.statusbar;

import javax.swing.ImageIcon;

import org.openide.awt.NotificationDisplayer;

// The application's notification balloon
public class NotifyStatusbar {

    public static void displayDatabaseAccess(String title, String details) {
        NotificationDisplayer.getDefault().notify(title, new ImageIcon(), details, null);
    }
}
