/*
 * Builds a form for picking documents to book to Datev, fills its Selection list from per-type
 * queries, and books the chosen documents one by one or, for travels in en-bloc mode, together
 * with their drives and receipts. The constructor creates the form fields on the view's document
 * and installs the layout. onConfirm_DocumentType then queries each document type for the chosen
 * period and employees, skipping travels whose exported interval already covers it. export loads
 * the selected links, orders them through a TreeMap of compound keys, books each one, updates
 * Status, ExportedAmount and the exported interval, saves, and shows a report of the produced
 * records. For travels, calculateExportAmount prorates flat-rate allowances to the period, capped
 * by what is left of CateringExpenses.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**************************************************************************
 *
 * A view to export selected documents (usually receipts, drives, travels)
 * to Datev
 *
 *
 **************************************************************************/

@SuppressWarnings("serial")
public class DatevExportView extends BasicView implements ExtendedActionListener
{

    /**
     * Sort keys that order the export by document type within each employee: travels first (A),
     * then drives, receipts, item sheets, period costs, and every other type last (F). The TreeMap
     * in export relies on the string order of these letters.
     */
    private static final String SORT_TRAVEL = "A";
    private static final String SORT_DRIVE = "B";
    private static final String SORT_RECEIPT = "C";
    private static final String SORT_ITEM = "D";
    private static final String SORT_PERIODCOST = "E";
    private static final String SORT_MISC = "F";


    /**
     * PaymentMethod value that the selection queries exclude for receipts, drives and travels.
     */
    private static final String COMPANY = "Company";

    /**
     * Receives every event passed to actionPerformed; it is built around this view, whose public
     * handler methods take an ActionEvent and a View.
     */
    private ActionListenerHelper actionListenerHelper;

    /**
     * True when the Travel template has a non-null Action_BookToDatevAllDocuments property. It is
     * set only in the constructor and read when selecting, to narrow receipts and drives by their
     * Travel field, and when exporting, to route travels through exportAllDocuments.
     */
    boolean travelEnBloc = false;

    public DatevExportView( Application application )
    {
        super( application );
        actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( this );

        Projectile projectile =
            application.getComponentOfType(
                Projectile.class );

        Document datevConfig = projectile.getCustomization( "Datev" );

        // Without the Datev customization the view shows an error and stops here, so no form
        // fields are created and update() never installs the layout.
        if ( datevConfig == null )
        {
            showError(
                "Datev",
                "Datev module is not installed. "
                + "Please inform your system administrator." );
            return;
        }

        DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
        Value all =
            travelTemplate.getProperty( "Action_BookToDatevAllDocuments" );

        // Any non-null property value switches on en-bloc mode; its content is not inspected.
        if ( ( all != null ) && ( !( all.isNull() ) ) )
        {
            travelEnBloc = true;

        }

        // Initialize document
        Document document = getDocument( true );

        try
        {
            // Default Start is the first day of the current month; setMidnight(false) serves as
            // the start-of-day counterpart of setMidnight(true).
            DateTime monthBegin = new DateTime();
            monthBegin.set( Calendar.DAY_OF_MONTH, 1 );
            monthBegin.setMidnight( false );

            // monthEnd goes one month ahead, to the 1st, then back two days, and is set to the
            // midnight that ends that day. For example, from 15 March it reaches 1 April, then 30
            // March, and ends at 31 March 00:00, so the default end date is the real month end.
            DateTime monthEnd = new DateTime();
            monthEnd.add( Calendar.MONTH, 1 );
            monthEnd.set( Calendar.DAY_OF_MONTH, 1 );
            monthEnd.add( Calendar.DAY_OF_MONTH, -2 );
            monthEnd.setMidnight( true );

            // DocumentType draws its choices from the DatevExportDocumentTypes collection. Its
            // OnConfirm property names the event OnConfirm_DocumentType, the counterpart of
            // onConfirm_DocumentType below.
            document.addValue( "DocumentType", Value.create(
                (byte) 0 ), false );
            document.setProperty( "DocumentType", "Collection",
                new Value( "DatevExportDocumentTypes" ) );
            document.setProperty( "DocumentType",
                "CaptionsCategory", new Value( "Document" ) );
            document.setProperty( "DocumentType",
                "OnConfirm", new Value( "actionEvent:OnConfirm_"
                + "DocumentType" ) );

            // Employees is a multi-value field filled from the Employees query; leaving it empty
            // means no employee filter is applied in onConfirm_DocumentType.
            document.addValue( "Employees", Value.create(
                (byte) 7 ), false );
            document.setProperty( "Employees", "Query",
                new Value( "Employees" ) );
            document.setProperty( "Employees",
                "DefaultType", new Value(
                    "DOCUMENT_LINK" ) );
            document.setProperty( "Employees",
                "IsSelectBox", new Value( "1" ) );
            document.setProperty( "Employees",
                "CaptionsCategory", new Value( "Document" ) );
            // Start and End are prefilled with the current month; either may be cleared, which
            // leaves that side of the period open in the queries.
            document.addValue( "Start", Value.create(
                (byte) 4 ),false);
            document.setValue("Start", monthBegin );
            document.addValue( "End", Value.create(
                (byte) 4 ),false);
            document.setValue( "End", monthEnd );
            // Selection holds the document links gathered by onConfirm_DocumentType and consumed
            // by export.
            document.addValue( "Selection",
                Value.create( (byte) 7 ), false );
            document.setProperty("Selection",
                "DefaultExpanded", new Value( 1 ) );
            document.setProperty("Selection" ,
                "ShowDocumentTypes", new Value( 1 ) );

        }
        catch ( DuplicateValueException ex )
        {
        }
        // Reached even when field setup stopped early at a DuplicateValueException, which is
        // swallowed above.
        update();
    }

