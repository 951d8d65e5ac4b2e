/*
 * Integration tests for the database layer against a MySQL-protocol server on the host that
 * db.host names. Setup runs through a root connection: it creates logins with grants and account
 * rows, and it fills the CompanyInfo tables with companies, financials, prices and USDCHF rates.
 * Each test reopens the pool through connect, which closes any earlier pool first. The tests then
 * check unit scaling, the start-date cut, currency conversion, resampling onto another series'
 * dates, screens, symbol queries, stored user data, account details, refused access and the stop
 * hook.
 */
package org.dalbevo.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.dalbevo.database.Account.AccountInformation;
import org.dalbevo.database.Account.AccountManager;
import org.dalbevo.database.ConnectionManager.ConnectionManager;
import org.dalbevo.database.DatabaseDefinitions.DatabaseName;
import org.dalbevo.database.DatabaseDefinitions.SymbolType;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databaselocal.XmlMyListItem;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.Lookups;

// Runs against the stand-in server (stubs/), loaded on the host that the property db.host names.
class ServerTest {

    /**
     * Falls back to the local host when the property is unset.
     */
    static final String HOST = System.getProperty("db.host", "127.0.0.1");

    /**
     * Runs one statement as root with an empty password, binding the values in order to parameters
     * 1, 2 and so on. The statement and connection close even when it throws.
     */
    static void update(String sql, Object... values) throws SQLException {
        try (Connection root = DriverManager.getConnection("jdbc:mysql://" + HOST + ":3306/", "root", "");
                PreparedStatement s = root.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }

    // a login, with an account row unless expires is null
    static void login(String user, String password, LocalDate expires, int credits) throws SQLException {
        // Dropping and recreating the user resets its password and grants, so reruns start alike.
        // This matters after the test that changes a password. Deleting the Accounts and Lists
        // rows clears what an earlier run stored.
        update("DROP USER IF EXISTS ?@'%'", user);
        update("CREATE USER ?@'%' IDENTIFIED BY ?", user, password);
        update("GRANT EXECUTE ON CompanyInfo.* TO ?@'%'", user);
        update("GRANT EXECUTE ON SD_UserData.* TO ?@'%'", user);
        update("DELETE FROM SD_UserData.Accounts WHERE UserId = ?", user);
        update("DELETE FROM SD_UserData.Lists WHERE UserId = ?", user);
        // A null expiry gives a login with no account row, which refusedAccessGetsItsNotice
        // expects to be denied.
        if (expires != null) {
            update("INSERT INTO SD_UserData.Accounts VALUES (?, ?, ?, ?, ?, 'Premium')",
                    user, "Name " + user, user + "@example.org", Date.valueOf(expires), credits);
        }
    }

    static void connect(String user, String password) {
        // Closing first makes every test start from a new pool for the given login.
        ConnectionManager.closeConnectionPool();
        assertTrue(ConnectionManager.initConnectionPool(HOST, user, password));
    }

    static DatabaseDataPair pair(String date, double value) {
        return new DatabaseDataPair(Date.valueOf(date), value, null);
    }

    /**
     * The values in the order the series holds them.
     */
    static List<Double> values(DatabaseData data) {
        List<Double> values = new ArrayList<>();
        data.getFinancials().forEach(p -> values.add(p.getValueDouble()));
        return values;
    }

    @BeforeAll
    static void setUp() throws SQLException {
        // A year of validity and 100 credits keep tester clear of the expiry and credit refusals.
        login("tester", "pw-tester", LocalDate.now().plusYears(1), 100);
        // XYZ has no data currency, OLD one of an unknown code
        for (String[] c : new String[][]{{"ABC", "Abc Inc", "USD"}, {"XYZ", "Xyz Corp", null}, {"OLD", "Old Ltd", "ZZZ"}}) {
            // Each company gets its name, its data currency and a last column that is 1 only for
            // OLD. REPLACE lets reruns overwrite existing keys instead of failing.
            update("REPLACE INTO CompanyInfo.Company VALUES (?, 'NYQ', ?, 'S', 'Tech', 'Million', ?, ?)",
                    c[0], c[1], c[2], c[0].equals("OLD") ? 1 : null);
            // Each company gets revenue 7 at 2025-06-30; for ABC that row is replaced by the value
            // 4 below.
            update("REPLACE INTO CompanyInfo.HistData (cTickerFK, hExchangeFK, hDate, hCurrency, hRevenue) VALUES (?, 'NYQ', '2025-06-30', 'USD', 7)", c[0]);
        }
        // XYZ has PE rows at two dates. The screen test expects only ABC back for PE < 15.
        update("REPLACE INTO CompanyInfo.ValData (cTickerFK, vExchangeFK, vDate, vPE) VALUES "
                + "('ABC', 'NYQ', '2025-06-30', 12), ('XYZ', 'NYQ', '2024-06-30', 10), ('XYZ', 'NYQ', '2025-06-30', 20), ('OLD', 'NYQ', '2025-06-30', 5)");
        // The 1990 row lies before the start date and is cut. The rest, 2.5, 3 and 4 in Million,
        // come back as 2500000, 3000000 and 4000000.
        update("REPLACE INTO CompanyInfo.HistData (cTickerFK, hExchangeFK, hDate, hCurrency, hRevenue) VALUES "
                + "('ABC', 'NYQ', '1990-06-30', 'USD', 1), ('ABC', 'NYQ', '2023-06-30', 'USD', 2.5), "
                + "('ABC', 'NYQ', '2024-06-30', 'USD', 3), ('ABC', 'NYQ', '2025-06-30', 'USD', 4)");
        // ABC's prices lie about half a year apart so the resampling test can average them. The
        // XYZ and OLD prices serve the conversion test.
        update("REPLACE INTO CompanyInfo.Price VALUES ('ABC', 'NYQ', '2022-12-01', 'USD', 10, NULL), "
                + "('ABC', 'NYQ', '2023-06-30', 'USD', 20, NULL), ('ABC', 'NYQ', '2023-12-31', 'USD', 30, NULL), "
                + "('ABC', 'NYQ', '2024-06-30', 'USD', 40, NULL), ('ABC', 'NYQ', '2024-12-31', 'USD', 50, NULL), "
                + "('ABC', 'NYQ', '2025-06-30', 'USD', 60, NULL), ('XYZ', 'NYQ', '2020-06-30', 'USD', 1, NULL), "
                + "('XYZ', 'NYQ', '2021-06-30', 'USD', 2, NULL), ('OLD', 'NYQ', '2021-06-30', 'USD', 1, NULL), "
                + "('OLD', 'NYQ', '2022-06-30', 'USD', 2, NULL)");
        // The rates start at 2022-06-30. That first rate, 5, falls only in the year before ABC's
        // 2023 value.
        update("REPLACE INTO CompanyInfo.FxRate (fxDate, fxUSDCHF) VALUES ('2022-06-30', 5), ('2022-12-31', 1.5), "
                + "('2023-06-30', 2.5), ('2024-06-30', 3), ('2025-06-30', 4)");
    }

    @Test
    void seriesSinceTheStartDateInItsUnits() {
        connect("tester", "pw-tester");
        MarketSymbol symbol = new MarketSymbol("ABC", "NYQ");
        DatabaseData data = new Database().getData(symbol, DatabaseName.Revenue);
        // The unit Million scales each stored value by 1000000, and the 1990 value is gone.
        assertEquals(List.of(2500000.0, 3000000.0, 4000000.0), values(data));
        assertEquals(SymbolType.Stock, symbol.getSymbolType());
        assertEquals("Abc Inc", symbol.getStockName());
        assertEquals("Million", data.getUnit());
        assertEquals(Currency.getInstance("USD"), data.getCurrency());
        assertTrue(data.isOriginalCurrency());
        for (String ticker : List.of("XYZ", "OLD")) {
            assertEquals(List.of(7000000.0), values(new Database().getData(new MarketSymbol(ticker, "NYQ"), DatabaseName.Revenue)));
        }
    }

    @Test
    void seriesConvertedToTheSymbolsCurrency() {
        connect("tester", "pw-tester");
        MarketSymbol symbol = new MarketSymbol("ABC", "NYQ");
        symbol.setCurrency("CHF");
        Database database = new Database();
        // With CHF asked for: the 2023-06-30 value takes the rates from 2022-06-30 on, (5 + 1.5 +
        // 2.5) / 3 = 3. The 2024-06-30 value takes only 3, because the 2023 rate belongs to the
        // value before. The 2025-06-30 value takes 4.
        DatabaseData data = database.getData(symbol, DatabaseName.Revenue);
        // each value times the mean of the rates since the one before
        assertEquals(List.of(2500000.0 * 3, 3000000.0 * 3, 4000000.0 * 4), values(data));
        assertEquals(Currency.getInstance("CHF"), data.getCurrency());
        assertFalse(data.isOriginalCurrency());

        // one value takes the rates of the year before it, and leaves the start date as it was
        MarketSymbol single = new MarketSymbol("XYZ", "NYQ");
        single.setCurrency("CHF");
        // XYZ's single 2025 revenue of 7 takes the 2024 and 2025 rates, (3 + 4) / 2 = 3.5.
        assertEquals(List.of(7000000.0 * 3.5), values(database.getData(single, DatabaseName.Revenue)));
        // Without setCurrency, the same ABC call gives the unconverted values of the first test.
        assertEquals(List.of(2500000.0, 3000000.0, 4000000.0), values(database.getData(new MarketSymbol("ABC", "NYQ"), DatabaseName.Revenue)));

        // values that no rate covers are dropped: XYZ ends before the first rate, OLD's last value is just at it
        for (String ticker : List.of("XYZ", "OLD")) {
            MarketSymbol uncovered = new MarketSymbol(ticker, "NYQ");
            uncovered.setCurrency("CHF");
            // When every value drops, the result is an empty series, not null.
            assertTrue(database.getData(uncovered, DatabaseName.Price).isEmpty());
        }
    }

    @Test
    void seriesOntoTheDatesOfAnother() {
        connect("tester", "pw-tester");
        // Only the dates of this series are used; its values are zeros.
        DatabaseData dates = new DatabaseData(List.of(pair("2023-06-30", 0), pair("2024-06-30", 0), pair("2025-06-30", 0)), true);
        // Each target date gets the mean of the ABC prices since the date before it. 2023-06-30
        // takes 10 and 20, giving 15; 2024-06-30 takes 30 and 40, giving 35; 2025-06-30 takes 50
        // and 60, giving 55.
        DatabaseData data = new Database().getData(new MarketSymbol("ABC", "NYQ"), DatabaseName.Price, dates);
        assertEquals(List.of(15.0, 35.0, 55.0), values(data));
        // The result carries the target dates, not the price dates.
        assertEquals(Date.valueOf("2024-06-30"), data.getFinancials().get(1).getDate());
    }

    @Test
    void screenIntoATableModelAndTheRowLimit() {
        connect("tester", "pw-tester");
        XmlMyListItem item = new XmlMyListItem();
        // The screen goes into the query as V.vPE*1 < 15.
        item.Screen = new DatabaseDefinitions().replaceWithDatabaseNames("PE < 15");
        DefaultTableModel model = new DefaultTableModel(0, 2);
        Database database = new Database();
        // The selected ticker and name fill the model's two columns. The return value is the row
        // count.
        assertEquals(1, database.executeQuery(model, DatabaseQueries.loadScreensQuery(item, "C.cTicker, C.cName")));
        assertEquals("Abc Inc", model.getValueAt(0, 1));
        // A query over 300 numbers returns 200, the row limit that executeQuery keeps.
        assertEquals(200, database.executeQuery(new DefaultTableModel(0, 1), "SELECT seq FROM seq_1_to_300;"));
    }

    @Test
    void symbolQuery() {
        connect("tester", "pw-tester");
        XmlMyListItem item = new XmlMyListItem();
        item.Ticker = "ABC";
        item.Exchange = "NYQ";
        Database database = new Database();
        // Each row of the five selected columns becomes a MarketSymbol.
        List<MarketSymbol> symbols = database.executeQuery(DatabaseQueries.loadSymbolQuery(item, "C.cTicker, C.cExchangeFK, C.cName, C.cSymbolType, C.cGroup"));
        assertEquals(1, symbols.size());
        // The display name is the stock name followed by ticker:exchange in brackets.
        assertEquals("Abc Inc (ABC:NYQ)", symbols.get(0).getStockDisplayName());
        assertEquals("Tech", symbols.get(0).getSymbolGroup());
        assertTrue(symbols.get(0).isStock());
        // Two ABC symbols with null exchanges are equal, but one of them does not equal the loaded
        // ABC on NYQ.
        assertTrue(new MarketSymbol("ABC", null).isEqual(new MarketSymbol("ABC", null)));
        assertFalse(new MarketSymbol("ABC", null).isEqual(symbols.get(0)));
        // Selecting only the ticker yields null instead of a list.
        assertNull(database.executeQuery(DatabaseQueries.loadSymbolQuery(item, "C.cTicker")));
    }

    @Test
    void userDataRoundTripKeepsTheNewerVersion() throws Exception {
        connect("tester", "pw-tester");
        Database database = new Database();
        UserData lists = new UserData();
        // Committing version 3 stores the XML and answers with version 4.
        lists.setVersionNumber(3);
        lists.xmlData.write("<lists/>".getBytes());
        UserData committed = database.callCommitUserData(lists);
        assertTrue(committed.getDbAccessSuccesful());
        assertEquals(4, committed.getVersionNumber());

        // A commit of an older version is not stored; the answer holds the XML already stored.
        UserData older = new UserData();
        older.setVersionNumber(1);
        older.xmlData.write("<old/>".getBytes());
        assertEquals("<lists/>", database.callCommitUserData(older).xmlData.toString());

        // Reading back gives version 4, the committed object's computer name and its XML.
        UserData stored = database.callUpdateUserData();
        assertEquals(4, stored.getVersionNumber());
        assertEquals(lists.getComputerName(), stored.getComputerName());
        assertEquals("<lists/>", stored.xmlData.toString());

        // The XML must survive a Java serialization round trip.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stored);
        }
        UserData read = (UserData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("<lists/>", read.xmlData.toString());
    }

    @Test
    void accountInformationAndPasswordChange() throws SQLException {
        // One day of validity and 5 credits are enough to log in.
        login("changer", "pw-old", LocalDate.now().plusDays(1), 5);
        connect("changer", "pw-old");
        // The row set up by login comes back field by field.
        AccountInformation account = AccountManager.getAccountInformation();
        assertEquals("changer", account.getUserId());
        assertEquals("Name changer", account.getUserName());
        assertEquals("changer@example.org", account.getUserEmail());
        assertEquals(5, account.getCredits());
        assertEquals("Premium", account.getType());

        assertTrue(AccountManager.setLogin("changer", "pw-old"));
        // changePassword sets a new password on the server and keeps it in AccountManager.
        assertTrue(AccountManager.changePassword());
        String newPassword = AccountManager.getPassword();
        assertNotEquals("pw-old", newPassword);
        // the pool starts from the settings and the password in the keyring
        NbPreferences.forModule(GeneralSettingsPanel.class).put("serverUrl", HOST);
        ConnectionManager.closeConnectionPool();
        // The no-argument start reads serverUrl from the preferences and succeeds with the new
        // password.
        assertTrue(ConnectionManager.initConnectionPool());
        ConnectionManager.closeConnectionPool();
        // The old password no longer opens a pool.
        assertFalse(ConnectionManager.initConnectionPool(HOST, "changer", "pw-old"));
    }

    @Test
    void refusedAccessGetsItsNotice() throws SQLException {
        // Three refusals: an expiry in the past, zero credits, and no account row.
        login("expired", "pw", LocalDate.now().minusDays(1), 5);
        login("spent", "pw", LocalDate.now().plusDays(1), 0);
        login("stranger", "pw", null, 0);
        String[][] cases = {{"expired", "Uups, your license has expired."},
                {"spent", "Uups, you reached your credit limit."},
                {"stranger", "Uups, access to the server was denied."}};
        for (String[] c : cases) {
            connect(c[0], "pw");
            Connection connection = ConnectionManager.getConnection();
            // The account check runs on a pooled connection and must report no access in every
            // case.
            try (PreparedStatement s = connection.prepareStatement("CALL SD_UserData.getAccountInfo();")) {
                assertFalse(new Database().checkDatabaseAccess(s.executeQuery()));
            }
            ConnectionManager.closeConnection(connection);
            // Each refusal puts its reason and the renewal hint on the status line.
            assertEquals(c[1] + " - You can re-new your license on our website.", StatusDisplayer.getDefault().getStatusText());
            // After a refusal the account information is still returned, but without a user id.
            assertNull(AccountManager.getAccountInformation().getUserId());
            // Data calls then give an empty series instead of failing.
            assertTrue(new Database().getData(new MarketSymbol("ABC", "NYQ"), DatabaseName.Revenue).isEmpty());
        }
    }

    @Test
    void poolStopsThroughTheRegisteredHook() {
        connect("tester", "pw-tester");
        assertNotNull(ConnectionManager.getConnection());
        // The stop hooks come from the platform lookup under Modules/Stop. One of them must close
        // the pool, after which getConnection gives null.
        for (Runnable onStop : Lookups.forPath("Modules/Stop").lookupAll(Runnable.class)) {
            onStop.run();
        }
        assertNull(ConnectionManager.getConnection());
    }
}
