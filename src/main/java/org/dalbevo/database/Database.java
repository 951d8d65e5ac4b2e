/*
 * Retrieves financial time series and account data from a MySQL server and reshapes the series for
 * analysis. Table and column names come from tag maps read from a local file. Each SELECT is built
 * as text and passed as the single parameter of the stored procedure CompanyInfo.executeQuery.
 * getData first fills the symbol's type, name, unit and currency, then reads the values since the
 * start date and, when needed, converts them into the symbol's currency using averaged exchange
 * rates. The three-argument getData overwrites the shared start date before it fetches, then
 * averages the series onto another series' dates. Most result sets pass through
 * checkDatabaseAccess, which checks and consumes a leading "access" row.
 */
package org.dalbevo.database;

import com.mysql.jdbc.exceptions.MySQLTimeoutException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.openide.util.NbPreferences;
import org.dalbevo.database.Account.AccountInformation;
import org.dalbevo.database.ConnectionManager.ConnectionManager;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.databaselocal.DatabaseTag;
import org.dalbevo.databaselocal.FxTag;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.dalbevo.statusbar.NotifyStatusbar;
import org.dalbevo.statusbar.OutputWindow;

/**
 * Represents an interface to the database. 
 * Its main task is to retrieve data from the database for the analysis in all different types of sub-classes.
 * This is the main part in the system which has the knowledge about their column names in the database. All other classes will access this database via getData() methods using the column names defined in the DatabaseDefinitions.java.
 * 
 * When accessing this database layer, all numerical data are "adjusted" to its respective units in the database.
 * 
 */
public final class Database {
    /**
     * Start date of the data retrieved from the database.
     */
    private Date systemStartDate = null;
    
    /**
     * Keyed by the toString of a DatabaseDefinitions.DatabaseName value; each tag supplies the
     * table, value, date, ticker, exchange and optional currency column names that the queries are
     * assembled from.
     */
    private Map<String,DatabaseTag> dbNames = null;

    /**
     * Keyed by the source currency code followed by the target code, for example "EUR" + "USD"
     * gives "EURUSD", as looked up in convertToCurrency.
     */
    private Map<String,FxTag> fxNames = null;

    /**
     * Used by executeQuery(DefaultTableModel, String) for its row limit.
     */
    private DatabaseDefinitions dbDefines = null;
    
    /**
     * Error string returned in an Exception when connection to database is lost.
     */
    private final String JDBC_LINK_ERROR = "Communications link failure";

    /**
     * Creates new Database object.
     */
    public Database() {
        // Ten years is kept when the preferences class cannot be loaded.
        int yearsToAnalyze = 10;  
        try
        {
            // Loading the class by name first means a missing platform preferences class raises
            // ClassNotFoundException, which is caught, instead of failing later; the stored value
            // is read as text and parsed.
            Class.forName("org.openide.util.NbPreferences");           
            Preferences pref = NbPreferences.forModule(GeneralSettingsPanel.class);
            yearsToAnalyze = Integer.parseInt(pref.get("analysisYearsToAnalyse","10"));
        } catch (ClassNotFoundException e) {
            
        } 
        
        // The start is today minus the configured years. It is stored as java.sql.Date, whose
        // toString gives the yyyy-mm-dd form used inside the date literals of the queries.
        Calendar cal =  Calendar.getInstance();
        cal.add(Calendar.YEAR, -yearsToAnalyze);
        systemStartDate = new Date(cal.getTime().getTime());
        /**
         * Get database tag names from local file.
         */
        DatabaseLocal fileParser = new DatabaseLocal();
        // Both tag maps are read once per Database object and shared by every query method.
        dbNames = fileParser.getDatabaseTagNames();
        fxNames = fileParser.getDatabaseFxTagNames();
        
        dbDefines = new DatabaseDefinitions();
    }

    /**
     * This is the lower date bound for every getData fetch.
     */
    public Date getStartDate() {
        return systemStartDate;
    }
    
    /**
     * The change lasts for later getData calls on this object; the three-argument getData calls
     * this and leaves the new value in place.
     */
    public void setStartDate(Date systemStartDate ) {
        this.systemStartDate   = systemStartDate;
    }
    
    /**
     * Retrieves data from the database for specified ticker Symbol and tag.
     * <p>
     * If the Symbol is not defined or the Tag (Financial data) is not available for this Symbol, returns an empty array (array of length zero).
     * @param connection Connection to the database. If null, it creates a new connections. Otherwise, it uses the given connection.
     * @param Symbol Ticker Symbol for data are retrieved for
     * @param Tag Financial tag to be retrieved
     * @return Array containing the data, in XYearly units. Returns an empty array (array of length zero) if there is no Symbol or Tag in the database.
     */
    
