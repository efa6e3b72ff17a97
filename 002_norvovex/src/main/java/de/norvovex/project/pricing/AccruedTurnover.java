/*
 * Sums a project's billed external amounts within an optional date range, as its accrued turnover.
 * getBilledAmountWithoutTimeTrackings adds separate totals for receipts, drives, travels, item
 * sheets, foreign invoice lines, invoice lines with an empty source, and included credit notes.
 * For most of these kinds, the project's documents that match the range are fetched through
 * Project.getActualOfType, and calculateOverlapPart gives each one a weighting. The AmountExternal
 * of every billed invoice line pointing to such a document is then multiplied by that weighting. A
 * null start or end leaves that side of the range unrestricted.
 */
package de.norvovex.project.pricing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * this class provides services to calculate the accrued turnover of Job
 */
public class AccruedTurnover {


    /**
     * get the sum of all already billed amounts in the given timeframe (only excacly amounts from projectile
     * will be included here, no target values will be builded). No time trackings will be considered here.
     * @param project
     * @param start
     * @param end
     * @param application
     * @return the sum of all already billed amounts in the given timeframe
     */
    public static double getBilledAmountWithoutTimeTrackings( Document project, DateTime start, DateTime end, Application application ) {

        // The Projectile component is looked up once and passed to every helper, which gets the
        // Application and datastore back from it. Each partial sum runs its own queries and treats
        // a null bound as open.
        double res = 0;
        Projectile projectile = application.getComponentOfType( Projectile.class );

        //receipts
        res += getAmountForDocumentType( project, "Receipt", start, end, projectile );

        //drives have a begin and enddate
        res += getAmountForDocumentType( project, "Drive", start, end, "DriveBegin", "DriveEnd", "Date", projectile );

        //travels have a begin and enddate
        res += getAmountForDocumentType( project, "Travel", start, end, "TimeBegin", "TimeEnd", "Date", projectile );
        // Item sheets, like receipts, have no start or end field passed, so they are filtered and
        // weighted on their Date field alone.
        res += getAmountForDocumentType( project, "ItemSheet", start, end, projectile );

        //foreign invoices
        res += getForeignInvoiceCost( project, start, end, projectile );

        //manually created dates
        res += getBilledAmmountForManuallyInvoicePositions( project, start, end, projectile );

        //creditnotes
        res += getCreditNotesAmount( project, start, end, projectile );

        return res;

    }

    /**
     * Variant for document types with a single date: it passes null start and end fields, so
     * getDateExpression takes its date-field-only branch.
     */
    private static double getAmountForDocumentType( Document project, String docType, DateTime start, DateTime end, Projectile projectile ) {
        return getAmountForDocumentType( project, docType, start, end, null, null, "Date", projectile );
    }

    /**
     * Links of all matching documents go into docLinkVector, which limits which invoice lines are
     * loaded. Their weightings go into sources under the same link, so getCostsForSources can look
     * each one up through the line's Source field.
     */
    private static double getAmountForDocumentType( Document project, String docType, DateTime start, DateTime end, String startField, String endField, String dateField, Projectile projectile ) {
        CollectionDocument docs = getAccruedDocuments( project, docType, start, end, startField, endField, projectile );
        Vector<DocumentLink> docLinkVector = new Vector<DocumentLink>();
        HashMap<DocumentLink,Double> sources = new HashMap<DocumentLink,Double>();
        for ( int i = 0; i < docs.getDocumentCount(); i++ ) {
            docLinkVector.addElement( docs.getDocumentLink( i ) );
            Document doc = docs.getDocument( i );
            // The weighting is the fraction of the document's span that falls inside start..end.
            // It is 1 when both bounds are null; a missing bound leaves that side of the range open.
            double weighting = calculateOverlapPart( doc, start, end, startField, endField, dateField ) ;
            sources.put( docs.getDocumentLink( i ), new Double( weighting ) );
        }
        // Invoice lines are matched to the documents through their Source link; expr is null, so
        // no further restriction is added.
        return getCostsForSources( project, projectile, docLinkVector, sources, "Source", null);
    }

