/*
 * Keeps one static BoneCP pool of MySQL connections that the whole program shares. Every method
 * except closeConnection is synchronized on the class. The no-argument initConnectionPool reads
 * the server address and user name from the module preferences and the password from
 * AccountManager, then builds the pool. getConnection borrows a connection from that pool, and
 * callers return it through closeConnection. getConnection returns null until an init call has
 * built a pool. The nested hook only prints pool events to the output window.
 */
package org.dalbevo.database.ConnectionManager;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.AcquireFailConfig;
import com.jolbox.bonecp.hooks.ConnectionState;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;
import org.dalbevo.database.Account.AccountManager;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.dalbevo.statusbar.OutputWindow;

public class ConnectionManager {

    /**
     * Set only when an init call builds a pool without error; each later successful init replaces
     * it.
     */
    private static BoneCP connectionPool = null;

    public static synchronized Boolean initConnectionPool() {
        // use settings, and the password that the keyring holds for the user
        Preferences pref = NbPreferences.forModule(GeneralSettingsPanel.class);
        String ip = pref.get("serverUrl", "");
        String userName = pref.get("serverUser", "");
        String userPass = AccountManager.getPassword();

        // Passes on the boolean from the three-argument overload, so false means the pool could
        // not be built.
        return initConnectionPool(ip, userName, userPass);
    }

    /**
     * Returns false only when the BoneCP constructor throws SQLException, and the field then keeps
     * its earlier value. A missing driver class is only printed, and pool creation is still
     * attempted.
     */
    public static synchronized Boolean initConnectionPool(String ip, String userName, String password) {
        // load the driver
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            OutputWindow.println(e.toString());
        }

        try {
            // setup the connection pool
            final int partitions = 2;
            final int minConnectionsPerPartition = 1;
            final int connectTimeout = 5000; // 5 sec
            final int connectionTimeout_sec = 3;
            // With 2 partitions and 1 to 2 connections in each, the pool holds from 2 to 4
            // connections in total.
            final int maxConnectionsPerPartition = minConnectionsPerPartition + 1;

            BoneCPConfig config = new BoneCPConfig();
            config.setJdbcUrl("jdbc:mysql://" + ip + ":3306/CompanyInfo?connectTimeout=" + connectTimeout);
            config.setUsername(userName);
            config.setPassword(password);

            config.setTransactionRecoveryEnabled(true);
            // A failed acquire is retried up to 5 times, 7 seconds apart, so the retry delays
            // alone can add up to 35 seconds.
            config.setAcquireRetryAttempts(5);
            config.setAcquireRetryDelayInMs(7000);

            config.setPartitionCount(partitions);
            config.setMinConnectionsPerPartition(minConnectionsPerPartition);
            // Limits how long getConnection waits for a connection from the pool.
            config.setConnectionTimeout(connectionTimeout_sec, TimeUnit.SECONDS);
            config.setMaxConnectionsPerPartition(maxConnectionsPerPartition);

            // set connection hook
            config.setConnectionHook(new DatabaseShutdownHook());

            connectionPool = new BoneCP(config);

        } catch (SQLException ex) {
            return false;

        }
        return true;
    }

    /**
     * The null check makes a call before any init, such as the one made on module stop, do
     * nothing.
     */
    public static synchronized void closeConnectionPool() {
        if (connectionPool != null) {
            connectionPool.shutdown();
        }
    }

    /**
     * The boolean from initConnectionPool is dropped; a failed rebuild shows up only as
     * getConnection results.
     */
    public static synchronized void reinitConnectionPool() {
        // close existing connections
        closeConnectionPool();
        // start new one
        initConnectionPool();
    }

    /**
     * Returns null when no pool exists or when borrowing fails. SQL errors are printed to the
     * output window, and any other exception goes to the issue tracker. SQLTimeoutException
     * extends SQLException, so it has to be caught first.
     */
    public static synchronized Connection getConnection() {

        if (connectionPool == null) {
            return null;
        }
        Connection connection = null;
        try {
            connection = connectionPool.getConnection();
        } catch (SQLTimeoutException ex) {
            OutputWindow.println(ex.getMessage());
        } catch (SQLException ex) {
            OutputWindow.println(ex.getMessage());
        } catch (Exception ex) {
            IssueTracker.reportIssue(ex);
        }
        return connection;
    }

    /**
     * Closing a pooled connection hands it back to the pool; null is ignored, and a failure to
     * close is reported to the issue tracker.
     */
    public static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            IssueTracker.reportIssue(ex);
        }

    }

    /**
     * Each override logs and then returns the base class result, so the pool's retry and
     * broken-connection handling stay as BoneCP defines them.
     */
    public static class DatabaseShutdownHook extends AbstractConnectionHook {

        @Override
        public boolean onConnectionException(ConnectionHandle connection, String state, Throwable t) {
            OutputWindow.println("Server Connection Manager - Connection Exception, state: " + state);
            return super.onConnectionException(connection, state, t);
        }

        @Override
        public void onAcquire(ConnectionHandle connection) {
            OutputWindow.println("Server Connection Manager - onAcquire()");
            super.onAcquire(connection);
        }

        @Override
        public boolean onAcquireFail(Throwable t, AcquireFailConfig acquireConfig) {
            // The base method's return value decides whether BoneCP tries the acquire again.
            OutputWindow.println("Server Connection Manager - onAcquireFail(), attempts: " + acquireConfig.getLogMessage());
            return super.onAcquireFail(t, acquireConfig);
        }

        @Override
        public ConnectionState onMarkPossiblyBroken(ConnectionHandle connection, String state, SQLException e) {
            return super.onMarkPossiblyBroken(connection, state, e);
        }


    }
}
