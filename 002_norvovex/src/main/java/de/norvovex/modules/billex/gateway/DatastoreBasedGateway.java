/*
 * Copies selected source documents into configured target document types, filling each target
 * field from a per-field "Source" expression, and writes every accepted target to numbered or
 * appended CSV and XLS files and/or the target datastore. init parses the configuration into the
 * type-to-target, grouping and archive maps and into the output formats, seeding shared server
 * collections when they are absent. export runs loadAll to filter the selection, then exportImpl
 * on each document, which recurses into grouped invoice lines with the header's target as head.
 * Output streams are shared in openFiles between getFile and putFile, and finishExport closes
 * whatever is still open. archive moves documents already in the target datastore into archive
 * types, and configured actions are consulted at fixed points through an ExportInteraction whose
 * result 1 means accept.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.modules.export.exporter.Output;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Gateway that copies exported documents into target documents and writes them
 * to CSV/XLS files and/or the configured target datastore.
 */
public class DatastoreBasedGateway extends BaseBillexGateway {


    /**
     * Source document type to its list of target document types, built from "Target" entries of
     * the form "Type=TargetType"; listing a type twice gives it two targets, each filled from the
     * same source document.
     */
    private ListMap typeTargetMap;
    /**
     * Built from "Grouping" entries; exportImpl reads only the first value stored for InvoiceLine
     * or ForeignInvoiceLine, a comma- or whitespace-separated list of group field names.
     */
    private ListMap groupings;
    /**
     * Built from "Archive" entries; archive uses the first archive type listed for each source
     * type.
     */
    private ListMap archiveMap;

    /**
     * Open output streams keyed by makeHash, so targets that resolve to the same format and file
     * name share one stream until putFile or finishExport closes it and removes the entry.
     */
    private Map openFiles = new HashMap();
    /**
     * Pads the file counter to five digits, e.g. 7 becomes "00007".
     */
    private DecimalFormat counterFormat = new DecimalFormat( "00000" );
    /**
     * Last counter found per base file name; nextFilename starts probing there instead of at 1,
     * and the cache lives as long as this gateway.
     */
    private Map counterCache = new HashMap();
    /**
     * Document types loadAll accepts; any other type makes it throw.
     */
    private ValueList validTypes;

