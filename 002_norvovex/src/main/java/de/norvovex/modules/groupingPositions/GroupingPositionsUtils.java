/*
 * Supports header documents (offers, invoices, confirmations) with their lines, grouping positions
 * and blocks. Static maps turn a document's type into the field names and related types each
 * method reads. aggregateFields totals line figures onto a grouping document, and
 * updateGroupingDocs re-saves the grouping position and block linked from a document.
 * copyGroupingDocs clones blocks before grouping positions so each cloned grouping position can
 * point at its cloned block. createGroupingDocs may delete the existing structure, runs a
 * configured script in a dialog and opens the structure editor, while printGroupingDocs writes
 * lines and grouping positions into template tables.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.views.DocumentStructureEditor;
import com.cyteto.v20.gui.gui5.views.DocumentStructureEditorConfig;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.gui.ajax.InvoiceStructureEditor;
import de.norvovex.gui.ajax.OfferStructureEditor;
import de.norvovex.pmkernel.DocumentType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static; each method derives its field names from the passed document's type, so
 * it only works for types keyed in the maps it uses.
 */
public class GroupingPositionsUtils {
    
    
    /**
     * When this field exists on a grouping document and is true, aggregateFields overrides the
     * summed hours with 1.0.
     */
    public static final String HOURS_IS_EQUAL_ONE_FIELD = "HoursIsEqualOne";
    

    /**
     * Maps header, grouping position and block types to the collection field that holds their
     * lines; all three types of one family share the same field name, e.g. an offer block also
     * reads "OfferLines".
     */
    public static Map<String, String> linesFieldMap = new HashMap<>();

    static {
        linesFieldMap.put( "InvoiceHeader", "InvoiceLines" );
        linesFieldMap.put( DocumentType.INVOICE_GROUPING_POSITION, "InvoiceLines" );
        linesFieldMap.put( DocumentType.INVOICE_BLOCK, "InvoiceLines" );

        linesFieldMap.put( "OfferHeader", "OfferLines" );
        linesFieldMap.put( DocumentType.OFFER_GROUPING_POSITION, "OfferLines" );
        linesFieldMap.put( DocumentType.OFFER_BLOCK, "OfferLines" );

        linesFieldMap.put( "ConfirmationHeader", "ConfirmationLines" );
        linesFieldMap.put( DocumentType.CONFIRMATION_GROUPING_POSITION, "ConfirmationLines" );
        linesFieldMap.put( DocumentType.CONFIRMATION_BLOCK, "ConfirmationLines" );
    }


    /**
     * Header types map to the plural collection field (grouping position type plus "s"), while
     * line types map to the singular link field named like the grouping position type itself.
     */
    public static Map<String, String> groupingPositionFieldMap = new HashMap<>();

    static {
        groupingPositionFieldMap.put( "OfferHeader", DocumentType.OFFER_GROUPING_POSITION + "s" );
        groupingPositionFieldMap.put( "OfferLine", DocumentType.OFFER_GROUPING_POSITION );
        groupingPositionFieldMap.put( "InvoiceHeader", DocumentType.INVOICE_GROUPING_POSITION + "s" );
        groupingPositionFieldMap.put( "InvoiceLine", DocumentType.INVOICE_GROUPING_POSITION );
        groupingPositionFieldMap.put( "ConfirmationHeader", DocumentType.CONFIRMATION_GROUPING_POSITION + "s" );
        groupingPositionFieldMap.put( "ConfirmationLine", DocumentType.CONFIRMATION_GROUPING_POSITION );
    }


    /**
     * Same pattern as groupingPositionFieldMap for blocks, plus grouping position types mapped to
     * their singular block link, so printGroupingDocs can find the block of either a line or a
     * grouping position by its type.
     */
    public static Map<String, String> blockFieldMap = new HashMap<>();

