// Stand-in for the platform's chart framework (not in this repository): AbstractCalendarModel.
package com.cyteto.v20.chart.calendar.impl;

public abstract class AbstractCalendarModel {
}
