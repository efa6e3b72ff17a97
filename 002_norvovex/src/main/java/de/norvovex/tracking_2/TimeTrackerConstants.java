package de.norvovex.tracking_2;

/**
 * Constants shared by the time tracker and the time tracking documents.
 */
public interface TimeTrackerConstants {
}
