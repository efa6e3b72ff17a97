/*
 * Maps a value-added-tax entry onto a datastore document: its name, date, description, country,
 * amount and tax code are read and written directly as named document values. The id is the same
 * ValueAddedTax field as the tax name, and find uses an id as the key of a link in the instance's
 * datastore. Saving, deletion, reload and state queries go to the document; an instance built from
 * a Datastore has no document and can run only find.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.ValueAddedTaxModel;

import java.awt.Color;
import java.util.Date;

public class ValueAddedTaxDocument extends ValueAddedTaxModel 
    implements DocumentBasedEntity {

    
    
    
    /**
     * Null for instances built from a Datastore; every method except find dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    

    /**
     * Leaves the document unset, so only find is usable on this instance.
     */
    public ValueAddedTaxDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }
    
    
    

    /**
     * Application and datastore come from the document, so find searches the same datastore.
     */
    public ValueAddedTaxDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }    
    

    
    

    @Override
    public String getValueAddedTax() {
        // Same field getId reads, so changing the tax name through the setter also changes the id.
        return this.document.stringValue( "ValueAddedTax" );
    }
    
    
    
    
    @Override
    public void setValueAddedTax( String valueAddedTax ) {
        this.document.setValue( "ValueAddedTax", valueAddedTax );
    }
    

    
    
    @Override
    public Date getDate() {
        // Converts the stored DateTime back into a java.util.Date.
        return this.document.dateTimeValue( "Date" ).getTime();
    }
    
    
    
    @Override
    public void setDate( Date date ) {
        // Wraps the Date in the document's DateTime type.
        this.document.setValue( "Date", new DateTime( date ) );
    }    

    
    
    
    @Override
    public String getDescription() {
        return this.document.stringValue( "Description" );
    }
    

    
    
    
    @Override
    public void setDescription( String description ) {
        this.document.setValue( "Description", description );
    }

    
    
    
    @Override
    public String getCountry() {
        return this.document.stringValue( "Country" );
    }
    

    
    
    
    @Override
    public void setCountry( String country ) {
        this.document.setValue( "Country", country );
    }

    
    
    
    @Override
    public double getTaxAmount() {
        // Stored and returned as a double value of the document.
        return this.document.doubleValue( "TaxAmount" );
    }
    

    
    
    
    @Override
    public void setTaxAmount( double taxAmount ) {
        this.document.setValue( "TaxAmount", taxAmount );
    }

    
    
    
    @Override
    public String getBillexTaxCode() {
        return this.document.stringValue( "BillexTaxCode" );
    }
    
    
    
    @Override
    public void setBillexTaxCode( String billexTaxCode ) {
        this.document.setValue( "BillexTaxCode", billexTaxCode );
    }    
    
    
    
    
    @Override
    public String getId() {
        // Reads ValueAddedTax, the field shared with getValueAddedTax; there is no separate id
        // field.
        return this.document.stringValue( "ValueAddedTax" );
    }
    
    
    
    
    @Override
    public String getCaption( boolean includeType ) {
        return this.document.getDisplayName( includeType );
    }
    
    
    
    
    /**
     * Returns a new wrapper around the found document; null means either not found or access
     * refused.
     */
    @Override
    public Entity find( String id ) {
        DocumentLink link = new DocumentLink( this.datastore.getName(), 
            "ValueAddedTax", Value.create( id ) );
        // Access control is switched off on this link before the document is fetched.
        link.setAccessControl( false );
        try {
            Document document = this.application.getDocument( link );    
            return new ValueAddedTaxDocument( document );
        }
        catch ( AccessException ex ) {
            return null;
        }
        catch ( DataNotFoundException ex ) {
            return null;
        }
    }
    
    
    
    
    @Override
    public Document getDocument() {
        return this.document;
    }
    
    
    
    
    @Override
    public void save() throws ApplicationException, DatastoreException {
        // Uses the two-argument save, as the unit wrapper does.
        this.document.save( true, false );
    }


    
    
    
    /**
     * An AccessException is logged and passed to the caller.
     */
    @Override
    public void remove() throws ApplicationException, DatastoreException {
        try {
            this.document.delete( true, true, 
                ArchiveManagerContainer.DEFAULT );
        }
        catch ( AccessException ex ) {
            this.document.getApplication().log( ex );
            // Wrapping keeps the throws clause to the two declared exception types.
            throw new ApplicationException( ex );
        }
    }

    
    
    
    @Override
    public void reload() throws DatastoreException {
        // Only the document is refreshed, since this class keeps no cached references.
        this.document.reload();
    }

    
    
    
    @Override
    public LocalizedString getStateValue() {
        return this.document.getStateValue();
    }

    
    
    
    @Override
    public Color getStateColor() {
        return this.document.getStateColor();
    }

    
    
    
    @Override
    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated ) {
        // Returns the document's result unchanged.
        return this.document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

    
    
    
    @Override
    public DocumentLink createLink() {
        // Links to this entry's document, for other documents that refer to it.
        return this.document.createDocumentLink();
    }

    
    
    
}
