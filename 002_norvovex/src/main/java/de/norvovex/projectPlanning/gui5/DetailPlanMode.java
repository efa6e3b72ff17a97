/*
 * Modes for the ShowDetailPlan setting; Config falls back to Periodic.
 */
package de.norvovex.projectPlanning.gui5;

public enum DetailPlanMode {

  Never,
  Periodic,
  Gantt,
  Always
}
