/*
 * Sums the external amounts of billed foreign invoice lines booked on a project, optionally within
 * an invoice date range, and when accumulated adds the previous period's figure. create builds a
 * datastore query over ForeignInvoiceLine joined to its ForeignInvoice, runs it through the
 * application and adds up AmountExternal of each returned line. For accumulated params the manager
 * is then asked for the same figure with BasicParam.previousPeriod. Any exception is logged and
 * turned into an error result without a value.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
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
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class IncomingInvoiceIncludedProject
        extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.INCOMING_INVOICE;
    public final static FigureSource SOURCE = ProjectileFigureSource.INCLUDED;

    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



    @Override
    public Result create(
            String clientId, FigureParam param,
            FiguresManager manager, FigureAgeDefinition maxAge ) {

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        Document subject = param.getDocument();
        Application application = subject.getApplication();

        try {
            // A total param leaves both dates null, so the query gets no date condition; otherwise
            // only the dates the param carries become conditions.
            DateTime date1 = null;
            DateTime date2 = null;
            if( !param.isTotal() ) {
                if( param.getDate1() != null )
                    date1 = new DateTime( param.getDate1() );
                if( param.getDate2() != null )
                    date2 = new DateTime( param.getDate2() );
            }

            double amount = 0;


            // process query
            Query query = new Query();
            // Access control is switched off for this query; clientId takes no part in selecting
            // the lines.
            query.setAccessControl( false );
            query.setDocumentType( "ForeignInvoiceLine" );

            // The "->" expression joins each line to its invoice, which the status and date
            // conditions below rely on.
            query.add( Query.exp(
                    "ForeignInvoiceLine.Invoice", "->",  "ForeignInvoice" ) );
            // Only lines on invoices with BILLED status count; lines of invoices in any other
            // status are left out whatever their amount.
            query.add( Query.exp( "ForeignInvoice.InvoiceStatus",
                    "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            // Lines must link to the param's document itself, so lines booked on other projects,
            // subprojects included, are not matched.
            query.add( Query.exp( "ForeignInvoiceLine.Project",
                    "=", new Value( subject.createDocumentLink() ) ) );


            // Both bounds are inclusive; e.g. date1 on the first and date2 on the last day of a
            // month select invoices dated in that month.
            if( date1 != null )
                query.add( Query.exp(
                        "ForeignInvoice.InvoiceDate", ">=", new Value( date1 ) ) );
            if( date2 != null )
                query.add( Query.exp(
                        "ForeignInvoice.InvoiceDate", "<=", new Value( date2 ) ) );


            CollectionDocument forInvoiceLines =
                    application.performQuery( query );
            // Example: two matching lines with AmountExternal 100 and 250 give an amount of 350;
            // no matches give 0.
            for( int i = 0;
                    i<forInvoiceLines.getDocumentCount(); ++i ) {
                Document orderLine = forInvoiceLines.getDocument( i );
                amount += orderLine.doubleValue( "AmountExternal" );
            }

            BasicResult basicResult = new BasicResult( resultId,
                    new SimpleDatedValue( new Value( amount ), new Date() ) );

            if( param.isAccumulated() ) {
                // add all results of previous periods

                // fixed earliest invoice date
                Date firstInvoice = new DateTime( "1.1.2000", true ).getTime();
                // An earlier period is added only while date1 is after the fixed earliest date, so
                // accumulation does not reach back beyond it.
                if( firstInvoice!=null &&
                        firstInvoice.before( param.getDate1() ) ) {

                    // The previous period's figure is fetched under this same id and added to this
                    // period's amount.
                    FigureParam param2 = BasicParam.previousPeriod( param );
                    Result result2 = manager.getFigure( clientId,
                            new SimpleFigureId( TYPE, SOURCE, "Project" ),
                            param2, maxAge, true );
                    basicResult.add( result2 );

                }

            }

            return basicResult;

        } catch( Exception x ) {
            // Any exception from the query or the lookup is logged, and the caller gets an Error
            // result with a null value instead of a partial sum.
            application.log( x );

            return new BasicResult( resultId, null, ResultType.Error );
        }
    }



    /**
     * The starting total is a zero value under ID, independent of the arguments.
     */
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }



    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
