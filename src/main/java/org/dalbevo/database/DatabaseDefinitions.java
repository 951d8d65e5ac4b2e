/*
 * Gathers string constants for account, user-list and alert fields, plus enums for financial tags,
 * groups, transaction types, currencies, exchanges and status codes. The constructor creates a
 * DatabaseLocal and reads two things from it: a serialize directory and a map from tag name to
 * DatabaseTag. replaceWithDatabaseNames, both getHeaderDescription overloads, getTag and
 * getTagKeyIsDesc read that map, and getSerializeDirectory builds file paths from the directory.
 * Most enums override toString to return a stored text, and some add a toEnum lookup that goes the
 * other way.
 */
package org.dalbevo.database;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.databaselocal.DatabaseTag;

public final class DatabaseDefinitions
{
    /**
     * Unlike the static constants, this is an instance field, so each object has its own copy and
     * the value can be reassigned.
     */
    public Integer MAX_ROWS_PER_QUERY = 200;
    public static final String ACCESS_FIELD = "access";
    public static final String ACCESS_PASSWORD = "word";

    public static final String ACCOUNT_USER_ID = "UserId";
    public static final String ACCOUNT_USER_NAME = "Name";
    public static final String ACCOUNT_USER_EMAIL = "Email";
    public static final String ACCOUNT_EXP_DATE = "ExpirationDate";
    public static final String ACCOUNT_CREDITS = "Credits";
    public static final String ACCOUNT_TYPE = "AccountType";

    /**
     * Concatenated with a dot into the single string SD_UserData.Lists. USERALERTS below uses the
     * same prefix with Alerts.
     */
    public static final String USERDATA = "SD_UserData" + ".Lists";
    public static final String USERDATA_USER_ID = "UserId";
    public static final String USERDATA_VERSION = "Version";
    public static final String USERDATA_COMPUTER_NAME = "ComputerName";
    public static final String USERDATA_ENCRYPTED = "Encrypted";
    public static final String USERDATA_DATA = "XmlData";
    public static final String USERDATA_ALERT_IS_TRIGGERED = "Triggered";

    public static final String USERALERTS = "SD_UserData" + ".Alerts";
    public static final String USERALERTS_USER_ID = "UserId";
    public static final String USERALERTS_EMAIL = "Email";
    public static final String USERALERTS_ALERT_STOCK_SYMBOL = "AlertStockSymbol";
    public static final String USERALERTS_ALERT_STOCK_EXCHANGE = "AlertStockExchange";
    public static final String USERALERTS_ALERT_CREATED_DATE = "AlertCreatedDate";
    public static final String USERALERTS_ALERT_TRIGGERED_DATE = "AlertTriggeredDate";
    public static final String USERALERTS_ALERT_COMPANY_NAME = "AlertCompanyName";
    public static final String USERALERTS_ALERT_PRICE = "AlertPrice";
    public static final String USERALERTS_ALERT_TYPE = "AlertType";


    /**
     * Lookups key this map by DatabaseName text. That text equals name() for every DatabaseName
     * constant, so name() and toString() find the same entry.
     */
    private Map<String, DatabaseTag> dbNames;
    private String serializeDir;

    /**
     * Both values are read once here, and no method in this class reloads them.
     */
    public DatabaseDefinitions()
    {
        DatabaseLocal dbLocal = new DatabaseLocal();

        serializeDir = dbLocal.getSerializeDirectory();
        dbNames = dbLocal.getDatabaseTagNames();
    }

    /**
     * Applies each tag in turn in the map's iteration order. Text inserted for one tag can
     * therefore be matched by a later tag's pattern. FinancialName goes into the regex unescaped,
     * and dbName is a replacement string in which $ and \ have special meaning.
     */
    public String replaceWithDatabaseNames(String names)
    {
        Iterator<Map.Entry<String, DatabaseTag>> it = dbNames.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, DatabaseTag> pair = it.next();
            DatabaseTag tag = pair.getValue();
            String dbName = tag.getDatabaseNameWithMultiplierAndTable(tag);
            // The word boundaries stop partial matches. For example, a tag named Price doesn't
            // match inside PriceAdjusted, because the next character A is a word character.
            names = names.replaceAll("\\b" + tag.FinancialName + "\\b", dbName);
        }