    /**
     * get the correspondent documents (documents that overlapp the interval)
     * @param project
     * @param start
     * @param end
     * @param projectile
     * @return the matching documents
     */
    private static CollectionDocument getAccruedDocuments( Document project, String docType, DateTime start, DateTime end, String startField, String endField, Projectile projectile ) {

        // Project wraps the project document and is asked for its documents of docType that
        // satisfy the collected expressions.
        Project projectUtil = new Project( project );
        List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
        Application application = projectile.getApplication();
        Datastore defaultDatastore = application.getDefaultDatastore();
        DocumentTemplate docTemplate = application.getTemplate( defaultDatastore, docType );

        // Only types whose template has a CashUp field are restricted to documents with CashUp
        // true; other types are not filtered on it.
        if ( docTemplate.hasValue( "CashUp" ))  {
            QueryExpression exp = new QueryExpression( Query.exp( "CashUp", "=", new Value( true ) ) );
            queryExpressions.add( exp );
        }

        // Both callers also pass "Date" as their date field, matching the name given here.
        queryExpressions.addAll( getDateExpression( docType, start, end, startField, endField, "Date", application ) );
        return projectUtil.getActualOfType(false,false,docType,new ArrayList(),queryExpressions);

    }

    /**
     * build the date restrictions for the given document type (interval query on start/end fields,
     * falling back to the date field when start and end are empty)
     */
	private static List<QueryExpression> getDateExpression( String docType, DateTime start, DateTime end, String startField, String endField, String dateField, Application application ) {

        // With both bounds null this list stays empty, so no date restriction is added at all.
        List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();

        if ( start != null || end != null ) {
            Datastore defaultDatastore = application.getDefaultDatastore();
            DocumentTemplate docTemplate = application.getTemplate( defaultDatastore, docType );

            // Types with begin and end fields are matched by interval overlap through
            // QueryUtils.getIntervalQuery.
            if ( startField != null && endField != null ) {

                // When the template also has the date field, qe2 adds a fallback that is ORed with
                // the interval query: begin and end both empty, and the date within the present
                // bounds. Example: a Drive with empty DriveBegin and DriveEnd is found if its Date
                // lies between start and end.
                if ( docTemplate.hasValue( dateField ))  {

                    QueryExpression qe1 = QueryUtils.getIntervalQuery( start, end, startField, endField );
                    QueryExpression qe2 = new QueryExpression( Query.exp( startField, "=", new Value("") ) );
                    qe2.add(Query.exp( endField,  "=", new Value("") ) );

                    if ( start != null ) {
                        qe2.add( new QueryExpression( Query.exp( dateField, ">=", new Value(start) ) ) );
                    }

                    if ( end != null ) {
                        qe2.add( new QueryExpression( Query.exp( dateField, "<=", new Value(end) ) ) );
                    }

                    queryExpressions.add( Query.or( qe1, qe2 ) );

                } else {
                    // Without a date field there is no fallback, and only the interval query
                    // applies.
                    queryExpressions.add( QueryUtils.getIntervalQuery( start, end, startField, endField ) );
                }

            } else {

                // Types without begin and end fields are filtered on the date field alone, each
                // present bound on its own side and inclusive.
                if ( start != null ) {
                    queryExpressions.add( new QueryExpression( Query.exp( dateField, ">=", new Value(start) ) ) );
                }

                if ( end != null ) {
                    queryExpressions.add( new QueryExpression( Query.exp( dateField, "<=", new Value(end) ) ) );
                }

            }
        }
        return queryExpressions;
    }

