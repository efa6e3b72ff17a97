/*
 * Supplies DATEV export settings by reading named fields of a configuration document, with a fixed
 * default for each field that is absent. Most getters are independent lookups. getExportPath
 * combines several settings: it builds a directory from a base path plus optional
 * business-company, top-unit, receipt-date and document-type segments, and takes the last segment
 * from the injected LexwareConfig. The two CSV path getters reuse getExportPath unless their own
 * path field is set. Only the UseFeature flag is cached after its first read, and every other
 * getter reads the document on each call.
 */
package de.norvovex.modules.datev.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.datev.DatevConfig;
import de.norvovex.modules.datev.DatevExportRecord;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.modules.datev.LexwareConfig;

import java.io.File;

public class StandardDatevConfig implements DatevConfig {

	private Document configDocument;
	/**
	 * Supplies the document-type prefix that getExportPath appends as its last segment.
	 */
	private LexwareConfig lexwareConfig;
	/**
	 * Cached UseFeature flag. It stays null until getUseFeature first runs, and after that, later
	 * changes to the document are not seen.
	 */
	private Boolean useFeature = null;
	
	public StandardDatevConfig(Document configDocument, LexwareConfig lexwareConfig) {
		this.configDocument = configDocument;
		this.lexwareConfig = lexwareConfig;
	}
	
	private Document getConfigDoc() {
		return configDocument;
	}
	
