package de.norvovex.services.timetracker;

/**
 * Starts the time tracker service on the server: one Backend answers the calls of all clients
 * (each call names its application, which holds the caller's time tracker).
 */
public class TimeTrackerServiceFactory {

    /**
     * Static, so all factory instances share one Backend; nothing here clears it.
     */
    private static Backend backend;

    /**
     * Starts the service (once; a second start keeps the running one).
     */
    public synchronized void start() {
        if ( backend == null ) {
            backend = new BackendImpl();
        }
    }

}
