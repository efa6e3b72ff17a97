/*
 * Edits how one period cost is split into positions, laid out as a grid with one row per position
 * plus blank rows up to ten, and writes the edits back on Save. The constructor reads the overall
 * amount and a default tax, install loads the position documents, and installPositions builds the
 * rows, keeping each cell's value in the view's document under a column name with the row index
 * appended. savePositions reads those values by the same index, recomputes every amount from its
 * percent, saves existing positions and newly filled rows, and warns when the percents do not
 * total 100. The dialogDataChanged flag, set when new positions are stored, makes the Save handler
 * rebuild the grid.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class SplitPeriodCostView extends BasicView {

    protected Projectile projectile;
    /**
     * Period cost whose "PeriodCostPositions" are edited; new positions link back to it and copy
     * its description.
     */
    protected Document periodCost;
    /**
     * The period cost's "Amount", or 0 when absent; every position amount is this value times its
     * percent divided by 100.
     */
    protected double overallAmount;
    /**
     * Default tax for blank rows, looked up once in the constructor; it stays null when no config
     * exists.
     */
    protected DocumentLink standardTax;
    /**
     * Loaded position documents; index i in this collection is the suffix of row i's field names,
     * so savePositions pairs fields and documents by index.
     */
    protected CollectionDocument positions;

    /**
     * Set when Save created a new position, telling the Save handler to rebuild the grid.
     */
    protected boolean dialogDataChanged;

    /**
     * First grid row for positions; the header labels use row 3 and the Save button row 1.
     */
    public static final int START_ROW = 4;

    /**
     * overallAmount, positions and standardTax must be set before install runs, because
     * installPositions and savePositions read all three.
     */
    public SplitPeriodCostView( Application application, Document periodCost ) {
        super( application );
        this.periodCost = periodCost;
        overallAmount = 0.0; 
        // A null period cost or an absent amount leaves overallAmount at 0, and then no blank row
        // can pass the non-zero amount check in savePositions.
        if ( periodCost != null && !periodCost.getValue( "Amount" ).isNull( )) {
            overallAmount = periodCost.doubleValue( "Amount" );
        }
        positions = new CollectionDocumentImpl( application, "", false );
        
        projectile = application.getComponentOfType( Projectile.class );
        ConfigDocument config = projectile.getConfig( );
        if ( config != null ) {
            String country = config.getCountry( );
            // The tax is chosen by the configured country and the current time, with the period
            // cost passed along.
            standardTax = projectile.getTax( country, application.now( ), periodCost );
        }
        dialogDataChanged = true;
        getDocument(true);
        install( );
    }
    
    
    /**
     * Rebuilds the positions collection from the period cost's links and then the grid. Links
     * whose document cannot be loaded are reported through handleException and left out, so the
     * collection may hold fewer positions than the period cost lists.
     */
    protected void install( ) {
        
        document.clear( );
        clear( );
        setCaption( application.getCaption( "Application", "Distribution of Period Costs" ));
        positions = new CollectionDocumentImpl( application, "", false );
        ValueList positionsColl = periodCost.collectionValue( "PeriodCostPositions" );
        for ( int i = 0; i < positionsColl.size( ); i++ ) {
            Value lineKey = new Value( positionsColl.get( i ).documentLinkValue( ));
            DocumentLink link = lineKey.documentLinkValue( );
            Document positionDoc = null;
            try {
                positionDoc = application.getDocument( link );
            }
            catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }
            if ( positionDoc != null ) {
                positions.addDocument( positionDoc );
            }
        }
        dialogDataChanged = false;
        installPositions( );
        redisplay( );
    }
    
    /**
     * Clears the view and its data document and lays everything out again: the Save button, a
     * header row, one editable row per loaded position, blank rows up to ten in total, and a
     * disabled percent total. Each cell's value lives in the view's document under the column name
     * plus the row index, for example "PercentPart_2", which is how savePositions reads the edits
     * back.
     */
    private void installPositions( ) {
        
        document.clear( );
        clear( );
        
        String tab = null;
        setCaption( application.getCaption( "Application", "Distribution of Period Costs" ));
            
        ViewComponent component = null;
        int row = START_ROW;
        
        // The button's action "actionEvent:Save" reaches the listener installed below as the
        // command "Save".
        component = createViewComponent( ( byte )2, "Save", 0, 1, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ));
            ((ButtonComponent)component).setOnAction( "actionEvent:Save" );
            
        // Header labels for the columns; the *Space columns are spacer labels between the data
        // columns.
        component = createViewComponent( ( byte )1, "Position", 0, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "Position" ));

        component = createViewComponent( ( byte )1, "PosSpace", 1, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( "" );
            
        component = createViewComponent( ( byte )1, "CostCenter", 2, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "CostCenter" ));

        component = createViewComponent( ( byte )1, "CostSpace", 3, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( " " );

        component = createViewComponent( ( byte )1, "PercentPart", 4, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "PercentPart" ) + " %" );
            
        component = createViewComponent( ( byte )1, "PercentSpace", 5, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( " " );
            
        component = createViewComponent( ( byte )1, "AmountPart", 6, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "AmountPart" ));

        component = createViewComponent( ( byte )1, "AmountSpace", 7, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( " " );
        
        component = createViewComponent( ( byte )1, "VAT", 8, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "ValueAddedTax" ));

        component = createViewComponent( ( byte )1, "Cost", 9, 3, 1, 1, tab );
            ((LabelComponent)component).setCaption( application.getCaption( "Document", "Cost" ));
        
        // Running total of the loaded percents, shown in the PercentSum cell below the last row.
        double percentSum = 0.0;
        
        // rows for the existing positions
        for ( int i = 0; i < positions.getDocumentCount( ); i++ ) {
            
            Document positionDoc = positions.getDocument( i );
            if ( positionDoc != null ) {

                // Existing positions show their position text as a fixed label, while blank rows
                // get an editable field for it.
                component = createViewComponent( ( byte )1, "Position_" + i, 0, row, 1, 1, tab );
                    ((LabelComponent)component).setCaption( positionDoc.stringValue( "Position" ));

                component = createViewComponent( ( byte )1, "PosSpace_" + i, 1, row, 1, 1, tab );
                ((LabelComponent)component).setCaption( "" );

                // Each addValue is followed by its properties in the same try; if a value of that
                // name already exists, DuplicateValueException skips the properties too and the
                // old value stays.
                component = createViewComponent( ( byte )3, "CostCenter_" + i, 2, row, 1, 1, tab );
                try {
                    String costCenter = positionDoc.stringValue( "CostCenter" );
                    Value asValue = new Value( costCenter );
                    document.addValue( "CostCenter_" + i, asValue, false );
                    document.setProperty( "CostCenter_" + i, "Collection", new Value( "CostCenter" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 15 );

                component = createViewComponent( ( byte )1, "CostCenterSpace_" + i, 3, row, 1, 1, tab );
                    ((LabelComponent)component).setCaption( " " );

                component = createViewComponent( ( byte )3, "PercentPart_" + i, 4, row, 1, 1, tab );
                try {
                    double partPercent = positionDoc.doubleValue( "PercentPart" );
                    Value asValue = new Value( partPercent );
                    percentSum += asValue.doubleValue( );
                    document.addValue( "PercentPart_" + i, asValue, false );
                    document.setProperty( "PercentPart_" + i, "Precision", new Value( "2" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 5 );

                component = createViewComponent( ( byte )1, "PercentSpace_" + i, 5, row, 1, 1, tab );
                    ((LabelComponent)component).setCaption( " " );

                component = createViewComponent( ( byte )3, "AmountPart_" + i, 6, row, 1, 1, tab );
                try {
                    double partAmount = positionDoc.doubleValue( "AmountPart" );
                    Value asValue = new Value( partAmount );
                    document.addValue( "AmountPart_" + i, asValue, false );
                    // Amounts are shown but disabled, since Save derives them from the percent.
                    document.setProperty( "AmountPart_" + i, "Enabled", new Value ( "0" ));
                    document.setProperty( "AmountPart_" + i, "Precision", new Value( "2" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 10 );

                component = createViewComponent( ( byte )1, "AmountSpace_" + i, 7, row, 1, 1, tab );
                    ((LabelComponent)component).setCaption( " " );

                component = createViewComponent( ( byte )3, "VAT_" + i, 8, row, 1, 1, tab );
                try {
                    // VAT and Cost keep the position's own link values and are limited to the
                    // "Taxes" query and the "VariousCosts" collection.
                    Value asValue = positionDoc.getValue( "ValueAddedTax" );
                    document.addValue( "VAT_" + i, asValue, false );
                    document.setProperty( "VAT_" + i, "Type", new Value( "DOCUMENT_LINK" ));
                    document.setProperty( "VAT_" + i, "Query", new Value( "Taxes" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 10 );

                component = createViewComponent( ( byte )3, "Cost_" + i, 9, row, 1, 1, tab );
                try {
                    Value asValue = positionDoc.getValue( "Cost" );
                    document.addValue( "Cost_" + i, asValue, false );
                    document.setProperty( "Cost_" + i, "Type", new Value( "DOCUMENT_LINK" ));
                    document.setProperty( "Cost_" + i, "Collection", new Value( "VariousCosts" ));
                }
                catch ( DuplicateValueException ex ) { }
                ( ( FieldComponent )component ).setTextColumns( 10 );
                
                // Only shown positions advance the row, while the name suffix follows the
                // collection index.
                row ++;
            }
        }
        
        // empty rows for new positions, up to 10 rows in total
        for ( int i = positions.getDocumentCount( ); i < 10; i ++ ) {
            
                // Blank rows start at the current position count, so with three positions they are
                // indices 3 to 9 with default position numbers "4" to "10"; with ten or more
                // positions there are none.
                component = createViewComponent( ( byte )3, "Position_" + i, 0, row, 1, 1, tab );
                try {
                    document.addValue( "Position_" + i, new Value( ( i + 1 ) + "" ), false );
                }
                catch ( DuplicateValueException ex ) { }
                ( ( FieldComponent )component ).setTextColumns( 5 );

                component = createViewComponent( ( byte )1, "PosSpace_" + i, 1, row, 1, 1, tab );
                    ( ( LabelComponent )component ).setCaption( "" );
                    
                component = createViewComponent( ( byte )3, "CostCenter_" + i, 2, row, 1, 1, tab );
                try {
                    document.addValue( "CostCenter_" + i, new Value( "" ), false );
                    document.setProperty( "CostCenter_" + i, "Collection", new Value( "CostCenter" ));
                }
                catch ( DuplicateValueException ex ) { }
                ( ( FieldComponent )component ).setTextColumns( 15 );

                component = createViewComponent( ( byte )1, "CostCenterSpace_" + i, 3, row, 1, 1, tab );
                    ( ( LabelComponent )component ).setCaption( "  " );

                component = createViewComponent( ( byte )3, "PercentPart_" + i, 4, row, 1, 1, tab );
                try {
                    document.addValue( "PercentPart_" + i, new Value( 0.0 ), false );
                    document.setProperty( "PercentPart_" + i, "Precision", new Value( "2" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 5 );

                component = createViewComponent( ( byte )1, "PercentSpace_" + i, 5, row, 1, 1, tab );
                ((LabelComponent)component).setCaption( "  " );

                component = createViewComponent( ( byte )3, "AmountPart_" + i, 6, row, 1, 1, tab );
                try {
                    document.addValue( "AmountPart_" + i, new Value( 0.0 ), false );
                    document.setProperty( "AmountPart_" + i, "Enabled", new Value( "0" ));
                    document.setProperty( "AmountPart_" + i, "Precision", new Value( "2" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 10 );

                component = createViewComponent( ( byte )1, "AmountSpace_" + i, 7, row, 1, 1, tab );
                ((LabelComponent)component).setCaption( "  " );

                component = createViewComponent( ( byte )3, "VAT_" + i, 8, row, 1, 1, tab );
                try {
                    // Blank rows preselect the standard tax, or an empty document link when none
                    // was found.
                    Value vTax = new Value( Value.TYPE_DOCUMENT_LINK );
                    if ( standardTax != null ) {
                        vTax = new Value( standardTax );
                    }
                    document.addValue( "VAT_" + i, new Value( vTax ), false );
                    document.setProperty( "VAT_" + i, "Type", new Value( "DOCUMENT_LINK" ));
                    document.setProperty( "VAT_" + i, "Query", new Value( "Taxes" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 10 );

                component = createViewComponent( ( byte )3, "Cost_" + i, 9, row, 1, 1, tab );
                try {
                    // Cost starts as an empty link, so a new row can only be saved after a cost is
                    // chosen.
                    Value vCost = new Value( Value.TYPE_DOCUMENT_LINK );
                    document.addValue( "Cost_" + i, new Value( vCost ), false );
                    document.setProperty( "Cost_" + i, "Type", new Value( "DOCUMENT_LINK" ));
                    document.setProperty( "Cost_" + i, "Collection", new Value( "VariousCosts" ));
                }
                catch ( DuplicateValueException ex ) { }
                ((FieldComponent)component).setTextColumns( 10 );

                row ++;
        }
        
        // Placed under the percent column in the first row after the last row, and disabled
        // because Save recomputes it.
        component = createViewComponent( ( byte )3, "PercentSum", 4, row, 1, 1, tab );
        try {
            document.addValue( "PercentSum", new Value( percentSum ), false );
            document.setProperty( "PercentSum", "Enabled", new Value ( "0" ));
        }
        catch ( DuplicateValueException ex ) { }
        ((FieldComponent)component).setTextColumns( 5 );
        
        // The listener is set again on every rebuild. Save writes the edits and, if new positions
        // were created, rebuilds the grid so they appear as existing rows and the blank rows are
        // renumbered; other commands are ignored, and exceptions from savePositions propagate out
        // of the listener.
        setActionListener( new ExtendedActionListener( ) {
           @Override
            public void actionPerformed ( ActionEvent e ) throws Exception {
                if ( e.getActionCommand( ).equals( "Save" )) {
                    savePositions( );
                    if ( dialogDataChanged ) {
                        installPositions( );
                        dialogDataChanged = false;
                    }
                }
            }
        } );
        
        redisplay( );
    }

    /**
     * Writes the grid back in two passes, existing positions first and then blank rows, and sums
     * the percents from both passes to check that they reach 100.
     */
    private void savePositions( ) throws DatastoreException, ApplicationException {
    
        double overallPercent = 0.0;
            
        for ( int i = 0; i < positions.getDocumentCount( ); i++ ) {
            Document position = positions.getDocument( i );

            boolean changes = false;
            double positionAmount = 0.0;

            positionAmount = document.doubleValue( "AmountPart_" + i );

            double positionPercent = 0.0;

                positionPercent = document.doubleValue( "PercentPart_" + i );
                // The amount is always derived from the percent, whatever the disabled amount cell
                // held: with an overall amount of 1200 and 25 percent, 1200 * 25 / 100 = 300.
                positionAmount = overallAmount * positionPercent / 100.0;

                // The cost center is copied only when its text differs from the stored one.
                if ( !document.stringValue( "CostCenter_" + i ).equals( position.stringValue( "CostCenter" ))) {

                    position.setValue( "CostCenter", document.getValue( "CostCenter_" + i ));
                    changes = true;
                }
                // A negative percent is not written back, so the position keeps its old percent
                // even though its amount is recomputed from the new value.
                if ( positionPercent >= 0.0 ) {
                    Value percentValue = document.getValue( "PercentPart_" + i );
                    position.setValue( "PercentPart", percentValue );
                }

                // The new amount goes to both the cell and the position, so the grid shows it
                // without a rebuild.
                document.setValue( "AmountPart_" + i, new Value ( positionAmount ));
                position.setValue( "AmountPart", new Value( positionAmount ));

                position.setValue( "ValueAddedTax", document.getValue( "VAT_" + i ));
                position.setValue( "Cost", document.getValue( "Cost_" + i ));
                // VAT and cost are always copied, so changes is always true here and every
                // existing position is saved on each Save.
                changes = true;
                // Negative percents still count toward the total that is checked below.
                overallPercent += positionPercent;

            if ( changes ) {
                position.save( true );
            }
        }

        Vector<Document> newPositions = new Vector<>( );

        // Each blank row gets a fresh PeriodCostPosition document, but that document is saved only
        // when the row is complete.
        for ( int i = positions.getDocumentCount( ); i < 10; i++ ) {

            Document position = application.createDocument( "PeriodCostPosition" );

            Value costCenter = document.getValue( "CostCenter_" + i );
            Value cost = document.getValue( "Cost_" + i );
            Value percent = null;
            double amount = 0.0;
            // Only a positive percent is taken; a null or zero percent leaves percent null and the
            // row unsaved.
            if ( !document.getValue( "PercentPart_" + i ).isNull( )
                    && document.doubleValue( "PercentPart_" + i ) > 0.0 ) {
                percent = document.getValue( "PercentPart_" + i );
                amount = overallAmount * document.doubleValue( "PercentPart_" + i ) / 100.0;
            }
            Value vat = document.getValue( "VAT_" + i );

            // A row is saved only when cost center, percent, a non-zero amount, VAT and cost are
            // all set. For example, 40 percent of 500 gives an amount of 200 and the row is saved,
            // while with an overall amount of 0 no blank row is ever saved.
            if (( !costCenter.isNull( ) && percent != null && amount != 0.0 )
                    && !vat.isNull( ) && !cost.isNull( )) {

                // The new position links back to the period cost and takes over its description.
                position.setValue( "PeriodCost", new Value( new DocumentLink( periodCost )));
                position.setValue( "Description", periodCost.getValue( "Description" ));
                position.setValue( "CostCenter", costCenter );
                position.setValue( "AmountPart", amount );
                position.setValue( "PercentPart", percent );
                position.setValue( "ValueAddedTax", vat );
                position.setValue( "Cost", cost );

                position.save( true );
                newPositions.add( position );
                dialogDataChanged = true;
            }
            // Only percents from rows that were saved count toward the total.
            if ( percent != null && newPositions.contains( position )) {
                overallPercent += percent.doubleValue( );
            }
        }

        // New positions are appended only after the loop, so the blank-row loop above still ran up
        // from the old count; the rebuild triggered by dialogDataChanged then gives them row
        // indices matching their place in the collection.
        for ( int i = 0; i < newPositions.size( ); i++ ) {

            Document position = newPositions.elementAt( i );

            positions.addDocument( position );
        }

        // Shows the total from both passes in the disabled sum cell.
        document.setValue( "PercentSum", new Value( overallPercent ));

        // The check comes after all saves, so a total such as 60 + 30 = 90 shows the error but
        // undoes nothing. The comparison is an exact double equality with 100.0.
        if ( overallPercent != 100.0 ) {
            showDialog( new ViewDialog( 
                    ( byte )1, 
                    application.getCaption(
                            "Error", 
                            "The overall percentage of the positions does not add up to 100%"), 
                    null ));
        }
    }
}
