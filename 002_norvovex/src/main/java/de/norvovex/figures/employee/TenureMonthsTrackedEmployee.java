/*
 * Computes an employee's tenure in months from the EmployeeContract documents that link to the
 * employee. Contracts are loaded if they begin on or before the period end, which is today when no
 * second date applies. For non-total parameters they must also begin on or after the period start.
 * Each contract adds the whole days from its begin to the earlier of its end and the period end.
 * The day sum is turned into months at 365 days per year, and total figures add the employee's
 * TenureCorrection field.
 */
package de.norvovex.figures.employee;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TenureMonthsTrackedEmployee extends AbstractEmployeeFigure
{

    public final static FigureType TYPE = ProjectileFigureType.TENURE_MONTHS;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    public final static FigureId ID = new SimpleFigureId(
        TYPE,
        SOURCE,
        "Employee"
    );


    public Result create(
        String clientId,
        FigureParam param,
        FiguresManager figuresManager,
        FigureAgeDefinition maxAge
    ) {
        Document document = param.getDocument();
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        DateTime start = null;
        // The end defaults to today's date without its time part. A total figure keeps this
        // default, so open contracts are counted up to today.
        DateTime end = application.now().dateOnly();
        if ( ! param.isTotal() ) {
            if ( param.getDate1() != null )
                start = new DateTime( param.getDate1() );
            if ( param.getDate2() != null )
                end = new DateTime( param.getDate2() );
        }


        Query query = Query.create( false, "EmployeeContract" );
        query.add( Query.exp(
            "Employee",
            "=",
            Value.create( document.createDocumentLink() )
        ) );
        query.add( Query.exp(
            "ContractBegin",
            "<=",
            Value.create( end )
        ) );
        // The start bound filters on the contract's begin date. A contract that began before the
        // start is left out entirely, even if it runs into the period.
        if ( start != null )
            query.add( Query.exp(
                "ContractBegin",
                ">=",
                Value.create( start )
            ) );
        // The query runs against the datastore of the employee document itself.
        CollectionDocument employeeContracts = application.perform( query, document.getDatastore() );

        double tenureMonths = 0;
        double tenureDays = 0;

        for ( int i=0; i<employeeContracts.getDocumentCount(); i++ ) {
            Document employeeContract = employeeContracts.getDocument( i );
            DateTime contractBegin = employeeContract.dateTimeValue( "ContractBegin" );
            DateTime contractEnd = employeeContract.dateTimeValue( "ContractEnd" );

            DateTime rangeEnd;
            // Open contracts (no ContractEnd) and contracts ending after the period end are both
            // cut off at the period end. A compare result of 1 is taken to mean the contract end
            // is the later date.
            if ( contractEnd == null || contractEnd.compare( end ) == 1 )
                rangeEnd = end;
            else
                rangeEnd = contractEnd;

            rangeEnd.setMidnight( true );
            long beginMillliseconds = contractBegin.getTime().getTime();
            long rangeEndMillliseconds = rangeEnd.getTime().getTime();
            // The divisor is the int 86,400,000, and the long division truncates to whole days
            // before the value widens to double. For example, 36 hours of milliseconds count as
            // 1.0 day.
            double days = ( rangeEndMillliseconds - beginMillliseconds ) / ( 1000 * 60 * 60 * 24 );
            tenureDays += days;
        }
        // Days become months at 12 per 365: 365 days give 12.0 months, and 30 days give about
        // 0.986.
        tenureMonths = tenureDays / 365 * 12;

        // The manual correction stored on the employee is only applied to the total figure, never
        // to a dated period.
        if ( param.isTotal() )
            tenureMonths += document.doubleValue( "TenureCorrection" );

        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( tenureMonths ),
                new Date()
            )
        );

        return result;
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