    /**
     * calculate the sum of all creditnotes belonging to the given date
     * @param project
     * @param start
     * @param end
     * @return the sum of all creditnotes belonging to the given timeframe
     */
    private static double getCreditNotesAmount( Document project, DateTime start, DateTime end, Projectile projectile ) {

        // Credit notes are summed unweighted from their AmountNet. The range applies to the credit
        // note's own Date, not to any overlap.
        double result = 0d;
        Vector<DocumentLink> docLinkVector = new Vector<DocumentLink>();

        Project projectUtil = new Project( project );
        List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
        // The Project-type documents returned for this project, with no expressions, supply the
        // links that the credit-note query is packaged by.
        CollectionDocument docs = projectUtil.getActualOfType( false, false, "Project", new ArrayList(), queryExpressions );

        for ( int i = 0; i < docs.getDocumentCount(); i++ ) {
            docLinkVector.addElement( docs.getDocumentLink( i ) );
        }

        // The "->" expressions join each credit note to its InvoiceHeader and that header to its
        // Project. Only INCLUDED notes on BILLED invoices count.
        Query query = Query.create( false, "CreditNote" );
        query.add( Query.exp( "CreditNoteStatus", "=", new Value( CreditNoteStatus.INCLUDED.getName() ) ) );
        query.add( Query.exp( "CreditNote.Invoice", "->", "InvoiceHeader" ) );
        query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        query.add( Query.exp( "InvoiceHeader.Project", "->", "Project" ) );

        // Both date bounds are inclusive, and each is applied only when present.
        if ( start != null ) {
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        }

        if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        CollectionDocument creditNotes = projectile.bulkLoad( query, projectile.getQueryPackages( "Project", "=", docLinkVector ) );

        for ( Document creditNote : creditNotes ) {
            result += creditNote.doubleValue( "AmountNet" );
        }

        return result;

    }

