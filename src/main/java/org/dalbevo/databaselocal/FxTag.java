package org.dalbevo.databaselocal;

// One fx line of the tag file: where the rates of a currency pair live on the server
public class FxTag {

    public String DatabaseTable;
    public String DatabaseDate;
    public String DatabaseFxName;

    FxTag(String[] fields) {
        DatabaseTable = fields[1];
        DatabaseDate = fields[2];
        DatabaseFxName = fields[3];
    }
}
