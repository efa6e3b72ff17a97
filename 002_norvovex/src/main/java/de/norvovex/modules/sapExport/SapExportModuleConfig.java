/*
 * Settings for the SAP export: the state flag, the creditor, debtor and locked-state sets, and the
 * accounts path.
 */
package de.norvovex.modules.sapExport;

import com.cyteto.v20.application.components.ModuleConfig;

import java.util.Set;

public interface SapExportModuleConfig
	extends ModuleConfig {
	boolean useStateOnExport();
	Set<String> getCreditors();
	Set<String> getDebtors();
	Set<String> getLockedStates();
	String getAccountsPath();
}
