/*
 * Computes a job's planned staffing figure as the overlap coefficient of its monthly rate with a
 * date range. The range comes from the parameter. For a total request with a missing bound, the
 * gap is filled from the linked project's planning dates, or from the job's own planning dates
 * when no project document is obtained. A job without a monthly rate reports zero, and create adds
 * no previous periods for accumulated requests.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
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

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.MonthlyRateUtils;

import java.util.Date;

public class NumberEmployeesWorkingJob
extends AbstractProjectFigure {
    
    
    public final static FigureType TYPE = ProjectileFigureType.NUMBER_EMPLOYEES;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    
    public final static FigureId ID
        = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        
        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );
        Application app = document.getApplication();
        
        DateTime date1 = null;
        DateTime date2 = null;
        // The parameter dates are read even for a total request, so a total with both dates set
        // uses exactly those dates.
        if( param.getDate1() != null ) {
            date1 = new DateTime( param.getDate1() );
        }
        if( param.getDate2() != null ) {
            date2 = new DateTime( param.getDate2() );
        }
        
        // if the total value is required
        if( param.isTotal() && (date1 == null || date2 == null) ) {
            // missing dates - take project dates, else job dates
            Document projectDocument = null;
            try {
                // A missing project is logged and an access denial is ignored; either way
                // projectDocument stays null and the job's own planning dates are used.
                projectDocument = document.followLink( "Project", false );
            } catch( DataNotFoundException e ) {
                app.log( e );
            } catch( AccessException ae ) {
                // ignore
            }
            if( projectDocument != null ) {
                // Only missing bounds are filled, so a total with date1 given but date2 null keeps
                // date1 and takes only the project's planned end.
                if( date1 == null ) {
                    date1 = projectDocument.dateValue( "ProjectBeginDatePlanning" );
                }
                if( date2 == null ) {
                    date2 = projectDocument.dateValue( "ProjectEndDatePlanning" );
                }
            
            }
            else {
                if( date1 == null ) {
                    date1 = document.dateValue( "BeginDatePlanning" );
                }
                if( date2 == null ) {
                    date2 = document.dateValue( "EndDatePlanning" );
                }
            }
        }

        // date2 may still be null here if neither the parameter nor the project or job supplies an
        // end date.
        if( date2 != null ) {
            // setMidnight is applied to the end bound only after all sources have been considered,
            // so it affects parameter, project and job dates alike.
            date2.setMidnight( true );
        }
        
        double number = 0;
        Document monthlyRate = MonthlyRateUtils.getMonthlyRate( document );
        // The monthly rate is only checked for presence here; the coefficient is computed from the
        // job document and both bounds, either of which may be null outside a total request.
        if( monthlyRate != null ) {
            number = MonthlyRateUtils.calculateOverlapCoefficient( document, date1, date2 );
        }

        return new BasicResult( resultId, new SimpleDatedValue( new Value( number ), new Date() ) );
    }
    
    
    public FigureId getFigureId() {
        return ID;
    }

    
    public Result createInitialTotal( DocumentId sourceDocumentId, Document document ) {
    
        // Numeric zero starts the total.
        return new InitialTotalResult( ID, sourceDocumentId, new Value( 0 ) );
        
    }    


}
