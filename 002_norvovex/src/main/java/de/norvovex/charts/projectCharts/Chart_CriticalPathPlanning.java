/*
 * Declares a class with no fields or methods.
 */
package de.norvovex.charts.projectCharts;

public class Chart_CriticalPathPlanning
{
}
