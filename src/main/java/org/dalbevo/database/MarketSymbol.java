package org.dalbevo.database;

import java.io.Serializable;
import java.util.Currency;
import java.util.Objects;

import org.dalbevo.database.DatabaseDefinitions.SymbolType;
import org.dalbevo.databaselocal.XmlMyListItem;

// Holds general information about a single symbol, including its Symbol-Name, Exchange and Stock Name
public class MarketSymbol implements Serializable {

    private static final long serialVersionUID = -4559946057501053820L;
    private String symbolSymbol;
    private String symbolExchange;
    private SymbolType symbolType;
    private String symbolYahooName;
    private Currency symbolCurrency;
    private String stockName;
    private String symbolGroup;

    // this constructor is used, with the stockname added
    public MarketSymbol(String name, String exchange, String stockname, SymbolType typ) {
        symbolSymbol = name;
        symbolExchange = exchange;
        symbolType = typ;
        stockName = stockname;
    }

    // this constructor is used, with the stockname and group added
    public MarketSymbol(String name, String exchange, String stockname, SymbolType typ, String Group) {
        symbolSymbol = name;
        symbolExchange = exchange;
        symbolType = typ;
        stockName = stockname;
        symbolGroup = Group;
    }

    // this constructor is used, when no stockname is available
    public MarketSymbol(String name, String exchange, SymbolType typ) {
        symbolSymbol = name;
        symbolExchange = exchange;
        symbolType = typ;
    }

    public MarketSymbol(String name, String exchange, SymbolType typ, String yahooname) {
        symbolSymbol = name;
        symbolExchange = exchange;
        symbolType = typ;
        symbolYahooName = yahooname;
    }

    // constructer for some stocks that use no Type
    public MarketSymbol(String name, String exchange) {
        symbolSymbol = name;
        symbolExchange = exchange;
    }

    // used to build a MarketSymbol from a Xml-Object
    public MarketSymbol(XmlMyListItem mstock) {
        symbolSymbol = mstock.Ticker;
        symbolExchange = mstock.Exchange;
    }

    // used to rebuild a MarketSymbol from another MarketSymbol
    public MarketSymbol(MarketSymbol symbol) {
        symbolSymbol = symbol.symbolSymbol;
        symbolExchange = symbol.symbolExchange;
        symbolType = symbol.symbolType;
        symbolCurrency = symbol.symbolCurrency;
        stockName = symbol.stockName;
        symbolYahooName = symbol.symbolYahooName;
        symbolGroup = symbol.symbolGroup;
    }

    // Returns the Currency from the symbol
    public Currency getCurrency() {
        return symbolCurrency;
    }

    // returns the symbol name
    public String getSymbolName() {
        return symbolSymbol;
    }

    // returns the companyname for displaying with combined Symbol and Exchange
    public String getStockDisplayName() {
        if (stockName == null) {
            return (this.getFTSymbol());
        }
        return stockName + " (" + this.getFTSymbol() + ")";

    }

    // sets the companyname, just the stockname
    public void setStockName(String stockname) {
        stockName = stockname;
    }

    // to set the symboltype, just if it is unknown
    public void setSymbolType(SymbolType type) {
        symbolType = type;
    }

    // returns the companyname, just the stockname
    public String getStockName() {
        return stockName;
    }

    public String getSymbolGroup() {
        return symbolGroup;
    }

    public String getExchange() {
        return symbolExchange;
    }

    public SymbolType getSymbolType() {
        return symbolType;
    }

    public String getFTSymbol() {
        if (symbolExchange == null) {
            return (symbolSymbol);
        } else {
            return (symbolSymbol + ":" + symbolExchange);
        }
    }

    public void setCurrency(Currency ccy) {
        symbolCurrency = ccy;
    }

    public void setCurrency(String ccy) {
        if (ccy == null) {
            symbolCurrency = null;
        } else {
            symbolCurrency = Currency.getInstance(ccy.trim());
        }
    }

    public boolean isStock() {
        if (symbolType == SymbolType.Stock || symbolType == null) {
            return true;
        }
        return false;
    }

    public boolean isIndex() {
        if (symbolType == SymbolType.Index) {
            return true;
        }
        return false;
    }

    public boolean isCurrency() {
        if (symbolType == SymbolType.Currency) {
            return true;
        }
        return false;
    }

    public boolean isEco() {
        if (symbolType == SymbolType.Eco) {
            return true;
        }
        return false;
    }

    public String getYahooName() {
        return symbolYahooName;
    }

    public boolean hasStockDisplayName() {
        if (stockName == null || stockName.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isEqual(MarketSymbol secondSymbol) {
        if (symbolSymbol.equals(secondSymbol.symbolSymbol) && Objects.equals(symbolExchange, secondSymbol.symbolExchange)) {
            return true;
        }
        return false;
    }
}
