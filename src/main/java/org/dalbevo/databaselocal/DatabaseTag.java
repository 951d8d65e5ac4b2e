package org.dalbevo.databaselocal;

// One line of the tag file: where a DatabaseName lives on the server, and the multiplier to its unit
public class DatabaseTag {

    public String FinancialName;
    public String FinancialDescription;
    public String FinancialGroup;
    public String DatabaseTable;
    public String DatabaseTickerName;
    public String DatabaseExchange;
    public String DatabaseDate;
    public String DatabaseCurrency;
    public String DatabaseColumn;
    public String DatabaseMultiplier;

    DatabaseTag(String[] fields) {
        FinancialName = fields[0];
        FinancialDescription = fields[1];
        FinancialGroup = fields[2];
        DatabaseTable = fields[3];
        DatabaseTickerName = fields[4];
        DatabaseExchange = fields[5];
        DatabaseDate = fields[6];
        DatabaseCurrency = fields[7];
        DatabaseColumn = fields[8];
        DatabaseMultiplier = fields[9];
    }

    public String getDatabaseName() {
        return DatabaseColumn;
    }

    public String getDatabaseNameWithMultiplier() {
        return DatabaseColumn + "*" + DatabaseMultiplier;
    }

    // DatabaseQueries gives each table its initial as alias: C Company, V ValData, P Price, H HistData
    public String getDatabaseNameWithMultiplierAndTable(DatabaseTag tag) {
        return tag.DatabaseTable.charAt(0) + "." + tag.getDatabaseNameWithMultiplier();
    }
}