    /**
     * Patterns used by writeTable for date, date-time and time values and for floats; each falls
     * back to the default SimpleDateFormat or DecimalFormat when its pattern is not configured.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat timeFormat;
    private DecimalFormat floatFormat;


    /**
     * Reads the configuration in a fixed order; the three server collections are created and
     * filled only when none is registered yet, so existing ones are left untouched.
     */
    @Override
    public void init( BillexModule billexModule, Document configDocument ) throws BillexException {

        // Base initialisation runs first; everything below uses the inherited application and
        // configDocument.
        super.init( billexModule, configDocument );

        ServerCollectionManager collectionManager = Server.getServerCollectionManager();

        // Seeded with the values 1, 2 and 3 when absent; nothing in this class reads it
        // afterwards.
        ValueList collection = collectionManager.getCollection( null, "Billex.ExportTiming" );
        if( collection == null ) {
            collection = new ValueListImpl();
            collectionManager.setCollection( "Billex.ExportTiming", collection );
            collection.add( new Value( 1 ) );
            collection.add( new Value( 2 ) );
            collection.add( new Value( 3 ) );
        }

        // Seeded with six document types when absent; loadAll rejects any source document whose
        // type is not in this list.
        validTypes = collectionManager.getCollection( null, "Billex.ExportTypes" );
        if( validTypes == null ) {
            validTypes = new ValueListImpl();
            collectionManager.setCollection( "Billex.ExportTypes", validTypes );
            validTypes.add( new Value( "InvoiceHeader" ) );
            validTypes.add( new Value( "ForeignInvoice" ) );
            validTypes.add( new Value( "Receipt" ) );
            validTypes.add( new Value( "Travel" ) );
            validTypes.add( new Value( "Drive" ) );
            validTypes.add( new Value( "ItemSheet" ) );
        }

        groupings = new ListMap();

        // Each entry is split at its first '='; e.g. "InvoiceLine=Account, CostCenter" maps
        // "InvoiceLine" to "Account, CostCenter". Without '=' indexOf returns -1, substring(0, -1)
        // throws IndexOutOfBoundsException, and the entry is logged and skipped.
        collection = configDocument.collectionValue( "Grouping" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String mapping = collection.get( i ).stringValue();
            try {
                String from = mapping.substring( 0, mapping.indexOf( '=' ) );
                String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
                groupings.add( from, to );
            }
            catch( IndexOutOfBoundsException ex ) {
                application.log( 
                    "Error in configuration for module 'Billex'. Invalid syntax '" + mapping + 
                    "' in field Grouping. Correct syntax is:" + 
                    " 'DocumentType=GroupField'." );
            }
        }

        // Seeded with 1, 2 and 3 when absent; the configured Append value is compared with 2 and 3
        // in getFile, putFile and makeFilename.
        collection = collectionManager.getCollection( null, "Billex.Append" );
        if( collection == null ) {
            collection = new ValueListImpl();
            collectionManager.setCollection( "Billex.Append", collection );
            collection.add( new Value( 1 ) );
            collection.add( new Value( 2 ) );
            collection.add( new Value( 3 ) );
        }

        typeTargetMap = new ListMap();

        // Same syntax and error handling as Grouping; a type with no entry here has no targets,
        // which makes exportImpl fail for it.
        collection = configDocument.collectionValue( "Target" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String mapping = collection.get( i ).stringValue();
            try {
                String from = mapping.substring( 0, mapping.indexOf( '=' ) );
                String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
                typeTargetMap.add( from, to );
            }
            catch( IndexOutOfBoundsException ex ) {
                application.log( 
                    "Error in configuration for module 'Billex'. Invalid mapping '" + mapping + 
                    "'. int field Target. Correct syntax is:" + 
                    " 'DocumentType=TargetDocumentType'." );
            }
        }

        archiveMap = new ListMap();

        collection = configDocument.collectionValue( "Archive" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String mapping = collection.get( i ).stringValue();
            try {
                String from = mapping.substring( 0, mapping.indexOf( '=' ) );
                String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
                archiveMap.add( from, to );
            }
            catch( IndexOutOfBoundsException ex ) {
                application.log( 
                    "Error in configuration for module 'Billex'. Invalid mapping '" + mapping + 
                    "' in field Archive. Correct syntax is:" + 
                    " 'DocumentType=TargetDocumentType'." );
            }
        }

        // Creates only the last directory level; an existing directory is kept and the result of
        // mkdir is ignored.
        String dir = configDocument.stringValue( "ExportDir" );
        new File( dir ).mkdir();

        String targetDatastoreName = configDocument.stringValue( "TargetDatastore" );
        // Tables are checked only when a target datastore is named, CreateTables is set and the
        // datastore is an SQL datastore.
        if( targetDatastoreName != null && configDocument.booleanValue( "CreateTables" ) ) {
            Datastore billexDatastore = application.getDatastore( targetDatastoreName );
            if( billexDatastore != null && billexDatastore instanceof SQLDatastore )
                ((SQLDatastore)billexDatastore).checkTables( true, false );
        }

        // A null action name means that hook is skipped wherever it is checked.
        this.actionAfterLoad = configDocument.stringValue( "ActionAfterLoad" );
        this.actionBeforeExport = configDocument.stringValue( "ActionBeforeExport" );
        this.actionAfterExport = configDocument.stringValue( "ActionAfterExport" );
        this.actionBeforeSave = configDocument.stringValue( "ActionBeforeSave" );
        this.actionAfterSave = configDocument.stringValue( "ActionAfterSave" );
        this.actionBeforeArchive = configDocument.stringValue( "ActionBeforeArchive" );
        this.actionAfterArchive = configDocument.stringValue( "ActionAfterArchive" );

        if( configDocument.hasValue( "Format_DATE" ) ) {
            dateFormat = new SimpleDateFormat( configDocument.stringValue( "Format_DATE" ) );
        }
        else {
            dateFormat = new SimpleDateFormat();
        }

        if( configDocument.hasValue( "Format_DATETIME" ) ) {
            dateTimeFormat = new SimpleDateFormat( configDocument.stringValue( "Format_DATETIME" ) );
        }
        else {
            dateTimeFormat = new SimpleDateFormat();
        }

        if( configDocument.hasValue( "Format_TIME" ) ) {
            timeFormat = new SimpleDateFormat( configDocument.stringValue( "Format_TIME" ) );
        }
        else {
            timeFormat = new SimpleDateFormat();
        }

        // Separators default to ',' for decimals and '.' for grouping, and only the first
        // non-blank character of a configured value is used; e.g. pattern "#,##0.00" with the
        // defaults formats 1234.5 as "1.234,50".
        if( configDocument.hasValue( "Format_FLOAT" ) ) {
            String decimalSeparator = ",";
            String thousandsSeparator = ".";

            if( configDocument.hasValue( "Format_FLOAT_DEC" ) 
                && !configDocument.getValue( "Format_FLOAT_DEC" ).isNull() )
                decimalSeparator = configDocument.stringValue( "Format_FLOAT_DEC" );

            if( configDocument.hasValue( "Format_FLOAT_THOUSAND" ) 
                && !configDocument.getValue( "Format_FLOAT_THOUSAND" ).isNull() )
                thousandsSeparator = 
                    configDocument.stringValue( "Format_FLOAT_THOUSAND" );

            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator( decimalSeparator.trim().charAt( 0 ) );
            symbols.setGroupingSeparator( thousandsSeparator.trim().charAt( 0 ) );
            floatFormat = new DecimalFormat( configDocument.stringValue( "Format_FLOAT" ), symbols );
        }
        else {
            floatFormat = new DecimalFormat();
        }
    }


