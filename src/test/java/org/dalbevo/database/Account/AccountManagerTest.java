/*
 * Checks the login cycle of AccountManager. After setLogin, initAccount and isRegistered succeed,
 * the user and password read back, and the status line shows the user id. resetAccount empties the
 * user id and makes both checks fail. setLogin refuses an empty password and a null user.
 */
package org.dalbevo.database.Account;

import static org.junit.jupiter.api.Assertions.*;

import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.junit.jupiter.api.Test;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbPreferences;

class AccountManagerTest {

    @Test
    void loginRoundTrip() {
        assertTrue(AccountManager.setLogin("anna", "secret"));
        assertTrue(AccountManager.initAccount());
        assertTrue(AccountManager.isRegistered());
        assertEquals("anna", AccountManager.getUserID());
        assertEquals("secret", AccountManager.getPassword());
        // The password must stay out of the serverPassword preference.
        assertNull(NbPreferences.forModule(GeneralSettingsPanel.class).get("serverPassword", null));
        assertEquals("User-ID:  anna", StatusDisplayer.getDefault().getStatusText());

        AccountManager.resetAccount();
        assertEquals("", AccountManager.getUserID());
        assertFalse(AccountManager.initAccount());
        assertFalse(AccountManager.isRegistered());
    }

    @Test
    void emptyPasswordIsRefused() {
        assertFalse(AccountManager.setLogin("anna", ""));
        assertFalse(AccountManager.setLogin(null, "secret"));
    }
}
