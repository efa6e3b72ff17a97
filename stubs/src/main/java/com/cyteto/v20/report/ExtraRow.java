// Stand-in for the platform's report framework (not in this repository): ExtraRow.
package com.cyteto.v20.report;

public class ExtraRow {
}
