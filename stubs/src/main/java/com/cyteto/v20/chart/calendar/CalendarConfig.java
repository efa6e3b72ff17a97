// Stand-in for the platform's calendar chart (not in this repository): the settings of a calendar
// (period, people, entry types), implemented by the application.
package com.cyteto.v20.chart.calendar;

public interface CalendarConfig {
}
