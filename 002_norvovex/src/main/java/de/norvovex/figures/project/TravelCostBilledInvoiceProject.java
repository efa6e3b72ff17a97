/*
 * Sums the external amount of billed invoice lines whose linked source document is a Travel, Drive
 * or Receipt, for a project and an optional invoice-date window. Non-flat requests collect billed
 * invoices through Project.getActualOfType. Flat requests instead run a direct query for
 * InvoiceHeader documents linked to the project itself. For each invoice, every line's source
 * document is loaded and its type checked, and the line's AmountExternal is added when present.
 * For accumulated requests, the previous period's figure is added through the manager while
 * tracking start lies before the period start, which chains back period by period.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The total does not contain travel costs of invoices if the linked source is none
 * of the types "Travel", "Drive" or "Receipt".
 * 
 */
public class TravelCostBilledInvoiceProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.TRAVEL_COST_INVOICE;
    public final static FigureSource SOURCE = ProjectileFigureSource.BILLED;
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document document = param.getDocument();

        // The result ID is taken from the incoming param, so the previous-period result added
        // later is merged under this period's ID.
        ResultId resultId = new SimpleResultId(ID, param.getId());
        Application application = document.getApplication();

        // Running sum over all qualifying lines; it stays 0 when no invoice or line matches.
        double amount = 0;

        DateTime start = null;
        DateTime end = null;

        // Total requests keep start and end null, so no date bounds are added and invoices of any
        // date count; a single missing date leaves only that side open.
        if ( ! param.isTotal() ) {
            if ( param.getDate1() != null ) start = new DateTime( param.getDate1() );
            if ( param.getDate2() != null ) end =  new DateTime( param.getDate2() );
        }
        boolean deep = ! param.isFlat();
        // This empty collection is replaced in both branches below.
        CollectionDocument billedInvoices = new CollectionDocument( application );

        if ( deep ) {

            Project projectUtil = new Project( document );
            List<QueryExpression> queryExpressions = new ArrayList<>();

            QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte)0, new Value( InvoiceStatus.BILLED.toString() ) );
            queryExpressions.add( exp );

            // Both date bounds are inclusive, so invoices dated exactly on the first or last day
            // of the window count.
            if( start != null ) queryExpressions.add(Query.exp( "InvoiceDate", ">=", new Value( start ) ) );

            if( end != null ) queryExpressions.add(Query.exp( "InvoiceDate", "<=", new Value( end ) ) );

            // The first argument is true here and the query adds the billed status and date
            // bounds, so invoices of subprojects are gathered in one call rather than through
            // further figure requests.
            billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader",
                    new ArrayList<>(), queryExpressions );

        } else {

            com.cyteto.v20.datastore.Query q = new com.cyteto.v20.datastore.Query();
            q.setAccessControl( false );
            q.setDocumentType( "InvoiceHeader" );
            q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            if( start != null ) q.add( Query.exp( "InvoiceDate",">=", new Value( start ) ) );
            if( end != null ) q.add( Query.exp( "InvoiceDate","<=", new Value( end ) ) );
            // Matches only invoices whose Project field links to this document, so on the flat
            // path subproject invoices are not counted.
            q.add( Query.exp( "Project","=", new Value( document.createDocumentLink() ) ) );
            billedInvoices = application.performQuery( q );

        }

        for ( Iterator it = billedInvoices.iterator(); it.hasNext(); ) {

            Document invoice = (Document) it.next();
            InvoiceHeader invUtil = new InvoiceHeader( invoice );
            CollectionDocument lines = invUtil.getLines();

            for ( int l = 0; l < lines.getDocumentCount(); l++ ) {

                Document line = lines.getDocument( l );

                // Lines without a source, or with a null one, are skipped whatever their amount.
                if ( line.hasValue( "Source" ) && ! line.getValue( "Source" ).isNull() ) {
                    DocumentLink sourceLink = line.documentLinkValue( "Source" );
                    try {
                        // If loading the source fails with an access or datastore error, the error
                        // is logged and only that line is skipped; the loop goes on with the next
                        // line.
                        Document source = application.getDocument( sourceLink );
                        String sourceType = source.getType();
                        // The type check ignores case, so "travel" or "RECEIPT" also count.
                        if( sourceType.equalsIgnoreCase( "Travel" )
                                || sourceType.equalsIgnoreCase( "Drive" )
                                || sourceType.equalsIgnoreCase( "Receipt" ) ) {

                            // A missing or null AmountExternal adds nothing. For example, lines of
                            // 120.0 from a Travel and 35.5 from a Receipt, plus 50.0 from another
                            // source type, give 155.5.
                            if (line.hasValue("AmountExternal") && !line.getValue("AmountExternal").isNull()) {
                                amount += line.doubleValue("AmountExternal");
                            }

                        }
                    } catch ( AccessException ex ) {
                        application.log(ex);
                    } catch ( DatastoreException ex ) {
                        application.log(ex);
                    }

                }

            }
        }

        BasicResult result = new BasicResult(resultId,
                new SimpleDatedValue(new Value(amount), new Date()));

        // When accumulated, the value becomes this period's amount plus every earlier period's,
        // reached one previous period at a time.
        if ( param.isAccumulated() ) {
            Date trackingStart = null;

            // The tracking start is read from the project START figure of the TRACKED source,
            // using the same param.
            Result jobStartResult = figuresManager.getFigure( clientId,
                    new SimpleFigureId(ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Project"),
                    param, maxAge, true);

            if (!jobStartResult.getValue().getValue().isNull()) {
                trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
            }

            // A null tracking start, or one not before this period's start, ends the chain. For
            // example, if tracking began inside the period two steps back, this request adds the
            // previous one, which adds the one before it, which stops, so three periods are
            // summed.
            if (trackingStart != null && trackingStart.before(param.getDate1())) {
                FigureParam previousPeriod = BasicParam.previousPeriod(param);
                Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId(TYPE, SOURCE, "Project"),
                        previousPeriod, maxAge, true );
                result.add(previousResult);
            }
        }

        return result;

    }



    @Override
    public FigureId getFigureId() {
        return ID;
    }



    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // The initial total is zero whatever the document holds.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