    /**
     * Export in two phases: exported and storno.
     */
    @Override
    public Map export( BillexGuiSelection billexGuiSelection ) throws BillexException {

        // Items selected for export are processed first with the flag true, then storno items with
        // false; each pass runs its own before/after actions and closes its files. The method
        // returns null.
        try {
            export( billexGuiSelection.getSelectedForExport(), true );
            export( billexGuiSelection.getSelectedForStorno(), false );
            return null;
        }
        catch( DataNotFoundException e ) {
            // Load failures reach the caller wrapped in BillexException.
            throw new BillexException( e );
        }
    }


    /**
     * Synchronized because openFiles and counterCache are shared per gateway. Accepted documents
     * are exported top level with no head and index 0, and their loaded invoice lines are passed
     * on through the children map.
     */
    private synchronized void export( List documents, boolean export ) throws DataNotFoundException {

        // Runs before loading, so ActionBeforeExport fires even when the list is empty or
        // everything is filtered out.
        startExport();

        Map children = new HashMap();
        documents = loadAll( documents, children );

        for( int i = 0; i < documents.size(); i++ ) {
            Document document = (Document)documents.get( i );
            exportImpl( document, null, 0, export, children );
        }

        // Reached only when loadAll does not throw; streams still open are closed here.
        finishExport();
    }


    /**
     * Loads the documents and their invoice lines, running the ActionAfterLoad
     * action on each one to decide whether it takes part in the export.
     */
    private List loadAll( List documents, Map children ) throws DataNotFoundException {

        // Holds accepted documents in input order; a null input yields an empty list.
        List result = new java.util.ArrayList();

        if( documents == null ) {
            return result;
        }
        for( int d = 0; d < documents.size(); d++ ) {

            Document document = (Document)( documents.get( d ) );
            List currentChildren = null;

            // One document of an unlisted type aborts the whole load with a RuntimeException, so
            // no document of the call is exported.
            if( !validTypes.contains( new Value( document.getType() ) ) ) {
                throw new RuntimeException( "Cannot export document of type '" + 
                    document.getType() + ": ' " + document );
            }

            // Only header types carry lines; for every other type currentChildren stays null and
            // null is stored for it.
            if( document.getType().equals( "InvoiceHeader" ) || document.getType().equals( "ForeignInvoice" ) ) {

                ValueList collection = null;
                if( document.getType().equals( "InvoiceHeader" ) ) {
                    collection = document.collectionValue( "InvoiceLines" );
                }
                else {
                    collection = document.collectionValue( "ForeignInvoiceLines" );
                }

                currentChildren = new java.util.ArrayList();

                // Each line link is resolved with access control turned off; a line whose loading
                // throws AccessException is dropped without logging.
                for( int i = 0; i < collection.size(); i++ ) {
                    try {
                        DocumentLink link = collection.get( i ).documentLinkValue();
                        link.setAccessControl( false );
                        Document child = application.getDocument( link );

                        boolean ok = true;

                        // A line is kept only when the action returns 1; if the action throws, the
                        // exception is logged and ok stays true, so the line is kept.
                        if( actionAfterLoad != null ) {
                            try {
                                ExportInteraction interaction = new ExportInteraction(
                                    (byte)3,
                                    child,
                                    null,
                                    true );
                                application.performAction( actionAfterLoad, interaction );
                                ok = ( interaction.getResult() == 1 );
                            }
                            catch( Exception ex ) {
                                application.log( ex );
                            }
                        }

                        if( ok ) {
                            currentChildren.add( child );
                        }
                    }
                    catch( AccessException ex ) {}
                }
            }

            // The document itself passes the same filter as its lines; a rejected header also
            // drops its lines, because no children entry is stored for it.
            boolean ok = true;
            if( actionAfterLoad != null ) {
                try {
                    ExportInteraction interaction = new ExportInteraction(
                        (byte)3,
                        document,
                        null,
                        true );
                    application.performAction( actionAfterLoad, interaction );
                    ok = ( interaction.getResult() == 1 );
                }
                catch( Exception ex ) {
                    application.log( ex );
                }
            }

            if( ok ) {
                result.add( document );
                // exportImpl looks the lines up again with a new DocumentLink built from the same
                // document.
                if( children != null ) {
                    children.put( new DocumentLink( document ), currentChildren );
                }
            }
        }

        return result;
    }


