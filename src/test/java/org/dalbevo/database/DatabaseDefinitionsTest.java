/*
 * Checks the mappings in DatabaseDefinitions. Screen text is rewritten into table-qualified
 * columns with multipliers. Header text turns into descriptions. The tags of one financial group
 * come back keyed by description. The tests also cover exchange codes and the rules of
 * TransactionType.
 */
package org.dalbevo.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalbevo.database.DatabaseDefinitions.DatabaseName;
import org.dalbevo.database.DatabaseDefinitions.Exchange;
import org.dalbevo.database.DatabaseDefinitions.FinancialsGroups;
import org.dalbevo.database.DatabaseDefinitions.SymbolType;
import org.dalbevo.database.DatabaseDefinitions.TransactionType;
import org.dalbevo.databaselocal.DatabaseTag;
import org.junit.jupiter.api.Test;

class DatabaseDefinitionsTest {

    private final DatabaseDefinitions definitions = new DatabaseDefinitions();

    @Test
    void screenNamesBecomeTableColumnsWithMultiplier() {
        // Each name becomes its tag's table initial, column and multiplier, as DatabaseTag builds
        // them. Operators and numbers stay as they are. Revenue carries 1000000. Price is
        // rewritten without touching the Price inside PriceAdjusted, which maps to table Q.
        assertEquals("V.vPE*1 < 15 AND H.hRevenue*1000000 > 5 AND P.pPrice*1 > Q.qPriceAdjusted*1",
                definitions.replaceWithDatabaseNames("PE < 15 AND Revenue > 5 AND Price > PriceAdjusted"));
    }

    @Test
    void headerDescriptions() {
        // The text is split on commas and the empty parts are dropped. A name without a tag is
        // kept as given, leading space included.
        assertArrayEquals(new String[]{"Price to Earnings", "Revenue", " Unknown"},
                definitions.getHeaderDescription("PE,,Revenue, Unknown,"));
        // An empty header gives null, not an empty array.
        assertNull(definitions.getHeaderDescription(""));
        assertEquals("Market Capitalization", definitions.getHeaderDescription(DatabaseName.MarketCap));
    }

    @Test
    void tagsOfAGroupAreKeyedByDescription() {
        Map<String, DatabaseTag> tags = new HashMap<>();
        // The map passed in is filled in place. Names outside ValuationRatios, such as Revenue and
        // Dividend Yield, get no key.
        definitions.getTagKeyIsDesc(tags, FinancialsGroups.ValuationRatios);
        assertEquals("PE", tags.get("Price to Earnings").FinancialName);
        assertFalse(tags.containsKey("Revenue"));
        assertFalse(tags.containsKey("Dividend Yield"));
    }

    @Test
    void exchangeCodesOfTheEnumExist() {
        // The code looked up need not be the constant that doesExchangeExist is called on.
        assertTrue(Exchange.NYQ.doesExchangeExist("SWX"));
        assertTrue(Exchange.NYQ.doesExchangeExist("LSE"));
        assertFalse(Exchange.NYQ.doesExchangeExist("XXX"));
    }

    @Test
    void transactionTypeRules() {
        assertEquals(TransactionType.BuyLong, TransactionType.toEnum("buy-long"));
        // toEnum matches the hyphenated display text, not the constant name.
        assertNull(TransactionType.toEnum("BuyLong"));
        // The answer depends on both the constant and the text: StopShort counts Buy-Short as a
        // buy, SellLong does not.
        assertTrue(TransactionType.StopShort.isBuyTransaction("Buy-Short"));
        assertFalse(TransactionType.SellLong.isBuyTransaction("Buy-Short"));
        assertTrue(TransactionType.UpperLimit.isBuy());
        assertFalse(TransactionType.SellShort.isBuy());
        // A Stock symbol allows six transaction types, an Eco symbol only the two limits, in that
        // order.
        assertEquals(6, TransactionType.BuyLong.getTransactionsForType(SymbolType.Stock).size());
        assertEquals(List.of(TransactionType.UpperLimit, TransactionType.LowerLimit),
                TransactionType.BuyLong.getTransactionsForType(SymbolType.Eco));
    }
}
