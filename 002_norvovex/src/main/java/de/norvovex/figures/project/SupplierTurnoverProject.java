/*
 * Computes the supplier turnover of one project document. It finds the non-cancelled foreign
 * invoice lines booked on the project, loads the non-cancelled outgoing invoice lines tied to them
 * through their Source field, and sums the AmountExternal of those lines. The period from the
 * parameter only bounds the outgoing invoice date. For an accumulated parameter, the same figure
 * is requested again for the previous period and added on. Any exception is logged and turned into
 * an error result instead of propagating.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

public class SupplierTurnoverProject extends AbstractProjectFigure {


    /**
     * TYPE, SOURCE and the "Project" key make up ID, the same key create uses when it asks the
     * figures manager for an earlier period.
     */
    public final static FigureType TYPE = ProjectileFigureType.SUPPLIER_TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document document = figureParam.getDocument();
        Application application = document.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        try {
            DateTime start = null;
            DateTime end = null;

            // A total figure ignores both dates. Otherwise either date may be missing, which
            // leaves that side of the range open; with only date1 set, every invoice on or after
            // it counts.
            if ( !figureParam.isTotal() ) {
                if ( figureParam.getDate1() != null ) {
                    start = new DateTime( figureParam.getDate1() );
                }
                if ( figureParam.getDate2() != null ) {
                    end = new DateTime( figureParam.getDate2() );
                }
            }

            double forInvoiceAmount = 0;

            Query query = new Query();
            // Access control is switched off only for this foreign invoice query; the InvoiceLine
            // query below keeps its default.
            query.setAccessControl( false );
            query.setDocumentType( "ForeignInvoiceLine" );
            query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
            query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "!=", new Value( InvoiceStatus.CANCELLED.toString() ) ) );
            // Lines are matched by a link to this project document alone, so lines booked on
            // subprojects are not picked up here.
            query.add( Query.exp( "ForeignInvoiceLine.Project", "=", new Value( document.createDocumentLink() ) ) );
            CollectionDocument forInvoiceLines = application.performQuery( query );
            // Links are kept instead of the line documents because they become the values of the
            // Source condition in the second load.
            Vector<DocumentLink> lineLinks = new Vector<DocumentLink>();

            for ( int i = 0; i < forInvoiceLines.getDocumentCount(); i++ ) {
                Document line = forInvoiceLines.getDocument( i );
                lineLinks.add( line.createDocumentLink() );
            }

            query = new Query();
            query.setDocumentType( "InvoiceLine" );
            query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
            // Only this query carries the date bounds. A foreign line from before the period still
            // counts when its outgoing invoice date falls inside the period.
            query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "!=", new Value( InvoiceStatus.CANCELLED.toString() ) ) );

            if ( start != null ) {
                query.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( start ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( end ) ) );
            }

            // bulkLoad runs the InvoiceLine query together with the packages built from Source =
            // the collected links. This restricts the loaded lines to those sourced from this
            // project's foreign invoice lines.
            CollectionDocument invoiceLines = projectile
                    .bulkLoad( query, projectile.getQueryPackages( "Source", "=", lineLinks ) );

            // Example: two loaded lines with AmountExternal 120.0 and 80.5 give forInvoiceAmount
            // 200.5; if no lines are loaded, the amount stays 0.
            for ( int i = 0; i < invoiceLines.getDocumentCount(); i++ ) {
                Document line = invoiceLines.getDocument( i );
                forInvoiceAmount += line.doubleValue( "AmountExternal" );
            }

            BasicResult result = new BasicResult( resultId,
                    new SimpleDatedValue( new Value( forInvoiceAmount ), new Date() ) );

            if ( figureParam.isAccumulated() ) {
                // get previous result:
                Date firstInvoice = new DateTime( "1.1.2000", true ).getTime();
                if ( firstInvoice != null && firstInvoice.before( figureParam.getDate1() ) ) {
                    FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
                    // Asking for this same figure on the previous period repeats the whole
                    // computation there. That run adds its own predecessor in turn, so the sum
                    // reaches back to the bound.
                    Result previousResult =
                            figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge,
                                    true );
                    result.add( previousResult );
                }
            }
            return result;
        }
        catch ( DatastoreException ex ) {
            // Datastore and all other failures are logged and answered with an error-typed result
            // without a value.
            application.log( ex );
            return new BasicResult( resultId, null, ResultType.Error );
        }
        catch ( Exception ex ) {
            application.log( ex );
            return new BasicResult( resultId, null, ResultType.Error );
        }
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    /**
     * Any accumulation starts from a constant zero, whatever the document.
     */
    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
