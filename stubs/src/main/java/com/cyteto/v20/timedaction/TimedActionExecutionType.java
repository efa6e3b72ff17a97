// Stand-in for the platform's timed action execution types (host program not in this repository).
package com.cyteto.v20.timedaction;

/**
 * Whom a timed action runs for: once per user, or once for the system.
 */
public enum TimedActionExecutionType {
   User, System
}