    public DatabaseData getData(Connection connection, MarketSymbol Symbol, DatabaseDefinitions.DatabaseName Tag) {
        // An empty result is returned when no connection can be opened.
        DatabaseData data = new DatabaseData();
        Boolean isOriginalCurrency = true;
  
        // A connection opened here is closed here on each exit path; a connection passed in by the
        // caller is left open on success.
        Boolean ownConnection = false;
        
        if ( connection == null) {
            ownConnection = true;
        }

        List<DatabaseDataPair> dataArray = new ArrayList<>();

        if ( ownConnection ) {
            connection = ConnectionManager.getConnection();
            if ( connection == null)
                return data;
        }

        // This runs before the value query so that the symbol's type and name and the data's unit
        // and currency are set even when no value rows come back.
        updateDataAndSymbol(connection, Symbol, data);
        
        DatabaseTag tag = dbNames.get(Tag.toString());

        // The currency column is added to the SELECT list only when the tag names one. Rows then
        // carry their own currency.
        String ct = "";
        if ( tag.DatabaseCurrency != null && ! tag.DatabaseCurrency.trim().equals("") )
            ct = "," + tag.DatabaseCurrency.trim();
        
       
        /**
         * Gets the data item ordered ascending in date
         */
        String query = "SELECT " + tag.getDatabaseNameWithMultiplier() + "," +
                       tag.DatabaseDate + ct +
                       " FROM " + tag.DatabaseTable + 
                       " WHERE " + tag.DatabaseTickerName + "='" + escapeLiteral(Symbol.getSymbolName()) + "' AND " +
                       tag.DatabaseExchange + "='" + escapeLiteral(Symbol.getExchange()) + "' AND " +  
                       tag.DatabaseDate + " >= '" + systemStartDate + "'" +
                       " ORDER BY " + tag.DatabaseDate + " ASC;";

        
        // The complete SQL text is the procedure's only parameter. The symbol and exchange values
        // were placed inside quoted literals by escapeLiteral.
        try (PreparedStatement s = connection.prepareStatement("CALL CompanyInfo.executeQuery(?);")) {
            s.setString(1, query);
                        
                ResultSet rs = s.executeQuery();
                // If the first column is labelled "access", that row has now been consumed and the
                // loop reads only the rows after it. Otherwise the cursor was rewound to before
                // the first row.
                checkDatabaseAccess(rs);
              
                Double value;
                Date date;
                String c;
                
                while (rs.next()) {

                    // The column is read by the same multiplier expression that was selected, so
                    // the label must match that text exactly.
                    value = rs.getDouble(tag.getDatabaseNameWithMultiplier());
                
                    /**
                     * MySQL doesn't handle Double.NaN value correctly; gives zero when returning null
                     * values. Using wasNull() bypasses this.
                     */
                    if ( ! rs.wasNull() ) {
                            
                        // The date is read only for rows whose value is not SQL NULL; rows with
                        // NULL values are dropped entirely.
                        date = rs.getDate(tag.DatabaseDate);
                        
                                if ( tag.DatabaseCurrency == null || tag.DatabaseCurrency.trim().equals("") ) {
                                      dataArray.add(new DatabaseDataPair(date,value,null));
                                }
                                else {
                                     // A NULL or empty currency cell gives a pair with no
                                     // currency. Any other text must be a valid ISO code for
                                     // Currency.getInstance.
                                     c = rs.getString(tag.DatabaseCurrency);
                                    
                                    if ( c==null || c.equals("") )
                                        dataArray.add(new DatabaseDataPair(date,value,null));
                                    else
                                        dataArray.add(new DatabaseDataPair(date,value,Currency.getInstance(c.trim())));

                                }
                    }
                }
                rs.close();
                
            }  catch (SQLException ex) {
                /**
                 * Possibly network error.
                 */
                if ( ownConnection )
                    ConnectionManager.closeConnection(connection);
                // Link-failure messages are not reported, and other SQL errors are reported as
                // Major. Rows read before the error stay in dataArray.
                if ( ! ex.getMessage().contains(JDBC_LINK_ERROR) )
                    IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex );
            }           

        // With no rows, the result holds only the unit and currency that updateDataAndSymbol set.
        if ( dataArray.isEmpty() ) {
            if ( ownConnection )
                ConnectionManager.closeConnection(connection);
            return data;
        }
              
        // Currency.getInstance returns one shared instance per code, so the reference comparison
        // below compares codes.
        Currency systemCurrency = Symbol.getCurrency();
        Currency dataCurrency = dataArray.get(0).getCurrency();
        // Only the first row's currency decides. For example, a USD symbol whose first row is EUR
        // is converted; a first row with no currency is not converted.
        if ( systemCurrency!= null && systemCurrency != dataCurrency  && dataCurrency != null) {
                // convertToCurrency edits dataArray in place. It may drop leading and trailing
                // points and changes each remaining value and currency.
                convertToCurrency(connection, dataArray, dataCurrency, systemCurrency);   
                isOriginalCurrency = false;
        }
        data.setFinancials(dataArray);
        data.setIsOriginalCurrency(isOriginalCurrency);
        if ( ownConnection )
            ConnectionManager.closeConnection(connection);