    static {
        blockFieldMap.put( "OfferHeader", DocumentType.OFFER_BLOCK + "s" );
        blockFieldMap.put( "OfferLine", DocumentType.OFFER_BLOCK );
        blockFieldMap.put( DocumentType.OFFER_GROUPING_POSITION, DocumentType.OFFER_BLOCK );
        blockFieldMap.put( "InvoiceHeader", DocumentType.INVOICE_BLOCK + "s" );
        blockFieldMap.put( "InvoiceLine", DocumentType.INVOICE_BLOCK );
        blockFieldMap.put( DocumentType.INVOICE_GROUPING_POSITION, DocumentType.INVOICE_BLOCK );
        blockFieldMap.put( "ConfirmationHeader", DocumentType.CONFIRMATION_BLOCK + "s" );
        blockFieldMap.put( "ConfirmationLine", DocumentType.CONFIRMATION_BLOCK );
        blockFieldMap.put( DocumentType.CONFIRMATION_GROUPING_POSITION, DocumentType.CONFIRMATION_BLOCK );
    }


    /**
     * Header type to the name of the link field that points back at the header; copyGroupingDocs
     * sets this field on each copy to the new header.
     */
    public static Map<String, String> headerFieldMap = new HashMap<>();

    static {
        headerFieldMap.put( "OfferHeader", "Offer" );
        headerFieldMap.put( "InvoiceHeader", "Invoice" );
        headerFieldMap.put( "ConfirmationHeader", "Confirmation" );
    }


    /**
     * Header type to the grouping position type; printGroupingDocs uses it to fetch the grouping
     * position template.
     */
    public static Map<String, String> groupingPositionTypeMap = new HashMap<>();

    static {
        groupingPositionTypeMap.put( "OfferHeader", DocumentType.OFFER_GROUPING_POSITION );
        groupingPositionTypeMap.put( "InvoiceHeader", DocumentType.INVOICE_GROUPING_POSITION );
        groupingPositionTypeMap.put( "ConfirmationHeader", DocumentType.CONFIRMATION_GROUPING_POSITION );
    }


    /**
     * Header type to the line type; printGroupingDocs uses it for the line template and to tell
     * plain lines apart by type.
     */
    public static Map<String, String> lineTypeMap = new HashMap<>();

    static {
        lineTypeMap.put( "OfferHeader", "OfferLine" );
        lineTypeMap.put( "InvoiceHeader", "InvoiceLine" );
        lineTypeMap.put( "ConfirmationHeader", "ConfirmationLine" );
    }


    /**
     * Header type to the block type, which copyGroupingDocs also uses as the field name linking a
     * grouping position to its block.
     */
    public static Map<String, String> blockTypeMap = new HashMap<>();

    static {
        blockTypeMap.put( "OfferHeader", DocumentType.OFFER_BLOCK );
        blockTypeMap.put( "InvoiceHeader", DocumentType.INVOICE_BLOCK );
        blockTypeMap.put( "ConfirmationHeader", DocumentType.CONFIRMATION_BLOCK );
    }


