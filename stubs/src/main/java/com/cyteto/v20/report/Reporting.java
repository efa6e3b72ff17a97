// Stand-in for the platform's report framework (not in this repository): Reporting.
package com.cyteto.v20.report;

public interface Reporting {
}
