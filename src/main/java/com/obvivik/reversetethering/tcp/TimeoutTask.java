package com.obvivik.reversetethering.tcp;

/**
 * Run by a DelayedTaskThread once its delay passes. Closes the connection under the stored key,
 * which sends a FIN if it is still active.
 */
public class TimeoutTask implements Runnable {
    private ConnectionKey connectionKey;
    private ConnectionManager manager;

    public TimeoutTask(ConnectionManager manager,ConnectionKey connectionKey) {
        this.connectionKey = connectionKey;
        this.manager=manager;
    }

    @Override
    public void run() {
        manager.closeConnection(this.connectionKey);
    }
}