    /**
     * Loads every linked line from the document's lines collection and sums Hours and three amount
     * fields, then writes the totals back; each line is loaded from the datastore, so a load
     * failure propagates as DatastoreException and no total is written.
     */
    public static void aggregateFields( Document document ) throws DatastoreException {
        Application application = document.getApplication();

        double hours = 0.0, amountInternal = 0.0, amountExternal = 0.0, amountExternalOriginal = 0.0;
        String linesField = linesFieldMap.get( document.getType() );

        for (Value item : document.collectionValue( linesField )) {
            Document line = application.load( item.documentLinkValue() );
            hours += line.doubleValue( "Hours" );
            amountInternal += line.doubleValue( "AmountInternal" );
            amountExternal += line.doubleValue( "AmountExternal" );
            amountExternalOriginal += line.doubleValue( "AmountExternalOriginal" );
        }
        // hasValue is checked first so documents without the flag field keep their summed hours;
        // the override happens before Hours and UnitPrice are set, so with the flag on, UnitPrice
        // equals AmountExternal (e.g. 500 / 1.0 = 500).
        if (document.hasValue( HOURS_IS_EQUAL_ONE_FIELD ) && document.booleanValue( HOURS_IS_EQUAL_ONE_FIELD )) {
            hours = 1.0;
        }
        document.setValue( "Hours", hours );

        document.setValue( "AmountInternal", amountInternal );
        document.setValue( "AmountExternal", amountExternal );
        document.setValue( "AmountExternalOriginal", amountExternalOriginal );

        // With zero hours, UnitPrice is left as a fresh empty TYPE_DOUBLE Value instead of
        // being divided, which avoids division by zero. For example, AmountExternal 500 over 4
        // hours gives a UnitPrice of 125.
        if (document.hasValue( "UnitPrice" )) {
            Value unitPrice = new Value( Value.TYPE_DOUBLE );
            if (hours != 0.0) {
                unitPrice = new Value( amountExternal / hours );
            }
            document.setValue( "UnitPrice", unitPrice );
        }
    }


    /**
     * Returns hours divided by HoursOnePT and rounded to precision only when all three fields
     * exist, VA is "PT" or "PTX" and SalesUnit is "PT"; in every other case the input is returned
     * unchanged and unrounded. Example: 20 hours with HoursOnePT 8 and precision 2 gives 2.5.
     */
    public static double convertToPt( Document groupingDoc, double hours, int precision ) {
        if (groupingDoc.hasValue( "VA" ) && groupingDoc.hasValue( "SalesUnit" ) && groupingDoc.hasValue( "HoursOnePT" )) {
            String va = groupingDoc.stringValue( "VA" );
            String salesUnit = groupingDoc.stringValue( "SalesUnit" );
            double hoursOnePt = groupingDoc.doubleValue( "HoursOnePT" );

            // The hoursOnePt > 0 test keeps the division away from zero and negative divisors.
            if (va != null && salesUnit != null && hoursOnePt > 0
                    && (va.equals( "PT" ) || va.equals( "PTX" )) && salesUnit.equals( "PT" )) {

                hours = hours / hoursOnePt;
                hours = Value.round( hours, precision );
            }
        }
        return hours;
    }


    /**
     * Looks up the grouping position and block link fields for this document's type, loads each
     * linked document and saves it with save(true).
     */
    public static void updateGroupingDocs( Document document ) {
        Application application = document.getApplication();

        String documentType = document.getType();
        String positionField = groupingPositionFieldMap.get( documentType );
        String blockField = blockFieldMap.get( documentType );
        // hasValue guards against types whose map entry names no field on this document, and the
        // null check skips an unset link.
        if (document.hasValue( positionField ) && !J.isNull( document.get( positionField ) )) {
            // Each save is wrapped separately, so a failure with the grouping position is only
            // logged and the block is still saved.
            try {
                Document groupingPosition = application.getDocument( document.get( positionField ).documentLinkValue(),
                        true );
                groupingPosition.save( true );
            }
            catch (Exception ex) {
                application.log( ex );
            }
        }
        if (document.hasValue( blockField ) && !J.isNull( document.get( blockField ) )) {
            try {
                Document block = application.getDocument( document.get( blockField ).documentLinkValue(),
                        true );
                block.save( true );
            }
            catch (Exception ex) {
                application.log( ex );
            }
        }
    }