	@Override
	public String getExportPath(Document document, DatevExportRecord datevExportRecord) {
		
		// Base directory relative to the working directory, used when ExportDirectory has no
		// value.
		String pathName = "./data/datev";
		
		if ( getConfigDoc().hasValue("ExportDirectory")) {
			pathName = getConfigDoc().stringValue("ExportDirectory"); 
		}

		Application application = document.getApplication();
		
		// Business-company segment: for an InvoiceLine the project is read from the parent
		// invoice, and for any other type from the document itself. Any exception is logged and
		// only this segment is skipped, so a path is still returned.
		if ( getUseBusinessCompany() ) {
			Value projectValue = new Value(Value.TYPE_DOCUMENT_LINK);
			if (document.getType().equals("InvoiceLine")) {
				try {
					Document invoice = document.followLink("Invoice", false);
					projectValue = invoice.getValue("Project");
				} catch (Exception ex) {
					application.log(ex);
				}
			} else {
				projectValue = document.getValue("Project");
			}
			
			if ( !projectValue.isNull() ) {
				try {
					// Referenzierte Projekt-Dokument holen
					DocumentLink pl = projectValue.documentLinkValue();
					pl.setAccessControl(false); // ohne Zugriffskontrolle laden
					Document project = application.getDocument(pl);
					
					// Pfad um BusinessCompany-Wert ergänzen
					if ( project != null ) {
						// Appended only when the field exists and is non-null. For example, base
						// ./data/datev and BusinessCompany B1 give ./data/datev/B1 where the
						// separator is /.
						if ( project.hasValue("BusinessCompany") && !project.getValue("BusinessCompany").isNull() ) {
							pathName += File.separator + project.stringValue("BusinessCompany");
						}						
					}	
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		
		// Pfad um Unit-Information erweitern (Top-Unit)
		if ( getProjectUnitInExportPath() ) {
			
			// Repeats the project lookup on its own, so both segments can appear, with the
			// business company before the unit.
			Value projectValue = new Value(Value.TYPE_DOCUMENT_LINK);
			if (document.getType().equals("InvoiceLine")) {
				try {					
					Document invoice = document.followLink("Invoice", false);
					projectValue = invoice.getValue("Project");					
				} catch (Exception ex) {
					application.log(ex);
				}
			} else {
				projectValue = document.getValue("Project");
			}
			
			if ( !projectValue.isNull() ) {
				try {
					// Referenzierte Projekt-Dokument holen
					DocumentLink pl = projectValue.documentLinkValue();
					pl.setAccessControl(false); // ohne Zugriffskontrolle laden
					Document project = application.getDocument(pl);
					
					if ( project != null ) {
						if ( project.hasValue("Unit") && !project.getValue("Unit").isNull() ) {
							
							// Unit-Dokument fetchen
							Document unit = project.followLink("Unit", false);
							
							// Gehört Unit zu einer Top-Unit ?
							Document topUnit = null;
							if ( unit != null ) {
								// A unit without a TopUnit link counts as its own top unit.
								topUnit = unit;
								if ( unit.hasValue("TopUnit") && !unit.getValue("TopUnit").isNull() ) {
									topUnit = unit.followLink("TopUnit", false);
								}								
							}
							
							// Pfad um UnitName-Wert ergänzen
							if ( topUnit != null ) {
								// ShortName takes precedence over the Unit field when set. For
								// example, a top unit with Unit Headquarters and ShortName HQ adds
								// the segment HQ.
								String unitName = topUnit.stringValue("Unit");
								if ( topUnit.hasValue("ShortName") && !topUnit.getValue("ShortName").isNull() ) {
									unitName = topUnit.stringValue("ShortName");
								}
								pathName += File.separator + unitName;
							}						
						}						
					}	
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		
		
		// Wenn export-Pfad um Datums-Angabe aus BelegDatum ergänzt werden soll wird es getan
		if ( getDateInExportPath() && datevExportRecord != null && datevExportRecord.getReceiptDate() != null ) {			
			// Reached only when the flag is on and a record with a receipt date was passed; a null
			// record just omits this segment. DatevUtils renders the date with the pattern MMJJJJ.
			DateTime receiptDate = datevExportRecord.getReceiptDate();
			pathName += File.separator + DatevUtils.formatDate(receiptDate, "MMJJJJ");
		}
		
		// Pfad um weiteres Directory für den Dokumenttyp ergänzen
		String documentType = document.getType();
		// Document-type subdirectory comes last, and a null or whitespace-only prefix adds
		// nothing. For example, prefix RE turns ./data/datev/B1 into ./data/datev/B1/RE.
		String prefix = lexwareConfig.getPrefix(documentType);
		if ( prefix != null && prefix.trim().length() > 0 ) {
			pathName += File.separator + prefix;
		}

		return pathName;
	}

	@Override
	public int getAccountLength() {		
		// Returns the configured account length when the field exists, and 8 otherwise.
		if ( getConfigDoc().has("Kontenlaenge") )
			return getConfigDoc().intValue("Kontenlaenge");
		return 8;
	}

	@Override
	public int getAccountLengthClient() {
		// Separate length for master-data accounts, also 8 by default.
		if ( getConfigDoc().has("KontenlaengeStammdaten") )
			return getConfigDoc().intValue("KontenlaengeStammdaten");
		return 8;
	}
	
	@Override
	public ValueList getBillingPeriods() {
		// Returns an empty list rather than null when BillingPeriod is unset, so callers can
		// iterate without a null check; the other list getters follow the same rule.
		ValueList result = new ValueListImpl();
		if ( getConfigDoc().hasValue("BillingPeriod")) {
			result = getConfigDoc().collectionValue("BillingPeriod");
		}
		return result; 
	}
	@Override
	public ValueList getNotAccountables() {
		ValueList result = new ValueListImpl();
		if ( getConfigDoc().hasValue("NichtBebuchbareKonten")) {
			result = getConfigDoc().collectionValue("NichtBebuchbareKonten");
		}
		return result;
	}
	@Override
	public int getConsultantNumber() {
		if ( getConfigDoc().has("BeraterNummer") ) {
			return getConfigDoc().intValue("BeraterNummer");
		}
		return 28167;
	}
	@Override
	public int getClientNumber() {
		if ( getConfigDoc().has("Mandant") ) {
			return getConfigDoc().intValue("Mandant");
		}
		return 1;
	}
	@Override
	public boolean getAppendTransactions() {
		if ( getConfigDoc().has("AppendTransactions") ) {
			// Appending defaults to true when the field is absent.
			return getConfigDoc().booleanValue("AppendTransactions");
		}
		return true;
	}
	@Override
	public String getModus() {
		if ( getConfigDoc().has("Modus") ) {
			return getConfigDoc().stringValue("Modus");
		}
		return "OBE";
	}
	@Override
	public String getConsultantName() {
		if ( getConfigDoc().has("BeraterName") ) {
			return getConfigDoc().stringValue("BeraterName");
		}
		return "BeraterName";
	}
	@Override
	public String getPassword() {
		if ( getConfigDoc().has("Passwort") ) {
			return getConfigDoc().stringValue("Passwort");
		}
		return "Passwort"; //$NON-NLS-1$
	}
	@Override
	public ValueList getKneSpecialProperties() {
		if ( getConfigDoc().has("KneSpecialProperties") ) {
			return getConfigDoc().collectionValue("KneSpecialProperties");
		}
		return new ValueListImpl(); 
	}
	
	public boolean getExportInvoiceLines() {
		if (getConfigDoc().has("ExportInvoiceLines")) {
			return getConfigDoc().booleanValue("ExportInvoiceLines");
		}
		return false;
	}
	
	@Override
	public byte getGroupingMode() {
		// The configured int is narrowed to byte, so values outside -128..127 wrap; for example,
		// 300 becomes 44. When the field has no value, the mode is DatevUtils.GROUPING_NONE.
		byte mode = DatevUtils.GROUPING_NONE;
		if (getConfigDoc().hasValue("DatevGrouping")) {
			mode = (byte) getConfigDoc().intValue("DatevGrouping");
		}
		return mode;
	}
	
	@Override
	public boolean getUseFeature() {		
		// The document is read on the first call only, and a missing field defaults to true.
		if (useFeature == null) {
			if (getConfigDoc().has("UseFeature")) {
				useFeature = getConfigDoc().booleanValue("UseFeature");
			} else {
				useFeature = true;
			}			
		}
		return useFeature;
	}
	
	@Override
	public boolean getExportToCSV() {
		if (configDocument.hasValue("ExportToCSV")) {
			return configDocument.booleanValue("ExportToCSV");
		}			
		return false;
	}
	
	@Override
	public boolean getUseBusinessCompany() {
		// When this is false, getExportPath skips the project lookup for the business-company
		// segment.
		if (configDocument.hasValue("UseBusinessCompany")) {
			return configDocument.booleanValue("UseBusinessCompany");
		}											
		return false;
	}
	
	@Override
	public boolean getProjectUnitInExportPath() {
		// When this is true, getExportPath appends the name of the project's top unit.
		if (configDocument.hasValue("ProjectUnitInExportPath")) {
			return configDocument.booleanValue("ProjectUnitInExportPath"); 
		}											
		return false; 
	}
	
	@Override
	public boolean getDateInExportPath() {
		if (configDocument.hasValue("DateInExportPath")) {
			return configDocument.booleanValue("DateInExportPath"); 
		}											
		return false; 
	}
	
	@Override
	public String getExportPathTravelCSV(Document document, DatevExportRecord datevExportRecord) {
		String pathName = ""; //$NON-NLS-1$
		// A configured ExportPathTravelCSV replaces the whole computed path, so none of the
		// business-company, unit, date or prefix segments are added.
		if ( getConfigDoc().hasValue("ExportPathTravelCSV") ) {
			pathName = getConfigDoc().stringValue("ExportPathTravelCSV");
		} else {
			pathName = getExportPath(document, datevExportRecord);
		}
		return pathName;
	}
	
	@Override
	public String getExportPathInvoiceCSV(Document document, DatevExportRecord datevExportRecord) {
		String pathName = ""; //$NON-NLS-1$
		// Same override rule as the travel CSV path, keyed on ExportPathInvoiceCSV.
		if ( getConfigDoc().hasValue("ExportPathInvoiceCSV") ) {
			pathName = getConfigDoc().stringValue("ExportPathInvoiceCSV");
		} else {
			pathName = getExportPath(document, datevExportRecord);
		}
		return pathName;
	}	
	
	@Override
	public int getVersionNumber() {
		if ( getConfigDoc().has("VersionsNr") ) {
			return getConfigDoc().intValue("VersionsNr");
		}
		return 141;
	}
	
	@Override
	public int getDataCategory() {
		if ( getConfigDoc().has("Datenkategorie") ) {	
			return getConfigDoc().intValue("Datenkategorie");
		}
		return 21;
	}
	
	@Override
	public String getFormatName() {
		String formatName = ""; //$NON-NLS-1$
		// Returns an empty string, not null, when Formatname is unset; Herkunft, Bezeichnung and
		// Diktatkuerzel follow the same rule.
		if ( getConfigDoc().hasValue("Formatname") ) {
			formatName = getConfigDoc().stringValue("Formatname");
		}
		return formatName;		
	}
	
	@Override
	public int getFormatVersion() {
		// Defaults to 0 when FormatVersion has no value.
		if ( getConfigDoc().hasValue("FormatVersion") ) {	
			return getConfigDoc().intValue("FormatVersion");
		}		
		return 0;		
	}
	
	@Override
	public String getOrigin() {
		String origin = ""; //$NON-NLS-1$
		if ( getConfigDoc().hasValue("Herkunft") ) {
			origin = getConfigDoc().stringValue("Herkunft");
		}
		return origin;
	}
	
	@Override
	public String getDescription() {
		String description = "";//$NON-NLS-1$
		if ( getConfigDoc().hasValue("Bezeichnung")) {
			description = getConfigDoc().stringValue("Bezeichnung");
		}
		return description;
	}
	
	@Override
	public String getShort() {
		String shortName = ""; //$NON-NLS-1$
		if ( getConfigDoc().hasValue("Diktatkuerzel") ) {
			shortName = getConfigDoc().stringValue("Diktatkuerzel");
		}
		return shortName;
	}
	
	@Override
	public int getBookingType() {
		if ( getConfigDoc().hasValue("Buchungstyp")) {
			return getConfigDoc().intValue("Buchungstyp");
		}
		return 1;
	}
	
	@Override
	public int getAccountingPurpose() {
		if ( getConfigDoc().hasValue("Rechnungslegungszweck")) {
			return getConfigDoc().intValue("Rechnungslegungszweck");
		}
		return 0;
	}
	
	@Override
	public String getBusinessYearBeginn() {
		String businessYear = "";	//$NON-NLS-1$

		// Both checks must pass before dateTimeValue is read; if either fails, the result is an
		// empty string. Otherwise DatevUtils formats the date with JJJJMMTT.
		if ( getConfigDoc().hasValue("BeginnWirtschaftsjahr") && !getConfigDoc().getValue("BeginnWirtschaftsjahr").isNull() ) {
			DateTime date = getConfigDoc().dateTimeValue("BeginnWirtschaftsjahr");
			businessYear = DatevUtils.formatDate(date, "JJJJMMTT");
		}
		
		return businessYear;
	}
	@Override
	public String getVATID() {
		String vatID = ""; //$NON-NLS-1$
		if ( getConfigDoc().hasValue("UmsatzsteuerID")) {
			vatID = getConfigDoc().stringValue("UmsatzsteuerID");
			// Cut to at most 15 characters; for example, a 17-character entry keeps its first 15,
			// and shorter values pass unchanged.
			if ( vatID.length() > 15 ) {
				vatID = vatID.substring(0, 15);
			}
		}
		return vatID;
	}
}
