/*
 * Supplies the SAP export settings from a backing document: the UseStateOnExport flag, the
 * Creditors, Debtors and LockedStates string sets, and the accounts file Path. The three sets and
 * the path are built on first access and cached in fields; nothing here clears them, so later
 * changes to the document are not seen by the same instance.
 */
package de.norvovex.modules.sapExport;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashSet;
import java.util.Set;

public class DocumentBasedSapExportConfig
	extends DefaultDocumentBasedModuleConfig
	implements SapExportModuleConfig {

	
	/**
	 * Returned when UseStateOnExport is missing or null; it is neither static nor final, so each
	 * instance holds its own copy.
	 */
	boolean DEFAULT_NULL_STATE = true;

	private Set<String> creditors;
	private Set<String> debtors;
	private Set<String> lockedStates;
	private String accountsPath;
	
	public DocumentBasedSapExportConfig( Document document ) {
		super( document );
	}


	@Override
	public boolean useStateOnExport() {
		Value soe = getDocument().getValue("UseStateOnExport");
		if(soe != null && ! soe.isNull()) {
			return soe.booleanValue();
		} else {
			return DEFAULT_NULL_STATE;
		}
	}

	@Override
	public Set<String> getCreditors() {
		if (creditors == null) {
			creditors = new HashSet<String>();
			for (Value creditor : document.collectionValue("Creditors")) {
				creditors.add(creditor.stringValue());
			}
		}

		return creditors;
	}

	@Override
	public Set<String> getDebtors() {
		if (debtors == null) {
			debtors = new HashSet<String>();
			for (Value debtor : document.collectionValue("Debtors")) {
				debtors.add(debtor.stringValue());
			}
		}

		return debtors;
	}

	@Override
	public Set<String> getLockedStates() {
		if (lockedStates == null) {
			lockedStates = new HashSet<String>();
			// LockedStates is optional: without it, an empty set is cached and returned.
			if (document.hasValue("LockedStates")) {
				for (Value creditor : document.collectionValue("LockedStates")) {
					lockedStates.add(creditor.stringValue());
				}
			}
		}

		return lockedStates;
	}

	@Override
	public String getAccountsPath() {
		// A missing or null Path leaves the field null, so the document is checked again on each
		// call until a path is found.
		if(accountsPath == null) {
			if(document.hasValue("Path") && ! J.isNull(document.getValue("Path")) )
				accountsPath = document.stringValue("Path");
		}
		return accountsPath;
	}
	
}