    /**
     * Loads lines of BILLED foreign invoices whose InvoiceDate falls in the range, with access
     * control off. The project enters only later, in getCostsForSources, through
     * InvoiceHeader.Project.
     */
    private static double getForeignInvoiceCost( Document project, DateTime start, DateTime end, Projectile projectile ) {

        //get all affected invoicelines
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ForeignInvoiceLine" );
        query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

        if ( start != null ) {
            query.add( new QueryExpression( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( start ) ) ) );
        }
        if ( end != null ) {
            query.add( new QueryExpression( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) ) );
        }

        CollectionDocument invoiceLines = projectile.getApplication().performQuery( query );

        Vector<DocumentLink> docLinkVector1 = new Vector<DocumentLink>();
        // sources1 stays empty, so every matching invoice line gets weighting 1.0 and foreign
        // invoices count in full, by invoice date.
        HashMap<DocumentLink, Double> sources1 = new HashMap<DocumentLink, Double>();

        for ( int i = 0; i < invoiceLines.getDocumentCount(); i++ ) {
            docLinkVector1.addElement( invoiceLines.getDocumentLink( i ) );
        }

        return getCostsForSources( project, projectile, docLinkVector1, sources1, "Source", null );

    }

    /**
     * Loads billed invoice lines of this project, with access control off, in packages built from
     * reciptsVector on the documentLinkName field. Each line adds its AmountExternal times the
     * weighting stored for its link. Lines with a null AmountExternal are skipped, and a link
     * without an entry weighs 1.0. Example: a line of 200 whose drive has weighting 0.25 adds 50.
     */
    private static double getCostsForSources( Document project, Projectile projectile, Vector reciptsVector, Map sources, String documentLinkName, QueryExpression expr ) {
        double res = 0;

        Query q = new Query();
        q.setType( "InvoiceLine" );
        q.setAccessControl( false );
        q.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
        q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        // Only lines whose invoice header links exactly this project document are counted.
        q.add( Query.exp( "InvoiceHeader.Project", "=", new Value( project.createDocumentLink() ) ) );
        if ( expr != null )  {
            q.add( expr );
        }

        CollectionDocument invoicelines =
                projectile.bulkLoad( q, projectile.getQueryPackages( documentLinkName, "=", reciptsVector ) );

        for ( Document lineDoc: invoicelines ) {
            if ( !lineDoc.getValue("AmountExternal").isNull( )) {
                double weighting = 1.0;
                DocumentLink sourceLink = lineDoc.documentLinkValue( documentLinkName );
                if ( sourceLink != null && sources.get( sourceLink ) != null ) {
                    weighting = ( (Double)sources.get( sourceLink ) ).doubleValue();
                }
                res += lineDoc.doubleValue( "AmountExternal" ) * weighting;
            }
        }
        return res;
    }

    /**
     * Reads begin and end from the given fields. If neither is set, both fall back to dateField,
     * so a single-date document becomes a span from that date to itself.
     */
    private static double calculateOverlapPart( Document document, DateTime start, DateTime end, String startField, String endField, String dateField ) {
        double res = 0d;

        DateTime invoiceBegin = null;
        DateTime invoiceEnd = null;

        if ( document.hasValue( startField ) ) {
            invoiceBegin = document.dateValue( startField );
        }

        if ( document.hasValue( endField ) ) {
            invoiceEnd = document.dateValue( endField );
        }

        if ( invoiceBegin == null && invoiceEnd == null ) {
            invoiceBegin = document.dateValue( dateField );
            invoiceEnd = document.dateValue( dateField );
        }

        // An open range on one side extends to the document's own begin or end on that side.
        if ( start != null || end != null ) {
            DateTime rangeStart = start != null ? start : invoiceBegin;
            DateTime rangeEnd = end != null ? end : invoiceEnd;
            res = Turnover.calculateOverlapPart( rangeStart, rangeEnd, invoiceBegin, invoiceEnd );
        } else {
            // With no bounds at all, the whole document counts.
            res = 1;
        }

        return res;

    }

    /**
     * get the Invoiceheader entries for not-automatically creates dates
     * @param project
     * @param start
     * @param end
     * @param projectile
     * @return the total value!
     */
    private static double getBilledAmmountForManuallyInvoicePositions( Document project, DateTime start, DateTime end, Projectile projectile ) {

        // Finds this project's invoice headers, restricted to CashUp true where the template has
        // that field. They must either overlap the range with DateBegin to DateEnd or, with both
        // empty, have an InvoiceDate inside it. Each header is weighted by its overlap.
        Project projectUtil = new Project( project );
        List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
        Application application = projectile.getApplication();
        Datastore defaultDatastore = application.getDefaultDatastore();
        DocumentTemplate docTemplate = application.getTemplate( defaultDatastore, "InvoiceHeader" );

        if ( docTemplate.hasValue( "CashUp" )) {
            QueryExpression exp = new QueryExpression( Query.exp( "CashUp", "=", new Value( true ) ) );
            queryExpressions.add( exp );
        }

        queryExpressions.addAll( getDateExpression( "InvoiceHeader", start, end, "DateBegin", "DateEnd", "InvoiceDate", application  ) );
        CollectionDocument iDocs = projectUtil.getActualOfType(false,false,"InvoiceHeader",new ArrayList(),queryExpressions);
        Vector<DocumentLink> docLinkVector = new Vector<DocumentLink>();
        HashMap<DocumentLink,Double> sources = new HashMap<DocumentLink,Double>();
        // Weightings are keyed by header link; the summing loop looks them up through each line's
        // Invoice field, not Source.
        for ( int i = 0; i < iDocs.getDocumentCount(); i++ ) {
            docLinkVector.addElement( iDocs.getDocumentLink( i ) );
            Document doc = iDocs.getDocument( i );
            double weighting = calculateOverlapPart( doc, start, end, "DateBegin", "DateEnd", "InvoiceDate" ) ;
            sources.put( iDocs.getDocumentLink( i ), new Double( weighting ) );
        }

        Query query = new Query();
        query.setAccessControl( false );
        //get all affected invoicelines
        query.setDocumentType( "InvoiceLine" );
        query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
        query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

        // Only invoice lines with an empty Source link are summed here, so lines whose source is another
        // document are counted by the other getters and not twice.
        query.add( Query.exp( "Source", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );

        // Lines are loaded in packages keyed on their Invoice link, so only lines of the headers
        // found above are read.
        CollectionDocument invoiceLines =
                projectile.bulkLoad( query, projectile.getQueryPackages( "Invoice", "=", docLinkVector ) );

        double res = 0;
        for ( Document lineDoc: invoiceLines ) {
            if ( !lineDoc.getValue( "AmountExternal" ).isNull() ) {
                double weighting = 1.0;
                // Example: a line of 300 on a header weighted 0.5 adds 150; a line whose header
                // has no entry counts fully.
                DocumentLink sourceLink = lineDoc.documentLinkValue( "Invoice" );
                if ( sourceLink != null && sources.get( sourceLink ) != null ) {
                    weighting = sources.get( sourceLink ).doubleValue();
                }
                res += lineDoc.doubleValue( "AmountExternal" ) * weighting;
            }
        }
        return res;
    }

}