    /**
     * Opens the structure editor in whichever GUI is active: the gui5 branch builds a
     * DocumentStructureEditor from a type-specific config, the other branch shows a View carrying
     * an external plugin name.
     */
    public static void showStructureEditor( Document document ) {
        Application application = document.getApplication();
        String documentType = document.getType();

        if (application.gui5()) {
            DocumentStructureEditorConfig config = null;
            // Only OfferHeader and InvoiceHeader select a config here; any other type reaches the
            // editor constructor with config still null.
            if ( document.getType().equals( "OfferHeader" ) ){
                config = new OfferStructureEditorConfig( "Offer", "OfferHeader", "OfferLine", DocumentType.OFFER_BLOCK, DocumentType.OFFER_GROUPING_POSITION, application );
            }
            else if (document.getType().equals( "InvoiceHeader" )){
                config = new InvoiceStructureEditorConfig( "Invoice", "InvoiceHeader", "InvoiceLine", DocumentType.INVOICE_BLOCK, DocumentType.INVOICE_GROUPING_POSITION, application );
            }
            application.showView( new DocumentStructureEditor( (Gui5Application) application, config, new Document[] { document } ) );
        }
        else {
            View dialogView = new View( document );
            // The view name is derived from the type, e.g. "OfferHeader_ExtPlugin_View"; as in the
            // gui5 branch, only offer and invoice headers get a plugin name.
            dialogView.setName( documentType + "_ExtPlugin_View" );
            dialogView.setCaption( Loc.name( documentType ) );
            String pluginName = null;
            if (documentType.equals( "OfferHeader" )) {
                pluginName = OfferStructureEditor.PLUGIN_NAME;
            }
            else if (documentType.equals( "InvoiceHeader" )) {
                pluginName = InvoiceStructureEditor.PLUGIN_NAME;
            }
            dialogView.setExtPlugin( pluginName );
            application.show( dialogView );
        }
    }


    /**
     * Clones the blocks and grouping positions of a header onto newDocument and returns two maps
     * from each original collection link to a Value wrapping its copy: index 0 holds blocks, index
     * 1 grouping positions. A copy that fails with DatastoreException is passed to handleException
     * and left out of its map.
     */
    public static Map<Value, Value>[] copyGroupingDocs( Document document, Document newDocument ) throws ApplicationException {
        // Java cannot create a generic array directly, so a raw HashMap array is used and filled
        // at the end.
        Map<Value, Value>[] ret = new HashMap[2];
        Application application = document.getApplication();
        String documentType = document.getType();
        String headerField = headerFieldMap.get( documentType );
        String linesField = linesFieldMap.get( documentType );
        String blocksField = blockFieldMap.get( documentType );
        String blockType = blockTypeMap.get( documentType );
        String groupingPositionsField = groupingPositionFieldMap.get( documentType );

        Map<Value, Value> newBlocks = new HashMap<>();
        // Blocks are copied first because each grouping position copy looks up its new block in
        // newBlocks.
        if (document.hasValue( blocksField )) {
            ValueList blocks = document.collectionValue( blocksField );
            for (Value link : blocks) {
                try {
                    Document oldBlock = application.load( link.documentLinkValue() );
                    Document newBlock = new Document( oldBlock, false, true );
                    // The header link is set with notification switched off; it is switched back
                    // on before the lines field and the flagged fields are written.
                    newBlock.setNotifyOn( false );
                    newBlock.setValue( headerField, new Value( newDocument ) );
                    newBlock.setNotifyOn( true );
                    // The lines field is overwritten so the copy does not keep the original
                    // block's line links.
                    newBlock.setValue( linesField, new Value( (byte) 7 ) );
                    // Only fields whose CopyFromCancelledToNew property is true are taken over;
                    // this runs after the header and lines fields are set, so a flagged field of
                    // either name would replace those values.
                    for (String name : oldBlock.names()) {
                        Value copyProperty = oldBlock.getProperty( name, "CopyFromCancelledToNew" );
                        if (copyProperty != null && copyProperty.booleanValue()) {
                            newBlock.setValue( name, oldBlock.getValue( name ) );
                        }
                    }
                    newBlock.save( true );
                    // The key is the original link Value from the header's collection, not the
                    // loaded document.
                    newBlocks.put( link, new Value( newBlock ) );
                }
                catch (DatastoreException ex) {
                    application.handleException( ex );
                }
            }
        }

        Map<Value, Value> newGroupingPositions = new HashMap<>();
        if (document.hasValue( groupingPositionsField )) {
            ValueList groupingPositions = document.collectionValue( groupingPositionsField );
            for (Value link : groupingPositions) {
                try {
                    Document oldGroupingPosition = application.load( link.documentLinkValue() );
                    Document newGroupingPosition = new Document( oldGroupingPosition, false, true );
                    newGroupingPosition.setNotifyOn( false );
                    newGroupingPosition.setValue( headerField, new Value( newDocument ) );
                    newGroupingPosition.setNotifyOn( true );
                    newGroupingPosition.setValue( linesField, new Value( (byte) 7 ) );
                    // Relinks the copy to its cloned block by using the old block link as the map
                    // key, which relies on Value equality with the collection link; if that block
                    // was not copied, get returns null.
                    newGroupingPosition.setValue( blockType,
                            newBlocks.get( oldGroupingPosition.getValue( blockType ) ) );
                    for (String name : oldGroupingPosition.names()) {
                        Value copyProperty = oldGroupingPosition.getProperty( name, "CopyFromCancelledToNew" );
                        if (copyProperty != null && copyProperty.booleanValue()) {
                            newGroupingPosition.setValue( name, oldGroupingPosition.getValue( name ) );
                        }
                    }
                    newGroupingPosition.save( true );
                    newGroupingPositions.put( link, new Value( newGroupingPosition ) );
                }
                catch (DatastoreException ex) {
                    application.handleException( ex );
                }
            }
        }

        // Callers must read blocks from index 0 and grouping positions from index 1.
        ret[0] = newBlocks;
        ret[1] = newGroupingPositions;

        return ret;
    }