    /**
     * Exports one document, then recurses into its grouped invoice lines with the freshly written
     * target as head and the group position as index. Targets for all mapped types are built
     * first. Nothing is written unless ActionBeforeSave accepted every one of them, so a single
     * rejection means none of the types is written for this document. Any exception is logged and
     * swallowed, and the method then returns false.
     */
    private boolean exportImpl( Document document, Document head, int posIndex, 
        boolean export, Map children ) {

        // Becomes false on the first rejected target or on any exception and is returned as the
        // result.
        boolean exportOK = true;

        try {
            // A type without a Target entry yields null here; the exception from size() is caught
            // at the end, logged, and false is returned.
            List targetTypes = (List)typeTargetMap.map( document.getType() );
            int tartgetNumber = targetTypes.size();

            Document[] targets = new Document[ tartgetNumber ];

            for( int typeIndex = 0; typeIndex < tartgetNumber; typeIndex++ ) {

                String targetType = (String)targetTypes.get( typeIndex );

                // After one rejection, later target types are neither created nor offered to the
                // action, and their slots stay null.
                if( targetType != null && exportOK ) {

                    Document target = application.create( 
                        configDocument.stringValue( "TargetDatastore" ), 
                        targetType );

                    copyValues( document, head, posIndex, target );

                    targets[ typeIndex ] = target;

                    // Without ActionBeforeSave every target is accepted; with it, any result other
                    // than 1 rejects the whole document.
                    boolean ok = false;

                    if( actionBeforeSave != null ) {
                        ExportInteraction interaction = new ExportInteraction(
                            (byte)1,
                            document,
                            target,
                            export );
                        application.performAction( actionBeforeSave, interaction );
                        ok = ( interaction.getResult() == 1 );
                        if( !ok )
                            exportOK = false;
                    }

                }
            }

            // Second pass: writes happen only when every target was accepted, so a document is
            // written for all its target types or for none.
            for( int typeIndex = 0; typeIndex < tartgetNumber; typeIndex++ ) {

                Document target = targets[ typeIndex ];

                if( target != null && exportOK ) {

                    // write can skip output through the CreateFile property, but ActionAfterSave
                    // and the line export below still run.
                    write( target );

                    if( actionAfterSave != null ) {
                        application.performAction( actionAfterSave, 
                            new ExportInteraction( (byte)2, 
                                document, target, export ) );
                    }

                    String documentType = document.getType();

                    boolean exportChildrenOK = true;

                    // Lines are exported once per written target, each time with that target as
                    // head; a header mapped to two target types exports its lines twice.
                    if( documentType.equals( "InvoiceHeader" ) || documentType.equals( "ForeignInvoice" ) ) {

                        String groupFields = "";

                        if( documentType.equals( "InvoiceHeader" ) ) {

                            List groupingsList = (ArrayList)groupings.map( "InvoiceLine" );
                            if( groupingsList != null && groupingsList.size() > 0 )
                                groupFields = (String)groupingsList.get( 0 );
                        }
                        else {

                            List groupingsList = (ArrayList)groupings.map( "ForeignInvoiceLine" );
                            if( groupingsList != null && groupingsList.size() > 0 )
                                groupFields = (String)groupingsList.get( 0 );
                        }

                        // Lines whose group keys match are merged by group, and i is the position
                        // in key-sorted order, so "$index" in a line's Source becomes 0, 1, 2 for
                        // the first, second and third group.
                        List currentChildren = (List)children.get( new DocumentLink( document ) );
                        List groupedChildren = group( currentChildren, groupFields );

                        for( int i = 0; i < groupedChildren.size(); i++ ) {
                            Document child = (Document)groupedChildren.get( i );

                            // A failed line does not stop its siblings, but it keeps the header
                            // from being marked exported.
                            boolean childOK = exportImpl( child, target, i, export, children );
                            if( !childOK )
                                exportChildrenOK = false;
                        }

                    }

                    // Lines are never marked themselves; a header or other top-level document is
                    // marked after its lines, once for each written target, with the export or
                    // storno flag.
                    if( !document.getType().equals( "InvoiceLine" )

                        && !document.getType().equals( "ForeignInvoiceLine" ) && exportChildrenOK ) {

                        markExported( document, export );
                    }
                }
            }
        }
        catch( Exception ex ) {
            // Targets written before the exception stay written; the caller only sees false.
            application.log( ex );
            exportOK = false;
        }

        return exportOK;
    }


