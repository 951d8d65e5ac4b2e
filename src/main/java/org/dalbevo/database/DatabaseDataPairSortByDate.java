/*
 * Reverses Date order by comparing b against a; a null date throws NullPointerException.
 */
package org.dalbevo.database;

import java.util.Comparator;

public class DatabaseDataPairSortByDate implements Comparator<DatabaseDataPair> {
  // newest date first
  @Override
  public int compare(DatabaseDataPair a, DatabaseDataPair b) {
    return b.getDate().compareTo(a.getDate());
  }
}
