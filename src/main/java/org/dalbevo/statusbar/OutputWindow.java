/*
 * Prints a line to the platform output tab named Dalbevo, reusing that tab when it already exists.
 */
package org.dalbevo.statusbar;

import org.openide.windows.IOProvider;

// The application's output window
public class OutputWindow {

    public static void println(String text) {
        IOProvider.getDefault().getIO("Dalbevo", false).getOut().println(text);
    }
}
