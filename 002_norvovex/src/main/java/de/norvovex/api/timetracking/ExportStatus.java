/*
 * Seven constants naming export states, from Export through CompletedWithErrors.
 */
package de.norvovex.api.timetracking;

public enum ExportStatus {
    Export,
    Pending,
    Ok,
    TechnicalError,
    LogicalError,
    Completed,
    CompletedWithErrors
}
