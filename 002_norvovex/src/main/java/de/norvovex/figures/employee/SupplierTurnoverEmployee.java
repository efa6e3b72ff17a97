/*
 * Computes an employee figure from the external amounts of invoice lines that were created from
 * foreign invoice lines booked to this employee. A first query collects links to the employee's
 * ForeignInvoiceLine documents whose ForeignInvoice is not cancelled. A bulk load then fetches the
 * InvoiceLine documents whose Source is one of those links, keeping only non-cancelled invoice
 * headers inside the optional date range, and sums their AmountExternal. For accumulated
 * parameters the previous period's figure is requested from the figures manager and added. Any
 * exception is logged and turned into an error result.
 */
package de.norvovex.figures.employee;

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

public class SupplierTurnoverEmployee extends AbstractEmployeeFigure
{

    public final static FigureType TYPE = ProjectileFigureType.SUPPLIER_TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    /**
     * Key under which the figures manager knows this figure; the accumulation step rebuilds an
     * equal id to request the previous period's value of this same figure.
     */
    public final static FigureId ID = new SimpleFigureId(
        TYPE,
        SOURCE,
        "Employee"
    );


    public Result create(
        String clientId,
        FigureParam figureParam,
        FiguresManager figuresManager,
        FigureAgeDefinition maxAge
    ) {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        try {
            // Both bounds stay null for a total figure, so the invoice query gets no date
            // condition. A non-total parameter with only one date gives a range that is open on
            // the other side.
            DateTime start = null;
            DateTime end = null;
            if ( ! figureParam.isTotal() ) {
                if ( figureParam.getDate1() != null )
                    start = new DateTime( figureParam.getDate1() );
                if ( figureParam.getDate2() != null )
                    end = new DateTime( figureParam.getDate2() );
            }

            double forInvoiceAmount = 0;

            Query query = new Query();
            // The foreign-line lookup runs with access control switched off; the second query
            // below does not make this call.
            query.setAccessControl( false );
            query.setDocumentType( "ForeignInvoiceLine" );
            // The "->" expression joins each line to its ForeignInvoice, so the next condition can
            // test that invoice's status.
            query.add( Query.exp(
                "ForeignInvoiceLine.Invoice",
                    "->",
                    "ForeignInvoice"
            ) );
            query.add( Query.exp(
                "ForeignInvoice.InvoiceStatus",
                    "!=", new Value( InvoiceStatus.CANCELLED.toString() )
            ) );
            // Restricts the lines to those whose Employee link points at the document this figure
            // is computed for.
            query.add( Query.exp(
                "ForeignInvoiceLine.Employee",
                    "=",
                    new Value( document.createDocumentLink() )
            ) );
            CollectionDocument forInvoiceLines = application.performQuery( query );
            // Only links are kept; they become the value list that the Source condition of the
            // bulk load matches against.
            Vector<DocumentLink> lineLinks = new Vector<DocumentLink>();
            for ( int i=0; i<forInvoiceLines.getDocumentCount(); i++ ) {
                Document line = forInvoiceLines.getDocument( i );
                lineLinks.add( line.createDocumentLink() );
            }

            query = new Query();
            query.setDocumentType( "InvoiceLine" );
            query.add( Query.exp(
                "InvoiceLine.Invoice",
                    "->",
                    "InvoiceHeader"
            ) );
            query.add( Query.exp(
                "InvoiceHeader.InvoiceStatus",
                    "!=", new Value( InvoiceStatus.CANCELLED.toString() )
            ) );
            // Both date bounds are inclusive and test the invoice header's date, not the foreign
            // invoice's date.
            if ( start != null )
                query.add( Query.exp(
                    "InvoiceHeader.InvoiceDate",
                    ">=",
                    new Value( start )
                ) );
            if ( end != null )
                query.add( Query.exp(
                    "InvoiceHeader.InvoiceDate",
                    "<=",
                    new Value( end )
                ) );
            // Lines are matched to the collected foreign lines through their Source field. The
            // link list is handed to getQueryPackages together with that field and operator, and
            // bulkLoad runs the header query with those packages.
            CollectionDocument invoiceLines = projectile.bulkLoad( query, projectile.getQueryPackages(
                "Source", "=", lineLinks
            ) );
            for ( int i=0; i<invoiceLines.getDocumentCount(); i++ ) {
                Document line = invoiceLines.getDocument( i );
                // Amounts are summed as doubles; for example, lines of 100.0 and 250.5 give 350.5.
                forInvoiceAmount += line.doubleValue( "AmountExternal" );
            }

            BasicResult result = new BasicResult(
                resultId,
                new SimpleDatedValue(
                    new Value( forInvoiceAmount ),
                    new Date()
                )
            );
            // The previous period's figure is only added while this period's first date lies after
            // the fixed date 1.1.2000. This limits how far back the chain of previous periods
            // reaches.
            if ( figureParam.isAccumulated() ) {
                Date firstInvoice = new DateTime( "1.1.2000", true ).getTime();
                if ( firstInvoice != null && firstInvoice.before( figureParam.getDate1() ) ) {
                    FigureParam previousPeriod = BasicParam.previousPeriod(
                        figureParam
                    );
                    // The previous period is resolved through the manager with the same client,
                    // figure id and maximum age, so this figure's own definition answers it.
                    Result previousResult = figuresManager.getFigure(
                        clientId,
                        new SimpleFigureId(
                            TYPE,
                            SOURCE,
                            "Employee"
                        ),
                        previousPeriod,
                        maxAge,
                        true
                    );
                    result.add( previousResult );
                }
            }
            return result;
        }
        catch ( DatastoreException ex ) {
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


    @Override
    public Result createInitialTotal(
        DocumentId documentId,
        Document document
    ) {
        // An employee's starting total for this figure is zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
