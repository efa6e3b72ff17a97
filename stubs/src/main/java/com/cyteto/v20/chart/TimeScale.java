// Stand-in for the platform's chart framework (not in this repository): TimeScale.
package com.cyteto.v20.chart;

public class TimeScale {
}
