/*
 * Holds one dated value with an optional currency. getValueAtDate scans a list for the first pair
 * whose date equals the given one and returns its value, or null when no pair matches or the list
 * is empty. copy overwrites an existing pair and gives it its own Date.
 */
package org.dalbevo.database;

import java.util.Currency;
import java.util.Date;
import java.util.List;

public class DatabaseDataPair {
  private Date date;
  private Double valueDouble;
  private Currency currency;

  /**
   * Shares the source's Date object, which is mutable. copy instead creates a new Date.
   */
  public DatabaseDataPair(DatabaseDataPair pair) {
    date = pair.date;
    valueDouble = pair.valueDouble;
    currency = pair.currency;
  }

  public DatabaseDataPair() {
    date = null;
    valueDouble = null;
    currency = null;
  }

  public DatabaseDataPair(Date dateIn, Double valueIn, Currency currencyIn) {
    date = dateIn;
    valueDouble = valueIn;
    currency = currencyIn;
  }

  public Date getDate() {
    return date;
  }

  public Double getValueDouble() {
    return valueDouble;
  }

  public void setValueDouble(Double value) {
    valueDouble = value;
  }

  public Currency getCurrency() {
    return currency;
  }

  public void setCurrency(Currency value) {
    currency = value;
  }

  /**
   * Date.equals compares exact milliseconds, so a date that differs only in time of day doesn't
   * match. A pair with a null date throws NullPointerException.
   */
  public static Double getValueAtDate(List<DatabaseDataPair> dates, Date date) {
    Double value = null;
    for (DatabaseDataPair pairs : dates) {
      if (pairs.getDate().equals(date)) {
        value = pairs.getValueDouble();
        break;
      }
    }
    return value;
  }

  void copy(DatabaseDataPair data) {
    date = new Date(data.getDate().getTime());
    currency = data.getCurrency();
    valueDouble = data.getValueDouble();
  }
}
