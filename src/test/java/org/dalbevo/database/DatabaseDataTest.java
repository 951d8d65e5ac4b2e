/*
 * Tests DatabaseData and DatabaseDataPair without a server. They use series from a helper whose
 * dates rise one second apart and whose values equal their index. The tests cover trimming to a
 * number of years, deep copying that takes the newest pair's currency, lookup of a value at an
 * exact date, and newest-first sorting.
 */
package org.dalbevo.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseDataTest {

    private static final Currency USD = Currency.getInstance("USD");
    private static final Currency CHF = Currency.getInstance("CHF");

    private static DatabaseData series(int count) {
        DatabaseData data = new DatabaseData();
        for (int i = 0; i < count; i++) {
            // Pair i has date i seconds and value i, with no currency.
            data.add(new DatabaseDataPair(new Date(i * 1000L), (double) i, null));
        }
        return data;
    }

    @Test
    void trimKeepsTheNewestYearsPlusOne() {
        DatabaseData data = series(8);
        // Eight pairs, values 0 to 7. Trimming to 5 keeps the newest 6, so the first pair left
        // holds 2.0.
        data.trimDataToNbOfYears(5);
        assertEquals(6, data.getSize());
        assertEquals(2.0, data.getFinancials().get(0).getValueDouble());
    }

    @Test
    void copyIsDeepAndTakesTheNewestCurrency() {
        DatabaseData data = series(2);
        data.setUnit("Million");
        data.setCurrency(USD);
        data.getNewestDataItem().setCurrency(CHF);
        DatabaseData copy = new DatabaseData();
        copy.copy(data);
        // Changing a source date after the copy must leave the copy's date at 0, so the pairs must
        // be copied, not shared.
        data.getFinancials().get(0).getDate().setTime(99);
        assertEquals(0, copy.getFinancials().get(0).getDate().getTime());
        assertEquals("Million", copy.getUnit());
        assertEquals(CHF, copy.getCurrency());
        // With the newest pair's currency cleared, the currency set on the series, USD, shows
        // again.
        data.getNewestDataItem().setCurrency(null);
        assertEquals(USD, data.getCurrency());
    }

    @Test
    void valueAtDateAndNewestFirst() {
        List<DatabaseDataPair> pairs = new ArrayList<>(series(3).getFinancials());
        assertEquals(1.0, DatabaseDataPair.getValueAtDate(pairs, new Date(1000)));
        // No pair lies exactly at 1 ms, so the lookup gives null rather than a nearby value.
        assertNull(DatabaseDataPair.getValueAtDate(pairs, new Date(1)));
        // The comparator orders newest first: values 0, 1, 2 become 2, 1, 0.
        pairs.sort(new DatabaseDataPairSortByDate());
        assertEquals(2.0, pairs.get(0).getValueDouble());
        assertEquals(0.0, pairs.get(2).getValueDouble());
    }
}
