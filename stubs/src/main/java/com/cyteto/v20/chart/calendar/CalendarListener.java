// Stand-in for the platform's chart framework (not in this repository): CalendarListener.
package com.cyteto.v20.chart.calendar;

public interface CalendarListener {
}
