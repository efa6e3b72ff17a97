// Stand-in for the platform's chart framework (not in this repository): CalendarEntry.
package com.cyteto.v20.chart.calendar;

public interface CalendarEntry {
}