    /**
     * A target whose CreateFile property is false gets no output at all, not even the datastore
     * save; otherwise each enabled output is written independently.
     */
    private void write( Document target ) throws BaseException, IOException {

        if( target.getProperty( "CreateFile" ) != null 
            && !target.getProperty( "CreateFile" ).booleanValue() )
            return;

        if( configDocument.booleanValue( "ExportCsv" ) ) {
            writeCsv( target );
        }
        if( configDocument.booleanValue( "ExportXls" ) ) {
            writeXls( target );
        }
        if( configDocument.booleanValue( "ExportXml" ) ) {
            writeXml( target );
        }
        if( configDocument.booleanValue( "ExportDatastore" ) ) {
            writeDatastore( target );
        }
    }


    /**
     * A header row is written only when WriteHeader is set and the file did not exist before its
     * stream was opened; a stream reused from openFiles reports no new file, so the header appears
     * at most once per file.
     */
    private void writeCsv( Document target ) throws IOException, BaseException {

        Output output = getFile( (byte)1, target );
        CsvWriter writer = new CsvWriter( output.getOutputStream() );

        boolean writeHeader = false;
        if( configDocument.hasValue( "WriteHeader" ) ) {
            writeHeader = configDocument.booleanValue( "WriteHeader" );
        }

        if( writeHeader && output.getNewFile() ) {
            writeHeader( target, writer );
        }
        writeTable( target, writer );
        writer.close();

        // putFile decides from the Append setting whether the stream stays open for later targets.
        putFile( (byte)1, target, output.getOutputStream() );
    }


    private void writeXls( Document target ) throws IOException, BaseException {

        // Unlike CSV, an XLS header row is written for every new file without consulting
        // WriteHeader.
        Output output = getFile( (byte)2, target );
        HSSFWriter writer = new HSSFWriter( output.getOutputStream() );

        if( output.getNewFile() ) {
            writeHeader( target, writer );
        }
        writeTable( target, writer );
        writer.close();

        putFile( (byte)2, target, output.getOutputStream() );
    }


    private void writeXml( Document target ) throws IOException {
    }


