package org.dalbevo.database.ConnectionManager;

/**
 * Shuts down the shared pool. Does nothing if none was created.
 */
public class ConnectionManagerOnStop implements Runnable {

    @Override
    public void run() {
        ConnectionManager.closeConnectionPool();
    }
}