        return names;
    }

    /**
     * Returns null for an empty string, and a null string throws NullPointerException. Tokens
     * found in the map become their FinancialDescription. Other tokens stay as they were,
     * including any surrounding spaces: "Revenue, Foo" gives Revenue's description and " Foo".
     */
    public String[] getHeaderDescription(String headerString)
    {
        if(headerString.isEmpty())
            return null;

        // A run of commas counts as one separator, so "a,,b" gives two tokens. Trailing commas add
        // no token, but a leading comma produces an empty first token.
        String[] header = headerString.split("[,]+");
        for (int i = 0; i < header.length; i++)
        {
            DatabaseTag value = dbNames.get(header[i].trim());
            if(value != null)
                header[i] = value.FinancialDescription;
        }

        return header;
    }

    /**
     * Throws NullPointerException when the tag has no entry in the map. Use getTag instead when
     * absence must be handled.
     */
    public String getHeaderDescription(DatabaseName tag)
    {
        DatabaseTag value = dbNames.get(tag.name());
        return value.FinancialDescription.toString().trim();
    }

    /**
     * Returns null when the map has no entry for the tag.
     */
    public DatabaseTag getTag(DatabaseName tag)
    {
        return dbNames.get(tag.toString());
    }

    /**
     * Fills the caller's map with description-to-tag entries for the group's tags. A later tag
     * with the same description replaces an earlier one.
     */
    public void getTagKeyIsDesc(Map<String, DatabaseTag> tags, FinancialsGroups group)
    {
        Iterator<Map.Entry<String, DatabaseTag>> it = dbNames.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, DatabaseTag> pair = it.next();
            DatabaseTag tag = pair.getValue();
            // Tags whose FinancialName matches no DatabaseName constant get null here, and the
            // check below excludes them.
            DatabaseName tagName = DatabaseName.toEnum(tag.FinancialName.trim());
            if (tag.FinancialGroup != null && tag.FinancialName != null && tag.FinancialDescription != null && tagName != null)
            {
                // Compares against name(), not toString(). A tag needs FinancialGroup
                // "ValuationRatios", not "Valuation Ratios", to match ValuationRatios.
                if (tag.FinancialGroup.equals(group.name()))
                    tags.put(tag.FinancialDescription, tag);
            }
        }
    }


    /**
     * Every constant's text is identical to its name, so toString() and name() return the same
     * string.
     */
    public enum DatabaseName
    {
        PriceUnadjusted("PriceUnadjusted"),
        PriceAdjusted("PriceAdjusted"),
        Price("Price"),
        PriceYearlyAverage("PriceYearlyAverage"),
        PriceYearlyAverageHist("PriceYearlyAverageHist"),
        StockVolume("StockVolume"),

        MarketCap("MarketCap"),
        PE("PE"),
        PB("PB"),
        EPS("EPS"),
        DPS("DPS"),
        DividendYield("DividendYield"),

        AcgrROIC("AcgrROIC"),
        AvgROIC("AvgROIC"),
        AcgrEPS("AcgrEPS"),
        AcgrFreeCashFlow("AcgrFreeCashFlow"),
        AcgrRevenue("AcgrRevenue"),
        EarningsToCapex("EarningsToCapex"),
        EarningsToLongTermDebt("EarningsToLongTermDebt"),

        GrossMargin("GrossMargin"),
        OperatingMargin("OperatingMargin"),
        ROIC("ROIC"),
        ROE("ROE"),

        Revenue("Revenue"),
        Income("Income"),
        IncomeBeforeTax("IncomeBeforeTax"),
        Interest("Interest"),
        InterestNonOperation("InterestNonOperation"),
        GainLossSalesAssets("GainLossSalesAssets"),
        OtherNet("OtherNet"),
        COGS("COGS"),
        OperatingCost("OperatingCost"),
        OperatingIncome("OperatingIncome"),
        DepreciationAndAmortization("DepreciationAndAmortization"),
        IncomeAfterTax("IncomeAfterTax"),
        EPSHist("EPSHist"),
        DPSHist("DPSHist"),

        Cash("Cash"),
        Inventory("Inventory"),
        LongTermDebt("LongTermDebt"),
        Equity("Equity"),
        Assets("Assets"),
        AccountsPayable("AccountsPayable"),
        SharesOutstandingAdjusted("SharesOutstandingAdjusted"),
        SharesOutstanding("SharesOutstanding"),
        RetainedEarnings("RetainedEarnings"),
        CurrentAssets("CurrentAssets"),
        CurrentLiabilities("CurrentLiabilities"),

        Capex("Capex"),
        StocksIssued("StocksIssued"),
        DebtIssued("DebtIssued"),
        DividendPaid("DividendPaid"),
        TotalCash("TotalCash"),
        FreeCashFlow("FreeCashFlow"),

        Symbol("Symbol"),
        Exchange("Exchange"),
        DataCurrency("DataCurrency"),
        DataUnit("DataUnit"),
        Group("Group"),
        PriceDownloadStatus("PriceDownloadStatus"),
        FinancialsDownloadStatus("FinancialsDownloadStatus"),
        ValuationStatus("ValuationStatus"),
        Name("Name"),
        SymbolType("SymbolType"),
        Market("Market"),
        Delisted("Delisted"),
        YahooSymbol("YahooSymbol"),
        FredTag("FredTag"),
        AlertPrice("AlertPrice"),
        AlertType("AlertType"),
        AlertTriggered("AlertTriggered"),
        AlertCreatedDate("AlertCreatedDate"),
        Rating("Rating"),
        AlertCurrency("AlertCurrency"),
        HasAlerts("HasAlerts"),
        LastCheckedSplitDate("LastCheckedSplitDate");

        private final String text;

        DatabaseName(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }

        /**
         * Exact, case-sensitive linear search over all constants. Returns null for null or unknown
         * text, so "price" gives null while "Price" gives Price.
         */
        public static DatabaseName toEnum(String text)
        {
            if (text != null)
            {
                for (DatabaseName b : DatabaseName.values())
                {
                    if (text.equals(b.text))
                        return b;
                }
            }
            return null;
        }

        /**
         * True only for PriceUnadjusted, PriceAdjusted and StockVolume. A null tag throws
         * NullPointerException.
         */
        public static Boolean isLotsOfData(DatabaseName tag)
        {
          if (tag.equals(PriceUnadjusted))
            return true;
          else if (tag.equals(PriceAdjusted))
            return true;
          else if (tag.equals(StockVolume))
            return true;
          else
            return false;
        }

        public boolean isNotSearchable()
        {
          if (equals(Rating) ||
                  equals(PriceDownloadStatus) ||
                  equals(FinancialsDownloadStatus) ||
                  equals(ValuationStatus) ||
                  equals(Market) ||
                  equals(Delisted) ||
                  equals(YahooSymbol))
          {
            return true;
          }
          return false;
        }

        /**
         * Covers the three isLotsOfData constants and also PriceYearlyAverage.
         */
        public boolean isNotInPriceTable()
        {
          if (equals(PriceUnadjusted) ||
                  equals(PriceAdjusted) ||
                  equals(PriceYearlyAverage) ||
                  equals(StockVolume))
          {
            return true;
          }
          return false;
        }
    }

    /**
     * toString returns spaced display text that differs from name() for several constants, for
     * example "Growth Rates" against GrowthRates.
     */
    public enum FinancialsGroups
    {
        Price("Price"),
        ValuationRatios("Valuation Ratios"),
        Dividends("Dividends"),
        GrowthRates("Growth Rates"),
        FinancialStrength("Financial Strength"),
        ProfitabilityRatios("Profitability Ratios"),
        ManagementEffectiveness("Management Effectiveness"),
        FinancialsIncome("Financials Income"),
        FinancialsBalance("Financials Balance"),
        FinancialsCashFlow("Financials CashFlow"),
        Others("Others");

        private final String group;

        FinancialsGroups(String group)
        {
            this.group = group;
        }

        @Override
        public String toString()
        {
            return group;
        }
    }

    public enum EcoGroups
    {
        Indicators("Indicators"),
        Rates("Rates"),
        Monetary("Monetary"),
        National("National"),
        Currencies("Currencies"),
        Indices("Indices");


        private final String group;

        EcoGroups(String group)
        {
            this.group = group;
        }

        @Override
        public String toString()
        {
            return group;
        }

        /**
         * Matches the display text exactly and case-sensitively, and returns null for null or
         * unknown text.
         */
        public static EcoGroups toEnum(String text)
        {
            if (text != null)
            {
                for (EcoGroups b : EcoGroups.values())
                {
                    if (text.equals(b.group))
                        return b;
                }
            }
            return null;
        }
    }

    /**
     * The stored text is hyphenated, so it differs from the constant names, for example "Buy-Long"
     * for BuyLong.
     */
    public enum TransactionType
    {
        BuyLong("Buy-Long"),
        BuyShort("Buy-Short"),
        SellLong("Sell-Long"),
        SellShort("Sell-Short"),
        StopLong("Stop-Long"),
        StopShort("Stop-Short"),
        UpperLimit("Upper-Limit"),
        LowerLimit("Lower-Limit");

        private final String type;

        TransactionType(String type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type;
        }

        /**
         * Case-insensitive but needs the hyphen: "buy-long" gives BuyLong, while "BuyLong" gives
         * null.
         */
        public static TransactionType toEnum(String text)
        {
            if (text != null)
            {
                for (TransactionType b : TransactionType.values())
                {
                    if (text.equalsIgnoreCase(b.type))
                        return b;
                }
            }
            return null;
        }

        public boolean isBuyTransaction(String value)
        {
            // return true if this transaction is a sell/stop and value is the buy of the same side (long or short)
            if ((type.equals(SellLong.toString()) || type.equals(StopLong.toString())) && value.equals(BuyLong.toString()))
                return true;
            else if ((type.equals(SellShort.toString()) || type.equals(StopShort.toString())) && value.equals(BuyShort.toString()))
                return true;

            return false;
        }

        /**
         * Both limit types count as buys, so only the sell and stop types return false.
         */
        public boolean isBuy()
        {
            if (type.equals(BuyShort.toString()) || type.equals(BuyLong.toString()) ||
                    type.equals(UpperLimit.toString()) || type.equals(LowerLimit.toString()))
            {
                return true;
            }
            else
                return false;
        }

        /**
         * Depends only on the argument, not on the constant it is called on, and returns a new
         * list on each call. Stock gets six types, and Currency, Index and Eco each get the two
         * limit types. A null symbolType throws NullPointerException.
         */
        public List<TransactionType> getTransactionsForType(SymbolType symbolType)
        {
            List<TransactionType> types = new ArrayList<>();

            switch (symbolType)
            {
                case Stock:
                    types.add(BuyLong);
                    types.add(BuyShort);
                    types.add(SellLong);
                    types.add(SellShort);
                    types.add(StopLong);
                    types.add(StopShort);
                    break;
                case Currency:
                case Index:
                case Eco:
                    types.add(UpperLimit);
                    types.add(LowerLimit);
                    break;
            }

            return types;
        }
    }

    /**
     * Each constant's text equals its name, so toString gives the three-letter code, for example
     * "USD". FxRates and StockIndices below follow the same rule.
     */
    public enum Currencies
    {
        CHF("CHF"),
        USD("USD"),
        EUR("EUR"),
        HKD("HKD"),
        SGD("SGD"),
        CNY("CNY"),
        CAD("CAD"),
        JPY("JPY");

        private final String currency;

        Currencies(String currency)
        {
            this.currency = currency;
        }

        @Override
        public String toString()
        {
            return currency;
        }
    }

    public enum FxRates
    {
        USDCHF("USDCHF"),
        USDHKD("USDHKD"),
        USDSGD("USDSGD"),
        USDCNY("USDCNY"),
        EURUSD("EURUSD"),
        USDJPY("USDJPY"),
        USDSEK("USDSEK"),
        AUDUSD("AUDUSD"),
        USDCAD("USDCAD"),
        USDDKK("USDDKK"),
        USDNOK("USDNOK"),
        GBPUSD("GBPUSD");

        private final String text;

        FxRates(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    public enum StockIndices
    {
        SPX("SPX"),
        DJIA("DJIA"),
        DJCA("DJCA"),
        DJTA("DJTA"),
        DJUA("DJUA"),
        W5000("W5000");

        private final String text;

        StockIndices(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * toString returns the number as text rather than the name, so DOWNLOAD_ERROR_NO_DATA gives
     * "3". The numbers run 0 to 6 in declaration order, and this enum has no lookup from number
     * back to constant.
     */
    public enum DownloadStatus
    {
        DOWNLOAD_NO_DATA_DOWNLOADED_YET(0),
        DOWNLOAD_SUCCESFUL(1),
        DOWNLOAD_ERROR_NO_SYMBOL(2),
        DOWNLOAD_ERROR_NO_DATA(3),
        DOWNLOAD_ERROR_CURRENCY_MISMATCH(4),
        DOWNLOAD_ERROR_PARAMETER_MISSING(5),
        DOWNLOAD_DELETE_DATA_AND_DOWNLOAD_NEWLY(6);

        private final int number;

        DownloadStatus(int number)
        {
            this.number = number;
        }

        @Override
        public String toString()
        {
            return String.valueOf(number);
        }

        public int getNumber()
        {
            return number;
        }
    }

    /**
     * toString gives "1" for the single constant.
     */
    public enum ListingStatus
    {
        LISTING_COMPANY_IS_DELISTED(1);

        private final int number;

        ListingStatus(int number)
        {
            this.number = number;
        }

        @Override
        public String toString()
        {
            return String.valueOf(number);
        }

        public int getNumber()
        {
            return number;
        }
    }

    /**
     * USE_DEFAULT holds the four-character string "null", not a null reference, so its toString
     * looks like String.valueOf(null).
     */
    public enum SourceSelection
    {
        IGNORE("-"),
        USE_DEFAULT("null");

        private final String source;

        SourceSelection(String source)
        {
            this.source = source;
        }

        @Override
        public String toString()
        {
            return source;
        }
    }

    public enum Exchange
    {
        NYQ("NYQ"),
        NSQ("NSQ"),
        ASQ("ASQ"),
        VTX("VTX"),
        SWX("SWX"),
        HKG("HKG"),
        SES("SES"),
        FRA("FRA"),
        AEX("AEX"),
        STO("STO"),
        LSE("LSE"),
        PAR("PAR"),
        SHH("SHH");

        private final String exchange;

        Exchange(String exchange)
        {
            this.exchange = exchange;
        }

        @Override
        public String toString()
        {
            return exchange;
        }

        /**
         * The code of every constant of this enum gives true. A null value throws
         * NullPointerException.
         */
        public boolean doesExchangeExist(String value)
        {
            // Depends only on value, not on the constant it is called on. The comparison is
            // case-sensitive, so "nyq" returns false.
            if (value.equals("NYQ")) return true;
            else if (value.equals("NSQ")) return true;
            else if (value.equals("ASQ")) return true;
            else if (value.equals("VTX")) return true;
            else if (value.equals("SWX")) return true;
            else if (value.equals("HKG")) return true;
            else if (value.equals("SES")) return true;
            else if (value.equals("FRA")) return true;
            else if (value.equals("AEX")) return true;
            else if (value.equals("STO")) return true;
            else if (value.equals("LSE")) return true;
            else if (value.equals("SHH")) return true;
            else if (value.equals("PAR")) return true;

            return false;
        }
    }

    /**
     * toString returns a one-letter code, and toEnum maps that letter back, so
     * toEnum(x.toString()) gives x for every constant.
     */
    public enum SymbolType implements Serializable
    {
        Stock("S"),
        Index("I"),
        Currency("C"),
        Eco("E");

        private final String type;

        SymbolType(String type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type;
        }

        /**
         * An instance method, so it must be called on some constant. Unknown text returns null,
         * and null text throws NullPointerException from the string switch.
         */
        public SymbolType toEnum(String text)
        {
            switch (text)
            {
                case ("S"):
                    return Stock;
                case ("I"):
                    return Index;
                case ("E"):
                    return Eco;
                case ("C"):
                    return Currency;
            }
            return null;
        }
    }

    /**
     * The stored text drops the ACCESS_ prefix, for example "DATE_LIMIT_EXPIRED" for
     * ACCESS_DATE_LIMIT_EXPIRED. This enum has no reverse lookup.
     */
    public enum AccessCodes
    {
        ACCESS_ALLOWED("ALLOWED"),
        ACCESS_DENIED("DENIED"),
        ACCESS_ACCESS_LIMIT_EXPIRED("ACCESS_LIMIT_EXPIRED"),
        ACCESS_DATE_LIMIT_EXPIRED("DATE_LIMIT_EXPIRED");

        private final String code;

        AccessCodes(String text)
        {
            this.code = text;
        }

        @Override
        public String toString()
        {
            return code;
        }
    }

    /**
     * Returns a file path, not a directory. With serializeDir "/data" and filename "prices" on a
     * system using "/", it gives "/data/prices.ser". A null part appears as the text "null".
     */
    public String getSerializeDirectory(String filename)
    {
        return serializeDir + File.separator + filename + ".ser";
    }

}
