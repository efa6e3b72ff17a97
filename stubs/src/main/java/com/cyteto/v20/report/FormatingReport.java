// Stand-in for the platform's report framework (not in this repository): FormatingReport.
package com.cyteto.v20.report;

public class FormatingReport extends Report {
}