    /**
     * Creates grouping positions according to a selected grouping option.
     * 
     * @param document
     *            The header document.
     */
    public static void createGroupingDocs( Document document ) {
        Application application = document.getApplication();

        String documentType = document.getType();
        String blockField = blockFieldMap.get( documentType );
        String groupingPositionField = groupingPositionFieldMap.get( documentType );

        // With neither blocks nor grouping positions present the option dialog opens at once;
        // otherwise the user is asked whether to overwrite first.
        if (document.getValue( blockField ).isNull()
                && document.getValue( groupingPositionField ).isNull()) {
            createGroupingDocsImpl( document );
        }
        else {
            // YES deletes every block, then every grouping position, logging and skipping any that
            // fail, before showing the option dialog; NO opens the editor on the existing
            // structure; any other answer does nothing.
            BSM.answer( application, Phrase.existsOverwrite( 2, Loc.name( 2, "GroupingPosition" ) ),
                    new AnswerListener() {

                        @Override
                        public void afterAnswer( BSM.Answer answer ) {
                            if (answer == BSM.Answer.YES) {
                                for (Value value : document.collectionValue( blockField )) {
                                    try {
                                        Document doc = application.load( value.documentLinkValue() );
                                        BSM.shredder( doc );
                                    }
                                    catch (Exception e) {
                                        application.log( e );
                                    }
                                }
                                for (Value value : document.collectionValue( groupingPositionField )) {
                                    try {
                                        Document doc = application.load( value.documentLinkValue() );
                                        BSM.shredder( doc );
                                    }
                                    catch (Exception e) {
                                        application.log( e );
                                    }
                                }
                                createGroupingDocsImpl( document );
                            }
                            else if (answer == BSM.Answer.NO) {
                                showStructureEditor( document );
                            }
                        }
                    }, new BSM.Answer[] { BSM.Answer.YES, BSM.Answer.NO } );
        }
    }


