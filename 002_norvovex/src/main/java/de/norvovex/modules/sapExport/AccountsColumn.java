/*
 * Each constant names one column of the accounts CSV, in file order; DEB_NR and LKZ form the row
 * key and the rest hold account values.
 */
package de.norvovex.modules.sapExport;

public enum AccountsColumn {
	DEB_NR,
	LKZ,
	ACCOUNT_TuM_0,
	ACCOUNT_TuM_Auslagen_1,
	ACCOUNT_TuM_Vorauszahlung_2,
	ACCOUNT_TuM_LeistAbgr_3,
	ACCOUNT_TuM_BestVeraenderung_4,
	ACCOUNT_FESTPREIS_BewertungInclAuslagen_7,
	ACCOUNT_FESTPREIS_BestVeraenderungInclAuslagen_8,
	ACCOUNT_FESTPREIS_Anzahlung_9,
	ACCOUNT_FESTPREIS_10,
	ACCOUNT_FESTPREIS_Auslagen_11,
	ACCOUNT_GS_LeistAbgr_5,
	ACCOUNT_GS_BestVeraenderung_6,
	ACCOUNT_Abstimmkonto;
}
