/*
 * Holds the settings for the monthly travel cost chart, taken from the config document of type
 * "MonthlyTravelCostSettings" named "Default"; the constructor stores the datastore and calls
 * reload at once. reload handles keys in two ways: four flags fall back to false when their key is
 * absent, while the others keep their current value. The report-selection strings, the signature
 * line flag and getConsiderOnlyTravelEnd read the stored document on every call instead of a
 * cached field.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

public class DefaultMonthlyTravelCostSettings implements MonthlyTravelCostSettings {
    
    /**
     * Document from the latest reload, or null; the live-read getters below return null or false
     * whenever it is null.
     */
    private Document document;
    private ConfigDatastore configDatastore; // This reference is necessary to evaluate the config when the settings should be reloaded!

    public DefaultMonthlyTravelCostSettings(ConfigDatastore configDatastore) {
        this.configDatastore = configDatastore;
        reload();
    }
    
    private boolean useReceiptDate;

    
    @Override
    public boolean getUseReceiptDate() {
        return useReceiptDate;
    }

    
    
    public void setUseReceiptDate(boolean b) {
        useReceiptDate = b;
    }

    
    private boolean cutTravelsToDateFrame;
    
    @Override
    public boolean getCutTravelsToDateFrame() {
        return cutTravelsToDateFrame;
    }
    
    public void setCutTravelsToDateFrame(boolean b) {
        cutTravelsToDateFrame = b;
    }

    private boolean cutReceiptsToDateFrame;
    
    @Override
    public boolean getCutReceiptsToDateFrame() {
        return cutReceiptsToDateFrame;
    }
    
    public void setCutReceiptsToDateFrame(boolean b) {
        cutReceiptsToDateFrame = b;
    }
    
    
    /**
     * Defaults to false, and unlike the cut flags for travels and receipts it is not reset when
     * its key is absent on a reload.
     */
    private boolean cutDrivesToDateFrame = false;

    private boolean showAllDatesInInterval;
    
    
    @Override
    public boolean getCutDrivesToDateFrame() {
        return cutDrivesToDateFrame;
    }
    
    public void setCutDrivesToDateFrame(boolean b) {
        cutDrivesToDateFrame = b;
    }
    

    @Override
    public boolean getShowAllDatesInInterval(){
        return showAllDatesInInterval;
    }
    
    public void setShowAllDatesInInterval(boolean b) {
        showAllDatesInInterval = b;
    }
    

    /**
     * Defaults to "RTF"; reload replaces it only when the Display key is present with a non-null
     * value.
     */
    private String display = "RTF";
    
    @Override
    public String getDisplay() {
        return display;
    }

    public void setDisplay(String s) {
        display = s;
    }
    
    
    private boolean dateReceiptLikeTravelBegin = false;

    @Override
    public boolean getDateReceiptLikeTravelBegin(){
        return dateReceiptLikeTravelBegin;
    }

    public void setDateReceiptLikeTravelBegin(boolean b) {
        dateReceiptLikeTravelBegin = b;
    }

    
    /**
     * Needs a non-null configDatastore, since it is dereferenced without a check.
     */
    public void reload() {
        
        document = configDatastore.getConfigDocument("MonthlyTravelCostSettings", "Default");

        if (document != null) {
            // The key names are singular (CutTravelToDateFrame, CutReceiptToDateFrame,
            // CutDriveToDateFrame), while the fields are plural. The else branches reset the flag
            // to false, so removing a key from the config clears a value set earlier.
            if (document.hasValue("CutTravelToDateFrame")) {
                setCutTravelsToDateFrame(document.booleanValue("CutTravelToDateFrame"));
            } else {
                setCutTravelsToDateFrame(false);
            }
            if (document.hasValue("CutReceiptToDateFrame")) {
                setCutReceiptsToDateFrame(document.booleanValue("CutReceiptToDateFrame"));
            } else {
                setCutReceiptsToDateFrame(false);
            }
            // No else branch here, so a missing CutDriveToDateFrame key keeps the previous value,
            // or false on the first load.
            if (document.hasValue("CutDriveToDateFrame")) {
                setCutDrivesToDateFrame(document.booleanValue("CutDriveToDateFrame"));
            }
            if (document.hasValue("UseReceiptDate")) {
                setUseReceiptDate(document.booleanValue("UseReceiptDate"));
            } else {
                setUseReceiptDate(false);
            }
            if (document.hasValue("ShowAllDatesInInterval")) {
                setShowAllDatesInInterval(document.booleanValue("ShowAllDatesInInterval"));
            } else {
                setShowAllDatesInInterval(false);
            }
            // A Display key stored as null is ignored, so the previous value, or "RTF" at first,
            // stays in effect.
            if (document.hasValue("Display")) {
                if (!document.getValue("Display").isNull()) {
                    setDisplay(document.stringValue("Display"));
                }
            }     
            if (document.hasValue("DateReceiptLikeTravelBegin")) {
                setDateReceiptLikeTravelBegin(document.booleanValue("DateReceiptLikeTravelBegin"));
            } 
            if (document.hasValue("ConsiderOnlyTravelEnd")) {
                setConsiderOnlyTravelEnd(document.booleanValue("ConsiderOnlyTravelEnd"));
            } 
        }

    }

    /**
     * Returns the stored string only when a document exists and the key is present and non-null;
     * otherwise it returns null, so callers must handle null. The two methods below follow the
     * same rule for their own keys.
     */
    @Override
    public String getReportSelectionTravelExpenses() {
        if (document != null && document.hasValue("ReportSelectionTravelExpenses")) {
            if (!document.getValue("ReportSelectionTravelExpenses").isNull()) {
                return document.stringValue("ReportSelectionTravelExpenses");
            }
        }
        return null;
    }

    @Override
    public String getReportSelectionTravelExpensesEmployee() {
        if (document != null && document.hasValue("ReportSelectionTravelExpensesEmployee")) {
            if (!document.getValue("ReportSelectionTravelExpensesEmployee").isNull()) {
                return document.stringValue("ReportSelectionTravelExpensesEmployee");
            }
        }
        return null;
    }
    
    @Override
    public String getReportSelectionTravelExpensesProject() {
        if (document != null && document.hasValue("ReportSelectionTravelExpensesProject")) {
            if (!document.getValue("ReportSelectionTravelExpensesProject").isNull()) {
                return document.stringValue("ReportSelectionTravelExpensesProject");
            }
        }
        return null;
    }
    
    /**
     * Read from the document on each call; returns false when there is no document or the key is
     * missing.
     */
    @Override
    public boolean showSignatureLine() {
        if (document != null && document.hasValue("ShowSignatureLine")) {
            return document.booleanValue("ShowSignatureLine");
        }
        return false;
    }
    
    
    boolean considerOnlyTravelEnd = false;
    /**
     * The result comes from the document at each call: the key's boolean when present, otherwise
     * false, including when no document was loaded.
     */
    @Override
    public boolean getConsiderOnlyTravelEnd() {
        if (document != null && document.hasValue("ConsiderOnlyTravelEnd")) {
            return document.booleanValue("ConsiderOnlyTravelEnd");
        }
        return false;
    }

    public void setConsiderOnlyTravelEnd(boolean considerOnlyTravelEnd) {
        this.considerOnlyTravelEnd = considerOnlyTravelEnd;
    }

}