    private void writeDatastore( Document target ) throws DatastoreException {

        try {
            // An ApplicationException is rethrown unchecked; exportImpl catches it as a general
            // exception and returns false.
            target.save( true );
        }
        catch( ApplicationException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Writes one row whose cells follow the target's field order, one cell per field.
     */
    private void writeTable( Document target, Writer writer ) throws FormatterException {

        Table table = new Table( target.size() );
        writer.write( table );

        for( int i = 0; i < target.size(); i++ ) {

            Value value = target.getValue( i );
            SimpleCell cell = null;

            // Type 1 becomes an integer cell, 2 a float text formatted by floatFormat, 3 a boolean
            // cell, and 4, 5 and 6 use the date, date-time and time patterns; a null date and any
            // other null value give an empty cell.
            if( value.getType() == 1 ) {
                cell = new SimpleCell( value.intValue() );
            }
            else if( value.getType() == 2 ) {
                cell = new SimpleCell( floatFormat.format( value.doubleValue() ) );
            }
            else if( value.getType() == 3 ) {
                cell = new SimpleCell( value.booleanValue() );
            }
            else if( value.getType() == 4 
                || value.getType() == 5 
                || value.getType() == 6 ) {
                DateTime date = value.dateTimeValue();
                if( date != null ) {
                    if( value.getType() == 4 )
                        cell = new SimpleCell( dateFormat.format( date.getTime() ) );
                    else if( value.getType() == 5 )
                        cell = new SimpleCell( dateTimeFormat.format( date.getTime() ) );
                    else
                        cell = new SimpleCell( timeFormat.format( date.getTime() ) );
                }
                else {
                    cell = new SimpleCell( "" );
                }
            }
            else {
                String text = value.stringValue();
                cell = new SimpleCell( ( text == null ) ? "" : text );
            }

            writer.write( cell );
        }

        writer.close( table );
    }


    /**
     * Each header cell uses the field name unless the field has a Header property, whose text then
     * replaces it.
     */
    private void writeHeader( Document target, Writer writer ) throws FormatterException {

        Table table = new Table( target.size() );
        writer.write( table );

        for( int i = 0; i < target.size(); i++ ) {

            String header = target.getName( i );
            if( target.getProperty( i, "Header" ) != null ) {
                header = target.getProperty( i, "Header" ).stringValue();
            }
            SimpleCell cell = new SimpleCell( header );

            writer.write( cell );
        }

        writer.close( table );
    }


    /**
     * Reuses the open stream for the same format and file name; only a freshly opened stream can
     * report a new file, and then only when the file did not exist. Append 2 opens in append mode,
     * while any other value truncates, with makeFilename picking a fresh numbered name in that
     * case.
     */
    private Output getFile( byte format, Document target ) throws FileNotFoundException {

        String hash = makeHash( format, target );

        OutputStream result = (OutputStream)openFiles.get( hash );

        String dir = configDocument.stringValue( "ExportDir" );
        boolean newFile = false;

        if( result == null ) {
            File file = new File( makeFilename( dir, format, target ) );
            newFile = !file.exists();
            boolean append = configDocument.intValue( "Append" ) == 2;
            result = new FileOutputStream( file, append );
            openFiles.put( hash, result );
        }

        return new Output( result, newFile );
    }


    /**
     * Key is the format number, a colon and the file name or target type; e.g. a CSV target with
     * Filename "Invoice" gives "1:Invoice". The counter is not part of it, so all targets with
     * that base name share one stream while it is open.
     */
    private String makeHash( byte format, Document target ) {

        String result = format + ":";

        if( target.getProperty( "Filename" ) != null ) {
            result += target.getProperty( "Filename" ).stringValue();
        }
        else {
            result += target.getType();
        }

        return result;
    }


    private void putFile( byte format, Document target, OutputStream out ) {

        // Append 3 leaves the stream in openFiles, so later targets with the same base name go
        // into the same file until finishExport; any other value closes it now, and the next such
        // target opens a new numbered file (or reopens the same file when Append is 2).
        if( configDocument.intValue( "Append" ) != 3 ) {

            try {
                out.flush();
                out.close();
            }
            catch( IOException ex ) {
                application.log( ex );
            }

            String hash = makeHash( format, target );
            openFiles.remove( hash );
        }
    }


    /**
     * Example: dir "/exp", type "Booking", CSV, no Filename, Append 1 and no existing files gives
     * "/exp/Booking00001.csv"; with Append 2 the counter is skipped and the result is
     * "/exp/Booking.csv".
     */
    private String makeFilename( String dir, byte format, Document target ) {

        String result = null;

        if( target.getProperty( "Filename" ) != null ) {
            result = target.getProperty( "Filename" ).stringValue();
        }
        else {
            result = target.getType();
        }

        String ext = null;
        if( format == 1 ) {
            ext = "csv";
        }
        else if( format == 2 ) {
            ext = "xls";
        }
        else if( format == 3 ) {
            ext = "xml";
        }

        if( configDocument.intValue( "Append" ) != 2 ) {
            result = nextFilename( dir, result, ext );
        }

        return dir + '/' + result + '.' + ext;
    }


    /**
     * Probes upward from the cached counter until no file with that number exists and caches the
     * number found, not the next one; e.g. with Booking00001.csv and Booking00002.csv present it
     * returns "Booking00003". The cache is keyed by base name alone, so CSV and XLS names share
     * one counter.
     */
    private String nextFilename( String dir, String name, String ext ) {

        Integer currentCounter = (Integer)counterCache.get( name );
        if( currentCounter == null )
            currentCounter = new Integer( 1 );

        int i = currentCounter.intValue();

        File file = new File( dir + '/' + name + counterFormat.format( i ) + '.' + ext );

        while( file.exists() ) {

            i++;

            file = new File( dir + '/' + name + counterFormat.format( i ) + '.' + ext );
        }

        counterCache.put( name, new Integer( i ) );

        return name + counterFormat.format( i );
    }


    /**
     * Synchronized against itself and export. For each archive source type, every document the
     * query returns from the target datastore is copied into the first mapped archive type, saved,
     * and the original deleted.
     */
    @Override
    public synchronized void archive() {

        String targetDatastore = configDocument.stringValue( "TargetDatastore" );

        Iterator documentTypes = archiveMap.iteratorA();

        while( documentTypes.hasNext() ) {

            String documentType = (String)documentTypes.next();

            String archiveDocumentType = "";
            List archiveTypesList = (ArrayList)archiveMap.map( documentType );
            if( archiveTypesList.size() > 0 )
                archiveDocumentType = (String)archiveTypesList.get( 0 );

            Query query = Query.create( false, documentType );

            CollectionDocument exportedDocuments = application.perform( 
                query, targetDatastore );

            for( int i = 0; i < exportedDocuments.getDocumentCount(); i++ ) {
                Document exportedDocument = exportedDocuments.getDocument( i );

                Document archiveDocument = application.create( 
                    targetDatastore, archiveDocumentType );
                copyValues( exportedDocument, null, 0, archiveDocument );

                // Without ActionBeforeArchive every document is archived; with it, only result 1
                // archives, and an exception from the action means the document is skipped.
                boolean ok = true;

                if( actionBeforeArchive != null ) {
                    try {
                        ExportInteraction interaction = new ExportInteraction(
                            (byte)6,
                            exportedDocument,
                            archiveDocument,
                            true );
                        application.performAction( actionBeforeArchive, interaction );
                        ok = ( interaction.getResult() == 1 );
                    }
                    catch( Exception ex ) {
                        ok = false;
                        application.log( ex );
                    }
                }

                if( ok ) {
                    try {
                        // Saving comes before deleting, so a failed save keeps the original; if
                        // the delete fails after a successful save, both copies remain and the
                        // error is only logged.
                        archiveDocument.save( true );
                        exportedDocument.delete( null );

                        if( actionAfterArchive != null ) {
                            try {
                                application.performAction( actionAfterArchive, 
                                    new ExportInteraction( 
                                        (byte)7, 
                                        exportedDocument, 
                                        archiveDocument, 
                                        true ) );
                            }
                            catch( Exception ex ) {
                                application.log( ex );
                            }
                        }
                    }
                    catch( AccessException ex ) {
                        application.log( ex );
                    }
                    catch( ApplicationException ex ) {
                        application.log( ex );
                    }
                    catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                }
            }
        }
    }


    /**
     * Only fields carrying a Source property are set; others keep the values they got on creation.
     * A null expression result leaves the field unchanged, and parse or access errors are logged
     * and that field skipped.
     */
    private void copyValues( Document document, Document head, int posIndex, Document target ) {

        // Taken once per call and rounded to the second, so every "$now" field of one target gets
        // the same time.
        DateTime now = new DateTime();
        now.round( Calendar.SECOND, true );

        for( int i = 0; i < target.size(); i++ ) {

            Value source = target.getProperty( i, "Source" );

            if( source != null ) {
                Document evalDocument = document;
                String sourceText = source.stringValue();

                // Null when the Source lists no entry for this type, and then the field is left
                // alone.
                sourceText = getSourceTextForType( sourceText, document.getType() );

                if( sourceText != null ) {

                    // The prefix is matched case-insensitively and exactly six characters are cut;
                    // e.g. "$HEAD.Number" is evaluated as "Number" against head instead of the
                    // document.
                    if( sourceText.toLowerCase().startsWith( "$head." ) ) {
                        sourceText = sourceText.substring( 6 );
                        evalDocument = head;
                    }

                    sourceText = StringUtils.replace( sourceText, "$index", "" + posIndex );
                    sourceText = StringUtils.replace( sourceText, "$Index", "" + posIndex );
                    sourceText = StringUtils.replace( sourceText, "$INDEX", "" + posIndex );

                    // Any occurrence of "$now" makes the whole field the current time; the rest of
                    // the expression is not evaluated.
                    if( sourceText.toLowerCase().indexOf( "$now" ) != -1 ) {
                        target.setValue( i, now );
                    }
                    else {
                        try {
                            Expression expression = Expression.parse( sourceText );
                            DatedValue targetValue = expression.eval( 
                                null, 
                                BasicParam.total( evalDocument, false ), 
                                false, 
                                null, 
                                application.getApplicationValues() );
                            if( targetValue != null ) {
                                target.setValue( i, targetValue.getValue() );
                            }
                        }
                        catch( AccessException ex ) {
                            application.log( ex );
                        }
                        catch( ParseException ex ) {
                            application.log( ex );
                        }
                    }
                }
            }
        }
    }


    /**
     * Text without ',' or ':' is returned as is; otherwise comma-separated entries are checked in
     * order, and the first entry without ':' or whose "Type:" prefix equals the type wins.
     * Example: "InvoiceHeader:Total, Amount" gives "Total" for InvoiceHeader and "Amount" for
     * Receipt; null is returned when nothing matches.
     */
    private String getSourceTextForType( String sourceText, String documentType ) {

        if( sourceText.indexOf( ',' ) == -1 && sourceText.indexOf( ':' ) == -1 )
            return sourceText;

        StringTokenizer fields = new StringTokenizer( sourceText, "," );
        while( fields.hasMoreTokens() ) {

            String field = fields.nextToken().trim();
            if( field.indexOf( ':' ) == -1 )
                return field;
            else {
                String currentDocumentType = field.substring( 0, field.indexOf( ':' ) );
                if( currentDocumentType.equals( documentType ) )
                    return field.substring( field.indexOf( ':' ) + 1 );
            }
        }

        return null;
    }


    /**
     * Each group document is a DocumentImpl copy of the first line with its key; every later line
     * with the same key is combined into it through apply, for each "Accumulating" entry of the
     * form "Type.Field" whose type matches. Groups come back in TreeMap key order, not input
     * order, and with no group fields every key is "" so all lines collapse into one document.
     */
    private List group( List input, String groupFields ) throws AccessException, DataNotFoundException {

        TreeMap result = new TreeMap();

        ValueList accumulatingFields = configDocument.collectionValue( "Accumulating" );

        // Splits on commas, spaces and tabs; "Account, CostCenter" yields Account and CostCenter.
        List groupFieldList = 
            (List)CollectionUtils.add( new ArrayList(), new StringTokenizer( groupFields, ", \t" ) );

        for( int i = 0; i < input.size(); i++ ) {

            Document document = (Document)input.get( i );

            String groupKey = getGroupKey( document, groupFieldList );

            Document groupDocument = (Document)result.get( groupKey );

            if( groupDocument == null ) {
                groupDocument = new DocumentImpl( document, true, false );
                result.put( groupKey, groupDocument );
            }
            else {
                for( int fieldIndex = 0; fieldIndex < accumulatingFields.size(); fieldIndex++ ) {
                    String field = accumulatingFields.get( fieldIndex ).stringValue();

                    if( field.startsWith( groupDocument.getType() + "." ) ) {
                        field = StringUtils.after( field, groupDocument.getType() + "." );

                        Value value = groupDocument.getValue( field );
                        Value add = document.getValue( field );

                        value.apply( (byte)0, add );
                        groupDocument.setValue( field, value );
                    }
                }
            }
        }

        return (List)CollectionUtils.add( new ArrayList(), result.values().iterator() );
    }


    /**
     * Joins the group field values with a separator; a missing or null value adds nothing, e.g.
     * Account "4711" and a null CostCenter give "4711<<<$$$>>>".
     */
    private String getGroupKey( Document document, List groupFieldList ) 
        throws AccessException, DataNotFoundException {

        String sep = "<<<$$$>>>";

        StringBuffer result = new StringBuffer();

        for( int i = 0; i < groupFieldList.size(); i++ ) {

            if( i > 0 )
                result.append( sep );

            String field = (String)groupFieldList.get( i );

            Value value = document.getLinkedValue( null, field, false );

            if( value != null && !value.isNull() )
                result.append( value.stringValue() );
            else
                result.append( "" );
        }

        return result.toString();
    }


    /**
     * A failing ActionBeforeExport is logged and does not stop the export.
     */
    protected void startExport() {

        try {
            if( actionBeforeExport != null ) {
                application.performAction( actionBeforeExport, 
                    new ExportInteraction( 
                        (byte)4, 
                        null, 
                        null, 
                        true ) );
            }
        }
        catch( Exception ex ) {
            application.log( ex );
        }
    }


    /**
     * Closes every stream still in openFiles, such as those kept open by Append 3; a failing close
     * is logged and the remaining streams are still closed before the map is cleared and
     * ActionAfterExport runs.
     */
    protected void finishExport() {

        try {
            Iterator i = openFiles.values().iterator();
            while( i.hasNext() ) {
                OutputStream out = (OutputStream)i.next();
                try {
                    out.flush();
                    out.close();
                }
                catch( IOException ex ) {
                    application.log( ex );
                }
            }
            openFiles.clear();

            if( actionAfterExport != null ) {
                application.performAction( actionAfterExport, 
                    new ExportInteraction( (byte)5, 
                        null, 
                        null, 
                        true ) );
            }
        }
        catch( Exception ex ) {
            application.log( ex );
        }
    }




    /**
     * Multi-valued map: each key keeps its values in insertion order in an ArrayList, and keys
     * iterate in HashMap order, so archive visits source types in no set order.
     */
    public class ListMap {

        private HashMap map = new HashMap();
        private HashMap remap = new HashMap();


        /**
         * A repeated key appends to its existing list; remap stores the key for each value, and a
         * later value equal to an earlier one replaces its key there.
         */
        public void add( Object key, Object value ) {

            if( !map.containsKey( key ) ) {
                List list = new ArrayList();
                list.add( value );
                map.put( key, list );
            }
            else {
                ((ArrayList)map.get( key )).add( value );
            }

            remap.put( value, key );
        }


        /**
         * Returns the stored list itself or null for an unknown key; callers cast it to List or
         * ArrayList.
         */
        public Object map( Object key ) {

            Object value = map.get( key );

            if( value == null ) {
                return null;
            }
            else {
                return value;
            }
        }


        public Iterator iteratorA() {

            return map.keySet().iterator();
        }
    }
}
