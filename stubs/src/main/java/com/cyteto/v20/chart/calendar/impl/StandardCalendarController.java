// Stand-in for the platform's chart framework (not in this repository): StandardCalendarController.
package com.cyteto.v20.chart.calendar.impl;

public class StandardCalendarController {
}
