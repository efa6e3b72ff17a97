// Stand-in for the platform's chart framework (not in this repository): TimeLines.
package com.cyteto.v20.chart;

public class TimeLines {
}
