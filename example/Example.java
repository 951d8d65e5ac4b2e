// The example: plays the application and the platform around the database layer. It logs in, starts
// the pool, prints the account and one series of a symbol, then runs the platform's stop hooks.
// Arguments: [host] user password symbol exchange DatabaseName; the host is 127.0.0.1 where none is given.
import org.dalbevo.database.Account.AccountInformation;
import org.dalbevo.database.Account.AccountManager;
import org.dalbevo.database.ConnectionManager.ConnectionManager;
import org.dalbevo.database.Database;
import org.dalbevo.database.DatabaseDataPair;
import org.dalbevo.database.DatabaseDefinitions.DatabaseName;
import org.dalbevo.database.MarketSymbol;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.Lookups;

public class Example {

    public static void main(String[] args) {
        int first = args.length - 5;
        String host = first > 0 ? args[0] : "127.0.0.1";

        AccountManager.setLogin(args[first], args[first + 1]);
        NbPreferences.forModule(GeneralSettingsPanel.class).put("serverUrl", host);
        System.out.println("Pool started: " + ConnectionManager.initConnectionPool());

        AccountInformation account = AccountManager.getAccountInformation();
        if (account != null) {
            System.out.println("Account: " + account.getUserId() + ", " + account.getUserName() + ", " + account.getUserEmail()
                    + ", expires " + account.getExpirationDate() + ", credits " + account.getCredits() + ", " + account.getType());
        }

        MarketSymbol symbol = new MarketSymbol(args[first + 2], args[first + 3]);
        DatabaseName tag = DatabaseName.valueOf(args[first + 4]);
        System.out.println(tag + " of " + symbol.getFTSymbol() + ":");
        for (DatabaseDataPair pair : new Database().getData(symbol, tag).getFinancials()) {
            System.out.println("  " + pair.getDate() + "  " + pair.getValueDouble() + "  " + pair.getCurrency());
        }

        for (Runnable onStop : Lookups.forPath("Modules/Stop").lookupAll(Runnable.class)) {
            onStop.run();
        }
    }
}
