/*
 * Computes a project's planned outgoing payments from three sources. The first is lines of foreign
 * invoices reached through payments with a non-zero Difference that are dated in range. The second
 * is this project's own foreign invoice lines whose invoices are not settled within the range. The
 * third is included order lines that no invoice line covers. create calls calculateAmount for this
 * project, adds each subproject's figure from the FiguresManager for deep requests, and adds this
 * project's own previous period for accumulated ones. The three passes share link sets that keep
 * an invoice or order line from being counted by more than one pass.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel2.constants.ForeignInvoiceStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OutgoingPaymentPlannedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.OUTGOING_PAYMENT;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create(
        String                 clientId,
        FigureParam     figureParam,
        FiguresManager  figuresManager,
        FigureAgeDefinition maxAge
    ) {

        Document document = figureParam.getDocument();

        final ResultId resultId = new SimpleResultId( ID, figureParam.getId() );


        BasicResult result  = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0d ), new Date() ) );

        DateTime date1 = null;
        DateTime date2 = null;

        boolean deep = !figureParam.isFlat();

        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null) date1 = new DateTime( figureParam.getDate1() );
            if ( figureParam.getDate2() != null) date2 = new DateTime( figureParam.getDate2() );
        }


        // date1 and date2 stay null for total requests, and amounts are taken from the
        // AmountInternal fields.
        double amount = calculateAmount( document, date1, date2, true );

        result  = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );

        // The cast back to ProjectDocument below expects each subproject to be one.
        Project project = new ProjectDocument( document );

        if ( deep ) {

            EntityList<Project> subprojects = project.getSubprojects();

            for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {

                Project subproject = subprojects.get( subIndex );

                // Each subproject gets its own parameter and is resolved under the same figure id,
                // so nested subprojects are reached through this same logic.
                FigureParam projectParam = figureParam.forDocument( ((ProjectDocument) subproject).getDocument() );

                Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

                result.add( projectResult );

            }

        }


        if ( figureParam.isAccumulated() ) {


            // Accumulation stops once date1 is no longer after the project's planning begin date;
            // a project without one never adds earlier periods.
            DateTime beginDate = document.dateValue( "ProjectBeginDatePlanning" );

            if ( ( beginDate != null ) && beginDate.getTime().before( figureParam.getDate1() ) ) {

                FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
                // Subprojects bring their earlier periods in their own accumulated results, so only
                // this project's own earlier periods are added here.
                previousPeriod.setFlat( true );

                Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );

                result.add( previousResult );

            }

        }

        return result;

    }

    /**
     * Sums the project's outgoing amount for the inclusive range date1..date2 in three passes.
     * internal selects AmountInternal over AmountExternal in each pass, and the method returns 0.0
     * when nothing matches.
     */
    private double calculateAmount( Document project, DateTime date1, DateTime date2, boolean internal ) {
        double amount = 0.0d;

        Application application = project.getApplication();

        // projectValue is compared with each line's Project in the first pass and used as the
        // query condition in the later passes.
        Value projectValue = new Value( project );

        // This query is not limited to the project: payments are scanned regardless of project,
        // and the project match happens per invoice line below.
        Query query = Query.create( false, "ForeignPayment" );

        // add constraint, that the ForeignPayment not has difference zero
        query.add( Query.exp( "Difference", "!=", new Value( 0 ) ) );


        // add constraint, join to invoice
        query.add( Query.exp( "ForeignPayment.Invoice", "->", "ForeignInvoice" ) );

        // add constraint, that the ForeignInvoice is not cancelled
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "!=", new Value( ForeignInvoiceStatus.CANCELLED.getName() ) ) );


        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Invoice" ) );


        // perform query
        CollectionDocument queryResult = application.perform( query );


        // Each invoice with lines that is reached through a payment is recorded here, whatever its
        // date, so the second pass skips its lines entirely.
        Set<DocumentLink> fpForeignInvoices = new HashSet<DocumentLink>();

        // Invoices whose project lines have already been summed in this pass.
        Set<DocumentLink> fpSummedInvoices = new HashSet<DocumentLink>();


        Iterator<Document> iterator = queryResult.iterator();


        double sum = 0.0d;


        while ( iterator.hasNext() ) {


            Document document = iterator.next();


            // follow link leniently; missing or inaccessible invoices are skipped
            Document foreignInvoice = null;

            // A missing invoice is logged and an inaccessible one ignored; both leave
            // foreignInvoice null, so the payment is skipped.
            try {

                foreignInvoice = document.followLink( "Invoice", false );

            } catch ( DataNotFoundException dnfe ) {

                application.log( dnfe );

            } catch ( AccessException ae ) {

            }


            // Invoices without lines are neither recorded nor summed.
            if ( ( foreignInvoice != null ) && ( ! foreignInvoice.getValue( "ForeignInvoiceLines" ).isNull() ) ) {


                fpForeignInvoices.add( foreignInvoice.createDocumentLink() );


                DateTime date = document.dateValue( "Date" );


                // Inclusive range check on the payment's Date: compareTo above -1 means on or
                // after date1, and below 1 means on or before date2. fpSummedInvoices.add returns
                // false for an invoice already seen. Two in-range payments on 5 and 20 May against
                // one invoice both pass the date test, but only the first sums its lines.
                if ( ( date != null ) && ( date.compareTo( date1 ) > -1 ) && ( date.compareTo( date2 ) < 1 ) && fpSummedInvoices.add( foreignInvoice.createDocumentLink() ) ) {


                    for ( Value value : foreignInvoice.collectionValue( "ForeignInvoiceLines" ) ) {


                            try {

                                    DocumentLink link = value.documentLinkValue();

                                    // Each line is loaded to read its Project; a line that cannot
                                    // be found is logged and skipped without ending the loop.
                                    Document foreignInvoiceLine = application.load( link );


                                    Value fileProject = foreignInvoiceLine.getValue( "Project" );

                                    // Only lines for this project count, so an invoice split
                                    // across projects contributes only this project's share.
                                    if ( J.equal( fileProject, projectValue ) ) {


                                            if ( internal ) {

                                                    sum += foreignInvoiceLine.doubleValue( "AmountInternal" );

                                            } else {

                                                    sum += foreignInvoiceLine.doubleValue( "AmountExternal" );

                                            }


                                    }


                            } catch ( DataNotFoundException dnfe ) {

                                    application.log( dnfe );

                            }


                    }


                }


            }


        }


        // sum holds the first pass's total.
        amount = amount + sum;


        // Second pass: this project's foreign invoice lines on non-cancelled invoices. Each is
        // counted unless the first pass already handled its invoice or the invoice is fully paid
        // within the range.
        query = Query.create( false, "ForeignInvoiceLine" );

        // add constraint, only the relevant lines
        query.add( Query.exp( "Project", "=", projectValue ) );

        // add constraint, join to ForeignInvoice
        query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );

        // add constraint, that the ForeignInvoice is not cancelled
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "!=", new Value( ForeignInvoiceStatus.CANCELLED.getName() ) ) );


        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "AmountInternal" ) );
        query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "AmountExternal" ) );
        query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Invoice" ) );
        query.setSpecialProperty( "SQL_FieldRequired_4", new Value( "OrderLine" ) );


        // perform query
        queryResult = application.perform( query );


        // Order lines referenced by this project's invoice lines are recorded before the date and
        // payment checks, so the third pass skips them even when their invoice falls outside the
        // range.
        Set<DocumentLink> filOrderLines = new HashSet<DocumentLink>();


        iterator = queryResult.iterator();


        while ( iterator.hasNext() ) {


            Document document = iterator.next();


            double filAmount;

            if ( internal ) {

                filAmount = document.doubleValue( "AmountInternal" );

            } else {

                filAmount = document.doubleValue( "AmountExternal" );

            }


            // follow link leniently; missing or inaccessible invoices are skipped
            Document foreignInvoice = null;

            try {

                foreignInvoice = document.followLink( "Invoice", false );

            } catch ( DataNotFoundException dnfe ) {

                application.log( dnfe );

            } catch ( AccessException ae ) {

            }


            // Lines whose invoice cannot be loaded are dropped before their order line is
            // recorded, so that order line may still be counted in the third pass.
            if ( foreignInvoice == null ) {

                continue;

            }


            Value orderLineValue = document.getValue( "OrderLine" );

            if ( ! orderLineValue.isNull() ) {

                DocumentLink documentLinkValue = document.documentLinkValue( "OrderLine" );
                filOrderLines.add( documentLinkValue );

            }


            // The range test here uses the invoice's PaymentDate, not the line or payment dates;
            // an invoice without one is skipped.
            DateTime date = foreignInvoice.dateValue( "PaymentDate" );


            if ( ( date != null ) && ( date.compareTo( date1 ) > -1 ) && ( date.compareTo( date2 ) < 1 ) ) {
            } else {

                continue;

            }


            // Invoices already seen through a payment in the first pass are not counted again
            // here.
            if ( fpForeignInvoices.contains( foreignInvoice.createDocumentLink() ) ) {

                continue;

            }


            // An invoice with no payments counts in full as still outgoing.
            if ( foreignInvoice.getValue( "ForeignPayments" ).isNull() ) {

                amount = amount + filAmount;

                continue;

            }


            double foreignInvoiceAmount = foreignInvoice.doubleValue( "InvoiceAmount" );

            double foreignPaymentsSum = 0.0d;
            boolean inTimeFrame = true;


            // Receipts of each payment are summed even when the payment is dated outside the
            // range; a payment with no date never clears inTimeFrame.
            for ( Value value : foreignInvoice.collectionValue( "ForeignPayments" ) ) {


                    try {

                            DocumentLink link = value.documentLinkValue();

                            Document foreignPayment = application.load( link );

                            DateTime paymentDate = foreignPayment.dateValue( "Date" );

                            double foreignPayment_value = foreignPayment.doubleValue( "Receipt" );
                            foreignPaymentsSum += foreignPayment_value;

                            // Payments dated outside the range mark the invoice as not in the time
                            // frame.
                            if ( ( paymentDate != null ) && ( ( paymentDate.compare( date1 ) == -1 ) || ( paymentDate.compare( date2 ) == 1 ) ) ) {

                                    inTimeFrame = false;

                            }


                    } catch ( DataNotFoundException dnfe ) {

                            application.log( dnfe );

                    }


            }


            if ( inTimeFrame ) {

                    // Only an invoice paid in full within the range, with receipts matching
                    // InvoiceAmount to within 0.01, is left out. An amount of 100.00 with receipts
                    // of 60.00 and 40.00 is skipped, while a single receipt of 60.00 adds the line
                    // amount.
                    if ( MathUtils.equal( foreignPaymentsSum, foreignInvoiceAmount, 0.01d ) ) {
                    } else {

                            amount = amount + filAmount;

                    }


            } else {


                    // A payment outside the range means the invoice counts as not settled in this
                    // period, so the line is added whatever the sums are.
                    amount = amount + filAmount;


            }


        }


        // The third pass runs only where the application has an OrderLine template.
        if ( application.getTemplate( "OrderLine" ) != null ) {

            // collect order value
            query = Query.create( false, "OrderLine" );

            // add constraint, only the relevant lines
            query.add( Query.exp( "Project", "=", projectValue ) );

            // add constraint, join to OrderHeader
            query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );

            // add constraint, only included orders
            query.add( Query.exp( "OrderHeader.OrderStatus", "=", new Value( OrderStatus.INCLUDED.getName() ) ) );


            // Order bounds use OrderHeader.PaymentDate and are applied only when set, so a total
            // request takes all included orders.
            if ( date1 != null ) {

                query.add( Query.exp( "OrderHeader.PaymentDate", ">=", new Value( date1 ) ) );

            }

            if ( date2 != null ) {

                query.add( Query.exp( "OrderHeader.PaymentDate", "<=", new Value( date2 ) ) );

            }


            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "AmountInternal" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "AmountExternal" ) );


            // perform query
            queryResult = application.perform( query );


            iterator = queryResult.iterator();


            while ( iterator.hasNext() ) {


                    Document document = iterator.next();
                    DocumentLink orderLineLink = document.createDocumentLink();

                    // Order lines already covered by a foreign invoice line are skipped. An order
                    // line of 500 that was invoiced through a line of 480 therefore contributes
                    // only through that invoice.
                    if ( ! filOrderLines.contains( orderLineLink ) ) {


                            if ( internal ) {

                                    amount = amount + document.doubleValue( "AmountInternal" );

                            } else {

                                    amount = amount + document.doubleValue( "AmountExternal" );

                            }


                    }


            }


        }

        return amount;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal( 
        DocumentId      documentId,
        Document        document
    ) {
        // A fresh total starts at zero outgoing payments.
        return new InitialTotalResult( 
            ID, 
            documentId, 
            new Value( 0 ) 
        );
    }

}
