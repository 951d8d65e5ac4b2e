package org.dalbevo.databaselocal;

// An item of the user's lists
public class XmlMyListItem {

    public String Ticker;
    public String Exchange;
    public String Screen;
}
