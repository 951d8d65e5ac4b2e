/*
 * Builds SQL text for company lookups and does not run it. The caller supplies the column list,
 * and the ticker and exchange come from an XmlMyListItem. loadSymbolQuery joins one company with
 * its newest ValData, Price and HistData rows, passing every value through escape.
 * loadScreensQuery joins every listed company with its latest ValData and HistData rows and
 * appends the item's Screen text as the last condition.
 */
package org.dalbevo.database;

import org.dalbevo.databaselocal.XmlMyListItem;

public class DatabaseQueries {

    /**
     * querySelect is inserted as written, so it must be a valid column list for the aliases C, V,
     * P and H.
     */
    public static String loadSymbolQuery(XmlMyListItem xmlListItem, String querySelect) {

        // Each subquery orders by date descending with LIMIT 1 to keep only the newest row. LEFT
        // JOIN keeps the company row even without data, and the missing columns come back as NULL.
        String querySQL =
            " SELECT " + querySelect + " FROM Company C "
            + " LEFT JOIN ( "
            + "	SELECT * "
            + "	FROM ValData "
            + "	WHERE cTickerFK='" + escape(xmlListItem.Ticker) + "' AND vExchangeFK='" + escape(xmlListItem.Exchange) + "'"
            + "	ORDER BY vDate DESC "
            + "	LIMIT 1 "
            + " ) AS V ON C.cTicker = V.cTickerFK AND C.cExchangeFK = V.vExchangeFK"
            + " LEFT JOIN ( "
            + "	SELECT * "
            + "	FROM Price "
            + "	WHERE pTickerFK='" + escape(xmlListItem.Ticker) + "' AND pExchangeFK='" + escape(xmlListItem.Exchange) + "' "
            + "	ORDER BY pDate DESC "
            + "	LIMIT 1 "
            + " ) AS P ON C.cTicker = P.pTickerFK AND C.cExchangeFK = P.pExchangeFK"
            + " LEFT JOIN( "
            + "	SELECT * "
            + "	FROM HistData "
            + "	WHERE cTickerFK='" + escape(xmlListItem.Ticker) + "' AND hExchangeFK='" + escape(xmlListItem.Exchange) + "' "
            + "	ORDER BY hDate DESC "
            + "	LIMIT 1 "
            + " ) AS H ON C.cTicker = H.cTickerFK AND C.cExchangeFK = H.hExchangeFK"
            + " WHERE C.cTicker='" + escape(xmlListItem.Ticker) + "' AND C.cExchangeFK ='" + escape(xmlListItem.Exchange) + "' AND C.cDelisted IS NULL;";

        return querySQL;
    }

    // doubles single quotes so a value cannot terminate its SQL string literal
    private static String escape(String value) {
        // For example, O'Neil becomes O''Neil. A null value stays null and is concatenated into
        // the query as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public static String loadScreensQuery (XmlMyListItem xmlListItem, String querySelect){
        // V2 and H2 find the latest date per ticker and exchange, and joining back on that date
        // picks the matching rows. The WHERE equalities on V and H columns are never true for
        // NULL, so companies lacking either row are dropped. Screen is appended unchanged and must
        // be a valid SQL condition.
        String querySQL =
            "   SELECT " + querySelect + " FROM Company C "
            + " LEFT JOIN ("
            + "	SELECT V1.* "
            + "	FROM ValData V1, (	SELECT *,MAX(V0.vDate) AS maxDate "
            + "				FROM ValData V0 "
            + "				GROUP BY V0.cTickerFK , V0.vExchangeFK) AS V2 "
            + "	WHERE V1.vDate = maxDate AND V1.cTickerFK = V2.cTickerFK AND V1.vExchangeFK = V2.vExchangeFK "
            + " ) AS V ON C.cTicker = V.cTickerFK AND C.cExchangeFK = V.vExchangeFK "
            + " LEFT JOIN ( "
            + "	SELECT H1.* "
            + "	FROM HistData H1, (	SELECT *,MAX(H0.hDate) AS maxDate "
            + "				FROM HistData H0 "
            + "				GROUP BY H0.cTickerFK , H0.hExchangeFK) AS H2 "
            + "	WHERE H1.hDate = maxDate AND H1.cTickerFK = H2.cTickerFK AND H1.hExchangeFK = H2.hExchangeFK "
            + " ) AS H ON C.cTicker = H.cTickerFK AND C.cExchangeFK = H.hExchangeFK "
            + " WHERE     C.cDelisted IS NULL AND "
            + "           V.cTickerFK 	= H.cTickerFK 	AND "
            + "           V.vExchangeFK 	= H.hExchangeFK AND "
            + "           V.cTickerFK 	= C.cTicker 	AND "
            + "           V.vExchangeFK 	= C.cExchangeFK AND "
            + "           " + xmlListItem.Screen + ";";

        return querySQL;
    }
}
