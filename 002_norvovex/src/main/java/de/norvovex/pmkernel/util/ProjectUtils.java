package de.norvovex.pmkernel.util;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Project;

import java.util.Calendar;

/**
 * Helpers on projects and their budgets.
 */
public class ProjectUtils {

    /**
     * The document types a project's tracking is dated by, with the fields of their first and
     * their last date.
     */
    private static final String[][] DATE_FIELDS = {
        { "Travel", "TimeBegin", "TimeEnd" },
        { "Drive", "DriveBegin", "DriveEnd" },
        { "Receipt", "Date", "Date" },
        { "InvoiceHeader", "InvoiceDate", "InvoiceDate" },
        { "OfferHeader", "OfferDate", "OfferDate" },
        { "ConfirmationHeader", "ConfirmationDate", "ConfirmationDate" } };


    /**
     * The earliest date of the project's documents of the type (with deep also those of its
     * subprojects); null when none is dated.
     */
    public static DateTime getFirstDocumentOfType( Project project, String documentType, boolean deep ) {
        return getDocumentDate( project, documentType, deep, true );
    }


    /**
     * The latest date of the project's documents of the type (with deep also those of its
     * subprojects); null when none is dated.
     */
    public static DateTime getLastDocumentOfType( Project project, String documentType, boolean deep ) {
        return getDocumentDate( project, documentType, deep, false );
    }


    private static DateTime getDocumentDate( Project project, String documentType, boolean deep, boolean first ) {
        String field = null;
        for ( String[] fields : DATE_FIELDS ) {
            if ( fields[0].equals( documentType ) ) {
                field = first ? fields[1] : fields[2];
            }
        }
        if ( field == null ) {
            return null;
        }
        DateTime result = null;
        CollectionDocument documents = project.getActualOfType( deep, false, documentType );
        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
            DateTime date = documents.getDocument( i ).dateValue( field );
            if ( date != null && ( result == null || ( first ? date.compare( result ) < 0 : date.compare( result ) > 0 ) ) ) {
                result = date;
            }
        }
        return result;
    }



    /**
     * The part of a "Budget" document's internal (BudgetIntern) or external (BudgetExtern) amount
     * that falls into the period start..end (null: open at that end). The amount is spread evenly
     * over the days of the budget period, DateBegin to DateEnd inclusive; a period open at both
     * ends takes the whole amount, a budget without both dates counts in no bounded period.
     */
    public static double getBudgetCost( Document budget, boolean internal, DateTime start, DateTime end ) {

        double amount = budget.doubleValue( internal ? "BudgetIntern" : "BudgetExtern" );
        if ( start == null && end == null ) {
            return amount;
        }

        DateTime begin = budget.dateValue( "DateBegin" );
        DateTime last = budget.dateValue( "DateEnd" );
        if ( begin == null || last == null ) {
            return 0.0;
        }
        DateTime from = new DateTime( begin );
        from.setMidnight( false );
        DateTime to = new DateTime( last );
        to.setMidnight( false );
        to.add( Calendar.DAY_OF_MONTH, 1 );

        long budgetFrom = from.getTime().getTime();
        long budgetTo = to.getTime().getTime();
        long periodFrom = start == null ? budgetFrom : Math.max( budgetFrom, start.getTime().getTime() );
        long periodTo = end == null ? budgetTo : Math.min( budgetTo, end.getTime().getTime() );
        if ( budgetTo <= budgetFrom || periodTo <= periodFrom ) {
            return 0.0;
        }
        return amount * ( periodTo - periodFrom ) / ( budgetTo - budgetFrom );
    }

}
