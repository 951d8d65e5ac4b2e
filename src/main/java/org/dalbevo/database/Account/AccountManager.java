/*
 * Manages one stored login. The user name is serialized, as the first element of a list, into a
 * file in the local config directory, and the password is kept in the NetBeans keyring under "SD_"
 * plus the user name. setLogin writes both and then calls initAccount, which reads them back,
 * copies the user name into the module preferences, repoints an update-center provider, updates
 * the status bar and sets the shared static isRegistered flag. getUserID reads the user name from
 * those preferences, so the keyring lookups in getPassword, changePassword and resetAccount depend
 * on it.
 */
package org.dalbevo.database.Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.autoupdate.UpdateUnitProvider;
import org.netbeans.api.autoupdate.UpdateUnitProviderFactory;
import org.netbeans.api.keyring.Keyring;
import org.openide.util.NbPreferences;
import org.dalbevo.database.Database;
import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.dalbevo.statusbar.DisplayStatusbar;

public class AccountManager {

    /**
     * Written into the provider whose display name matches the fixed name in initAccount.
     */
    private static final String updateCenterUrl = "https://updates.example/updates/1.4/updates.xml";
    private static final String accessConfigFile = "access.ser";
    // True, if all information was found
    private static Boolean isRegistered = true;
    /**
     * Written into the preferences on every initAccount call, before the login file is read.
     */
    private static final String serverUrl = "server.example";

    // try to Init the Account, retrieving values from the stored configuration
    public static boolean initAccount() {
        //  Start with setting the fixed servername to the settings
        NbPreferences.forModule(GeneralSettingsPanel.class).put("serverUrl", serverUrl);

        // Start reading the stored login from file
        DatabaseLocal currentDatabaseLocal = new DatabaseLocal();
        // Declared outside the try so the finally block can close it on every path.
        FileInputStream fileIn = null;

        try {
            // reading login account
            fileIn = new FileInputStream(currentDatabaseLocal.getConfigDirectory() + File.separator + accessConfigFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            @SuppressWarnings("unchecked")
                    List<Object> dataArray = (List<Object>) in.readObject();

            // Index 0 holds the user name written by setLogin; an empty list or a non-String
            // element ends up in the catch below and gives false.
            String userName = (String) dataArray.get(0);
            // The key must match the one used by setLogin, getPassword and resetAccount, or the
            // password is not found.
            char[] pw = Keyring.read("SD_" + userName);

            // password not found at all
            if (pw == null) {
                isRegistered = false;
                return false;
            }
            String passW = new String(pw);

            // password found, but is empty
            if (passW.trim().isEmpty()) {
                // A password of only whitespace counts as missing, for example "   " trims to
                // empty.
                isRegistered = false;
                return false;
            }

            // set username at the settings; the password stays in the keyring only
            NbPreferences.forModule(GeneralSettingsPanel.class).put("serverUser", userName);
            // Drops any password left in the preferences, so getPassword and the keyring are the
            // only source of it.
            NbPreferences.forModule(GeneralSettingsPanel.class).remove("serverPassword");

            // pointing the update center to the current update url
            List<UpdateUnitProvider> myproviders = UpdateUnitProviderFactory.getDefault().getUpdateUnitProviders(true);
            for (UpdateUnitProvider up : myproviders) {
                // Only the first provider with this display name is repointed, because of the
                // break.
                if (up.getDisplayName().equals("Dalbevo Update Center")) {
                    try {
                        up.setProviderURL(new URL(updateCenterUrl));
                    } catch (MalformedURLException ex) {
                        // A bad URL is only reported; the login still counts as successful.
                        IssueTracker.reportIssue(ex);
                    }
                    break;
                }
            }

            // set displayed username at lower statusbar
            DisplayStatusbar.setAccountText("User-ID:  " + userName);

            in.close();
            fileIn.close();

            isRegistered = true;
            return true;

        } catch (FileNotFoundException ex) {
            isRegistered = false;
            return false;
        } catch (IOException ex) {
            // I/O and data errors are reported and then fall through to the false result at the
            // end.
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
        } catch (ClassNotFoundException | ClassCastException | IndexOutOfBoundsException ex) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
        } finally {
            try {
                if (fileIn != null) {
                    // Also runs after a successful read, so the stream may be closed a second
                    // time; errors on close are ignored.
                    fileIn.close();
                }
            } catch (IOException ex) {
            }
        }

        // Reached only after one of the reported exceptions.
        isRegistered = false;
        return false;
    }

    public static Boolean changePassword() {
        String userid = getUserID();
        Database currentDatabase = new Database();
        // no username stored - nothing to change

        if (userid.trim().isEmpty()) {
            return false;
        }

        // A null or empty result makes setLogin return false, and the stored login stays
        // unchanged.
        String newPW = currentDatabase.callChangePassword(userid);
        return setLogin(userid, newPW);

    }

    public static AccountInformation getAccountInformation() {
        Database currentDatabase = new Database();

        AccountInformation currentAccount = currentDatabase.callGetAccountInfo();
        return currentAccount;
    }

    public static Boolean isRegistered() {
        return isRegistered;
    }

    /**
     * With no user ID stored, the key is just the prefix.
     */
    public static String getPassword() {
        char[] pw = Keyring.read("SD_" + getUserID());

        //we do not have a password, maybe never used
        if (pw == null) {
            return "";
        }
        return new String(pw);
    }

    public static String getUserID() {
        // loading User
        return NbPreferences.forModule(GeneralSettingsPanel.class).get("serverUser", "").trim();
    }

    public static Boolean setLogin(String username, String password) {
        // Password or username null or empty
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
            return false;
        }

        DatabaseLocal currentDatabaseLocal = new DatabaseLocal();

        // storing User
        try (FileOutputStream fileOut = new FileOutputStream(currentDatabaseLocal.getConfigDirectory() + File.separator + accessConfigFile);
                ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            // A one-element list, matching what initAccount reads at index 0.
            List<Object> dataArray = new ArrayList<>();

            dataArray.add(username);
            out.writeObject(dataArray);

            // store password in netbeans - keyring
            Keyring.save("SD_" + username, password.toCharArray(), null);

        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        // account data added fine, re-initialise with the new data
        return initAccount();
    }

    public static void resetAccount() {
        DatabaseLocal currentDatabaseLocal = new DatabaseLocal();
        // remove old password
        Keyring.delete("SD_" + AccountManager.getUserID());

        // remove old config file on local file
        try {
            File configFile = new File(currentDatabaseLocal.getConfigDirectory() + File.separator + accessConfigFile);
            // The delete result is ignored; a missing file leaves nothing to remove.
            configFile.delete();
        } catch (Exception ex) {
        }
        // set fields at preferences to empty values
        NbPreferences.forModule(GeneralSettingsPanel.class).put("serverUser", "");
        NbPreferences.forModule(GeneralSettingsPanel.class).put("serverPassword", "");
        DisplayStatusbar.setAccountText("User-ID:  Not Logged In");
        isRegistered = false;
    }
}
