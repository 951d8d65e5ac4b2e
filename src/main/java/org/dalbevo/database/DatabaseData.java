/*
 * Holds a series of dated values together with a currency, a unit and a flag for the original
 * currency. getCurrency first looks at the currency of the last pair and only uses the stored
 * field when that is null. trimDataToNbOfYears drops pairs from the front of the list, and copy
 * rebuilds the list from new pair objects.
 */
package org.dalbevo.database;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class DatabaseData {
  private Boolean isOriginalCurrency;
  private List<DatabaseDataPair> financials;
  private Currency currency;
  private String unit;

  public DatabaseData(List<DatabaseDataPair> financialsIn, Boolean isOriginalCurrencyIn) {
    isOriginalCurrency = isOriginalCurrencyIn;
    financials = financialsIn;
  }

  public DatabaseData() {
    isOriginalCurrency = null;
    financials = new ArrayList<>();
  }

  /**
   * Shares the source's list object rather than copying it, so adds through either object are seen
   * by both. Unit and currency stay null.
   */
  public DatabaseData(DatabaseData data) {
    isOriginalCurrency = data.isOriginalCurrency;
    financials = data.getFinancials();
  }

  public Boolean isOriginalCurrency() { return isOriginalCurrency; }

  public List<DatabaseDataPair> getFinancials() { return financials; }

  public void setFinancials(List<DatabaseDataPair> value) { financials = value; }

  public Boolean isEmpty() { return financials.isEmpty(); }

  public Integer getSize() { return financials.size(); }

  public void add(DatabaseDataPair value) { financials.add(value); }

  void setUnit(String value) { unit = value; }

  void setCurrency(Currency value) { currency = value; }

  public String getUnit() { return unit; }

  /**
   * Throws IndexOutOfBoundsException when the list is empty, because it calls getNewestDataItem
   * first.
   */
  public Currency getCurrency() {
    Currency currencyNew = getNewestDataItem().getCurrency();
    if (currencyNew != null)
      return currencyNew;
    else
      return currency;
  }

  public DatabaseDataPair getNewestDataItem() {
    return financials.get(financials.size() - 1);
  }

  public void setIsOriginalCurrency(Boolean value) { isOriginalCurrency = value; }

  /**
   * Keeps the last years + 1 pairs. For example, 12 pairs and years 10 removes one pair from the
   * front and leaves 11.
   */
  public void trimDataToNbOfYears(int years) {
    while (financials.size() > years + 1)
      financials.remove(0);
  }

  /**
   * Calls data.getCurrency(), so data must hold at least one pair. Each pair is copied into a new
   * object, so later edits to data's pairs don't reach this list.
   */
  public void copy(DatabaseData data) {
    unit = data.getUnit();
    currency = data.getCurrency();
    isOriginalCurrency = data.isOriginalCurrency;
    financials.clear();
    for (DatabaseDataPair item : data.financials) {
      DatabaseDataPair pair = new DatabaseDataPair();
      pair.copy(item);
      financials.add(pair);
    }
  }
}