        return data;
    }

    /**
     * This overload always opens and closes its own connection.
     */
    public DatabaseData getData(MarketSymbol Symbol, DatabaseDefinitions.DatabaseName Tag) {
        return getData(null,Symbol, Tag);
    }
    
    /**
     * Returns the financial tag with dates given in dataWithDates, and using the start date of the dates in dataWithDates.
     * Each value is the mean of the financial data in the interval ending at the respective date.
     * @param Symbol
     * @param financialTag
     * @param dataWithDates
     * @return 
     */
    
    public DatabaseData getData(MarketSymbol Symbol, DatabaseDefinitions.DatabaseName financialTag, DatabaseData dataWithDates ) {
        /**
         * Retrieve the time-value pairs for the sales and dates and check their validity.
         */
        List<DatabaseDataPair> financialDates = dataWithDates.getFinancials();

        // The dates are copied into a new list, so the removals below do not touch dataWithDates'
        // own list.
        List<DatabaseDataPair> dates = new ArrayList<>();
        for ( DatabaseDataPair date : financialDates )
            dates.add(new DatabaseDataPair(date));
        
        if ( dates.isEmpty() )
             return new DatabaseData();

        java.util.Date datesStartDate;
        java.util.Date datesEndDate;
        long timeInterval;
        // A single date has no spacing to measure, so one 365-day year, 365 × 86,400,000 ms =
        // 31,536,000,000 ms, is used as the interval.
        if ( dates.size() == 1 ) {
            datesStartDate = dates.get(0).getDate();
            timeInterval = 31536000000L;
        }
        else {
            datesStartDate = dates.get(0).getDate();
            datesEndDate =   dates.get(dates.size()-1).getDate();
            // This is the average spacing. For example, four dates spread over three years give an
            // interval of one year.
            timeInterval = ( datesEndDate.getTime() - datesStartDate.getTime() ) / ( dates.size() - 1 );
        }
        long timeIntervalHalf = timeInterval/2;
        
        // The fetch starts one interval before the first target date, so the first target has a
        // full interval of values to average. The object keeps this start date afterwards.
        setStartDate(new Date(datesStartDate.getTime() - timeInterval));
  /**
         * Get data.
         */
        DatabaseData financialData = getData(null,Symbol,financialTag);

        List<DatabaseDataPair> data = financialData.getFinancials();

        // Either an empty fetch or a missing list gives an empty result.
        if ( data == null || data.size() < 1 )
                return new DatabaseData();
               
        List<DatabaseDataPair> newPrice = new ArrayList<>();
        
        
        // dataStartDate always tracks the first remaining data point through the loop below.
        java.util.Date dataStartDate = data.get(0).getDate();
        
        /**
         * Drop data starting more than one interval before the first date, otherwise no regression is possible. 
         */
        java.util.Date datesStartDateMust = new Date(datesStartDate.getTime()-timeInterval);

            // Points dated on or before the first target date minus one interval are removed from
            // the front. If every point would go, the error is printed and an empty result is
            // returned.
            while ( dataStartDate.before( datesStartDateMust ) || dataStartDate.equals(datesStartDateMust) ) {
                
                if ( data.size() <= 1 ) {
                    OutputWindow.println("ERROR " + Symbol.getFTSymbol() + ": Start must date is after price start date for " + dataStartDate.toString() + " " + financialTag.toString() );
                    return new DatabaseData();
                }
                // The next point's date is read before the head is removed, so it becomes the new
                // start.
                dataStartDate = data.get(1).getDate();
                data.remove(0);
            }
            
           /**
         * Drop dates that are not covered by data starting half an interval before them, otherwise no regression is possible. 
         */
        if ( dates.size() > 1 ) {
            // A target date is kept only if the data starts at most half an interval before it.
            // For example, with a 90-day interval the bound is 45 days before the target. Data
            // starting 50 days before passes; data starting 30 days before drops that target, and
            // the next target is tested.
            datesStartDateMust = new Date(datesStartDate.getTime()-timeIntervalHalf);
          
             while ( datesStartDateMust.before( dataStartDate ) ) {
                
                if ( dates.size() <= 1 ) {
                    OutputWindow.println("ERROR " + Symbol.getFTSymbol() + ": : Start must date is after price start date for " + dataStartDate.toString() + " " + financialTag.toString() );
                    return new DatabaseData();
                }
                datesStartDateMust = new Date (dates.get(1).getDate().getTime() - timeIntervalHalf );
                
                dates.remove(0);
                
            }
        }

        // Collects the values since the previous emitted point; it is cleared after each emission.
        DescriptiveStatistics newAverage = new DescriptiveStatistics();
        
        int element = 0; 
        java.util.Date newDate = null;
        // From here datesStartDate holds the current target date, advanced by element.
        datesStartDate =  dates.get(0).getDate();
        Double value; 
        Currency currency;
        
        for ( int i=0; i < data.size(); i++ ) {
            
            newDate = data.get(i).getDate();
            value = data.get(i).getValueDouble();
            currency = data.get(i).getCurrency();
            
            /**
             * Add value to average
             */
            if ( value != null ) {
                // Null values are left out of the mean but still advance the loop.
                newAverage.addValue(value);
            }

            // When a non-null point reaches or passes the current target date, the mean of the
            // values since the previous target is emitted, stamped with the target date and this
            // point's currency. For example, with Jan=10, Feb=20 and Mar=30 and a March target,
            // the result is 20.
            if (  ( newDate.after(datesStartDate) || newDate.equals(datesStartDate) ) && value != null ) {
                                
                /**
                 * Add the interpolated value to the set representing the mean of prices in the interval between two sales observations.
                 */
                newPrice.add(new DatabaseDataPair(datesStartDate, newAverage.getMean(), currency));

                newAverage.clear();
                element++;
            
                // The loop stops once every target has a value. Targets beyond the last data point
                // get no entry, so the result can be shorter than dates.
                if ( element >= dates.size() ) {
                    break;
                }
                datesStartDate = dates.get(element).getDate();

            }
        }
        
        // Whether the values were converted is carried over from the fetched series.
        return new DatabaseData(newPrice,financialData.isOriginalCurrency());
    }

    /**
     * Executes the query in query string.
     * @param model
     * @param query
     * @return Number of rows added to the table model
     */
    public Integer executeQuery(DefaultTableModel model, String query) {
        // Counts only the rows actually added to the model.
        Integer nbOfRowsAdded = 0;
        
        Connection crntConnection = ConnectionManager.getConnection();
        // Null means no connection, as opposed to zero rows.
        if ( crntConnection == null )
                return null;
        
        try (PreparedStatement s = crntConnection.prepareStatement("CALL CompanyInfo.executeQuery(?);")) {
            // Each ";" becomes " LIMIT <max>;". For example, "SELECT a FROM t;" becomes "SELECT a
            // FROM t LIMIT <max>;". A query without a semicolon gets no limit.
            s.setString(1, query.replace(";", " LIMIT " + dbDefines.MAX_ROWS_PER_QUERY.toString() + ";"));
            s.executeQuery();
            ResultSet rs = s.getResultSet();
            checkDatabaseAccess(rs);

            // A closed result set gives null; the finally block still closes the connection.
            if ( rs.isClosed() )
                return null;
            else {

                Object[] obj;
                while (rs.next()) {
                    // The column count is read again for each row; every row gets an array of that
                    // width.
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int columnsNumber = rsmd.getColumnCount();
                    obj = new Object[columnsNumber];

                    // Every column is read as text, using JDBC's 1-based column index.
                    for (int i = 0; i < columnsNumber; i++ )
                               obj[i] = rs.getString(i+1);

                    /**
                    * Add row to the table model.
                    */
                    model.addRow(obj);
                    nbOfRowsAdded++;
                }
                rs.close();
            }
        }
        catch (MySQLTimeoutException ex ) {
            
        }   
        catch (SQLTimeoutException ex ) {
            
        }         
        catch (SQLException ex) {
            /**
            * Possibly network error.
            */
            if ( ! ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex );
        }
        finally {
            // This runs on every exit from the try, including the null returns inside it.
            ConnectionManager.closeConnection(crntConnection);

        }
       
        // After a timeout or another SQL error, the count of rows added before it is returned.
        return nbOfRowsAdded;
    }
 
    /**
     * Executes basic symbol-info query and returns MarketSymbol objects.
     * 
     * @param query
     * @return List of retrieved symbols. Null if there is no connection or the result has an unexpected format.
     */
    public List<MarketSymbol> executeQuery(String query ) {

        // Collects one MarketSymbol per row.
        List<MarketSymbol> symbols = new ArrayList<>();
       
        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;
        
      
        // The tags supply the column labels used to read each row by name.
        DatabaseTag symbol = dbNames.get(DatabaseDefinitions.DatabaseName.Symbol.toString());
        DatabaseTag exchange = dbNames.get(DatabaseDefinitions.DatabaseName.Exchange.toString());
        DatabaseTag name = dbNames.get(DatabaseDefinitions.DatabaseName.Name.toString());
        DatabaseTag type  = dbNames.get(DatabaseDefinitions.DatabaseName.SymbolType.toString());
        DatabaseTag group = dbNames.get(DatabaseDefinitions.DatabaseName.Group.toString());
        
        try (PreparedStatement s = crntConnection.prepareStatement("CALL CompanyInfo.executeQuery(?);")) {            
            s.setString(1, query);
            s.executeQuery();
            
            ResultSet rs = s.getResultSet();
            // A leading access row, if present, is consumed so the loop starts at the data.
            checkDatabaseAccess(rs);

            if ( rs.isClosed() )
                return null;
            /**
             * Check format
             */
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsCount = rsmd.getColumnCount();

            // Exactly five columns are required; any other shape returns null.
            if ( columnsCount != 5 )
                return null;
            
            else {
                while (rs.next()) {
                    // Arguments are passed in the order symbol, exchange, name, type and group.
                    // The type text goes through SymbolType.toEnum.
                    symbols.add(new MarketSymbol(rs.getString(symbol.getDatabaseName()),
                                           rs.getString(exchange.getDatabaseName()),
                                           rs.getString(name.getDatabaseName()),
                                           DatabaseDefinitions.SymbolType.Index.toEnum(rs.getString(type.getDatabaseName())),
                                           rs.getString(group.getDatabaseName()) ) );
                }
                rs.close();
            }
        }
        catch (MySQLTimeoutException ex ) {
            
        }          
        catch (SQLTimeoutException ex ) {
            
        }        
        catch (SQLException ex) {
            /**
            * Possibly network error.
            */
            if ( ! ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex );
        }
        finally {
            // Runs for every outcome, including the null returns.
            ConnectionManager.closeConnection(crntConnection);
        }
       
       // After a timeout or another SQL error, the symbols read so far are returned rather than
       // null.
       return symbols;
    }
    
    /**
     * The caller owns the returned connection and must release it with closeConnection.
     */
    public Connection getConnection() {
        
        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;
        
        return crntConnection;
    }
    
    /**
     * Passes the connection straight to ConnectionManager.
     */
    public void closeConnection(Connection crntConnection) {
        ConnectionManager.closeConnection(crntConnection);
    }
    /**
     * Converts data from dataCurrency to systemCurrency using date-specific exchange rates to the systemCurrency.
     * @param connection
     * @param data
     * @param dataCurrency
     * @param systemCurrency
     */

    private void convertToCurrency(Connection connection, List<DatabaseDataPair> data, Currency dataCurrency, Currency systemCurrency) {
        
        
        // data must hold at least one point; getData calls this only after checking that its list
        // is non-empty.
        java.util.Date dataStartDate = data.get(0).getDate();
        
        java.util.Date dataEndDate =   data.get(data.size()-1).getDate();
         // Uses the same spacing rule as the resampling getData: one 365-day year for a single
         // point, otherwise the average gap. For example, five annual points over four years give
         // about one year.
         long timeInterval = data.size() == 1 ? 31536000000L : ( dataEndDate.getTime() - dataStartDate.getTime() ) / ( data.size() - 1 );
         
        long timeIntervalHalf = timeInterval/2;
        // Rates are fetched from one interval before the first data point, so the first point can
        // be averaged over a full interval.
        Date fxQueryStartDate = new Date(dataStartDate.getTime() - timeInterval);
        
        // With no tag for the currency pair, the method returns and data is left unchanged.
        FxTag fxTag = fxNames.get(dataCurrency.toString() + systemCurrency.toString() ); 
        if ( fxTag == null )
            return;
        
        String fxQuery = "SELECT " + fxTag.DatabaseDate + "," +
                       fxTag.DatabaseFxName +
                       " FROM " + fxTag.DatabaseTable + 
                       " WHERE " + fxTag.DatabaseDate + " >= '" + fxQueryStartDate.toString() + "' AND " + fxTag.DatabaseDate + " <= '" + dataEndDate.toString() + "'" +
                       " ORDER BY " + fxTag.DatabaseDate + " ASC;";
        ResultSet rs;
        try (PreparedStatement s = connection.prepareStatement("CALL CompanyInfo.executeQuery(?);")) {
            s.setString(1, fxQuery);
         
                s.executeQuery();
                rs = s.getResultSet();
                // Consumes a leading access row so the first rate row is next.
                checkDatabaseAccess(rs);
                
            /*
         * Skip fx rates dated more than one interval before the data start date.
         */
                    
        Date dataStartDateMust = new Date(dataStartDate.getTime() - timeInterval );
        Date fxStartDate = null;
        
        // Rates dated before the start bound are skipped. The first rate on or after it is stepped
        // back over, so the next call to rs.next() returns it again; this needs a scrollable
        // result set.
        while ( rs.next()  ) {
            fxStartDate = rs.getDate(fxTag.DatabaseDate);
            if ( ! fxStartDate.before(dataStartDateMust) ) {
                rs.previous();
                break;
            }
        }
        /**
         * Drop data points that start more than half an interval before the first fx rate. 
         */
        dataStartDateMust = new Date (dataStartDate.getTime()-timeIntervalHalf);

            // Leading data points are dropped while their half-interval-before time falls before
            // the first rate. For example, with a 365-day interval and the first rate 100 days
            // before the first point, the 182-day bound precedes that rate and the point is
            // dropped. With no rates at all, fxStartDate stays null and every point is cleared.
            while ( fxStartDate == null || dataStartDateMust.before( fxStartDate ) ) {
                if ( data.size() <= 1 ) {
                    data.clear();
                    return;
                }
                dataStartDateMust = new Date (data.get(1).getDate().getTime()-timeIntervalHalf);
                data.remove(0);
            }
        
            // Averages the rates since the previous converted point.
            DescriptiveStatistics fxAverage = new DescriptiveStatistics();
            Date fxDate = null;
            DatabaseDataPair nextData;
            double rate;
            boolean wasNull;
            
            // The index of the next data point to convert.
            int element = 0;
        
            /**
             * Each data point is multiplied by the mean of the fx rates collected since the previous data point.
             */
             
             while ( rs.next() ) {
                fxDate = rs.getDate(fxTag.DatabaseDate);
                 
                // data.get(element) stays in range because the loop breaks once element reaches
                // the size.
                nextData = data.get(element);

                 rate = rs.getDouble(fxTag.DatabaseFxName);
                 // wasNull must be read straight after getDouble, because it refers to the last
                 // column read.
                 wasNull = rs.wasNull();
                 
                 if ( ! wasNull ) {
                    fxAverage.addValue( rate );
                 }
                 // When a rate's date reaches the data point's date, the value is multiplied by
                 // the mean of the rates since the previous point. For example, rates 1.10, 1.20
                 // and 1.30, with the last on the data date, give 100 × 1.20 = 120.
                 if ( ( fxDate.after(nextData.getDate()) || fxDate.equals(nextData.getDate()) ) && ! wasNull ) {  // next date detected..  
                                  
                    nextData.setValueDouble(nextData.getValueDouble() * fxAverage.getMean());
                    nextData.setCurrency(systemCurrency);
                    fxAverage.clear();
                    element++;
                    
                    if ( element >= data.size() ) {
                        break;
                    }
                 }
             }
             
             /**
              * Remove unused data points.
              */
            int toRemove = data.size() - element;    
            
            // Points past the last usable rate stay unconverted, so they are removed. For example,
            // with ten points and eight converted, two are removed at index 8.
            for ( int j = 0; j < toRemove; j++ ) {
                // Each removal shifts the tail left, so the same index is removed repeatedly.
                data.remove(element);
            }
            rs.close();
        }
        catch (SQLException ex) {
            /**
             * Possibly network error.
             */
            ConnectionManager.closeConnection(connection);
            
            // On error the passed-in connection is closed. data keeps its points as they stood
            // when the error occurred.
            if ( !ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
        }
    }
    
    /**
     * Commits the user data to the server and returns the user data sent back by the server.
     * @param data
     * @return
     */

    public UserData callCommitUserData(UserData data) {
        
        // On SQL or IO errors this object is returned with whatever fields were set before the
        // failure.
        UserData returnedData = new UserData();
        
        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;
        
        try ( PreparedStatement s = crntConnection.prepareStatement("CALL SD_UserData.commitUserData(?,?,?);") ) {
              
            // The stored XML bytes are streamed as the third procedure argument.
            ByteArrayInputStream istream = new ByteArrayInputStream(data.xmlData.toByteArray());
            
            // Parameters are bound in the order version number, computer name, XML stream.
            s.setInt(1,data.getVersionNumber());
            s.setString(2, data.getComputerName());
            s.setAsciiStream(3,istream);    
            ResultSet rs = s.executeQuery();

            if ( rs.isClosed() )
                return null;
            /**
             * Check format
             */
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsCount = rsmd.getColumnCount();

            // Four columns are expected: access flag, version, computer name and XML blob.
            if ( columnsCount != 4 )
                return null;
            /**
             * Read access, name or user.
             */


            rs.last();
            // After moving to the last row and back to before the first, the loop starts at the
            // first row.
            rs.beforeFirst();

            // With several rows, the last row's flag, version and name win, while each row's blob
            // is appended to xmlData.
            while (rs.next()) {
                    
                    // Any non-zero integer in the first column counts as successful access.
                    returnedData.setDbAccessSuccesful( rs.getInt(1) != 0 );
                    returnedData.setVersionNumber(rs.getInt(2) );
                    returnedData.setComputerName( rs.getString(3) );
                    Blob blob = rs.getBlob(4);
                    // Blob positions start at 1, so this reads the whole blob.
                    returnedData.xmlData.write(blob.getBytes(1, (int)blob.length()));
            }
            
        } catch (SQLTimeoutException ex ) {
            // Timeouts are reported with Normal priority; the other failures here are reported as
            // Major.
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal,ex );   
            
        }  catch (SQLException ex) {
            /**
            * Possibly network error.
            */
            if ( !ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major,ex );
        } catch (IOException ex) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major,ex );
        } finally {
            // Runs on every path, including the early null returns.
            ConnectionManager.closeConnection(crntConnection);
        }
        return returnedData;
    }
    
        /**
         * Reads the user data from the server without sending any. It applies the same four-column
         * layout and rules as callCommitUserData, and there is no access-row check.
         */
        public UserData callUpdateUserData() {
        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;
        
        UserData returnedData = new UserData();
        
        try (PreparedStatement s = crntConnection.prepareStatement("CALL SD_UserData.updateUserData();")) {

            // No parameters are passed; the procedure is expected to return one result set.
            ResultSet rs = s.executeQuery();

            if (rs.isClosed()) {
                return null;
            }
            /**
             * Check format
             */
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsCount = rsmd.getColumnCount();

            // Any column count other than four gives null.
            if (columnsCount != 4) {
                return null;
            }
            /**
             * Read access, name or user.
             */
            rs.last();
            rs.beforeFirst();

            // The last row's scalar fields win, and the blob bytes from every row are appended.
            while (rs.next()) {

                returnedData.setDbAccessSuccesful(rs.getInt(1) != 0);
                returnedData.setVersionNumber(rs.getInt(2));
                returnedData.setComputerName(rs.getString(3));
                Blob blob = rs.getBlob(4);
                returnedData.xmlData.write(blob.getBytes(1, (int) blob.length()));

            }
        } catch (SQLException ex) {
            /**
             * Possibly network error.
             */
            if ( !ex.getMessage().contains(JDBC_LINK_ERROR) ) {
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
            }
        } catch (IOException ex) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
        } finally {
            ConnectionManager.closeConnection(crntConnection);
        }
        // Null is returned only for no connection, a closed result or the wrong shape. Errors
        // return the object as filled so far.
        return returnedData;        
    }
        
   /**
    * Returns null when there is no connection or the result is closed. Denied access gives an
    * empty AccountInformation.
    */
   public AccountInformation callGetAccountInfo() {
        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;
        
        AccountInformation account = new AccountInformation();
        
        try (PreparedStatement s = crntConnection.prepareStatement("CALL SD_UserData.getAccountInfo();")) {

            ResultSet rs = s.executeQuery();
            // valid is false only for a closed result or one of the three denial codes.
            Boolean valid = checkDatabaseAccess(rs);

            if (rs.isClosed())
                return null;
            /**
             * Read account information if access was granted.
             */
            if (valid) {
                // Rewinding means an allowed access row is also read, by column label, along with
                // any rows after it.
                rs.beforeFirst();
                // Each row overwrites the fields, so the last row wins.
                while (rs.next()) {

                    account.setUserId(rs.getString(DatabaseDefinitions.ACCOUNT_USER_ID));
                    account.setUserName(rs.getString(DatabaseDefinitions.ACCOUNT_USER_NAME));
                    account.setUserEmail( rs.getString(DatabaseDefinitions.ACCOUNT_USER_EMAIL) );
                    account.setExpirationDate(rs.getDate(DatabaseDefinitions.ACCOUNT_EXP_DATE));
                    account.setCredits( rs.getInt(DatabaseDefinitions.ACCOUNT_CREDITS) );
                    account.setType( rs.getString(DatabaseDefinitions.ACCOUNT_TYPE) );

                }
            }
        } catch (SQLException ex) {
            /**
             * Possibly network error.
             */
            if ( !ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major,ex );

        } finally {
            ConnectionManager.closeConnection(crntConnection);
        }
        
        // After a SQL error, the object is returned with the fields set so far.
        return account;        
    }      
    
    
    /**
     * 
     * @param UserId
     * @return 
     */
    public String callChangePassword(String UserId ) {

        Connection crntConnection = ConnectionManager.getConnection();
        if ( crntConnection == null )
                return null;

        
        // The procedure is called with no arguments.
        try (PreparedStatement s = crntConnection.prepareStatement("CALL SD_UserData.changePassword();")) {

                 ResultSet rs = s.executeQuery();
                 Boolean valid = checkDatabaseAccess(rs);

                 
                 if ( rs.isClosed() )
                    return null;
                /**
                  * Read the returned word if access was granted.
                 */
                 if ( valid ) {                                                 // If all is good.
                     // Rewinding makes the access row itself the row that is read.
                     rs.beforeFirst();
                     if( rs.next() ) {  
                         // The finally block still closes the connection after this return.
                         return rs.getString(DatabaseDefinitions.ACCESS_PASSWORD).trim();
                     }                     
                 }
        } catch (SQLException ex) {
            /**
            * Possibly network error.
            */
            if ( !ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major,ex );
        }
        finally {
                ConnectionManager.closeConnection(crntConnection);

        }
        // Reached when access is denied, no row exists, or a SQL error occurs.
        return null;        
    }   
    
    /**
     * Returns false only for a closed result or one of the three denial codes. It returns true for
     * an empty result, for other codes and after a SQL error. Afterwards the cursor is before the
     * first row, or just past an allowed access row.
     */
    public Boolean checkDatabaseAccess(ResultSet rs)  {
        
        try {
             if ( rs.isClosed())
                 return false;

            // The first row has to be read before its label can be checked; an empty result leaves
            // the cursor there and returns true.
            if ( rs.next() ) {
                
                 ResultSetMetaData rsmd = rs.getMetaData();
                 String columnLabel = rsmd.getColumnLabel(1);
                 
                 // The match is exact and case-sensitive after trimming; any other label counts as
                 // a plain data result.
                 if ( ! columnLabel.trim().equals("access") ) {
                     // Rewinding requires a scrollable result set.
                     rs.beforeFirst();   
                 }
                 else {
                        String accessCode = rs.getString("access");
                         
                        // Each denial shows its own message in the status bar and returns false.
                        // The access row stays consumed.
                        if ( accessCode.trim().equals(DatabaseDefinitions.AccessCodes.ACCESS_DENIED.toString() ) ) {
                            NotifyStatusbar.displayDatabaseAccess("Uups, access to the server was denied.","You can re-new your license on our website.");
                            return false;                            
                        }                    
                        else if ( accessCode.trim().equals(DatabaseDefinitions.AccessCodes.ACCESS_DATE_LIMIT_EXPIRED.toString()  ) ) {
                            NotifyStatusbar.displayDatabaseAccess("Uups, your license has expired.","You can re-new your license on our website.");
                            return false;                             
                        }                    
                        else if ( accessCode.trim().equals(DatabaseDefinitions.AccessCodes.ACCESS_ACCESS_LIMIT_EXPIRED.toString() ) ) {
                            NotifyStatusbar.displayDatabaseAccess("Uups, you reached your credit limit.","You can re-new your license on our website.");
                            return false;
                        }                    

                 }
            }
        } catch (SQLException ex) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major,ex);
        }
        // Any other access code is treated as granted.
        return true;
    }
    
    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeLiteral(Object value) {
        // Backslashes are doubled and single quotes are doubled. For example, A'B becomes A''B and
        // C\D becomes C\\D; a null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fills the symbol's type and name and the data's unit and currency from the symbol table,
     * using the connection the caller passed.
     */
    private void updateDataAndSymbol(Connection connection, MarketSymbol symbol, DatabaseData data) {
                
        DatabaseTag s = dbNames.get(DatabaseDefinitions.DatabaseName.Symbol.toString());
        DatabaseTag exchange = dbNames.get(DatabaseDefinitions.DatabaseName.Exchange.toString());
        DatabaseTag type = dbNames.get(DatabaseDefinitions.DatabaseName.SymbolType.toString());
        DatabaseTag name = dbNames.get(DatabaseDefinitions.DatabaseName.Name.toString());
        DatabaseTag unit = dbNames.get(DatabaseDefinitions.DatabaseName.DataUnit.toString());
        DatabaseTag currency = dbNames.get(DatabaseDefinitions.DatabaseName.DataCurrency.toString());
        
        /**
         * Gets type, name, unit and currency of the symbol
         */
        String query = "SELECT " + type.getDatabaseName() + "," +
                                   name.getDatabaseName() + "," +
                                   unit.getDatabaseName() + "," +
                                   currency.getDatabaseName() +
                       " FROM " + s.DatabaseTable +
                       " WHERE " + s.getDatabaseName() + "='" + escapeLiteral(symbol.getSymbolName()) + "' AND " +
                                       exchange.getDatabaseName() + "='" + escapeLiteral(symbol.getExchange()) + "';";

        // Uses the same stored procedure as getData; the caller's connection is not closed here.
        try (PreparedStatement statement = connection.prepareStatement("CALL CompanyInfo.executeQuery(?);")) {
            statement.setString(1, query);
            statement.executeQuery();

            ResultSet rs = statement.getResultSet();
            // Consumes a leading access row if there is one.
            checkDatabaseAccess(rs);
            if ( rs.isClosed())
                return;
            
            // Only the first matching row is used; without a match, the symbol and data are left
            // unchanged.
            if (rs.next()) {
                
                // The type text is converted by SymbolType.toEnum, called through the Eco
                // constant.
                DatabaseDefinitions.SymbolType t = DatabaseDefinitions.SymbolType.Eco.toEnum(rs.getString(type.getDatabaseName()));
                
                symbol.setSymbolType(t);
                symbol.setStockName(rs.getString(name.getDatabaseName()));
                data.setUnit(rs.getString(unit.getDatabaseName()));
                String c = rs.getString(currency.getDatabaseName());
                // A NULL currency leaves the data's currency unset. An unknown code makes
                // Currency.getInstance throw IllegalArgumentException, caught below after type,
                // name and unit have already been set.
                if ( c != null )
                    data.setCurrency(Currency.getInstance(c));
            }

            rs.close();

        } catch (SQLException ex) {
            if ( ! ex.getMessage().contains(JDBC_LINK_ERROR) )
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex );
        } catch (IllegalArgumentException ex) {
            // The invalid-currency case is reported as Major, and getData goes on to read the
            // values.
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex );
        }

    }
}
