/*
 * Computes how many working days a project actually spans inside a requested period, as a figure
 * the figures manager can request by ID. create asks the same manager for the project's tracked
 * start and end figures, clips the period to them, and counts working days with the calendar of
 * the branch named in the Projectile configuration. If either project date is missing, the result
 * stays zero. For accumulated requests, the previous period's figure is added, so totals build up
 * period by period.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Calculates the number of actual working days of a Project
 */
public class WorkingDaysTrackedProject
extends AbstractProjectFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.WORKING_DAYS;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	public final static FigureId ID = 
		new SimpleFigureId(  TYPE, SOURCE, "Project" );
	
	
	public Result create( 
			String clientId,
			FigureParam param, 
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {
		  
		Document projectDoc = param.getDocument();
		
		// The result ID pairs this figure's ID with the parameter's ID, so every exit path returns
		// a result under the same key.
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		BasicResult result = new BasicResult( resultId,
				new SimpleDatedValue( 
					new Value( 0.0 ), new Date() ) );
			
		// Determine the client's time period
		DateTime start1 = null;
		DateTime end1 = null;
		// A total request leaves both bounds null here; they are filled from the project start and
		// end below, so the whole project duration is counted.
		if ( !param.isTotal() ) {
			if ( param.getDate1()!=null ) {
				start1 = new DateTime( param.getDate1() );
			}
			if ( param.getDate2()!=null ) {
				end1 = new DateTime( param.getDate2() );
			}
		}
		
		Date projectStart = null;
		Date projectEnd = null;
		
		Result figureResult = figuresManager.getFigure(
				clientId, new SimpleFigureId( 
						ProjectileFigureType.START, SOURCE, "Project" ),
					param, maxAge, true );
		Value value = figureResult.getValue().getValue();
		if ( (value!=null) && (!value.isNull()) ) {
			projectStart = value.dateValue().getTime();
			// An open period start falls back to the project start, and the end does the same
			// below. Once both project dates are known, the bounds used for clipping are therefore
			// never null.
			if ( start1==null) {
				start1 = value.dateValue();
			}
		}
		
		figureResult = figuresManager.getFigure(
				clientId, new SimpleFigureId( 
						ProjectileFigureType.END, SOURCE, "Project" ),
					param, maxAge, true );
		value = figureResult.getValue().getValue();
		if ( (value!=null) && (!value.isNull()) ) {
			projectEnd = value.dateValue().getTime();
			if ( end1==null) {
				end1 = value.dateValue();
			}
		}
			
		// Both project start and project end must be known
		if ( (projectStart!=null) && (projectEnd!=null) ) {
			
			Application application = projectDoc.getApplication();
			Projectile prj = application.getComponentOfType( Projectile.class );
			ConfigDocument cfg = prj.getConfig();
			String branch = cfg.getFiliale();
			Calendar calUtil = prj.getCalendar( branch );
			
			double days = 0.0;

			// Periods that do not overlap the project give zero. For example, a period from the
			// 10th to the 20th with a project ending on the 5th counts nothing.
			if ( (start1!=null) && (projectEnd.compareTo( start1.getTime() )<0) ) {
				// Project completely before this period
				days = 0.0;
			} else if ( (end1!=null) && (end1.getTime().compareTo( projectStart )<0) ) {
				// Project completely after this period
				days = 0.0;
			} else {

				// determine the time period between start1 and end1, bounded by project start/end
				DateTime b = start1;
				DateTime e = end1;

				// Clip to the overlap. A period from the 1st to the 31st with a project running
				// from the 10th to the 20th counts only the 10th through the 20th.
				if ( b.getTime().compareTo( projectStart )<0 ) {
					b = new DateTime( projectStart );
				}
				if ( projectEnd.compareTo( e.getTime() )<0 ) {
					e = new DateTime( projectEnd );
				}

				e.setMidnight(true);
				
				days = calUtil.getWorkingDays( 
						prj, null, b, e, null, true );
	
			}

			result =  new BasicResult( resultId,
					new SimpleDatedValue( new Value( days ), new Date() ) );
			
			// Each accumulated request pulls in the previous period's figure through the manager.
			// That request repeats this step further back until a period no longer starts after
			// the project start.
			if ( (param.isAccumulated()) &&
					(projectStart!=null) && (projectStart.before( param.getDate1() ) ) ) {
				// add result from previous period's figures
				FigureParam p = BasicParam.previousPeriod( param );
				Result previousResult = figuresManager.getFigure(
						clientId, new SimpleFigureId( 
								TYPE, SOURCE, "Project" ), p, maxAge, true );
				result.add( previousResult );
			}
			
			
		}
		
		return result;
	}
    
    public FigureId getFigureId() {
        return ID;
    }
    

	@Override
	public Result createInitialTotal( DocumentId startDocId, Document doc ) {
		// Accumulated totals for this figure start from zero at the start document.
		return new InitialTotalResult( ID, startDocId, new Value( 0 ) );
	}
	
	
}
