/*
 * Holds four invoice-related system settings as a serializable value with no setters, built either
 * from a Document's named fields or from explicit arguments. FALLBACK supplies preset values, and
 * loadDocument uses the stored invoice path as the key to load a System document.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.Serializable;

public class SystemDocument implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
	/**
	 * The preset uses invoice path "invoices", format "RTF" and both options switched off.
	 */
	public static final SystemDocument 
        FALLBACK = new SystemDocument ( "invoices", "RTF", false, false );
	
    // Invoice path
	private String invoicePath;
    // Preselected option for invoice format
    private String displayOption;
    // Activated option for Travel Expenses Report
    private boolean travelOption;
    // Activated option for the addition of time sheets to invoices
    private boolean optionWorkTime;

    
    /**
     * Reads the four fields by name from the given document and delegates to the explicit
     * constructor, so the field names must match the document's names exactly.
     */
    public SystemDocument(Document document) {
        this (
            document.stringValue("InvoicePath"), 
            document.stringValue("DisplayOption"), 
            document.booleanValue("TravelOption"), 
            document.booleanValue("OptionWorkTime"));
    }
    
    
    public SystemDocument(String invoicePath, String displayOption, boolean travelOption, boolean optionWorkTime ) {
        this.invoicePath = invoicePath;
        this.displayOption = displayOption;
        this.travelOption = travelOption;
        this.optionWorkTime = optionWorkTime;
    }
    

    public String getInvoicePath() {
        return invoicePath;
    }


    public String getDisplayOption() {
        return displayOption;
    }


    public boolean getTravelOption() {
        return travelOption;
    }


    public boolean getOptionWorkTime() {
        return optionWorkTime;
    }
    
    
    /**
     * Builds a link from "Default", "System" and the invoice path as its value, then lets the
     * application load it; if no document is found, DataNotFoundException is passed on to the
     * caller.
     */
    public Document loadDocument(Application application) throws DataNotFoundException {
        return application.load(
            new DocumentLink("Default", "System", new Value(getInvoicePath())));
    }
    
    

}
