// Stand-in for the platform's chart framework (not in this repository): VelocityCalendarRenderer.
package com.cyteto.v20.chart.calendar.impl;

public class VelocityCalendarRenderer {
}
