/*
 * Four feedback states: Ok, Pending, TechnicalError and LogicalError.
 */
package de.norvovex.api.timetracking;

public enum FeedbackStatus {
    Ok,
    Pending,
    TechnicalError,
    LogicalError
}
