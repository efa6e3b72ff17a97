// Stand-in for the platform's background action (host program not in this repository): a planned
// action a user asked for once, run in the background instead of on a schedule.
package com.cyteto.v20.timedaction;

public interface BackgroundAction extends PlannedAction {
}