    /**
     * Builds a throwaway selection document with one string field bound to a filtered option list,
     * preselects the header's current option, and shows it in a SimpleInputDialog whose listener
     * runs the script configured for the chosen option.
     */
    private static void createGroupingDocsImpl( Document document ) {
        Application application = document.getApplication();
        Document selection = new Document( application );
        try {
            // Copy available grouping options to its own collection, omit option
            // "No grouping".
            String standardCollection = "GroupingOptions";
            String supportedGroupingOptions = "SupportedGroupingOptions";
            CollectionManager collectionManager = application.getCollectionManager();
            ValueList collection = new ValueList( collectionManager.getCollection( standardCollection ) );
            collection.remove( new Value( "No grouping" ) );
            // The filtered list is stored under its own collection name and rebuilt on every call,
            // so changes to "GroupingOptions" show up the next time the dialog opens.
            collectionManager.setCollection( supportedGroupingOptions, collection );
            
            String groupingOptionField = "GroupingOption";
            selection.addValue( groupingOptionField, new Value( Value.TYPE_STRING ) );
            selection.setProperty( groupingOptionField, "Type", "STRING" );
            selection.setProperty( groupingOptionField, "Size", "50" );
            selection.setProperty( groupingOptionField, "Collection", supportedGroupingOptions );
            selection.setProperty( groupingOptionField, "CaptionsCategory", "Value.GroupingOptions" );

            // Preselects the header's current option when the header has such a field.
            if (document.hasValue( groupingOptionField )) {
                selection.setValue( groupingOptionField, document.getValue( groupingOptionField ) );
            }
        }
        catch (DuplicateValueException ex) {
            // ignore
        }

        String dialogName = null;
        application.show( new SimpleInputDialog( dialogName, selection, new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent actionEvent ) throws Exception {
                View view = (View) actionEvent.getSource();
    
                // Any command other than OK just closes the dialog without running a script.
                if (actionEvent.getActionCommand().equals( "OK" )) {
                    Document dialogData = view.getDocument();

                    String groupingOptionField = "GroupingOption";
                    String groupingOption = dialogData.stringValue( groupingOptionField );
                    String groupingOptionCaption = dialogData.getLocalizedValue( groupingOptionField );
    
                    // An empty selection shows an error in the dialog and leaves it open for
                    // another try.
                    if (J.notEmpty( groupingOption )) {
                        // get script from config document
                        Query query = Query.create( false, "GroupingConfig" );
                        query.setDatastore( ClientsDatastore.DATASTORE_NAME );
                        query.add( Query.exp( "GroupingOption", "=", new Value( groupingOption ) ) );
                        CollectionDocument queryResult = application.perform( query );
    
                        // A missing config raises a RuntimeException whose message names the
                        // option's caption.
                        if (queryResult.getDocumentCount() == 0) {
                            LocalizedString message = Phrase.notAvailable( Phrase.forStatement( Loc.name( "GroupingConfig" ),
                                    Loc.name( groupingOptionField ).append( groupingOptionCaption ) ) );
                            throw new RuntimeException( message.toString( application ) );
                        }
    
                        Document groupingConfig = queryResult.getDocument( 0 );
                        String script = groupingConfig.stringValue( "Script" );
                        // Strips the optional prefix, e.g. "bshclass:Foo" becomes "Foo"; a value
                        // of only "bshclass:" then fails the emptiness check below.
                        if (J.notNull( script ) && script.startsWith( "bshclass:" )) {
                            script = J.afterFirst( script, "bshclass:" );
                        }
                        if (J.isEmpty( script )) {
                            throw new RuntimeException(
                                    Phrase.mustNotBeEmpty( "Script" ).toString( application ) + " in " + groupingConfig.getCaption() );
                        }
    
                        // perform script
                        ContextParameters contextParameters = new ContextParameters( document );
                        // The script receives the header through ContextParameters and the chosen
                        // option under the key "GroupingOption".
                        contextParameters.put( groupingOptionField, groupingOption );
                        
                        // The script path is "scripts/" plus the script value, resolved through
                        // Fullname.fullname.
                        File file = new File( Fullname.fullname( "scripts/" + script ) );
                        // A missing file and any other Throwable from the script are each rethrown
                        // as a RuntimeException with a localized message naming the script.
                        try {
                            BshUtils.runAsClass( file, contextParameters );
                        }
                        catch (FileNotFoundException e) {
                            throw new RuntimeException( Phrase.notFound( "Script '" + script + "'" ).toString( application ) );
                        }
                        catch (Throwable e) {
                            throw new RuntimeException( Phrase.errorWhilePerforming( "Script '" + script + "'" ).toString( application ) );
                        }

                        // The dialog closes and the editor opens only after the script has
                        // finished without throwing.
                        application.close( view );
                        showStructureEditor( document );
                    }
                    else {
                        view.showError( Phrase.pleaseSelect( Loc.name( groupingOptionField ) ) );
                    }
                }
                else {
                    application.close( view );
                }
            }
        } ) );
    }


    /**
     * Generic printing functionality of grouping options for either
     * offer, invoice or confirmation depending on documentType.
     * 
     * @param document
     *            The offer/invoice/confirmation.
     * @param replacer
     *            The structure with data to be printed
     */
    public static void printGroupingDocs( Document document, TemplateReplacer replacer ) {
        Application application = document.getApplication();
        String documentType = document.getType();
        String chargingPreliminaryField = "ChargingPreliminaryInvoice";

        // Fields are printed only when both the line template and the grouping position template
        // define them.
        DocumentTemplate lineTemplate = application.getTemplate( lineTypeMap.get( documentType ) );
        DocumentTemplate groupingTemplate = application.getTemplate( groupingPositionTypeMap.get( documentType ) );
        // The grouping position type also serves as the field name on a line that links it to its
        // grouping position.
        String groupingType = groupingTemplate.getType();

        ValueList lines = new ValueList();

        // Preliminary line is treated differently, store it here but add it
        // later, after all grouping positions.
        Value preliminaryLine = null;

        // Add document lines, leave out preliminary line and lines assigned
        // to a grouping position
        for (Value value : document.collectionValue( linesFieldMap.get( documentType ) )) {
            try {
                Document line = application.load( value.documentLinkValue() );
                // With several preliminary lines only the last one is kept, since each overwrites
                // the stored value.
                if (line.hasValue( chargingPreliminaryField ) && line.booleanValue( chargingPreliminaryField )) {
                    preliminaryLine = value;
                }
                else if (line.getValue( groupingType ).isNull()) {
                    lines.add( value );
                }
            }
            catch (DataNotFoundException e) {
                // A line that cannot be loaded is logged and dropped from the print list.
                application.log( e );
            }
        }

        // Add document grouping positions
        lines.addAll( document.collectionValue( groupingPositionFieldMap.get( documentType ) ) );
        Sorting sort = new Sorting();
        sort.sort( "PositionNumber", true );
        // Lines and grouping positions are sorted together by PositionNumber, and the preliminary
        // line is appended after sorting so it always prints last.
        lines.sort( sort.getComparator( application ) );
        
        if (preliminaryLine != null) {
            lines.add(preliminaryLine);
        }

        // Holds one running row counter per target table, so Pos numbering restarts in each table.
        Map<String,Integer> rows = new HashMap<>();

        // Print settings come from application data: currency rate defaults to 1.0 and money
        // precision to 2, while currencyFormat has no default.
        double printCurrencyRate = ((application)).getData( "printCurrencyRate" ) != null ? ((Double)
                ((application)).getData( "printCurrencyRate" )).doubleValue() : 1.0d;
        int printPrecisionMoney = ((application)).getData( "printPrecisionMoney" ) != null ? ((Integer)
                ((application)).getData( "printPrecisionMoney" )).intValue() : 2;
        DecimalFormat currencyFormat = (DecimalFormat) application.getData( "currencyFormat" );

        for (Value value : lines) {
            String tableName = null;
            Document line = null;
            try {
                line = application.load( value.documentLinkValue() );
            }
            catch (DataNotFoundException e) {
                application.log( e );
            }
            // A link that fails to load leaves line null and the entry is skipped without using up
            // a row number.
            if (line == null) {
                continue;
            }
            String lineType = line.getType();

            // When the header has no blocks, every row goes to "GroupingBlock1" unless a block
            // link on the row names another table.
            if (document.getValue( blockFieldMap.get( documentType ) ).isNull()) {
                // no blocks -> all lines and grouping positions to part one
                tableName = "GroupingBlock1";
            }
            else if (lineTypeMap.containsValue( lineType )) {
                // Simple positions go to other positions, the preliminary line
                // to part one
                if (line.hasValue( chargingPreliminaryField ) && line.booleanValue( chargingPreliminaryField )) {
                    tableName = "GroupingBlock1";
                }
                else {
                    tableName = "OtherPositions";
                }
            }
            else if (lineType.equals( groupingType )) {
                // grouping positions go to other groupings
                tableName = "OtherGroupings";
            }

            // An assigned block defines the target table
            Document block = null;
            // Uses the row's own type as key, so lines and grouping positions both find their
            // block link field.
            String blockField = blockFieldMap.get( lineType );
            if (line.hasValue( blockField ) && !line.getValue( blockField ).isNull()) {
                try {
                    block = line.followLink( blockField, false );
                }
                catch (Exception e) {
                    application
                            .log( e );
                }
                if (block != null) {
                    // Offer blocks keep the target table name in "Placeholder", invoice and
                    // confirmation blocks in "GroupingBlock"; a block without a name keeps the
                    // table chosen above.
                    String tableField = (blockField.equals( DocumentType.OFFER_BLOCK )) ? "Placeholder" : "GroupingBlock";
                    Value tableNameValue = block.getValue( tableField );
                    if (J.notNull( tableNameValue )) {
                        tableName = tableNameValue.stringValue();
                    }
                }
            }

            // Rows with no table are skipped before counting, so they do not consume a Pos number.
            if (J.isEmpty( tableName )) {
                continue;
            }
            Integer count;

            // increment line count for current part
            if (rows.containsKey( tableName )) {
                count = rows.get( tableName );
                count = new Integer( count.intValue() + 1 );
            }
            else {
                count = new Integer( 1 );
            }
            rows.put( tableName, count );

            // write current line count in cell 'Pos'
            replacer.replacePosition( tableName, tableName + "." + "Pos", count.toString() );

            // iterate fields of current line (either grouping position or simple
            // position)
            for (int i = 0; i < line.size(); i++) {
                String fieldName = line.getName( i );
                // Requiring the field in both templates gives plain lines and grouping positions
                // the same set of columns in each table.
                if (lineTemplate.hasValue( fieldName ) && groupingTemplate.hasValue( fieldName )) {
                    String printValue;

                    Value subType = line.getProperty( i, "SubType" );
                    // Money fields are converted with the print rate and formatted with the money
                    // precision: 100 at rate 1.1 with precision 2 prints as 110 with two decimals.
                    if (J.notNull( subType ) && J.equal( subType.stringValue(), SubType.MONEY.getName() )) {
                        double d = line.doubleValue( i );
                        d *= printCurrencyRate;
                        printValue = StringUtils.printPrecision( d, printPrecisionMoney, currencyFormat );
                    }
                    else {
                        // Non-money fields use the localized representation, such as a translated
                        // caption for a collection value.
                        printValue = line.getLocalizedValue( i );
                    }
                    // write current field value in defined cell, e. g. 'Description' or
                    // 'Method'
                    replacer.replacePosition( tableName, tableName + "." + fieldName, printValue );
                }
            }
        }
    }


}
