/*
 * On module stop, the platform runs this runnable, which shuts down the shared connection pool.
 */
package org.dalbevo.database.ConnectionManager;

import org.openide.modules.OnStop;

@OnStop
public class ConnectionManagerOnStop implements Runnable {

    @Override
    public void run() {
        ConnectionManager.closeConnectionPool();
    }
}