    /**
     * Re-creates the layout from DatevExportView.rav and installs it on this view on each call, so
     * the form shows the document's current values; an IOException is only logged.
     */
    private void update()
    {
        try
        {
            RapidView rapidView =
                new RapidView(
                    application,
                    this,
                    "DatevExportView.rav" );
            rapidView.install( this );
            redisplay();
        }
        catch ( IOException ex )
        {
            application.log( ex );
        }
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception
    {
        // All events go through the helper; the handler methods below are not called directly
        // anywhere in this class.
        actionListenerHelper.handle( actionEvent );
    }

    /**
     * Rebuilds the candidate list. For each document type it queries documents not yet Included or
     * Cancelled within the Start/End period and the chosen employees, and appends to Selection
     * every hit whose exported interval does not already cover the period. Nothing is queried when
     * Start is after End; a warning log is shown instead.
     */
    public void onConfirm_DocumentType( ActionEvent actionEvent,
        View source )
    {
        ValueList documentTypes = new ValueListImpl( application );
        ValueList employees = document.collectionValue( "Employees" );

        Log currentLog = new Log();

        // if no document type is set, all Datev export document types are used
        if ( document.getValue( "DocumentType" ).isNull() )
        {
            ServerCollectionManager collectionManager =
                Server.getServerCollectionManager();
            documentTypes =
                collectionManager.getCollection(
                    application.getClientId(), "DatevExportDocumentTypes" );

        }
        else
        {
            documentTypes.add( new Value( document.stringValue(
                "DocumentType" ) ) );
        }

        // Either bound may stay null, leaving the period open on that side.
        DateTime begin = null;
        DateTime end = null;

        if ( !document.getValue( "Start" ).isNull() )
        {
            begin = document.dateValue( "Start" );
        }

        if ( !document.getValue( "End" ).isNull() )
        {
            end = document.dateValue( "End" );
        }


        if (( begin != null )
            && ( end != null ) )
        {
            // Only reversed bounds are rejected; equal Start and End pass.
            if ( begin.compare( end ) > 0 )
            {
                currentLog.log( Log.WARNING, new LocalizedString(
                        "Validity", "Begin and End in wrong order" ) );
            }
        }

        if (( currentLog != null )
            && ( currentLog.size() > 0 ) )
        {
            showLog( currentLog, false );
        }
        else
        {
            // Moves End to the last second of its day, so the inclusive <= test covers that whole
            // day: an End of 31 March goes to the midnight ending it, 1 April 00:00, then back one
            // second to 31 March 23:59:59. checkIintervalExported later receives this shifted end.
            if ( end != null )
            {
                end.setMidnight( true );
                end.add( Calendar.SECOND, -1 );
            }

            // now I fill the selection collection
            for (int typeIndex = 0; typeIndex < documentTypes.size();
                typeIndex++)
            {
                Query query = new Query();

                // query without access control
                query.setAccessControl( false );

                String documentType = documentTypes.get( typeIndex ).
                    stringValue();

                query.setDocumentType( documentType );

                // Keeps documents whose Status is neither Included nor Cancelled, or whose Status
                // equals the bare string-typed Value. The flag false joins alternatives here, as
                // it does for the employee list further down, and true joins the two != tests.
                query.add( new QueryExpression( false,
                    new QueryExpression[]{
                        new QueryExpression( true,
                            new QueryExpression[]{
                                Query.exp(
                                    "Status",
                                    "!=",
                                    new Value( "Included" ) ),
                                Query.exp(
                                    "Status",
                                    "!=",
                                    new Value( "Cancelled" ) ) }),
                        Query.exp( "Status",
                            "=", new Value( Value.TYPE_STRING ) )
                    }) );

                // Travels whose template has ExportedAmount are filtered by their travel interval
                // instead of ReceiptDate, because such travels can be booked in parts across
                // several periods.
                boolean isReceiptDate = true;

                DocumentTemplate template =
                    application.getTemplate( documentType );

                if ( documentType.equals( "Travel" ) &&
                    ( template.hasValue( "ExportedAmount" ) ) )
                {
                    isReceiptDate = false;
                }

                // For these three types, when the template has PaymentMethod, documents paid with
                // the Company method are dropped; the second test lets through documents whose
                // PaymentMethod equals the bare string-typed Value.
                if (( documentType.equals( "Receipt" ) )
                    || ( documentType.equals( "Drive" ) )
                    || ( documentType.equals( "Travel" ) ) )
                {

                    DocumentTemplate temp = application.getTemplate(
                        documentType );

                    if ( temp.hasValue( "PaymentMethod" ) )
                    {
                        query.add( new QueryExpression( false,
                            new QueryExpression[]{
                                Query.exp(
                                    "PaymentMethod",
                                    "!=",
                                    new Value( COMPANY )),
                                Query.exp(
                                    "PaymentMethod",
                                    "=",new Value( Value.TYPE_STRING ) ) }) );
                    }
                }

                // In en-bloc mode receipts and drives are narrowed by their Travel field; a
                // travel's own Drives and Receipts are booked by exportAllDocuments when that
                // travel is exported.
                if (( ( documentType.equals( "Receipt" )
                    || ( documentType.equals( "Drive" ) ) ) )
                    && ( travelEnBloc ) )
                {
                    query.add( "Travel", "=",
                        new Value( "" ) );
                }

                // Each ReceiptDate bound is added only when it is set, so a missing bound leaves
                // that side open.
                if (isReceiptDate)
                {
                    if ( begin != null )
                    {
                        query.add( Query.exp(
                            "ReceiptDate",
                            ">=",
                            new Value( begin ) ) );
                    }

                    if ( end != null )
                    {
                        query.add( Query.exp(
                            "ReceiptDate",
                            "<=",
                            new Value( end ) ) );
                    }
                }
                else
                {
                    // Travel.getTravelIntervalQuery may return null, in which case no date
                    // restriction is added.
                    QueryExpression exp = Travel.getTravelIntervalQuery(
                        begin, end );

                    if ( exp != null )
                    {
                        query.add( exp );
                    }

                }

                // The employee filter applies only when the type has an Employee field and at
                // least one employee was chosen; several choices become one group of equality
                // tests, any of which may match.
                if (template.hasValue( "Employee" ) &&
                        ( employees.size() > 0 ))
                {

                    if ( employees.size() == 1 )
                    {
                        query.add( Query.exp( "Employee",
                                "=",
                                employees.get( 0 ) ) );
                    }
                    else
                    {
                        QueryExpression[] expressions = new QueryExpression[employees.size()];

                        for ( int i = 0; i < employees.size(); i++ )
                        {
                            expressions[i] = Query.exp( "Employee",
                                    "=", employees.get( i ) );
                        }

                        query.add( new QueryExpression( false, expressions ) );
                    }
                }

                CollectionDocument result =
                    application.performQuery( query );

                // Results are put into the application's descriptive order before being appended,
                // so Selection follows that order within each type.
                result.sort( application.getDescriptiveSorting() );

                for ( int i = 0; i< result.getDocumentCount(); i++ )
                {
                    Document loopDoc = result.getDocument( i );

                    // Travels whose stored ExportedBegin..ExportedEnd already covers the period
                    // are left out, and every other hit is appended with the byte flag 1.
                    // Selection is not cleared first, so entries from an earlier confirmation stay
                    // in the list.
                    if ( !checkIintervalExported( loopDoc, begin, end ) )
                    {
                        document.collectionValue( "Selection" ).add(
                            new Value( result.getDocumentLink( i ) ), (byte)1 );
                    }

                }
            }

            // Clears any shown log and re-installs the layout so the filled Selection becomes
            // visible.
            removeLog();
            update();
        }
    }

    /**
     * Books every document in Selection. Documents are loaded without access control and ordered
     * by employee name, type sort key, receipt date and first link key, then booked in that order.
     * Failures are collected in the log and kept in Selection for another try, and the produced
     * records are shown in a report.
     */
    public void export( ActionEvent actionEvent, View source )
    {
        Log currentLog = new Log();
        ValueList selectedDocuments = document.collectionValue( "Selection" );
        ValueList failedDocuments = new ValueListImpl( application );

        List exportRecords = new ArrayList();

        DateTime begin = null;
        DateTime end = null;

        // no selected documents
        if ( selectedDocuments.size() < 1 )
        {
            currentLog.log( Log.WARNING, new LocalizedString( "Datev",
                    "There were no documents selected to be exported to Datev" ) );
        }

        if (( currentLog != null )
                && ( currentLog.size() > 0 ))
        {
            showLog( currentLog, false );
        }
        else
        {
            // Start and End are read as stored, without the end-of-day shift made when the
            // selection is built; these raw values go into calculateExportAmount and
            // setExportedInterval.
            if ( !document.getValue( "Start" ).isNull() )
            {
                begin = document.dateValue( "Start" );
            }

            if ( !document.getValue( "End" ).isNull() )
            {
                end = document.dateValue( "End" );
            }

            // sorting map
            SortedMap sortingMap = new TreeMap();

            // Files each loaded document under a compound key of employee name, type sort key,
            // receipt date and first link key, so the later loop runs employee by employee, types
            // in A–F order, then by date. A document whose key compares equal to an earlier one
            // replaces it in the map.
            for ( int i = 0; i < selectedDocuments.size(); i++ )
            {
                DocumentLink link =
                    selectedDocuments.get( i ).documentLinkValue();

                link.setAccessControl( false );

                Document exportDoc = null;
                try
                {
                    exportDoc = application.getDocument( link );

                    if ( exportDoc != null )
                    {
                        String employee = getEmployeeName( exportDoc );
                        String documentType = getDocumentSortKey( exportDoc );

                        // A document without a ReceiptDate field or value sorts under the moment
                        // of export.
                        DateTime receiptdate = new DateTime();
                        if ( !exportDoc.hasValue( "ReceiptDate" ) ||
                            ( exportDoc.getValue( "ReceiptDate" ).isNull() ))
                        {
                            // take current date
                        }
                        else
                        {
                            receiptdate = exportDoc.dateValue( "ReceiptDate" );
                        }

                        String key = null;
                        try
                        {
                            // If the key cannot be found, the error is logged and null goes into
                            // the compound key.
                            key = Links.getFirstKey( application, link );

                        }
                        catch ( DataNotFoundException ex )
                        {
                            application.log( ex );
                        }

                        SimpleCompoundComparable simpleCompoundComparable =
                            new SimpleCompoundComparable( employee, documentType,
                                receiptdate, key );

                        sortingMap.put( simpleCompoundComparable, exportDoc );
                    }
                }
                catch ( AccessException ex )
                {
                   }
                catch ( DatastoreException ex )
                {
                    // A document that raises AccessException is skipped without a log entry; a
                    // DatastoreException is logged, and that document is likewise left out of the
                    // export.
                    application.log( ex );
                }
            }

            // Iterates in key order, so bookings and report rows follow employee, type, date and
            // key.
            Iterator iterator = sortingMap.keySet().iterator();
            while ( iterator.hasNext() )
            {
                SimpleCompoundComparable scc = ( SimpleCompoundComparable )(
                    iterator.next() );

                Document exportDoc = ( Document )( sortingMap.get( scc ) );

                if ( exportDoc != null )
                {
                    // if "Action_BookToDatevAllDocuments" is set, travels are exported
                    // together with their drives and receipts in one step (all or none)
                    if (( travelEnBloc ) && ( exportDoc.getType().equals( "Travel" ) ))
                    {
                        try
                        {
                            // The en-bloc path writes its own errors into currentLog and returns
                            // the same record list with any new records appended; travels handled
                            // here are never added to failedDocuments.
                            exportRecords = exportAllDocuments( application, this, exportDoc, false, exportRecords, currentLog );
                        }
                        catch ( Exception ex )
                        {
                            application.log( ex );
                        }
                    }
                    else
                    {
                        // Null for non-travels and when neither Start nor End is set; otherwise
                        // the travel's prorated amount for the period.
                        Double exportAmount = calculateExportAmount( exportDoc, begin, end );

                        String message = "";

                        try
                        {
                            // A DatevException leaves message non-empty, which decides the branch
                            // below; only a record returned without an exception is kept.
                            DatevExportRecord record =
                                DatevExport.dokumentBuchen( exportDoc, exportAmount, false, true, false );
                            exportRecords.add( record );
                            // document processed successfuly
                        }
                        catch ( DatevException ex )
                        {
                            // document processed with errors
                            message = ex.toString( application );
                        }

                        // Failed documents get a warning naming them, and their link is kept in
                        // failedDocuments; their Status and data are left untouched and not saved.
                        if ( !( message.equals( "" ) ) )
                        {
                            String temp = application.getCaption(
                                "Error", message );
                            // set warning text in logmessage
                            currentLog.log( Log.WARNING, new LocalizedString( "Error", exportDoc.getDisplayName()
                                + ": " + temp) );
                            // collect all document links because of errors in failedDocuments
                            failedDocuments.add( new Value( exportDoc.createDocumentLink() ) );
                        }
                        else
                        {
                            // set status "INCLUDED" directly for all documents except travels
                            if ( !( exportDoc.getType().equals( "Travel" ) ) )
                            {
                                exportDoc.setValue( "Status",
                                    new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
                            }
                            else
                            {
                                // Example with CateringExpenses 50 and ExportedAmount 20: an
                                // amount of 30 raises ExportedAmount to 50, first marking it
                                // PARTIALLY_INCLUDED and then INCLUDED because 50 >= 50, while an
                                // amount of 10 gives 30 and stays PARTIALLY_INCLUDED. A template
                                // without ExportedAmount goes straight to INCLUDED.
                                if ( exportAmount != null )
                                {
                                    if ( exportDoc.hasValue( "ExportedAmount" ) )
                                    {
                                        exportDoc.setValue( "ExportedAmount",
                                            exportDoc.doubleValue( "ExportedAmount" ) + exportAmount.doubleValue() );
                                        exportDoc.setValue( "Status",
                                            new Value( ExportedDocumentStatus.
                                                PARTIALLY_INCLUDED.toString() ) );
                                    }
                                    if ( ( exportDoc.hasValue( "ExportedAmount" ) )
                                        && ( exportDoc.doubleValue( "ExportedAmount" ) >=
                                            exportDoc.doubleValue( "CateringExpenses" ) ))
                                    {
                                        exportDoc.setValue( "Status",
                                            new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
                                    }
                                    if ( !exportDoc.hasValue( "ExportedAmount" ) )
                                    {
                                        exportDoc.setValue( "Status",
                                            new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
                                    }

                                }
                                else
                                {
                                    // With no period given, the whole travel counts as booked, so
                                    // ExportedAmount is set to the full CateringExpenses when the
                                    // field exists.
                                    exportDoc.setValue( "Status",
                                       new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
                                    if ( exportDoc.hasValue( "ExportedAmount" ) )
                                    {
                                        exportDoc.setValue( "ExportedAmount",
                                            exportDoc.doubleValue( "CateringExpenses" ) );
                                    }


                                }

                                // Widens the stored exported interval with the raw Start/End;
                                // checkIintervalExported reads it to hide this travel from later
                                // selections for a covered period.
                                setExportedInterval( exportDoc, begin, end );

                            }

                            try
                            {
                                // Each successfully booked document is saved right away; a save
                                // failure is only logged, and the record still appears in the
                                // report.
                                exportDoc.save( true );
                                exportDoc.rightsChanged();
                            }
                            catch ( DatastoreException e )
                            {
                                application.log( e );
                            }
                            catch ( ApplicationException e )
                            {
                                application.log( e );
                            }
                        }
                    }
                }
            }

            // When anything was logged, Selection is replaced by the failed links so they can be
            // exported again, and the report appears only if some record was produced. Otherwise
            // Selection is emptied and the report is shown even when it has no rows.
            if ((currentLog != null) && ( currentLog.size() > 0 ))
            {
                showLog( currentLog, false );

                selectedDocuments.clear();
                document.setValue( "Selection", failedDocuments );

                if (exportRecords.size() > 0)
                {
                    showReport( exportRecords );
                }
            }
            else
            {
                selectedDocuments.clear();
                showReport( exportRecords );
            }
        }
    }

    /**
     * Returns the part of a travel's CateringExpenses that falls into the period, or null when the
     * document is not a travel, no bound is set, or the travel lies wholly outside the period.
     * Daily allowances and overnight flat amounts from the FlatRate document are summed per
     * clipped day, and the sum is capped by CateringExpenses minus any ExportedAmount already
     * booked. Without a FlatRate document both sums stay 0.
     */
    private Double calculateExportAmount(Document exportDoc,
        DateTime begin, DateTime end)
    {

        if ( !exportDoc.getType().equals( "Travel" ) )
        {
            return null;
        }

        // only documents of type "Travel" are handled
        if ( (begin == null) && (end == null ) )
        {
            return null;
        }

        DateTime travelBegin = exportDoc.dateTimeValue( "TimeBegin" );

        DateTime travelEnd = exportDoc.dateTimeValue( "TimeEnd" );

        // handling for open intervals
        if ( begin == null )
        {
            begin = travelBegin;
        }

        if ( end == null )
        {
            end = travelEnd;
        }

        // validity check
        if ( travelEnd.compare( begin ) < 0 )
        {
            return null;
        }

        if ( end.compare( travelBegin ) < 0)
        {
            return null;
        }

        Document flatRate = null;

        try
        {

            // A missing link or a DataNotFoundException leaves flatRate null, which keeps both
            // sums below at zero.
            DocumentLink rateLink = exportDoc.documentLinkValue( "FlatRate" );
            if ( rateLink != null )
            {
                // no access control
                rateLink.setAccessControl( false );
                flatRate = application.getDocument( rateLink );
            }

        }
        catch ( AccessException ex )
        {
            // can't occur, because of access control set to false
        }
        catch ( DataNotFoundException ex )
        {
            application.log( ex );
        }

        double sumAllowances = 0;

        double sumOvernightBonus = 0;

        if ( flatRate != null )
        {

            // Clips the travel to the period: a begin inside the travel replaces the travel start,
            // and an earlier end replaces the travel end, moved to the midnight ending that day so
            // the period's last day counts in full.
            if ( travelBegin.compare( begin ) < 0 )
            {
                travelBegin = new DateTime( begin );
            }

            if ( end.compare( travelEnd ) < 0 )
            {
                travelEnd = new DateTime( end );
                travelEnd.setMidnight( true );
            }

            // Day-of-year numbers are used only to tell whether the clipped travel starts and ends
            // on the same calendar day.
            int dayBegin = travelBegin.get( Calendar.DAY_OF_YEAR );
            int dayEnd = travelEnd.get( Calendar.DAY_OF_YEAR );

            int overnightStays = exportDoc.intValue(
                "NumberOvernightStay" );

            // Overnight amounts count only when FlatRateOvernightStay is set; otherwise the stay
            // count is treated as zero.
            if ( !exportDoc.booleanValue( "FlatRateOvernightStay" ) )
            {
                overnightStays = 0;
            }

            double overnightFlatAmount =
                flatRate.doubleValue( "OvernightStayInternal" );

            // Same-day trip: at most one overnight amount and one allowance based on the trip's
            // hours.
            if ( dayBegin == dayEnd )
            {
                if ( overnightStays > 0 )
                {
                    sumOvernightBonus = overnightFlatAmount;
                }
                sumAllowances = getDailyAllowance( travelBegin, travelEnd,
                    flatRate );

            }
            else
            {
                // Walks day by day from the clipped start; each day before the last gets an
                // allowance for its hours until its ending midnight, and each of the first
                // overnightStays days adds one overnight amount. The last day is counted after the
                // loop. Example: Monday 08:00 to Wednesday 18:00 with two stays gives 16 h
                // (14-hour rate) plus a stay, 24 h (24-hour rate) plus a stay, then 18 h (14-hour
                // rate) with no third stay.
                DateTime rangeDate = new DateTime( travelBegin );
                DateTime travelEndMorning = new DateTime( travelEnd );
                travelEndMorning.setMidnight( false );
                int dayIndex = 0;

                while ( rangeDate.compare( travelEndMorning ) < 0 )
                {
                    DateTime rangeDateNight = new DateTime( rangeDate );
                    rangeDateNight.setMidnight( true );

                    sumAllowances += getDailyAllowance( rangeDate, rangeDateNight, flatRate );

                    if ( overnightStays > dayIndex )
                    {
                        sumOvernightBonus += overnightFlatAmount;
                    }

                    // Jumps to the midnight ending the current day, which starts the next one;
                    // dayIndex counts the days done and gates the overnight amounts.
                    rangeDate.setMidnight( true );
                    dayIndex++;
                }

                sumAllowances += getDailyAllowance( travelEndMorning, travelEnd, flatRate );
                if ( overnightStays > dayIndex )
                {
                    sumOvernightBonus += overnightFlatAmount;
                }
            }
        }

        // Caps the result by what remains of CateringExpenses after earlier partial exports.
        // Example: CateringExpenses 60, ExportedAmount 40 and a computed 30 give 20.
        double maxExportAmount = exportDoc.doubleValue( "CateringExpenses" );
        double previousExportAmount = 0;

        // take previous set "ExportedAmount" into account

        if ( exportDoc.hasValue( "ExportedAmount" ) )
        {
            previousExportAmount = exportDoc.doubleValue( "ExportedAmount" );
        }

        // reduce max export value by previously exported amount
        maxExportAmount -= previousExportAmount;

        double exportAmount = sumAllowances + sumOvernightBonus;

        if ( exportAmount > maxExportAmount )
        {
            exportAmount = maxExportAmount;
        }
        return new Double( exportAmount );
    }

    /**
     * Maps the span between two times to one of the flat rate's three daily allowances: 24 hours
     * or more gives the 24-hour rate, 14 to under 24 the 14-hour rate, 8 to under 14 the 8-hour
     * rate, and shorter or negative spans give nothing. For example, 16 hours yields
     * DailyAllowance14Internal.
     */
    private double getDailyAllowance( DateTime date1, DateTime date2, Document flatRate )
    {
        double allowance24 = flatRate.getValue( "DailyAllowance24Internal" ).doubleValue();
        double allowance14 = flatRate.getValue( "DailyAllowance14Internal" ).doubleValue();
        double allowance08 = flatRate.getValue( "DailyAllowance08Internal" ).doubleValue();
        // calculate intervals time in hours
        double hours = ( ( date2.getTime().getTime() - date1.getTime().getTime() ) / 3600000.0 );

        if ( hours >= 24.0 )
        {
            return allowance24;
        }

        if ( ( hours >= 14.0 ) && ( hours < 24.0 ) )
        {

            return allowance14;
        }

        if ( ( hours >= 8.0 ) && ( hours < 14.0 ) )
        {
            return allowance08;
        }

        return 0.0;
    }


    /**
     * Closes this view without touching the selection or any document.
     */
    public void cancel( ActionEvent actionEvent, View source )
    {
        application.close( this );
    }

    /**
     * Maps a document type to the single-letter sort key used as the second part of export's
     * compound key; any type not listed sorts last.
     */
    protected String getDocumentSortKey( Document document )
    {
        String type = document.getType();

        if ( type.equals( "Receipt" ) )
        {
            return SORT_RECEIPT;
        }

        if ( type.equals( "Drive" ) )
        {
            return SORT_DRIVE;
        }

        if ( type.equals( "Travel" ) )
        {
            return SORT_TRAVEL;
        }

        if ( type.equals( "ItemSheet" ) )
        {
            return SORT_ITEM;
        }

        if ( type.equals( "PeriodCosts" ) )
        {
            return SORT_PERIODCOST;
        }

        return SORT_MISC;

    }

    /**
     * Widens the document's ExportedBegin/ExportedEnd to include the given period and never
     * narrows it: a stored 1–15 March and a period of 10–31 March give 1–31 March. A null bound
     * leaves its field unchanged, nothing happens unless both fields exist, and the caller saves
     * the document.
     */
    protected void setExportedInterval( Document document, DateTime begin, DateTime end )
    {
        if ( document.hasValue( "ExportedBegin" ) &&
            document.hasValue( "ExportedEnd" ) )
        {
            if ( begin != null )
            {
                if ( document.getValue( "ExportedBegin" ).isNull() )
                {
                    document.setValue( "ExportedBegin", begin );
                }
                else
                {
                    if ( begin.compare( document.dateValue( "ExportedBegin" ) ) < 0 )
                    {
                        document.setValue( "ExportedBegin", begin );
                    }
                }
            }
            if ( end != null )
            {
                if ( document.getValue( "ExportedEnd" ).isNull() )
                {
                    document.setValue( "ExportedEnd", end );
                }
                else
                {
                    if ( document.dateValue( "ExportedEnd" ).compare( end ) < 0 )
                    {
                        document.setValue( "ExportedEnd", end );
                    }
                }
            }
        }
    }

    /**
     * Tells whether a travel's stored exported interval already covers the whole period; it is
     * false for other types, for open bounds, and when either stored field is empty. The end is
     * taken back to the start of its day first, because the selection passes an end shifted to
     * 23:59:59 while export stores the raw End: with 31 March stored, 31 March 23:59:59 becomes 31
     * March 00:00 and counts as covered.
     */
    protected boolean checkIintervalExported (
        Document document, DateTime begin, DateTime end)
    {
        boolean intervalExported = false;

        if ( ( document.getType().equals( "Travel" ) ) &&
            ( document.hasValue( "ExportedBegin" ) ) &&
            ( document.hasValue( "ExportedEnd" ) ) &&
            ( ( begin != null ) && ( end != null ) ) )

        {
            // Both begin and end are set here, so end can be copied.
            DateTime endLocal = new DateTime( end );
            endLocal.setMidnight( false );

            // Both ExportedBegin and ExportedEnd must be set before they are compared.
            if ( ( ( !document.getValue( "ExportedBegin" ).isNull() ) &&
                ( !document.getValue( "ExportedEnd" ).isNull() ) ) &&
                ( begin != null ) && ( end != null ) &&
                ( document.dateValue( "ExportedBegin" ).compare( begin ) <= 0 ) &&
                ( endLocal.compare( document.dateValue( "ExportedEnd" ) ) <= 0) )
            {
                intervalExported = true;
            }
        }

        return intervalExported;
    }



    /**
     * Builds "Name FirstName" from the linked employee, or just the name when FirstName is empty.
     * Returns an empty string when there is no Employee field, no link, or no loadable document.
     */
    protected String getEmployeeName( Document document )
    {
        String employeeName = "";

        if ( document.hasValue( "Employee" ) &&
            !document.getValue( "Employee" ).isNull() )
        {
            try
            {
                Document employeeDoc = document.followLink( "Employee",
                    false );

                if ( employeeDoc != null )
                {
                    employeeName = employeeDoc.stringValue( "Name" );

                    if ( !employeeDoc.getValue( "FirstName" ).isNull() )
                    {
                        employeeName += " " + employeeDoc.stringValue(
                            "FirstName" );
                    }
                }
            }
            catch ( AccessException ex )
            {
                // document can't be loaded
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
            }
        }
        return employeeName;
    }


    /**
     * Registers a session template for DatevRecord with the report columns, turns each
     * DatevExportRecord into one such document whose Index is the record's position in the list,
     * and opens a report over them. An empty list still opens a report; a DuplicateValueException
     * while registering is logged and the rows are still built.
     */
    protected void showReport( List exportRecords )
    {
        CollectionDocument reportColl = new CollectionDocumentImpl( application );

        try
        {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=DatevRecord" );
            dh.put( "FieldName=Index Type=INTEGER Visible=0" );
            dh.put( "FieldName=Employee Type=DOCUMENT_LINK "
                      + "AllowedDocumentType=Employee" );
            dh.put( "FieldName=DocumentType Type=STRING" );
            dh.put( "FieldName=Document Type=DOCUMENT_LINK" );
            dh.put( "FieldName=Project Type=DOCUMENT_LINK "
                    + "AllowedDocumentType=Project" );
            dh.put( "FieldName=ExportedAmount Type=FLOAT SubType=MONEY" );
            dh.put( "FieldName=ReceiptDate Type=DATE" );
            dh.put( "FieldName=Account Type=STRING" );
            dh.put( "FieldName=CounterAccount Type=STRING" );
            dh.put( "FieldName=CostCenter Type=STRING" );

            Document template = dh.getDocument( application );

            Templates.addSessionTemplate( application, "Default",
                new DocumentBasedTemplate( template, "Default" ,false ) );
        }
        catch ( DuplicateValueException ex )
        {
            application.log( ex );
        }

        for ( int i = 0; i < exportRecords.size(); i++ )
        {
            DatevExportRecord record = ( DatevExportRecord )( exportRecords.get( i ) );

            Document document = application.create( "DatevRecord" );

            Document exportDocument =  record.getExportDocument();

            document.setValue( "Index", new Value( i ) );
            document.setValue( "Document",
                new Value( exportDocument.createDocumentLink() ) );
            document.setValue( "DocumentType",
                new Value( application.getCaption(
                    "Document", exportDocument.getType() ) ) );

            Document employeeDocument = record.getEmployee();

            if ( employeeDocument != null )
            {
                document.setValue( "Employee",
                    new Value( employeeDocument.createDocumentLink() ) );
            }

            // Project is copied only when the exported document type has that field.
            if ( exportDocument.hasValue( "Project" ) )
            {
                document.setValue( "Project",
                    new Value( exportDocument.getValue( "Project" ) ) );
            }

            document.setValue( "ExportedAmount",
                new Value( record.getAmount() ) );
            document.setValue( "ReceiptDate",
                new Value( record.getReceiptDate() ) );
            document.setValue( "Account",
                new Value( record.getAccount() ) );
            document.setValue( "CounterAccount",
                new Value( record.getCombinedCounterAccount() ) );
            document.setValue( "CostCenter",
                new Value( record.getCostCenter() ) );

            reportColl.addDocument( document );
        }

        application.show( new ReportMaker( reportColl ) );
    }


    /**
     * Books a travel together with its drives and receipts, all or none. A check pass runs each
     * booking with a trailing true and only collects error text; if none occurred, a second pass
     * with false produces the records, sets Status to INCLUDED (CANCELLED when cancel is set) and
     * saves each document. On any check error the log is shown and the list comes back unchanged
     * with nothing saved; otherwise the view closes and the travel is shown.
     */
    private List exportAllDocuments( Application application, View view,
        Document travel, boolean cancel, List exportRecords, Log log )
        throws DatastoreException, ApplicationException, AccessException
    {
        String message = "";
        CollectionDocument driveDocs = new CollectionDocument( application );
        CollectionDocument receiptDocs = new CollectionDocument( application );

        boolean exportOK = false;
        // first check

        try
        {
            // A travel without positive CateringExpenses is not booked itself in either pass, yet
            // the second pass still sets its Status.
            if ( travel.doubleValue( "CateringExpenses" ) > 0 )
            {
                DatevExport.dokumentBuchen( travel, cancel, true, true );
            }
        }
        catch ( DatevException ex )
        {
            // document processed with errors
            message += ex.toString( application );

            log.log(LogLevel.ERROR,
                new LocalizedString( "",
                travel.getDisplayName() + ": "
                + new LocalizedString("Error",
                message ).toString( application ) ) );
        }

        ValueList drives = travel.collectionValue( "Drives" );
        for ( int d = 0; d < drives.size(); d++ )
        {
            Document drive;
            // Each drive is loaded with access control off and remembered in driveDocs, so the
            // second pass books exactly the documents that were checked. A DatastoreException
            // while loading adds to message and blocks the whole export, while an AccessException
            // propagates to the caller.
            DocumentLink dl = drives.get( d ).documentLinkValue();
            dl.setAccessControl( false );
            try
            {
                drive = application.getDocument( dl );
                if ( drive != null )
                {
                    //prevalidation
                    driveDocs.addDocument( drive );

                    try
                    {
                        DatevExport.dokumentBuchen( drive,
                            cancel, true, true );
                    }
                    catch ( DatevException ex )
                    {
                        // document processed with errors
                        String driveMessage = ex.toString( application );
                        message += driveMessage;
                        log.log(LogLevel.ERROR,
                            new LocalizedString( "",
                            drive.getDisplayName() + ": "
                            + new LocalizedString("Error",
                            driveMessage).toString( application ) ) );
                    }
                }
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
                message += ex.toString();
                log.log(LogLevel.ERROR,
                    new LocalizedString( "", travel.getDisplayName() + ": " + ex.toString() ) );
            }
        }

        // Receipts follow the same check-and-remember scheme as drives.
        ValueList receipts = travel.collectionValue( "Receipts" );
        for ( int r = 0; r < receipts.size(); r++ )
        {
            Document receipt;
            DocumentLink rl = receipts.get( r ).documentLinkValue();
            rl.setAccessControl( false );
            try
            {
                receipt = application.getDocument( rl );
                if ( receipt != null )
                {
                    // prevalidation
                    receiptDocs.addDocument( receipt );

                    try
                    {
                        DatevExport.dokumentBuchen( receipt, cancel, true, true );
                    }
                    catch ( DatevException ex )
                    {
                        // document processed with errors
                        String receiptMessage = ex.toString( application );
                        message += receiptMessage;
                        log.log(LogLevel.ERROR,
                        new LocalizedString("",
                            receipt.getDisplayName()+": "+new LocalizedString(
                            "Error", receiptMessage ).toString(application)) );
                    }
                }
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
                message += ex.toString();
                log.log(LogLevel.ERROR,
                    new LocalizedString( "", travel.getDisplayName() + ": " + ex.toString() ) );
            }
        }


        if ( message.equals( "" ) )
        {
            exportOK = true;
        }

        if ( !exportOK )
        {
            // The log is the caller's, so these entries also appear in export's own log display
            // afterwards.
            view.showLog( log, false, false);
            return exportRecords;
        }

        // now real export
        try
        {
            // A DatevException here skips the travel's status change and save, but the receipts
            // and drives below are still booked.
            if ( travel.doubleValue( "CateringExpenses" ) > 0 )
            {
                DatevExportRecord record =
                    DatevExport.dokumentBuchen( travel, cancel, true, false );

                exportRecords.add( record );
            }

            if ( !cancel )
            {
                travel.setValue( "Status",
                    new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
            }
            else
            {
                travel.setValue( "Status",
                    new Value( ExportedDocumentStatus.CANCELLED.toString() ) );
            }

            travel.save(true);
            travel.rightsChanged();
        }
        catch ( DatevException ex )
        {
            // document processed with errors
        }

        // Receipts, then drives, are booked in the order they were loaded; a document whose
        // booking throws DatevException keeps its Status and is not saved, while the rest proceed.
        for ( int r = 0; r < receiptDocs.getDocumentCount(); r++ )
        {
            Document receipt = receiptDocs.getDocument( r );
            try
            {
                DatevExportRecord record =
                    DatevExport.dokumentBuchen( receipt, cancel, true, false );

                exportRecords.add( record );
                // document processed successfuly
                if ( !cancel )
                {
                    receipt.setValue( "Status",
                        new Value(
                            ExportedDocumentStatus.INCLUDED.toString() ) );
                    }
                else
                {
                    receipt.setValue( "Status",
                        new Value(
                            ExportedDocumentStatus.CANCELLED.toString() ) );
                }
                receipt.save( true, false );
                receipt.rightsChanged();
            }
            catch ( DatevException ex )
            {
                // document processed with errors
            }
        }

        for ( int d = 0; d < driveDocs.getDocumentCount(); d++ )
        {
            Document drive =
                driveDocs.getDocument( d );
            try
            {
                DatevExportRecord record =
                    DatevExport.dokumentBuchen( drive, cancel, true, false );

                exportRecords.add( record );
                // document processed successfuly
                if ( !cancel )
                {
                    drive.setValue( "Status",
                        new Value(
                            ExportedDocumentStatus.INCLUDED.toString() ) );
                    }
                else
                {
                    drive.setValue( "Status",
                        new Value(
                            ExportedDocumentStatus.CANCELLED.toString() ) );
                }
                drive.save( true, false );
                drive.rightsChanged();
            }
            catch ( DatevException ex )
            {
                // document processed with errors
            }
        }

        // The caller still continues with its remaining entries and then shows its log or report
        // after this view is closed.
        application.close( view );
        application.show( travel );

        return exportRecords;
    }

}
