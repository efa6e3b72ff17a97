/*
 * Counts the planned working days of a project within the parameter's window, clamped to the
 * project's planned begin and end, using the standard calendar of the Projectile component. The
 * bank-holiday flag passed to the calendar is set only when the jobs' employees span at least two
 * branches. A window with no overlap with the planned span counts zero. For accumulated requests
 * the same figure for the previous period is attached while the planned begin lies before the
 * period's start.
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
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Determines the working_days (number of days) of a Project which are assigned 
 * for project execution, i.e. days on which work is planned.
 */
public class WorkingDaysPlannedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.WORKING_DAYS;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	/**
	 * Rebuilt from the same three parts in create to request the previous period's figure.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, 
			"Project" );

	
	@Override
	public Result create(String clientId, FigureParam figureParam, 
			FiguresManager figureManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, 
				figureParam.getId() );
		BasicResult result = new BasicResult( resultId, 
				new SimpleDatedValue( new Value( 0.00 ), 
						new Date() ) );
		// Planned begin and end bound every count; the checks below compare against them directly.
		Project project = new ProjectDocument( document );
		Date projectStart = project.getProjectBeginDatePlanning();
		Date projectEnd = project.getProjectEndDatePlanning();
		DateTime start = null;
		DateTime end = null;
		// For a total request the window is the whole planned span; otherwise each missing date
		// leaves that side null, and it is later replaced by the project's own begin or end.
		if ( !figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		else {
			start = new DateTime( projectStart );
			end = new DateTime( projectEnd );
		}
		Application app = document.getApplication();
		Projectile projectileComp = 
				app.getComponentOfType( Projectile.class );
		Calendar calUtil = projectileComp.getStandardCalendar();
		boolean skipBankHolidays = true;
		// Collects the distinct branches of the jobs' employees; jobs without an employee add
		// nothing. Example: employees in branches A, A and B give two entries and the flag stays
		// true; all in A, or no jobs at all, give fewer than two and the flag is cleared.
		Set<Object> branches = new HashSet<Object>();
		EntityList<Job> jobs = project.getJobs();
		for ( Job job : jobs ) {
			Employee employee = job.getEmployee();
			if ( employee != null ) {
				branches.add( employee.getFiliale() );
			}
		}
		if ( branches.size() < 2 ) {
			skipBankHolidays = false;
		}
		double workingDays = 0.0;
		// A window that starts after the planned end counts zero.
		if ( start != null && projectEnd.compareTo( start.getTime() ) < 0 ) {
			workingDays = 0.0;
		}
		else if ( end != null && end.getTime().compareTo( projectStart ) < 0 ) {
			workingDays = 0.0;
		}
		else {
			// Clamps the window to the project span. Example: a project from 1 March to 30 June
			// with a window of 1 January to 30 April counts 1 March to 30 April; a window of 1 May
			// to 31 August counts 1 May to 30 June.
			DateTime periodStart = start;
			DateTime periodEnd = end;
			// check if project started after start
			if ( periodStart == null || periodStart.getTime().compareTo( projectStart ) < 0 ) {
				periodStart = new DateTime( projectStart );
			}
			// check if project ended before end
			if ( periodEnd == null || projectEnd.compareTo( periodEnd.getTime() ) < 0 ) {
				periodEnd = new DateTime( projectEnd );
			}
			// Applied to the end bound only, after clamping, so it acts on whichever end was
			// chosen.
			periodEnd.setMidnight( true );
			workingDays = calUtil.getWorkingDays( projectileComp, null, periodStart, periodEnd, null, skipBankHolidays );
		}

		// Replaces the placeholder built above.
		result = new BasicResult( resultId, 
				new SimpleDatedValue( new Value( workingDays ), new Date() ) );
		// Accumulation here keys on the planned begin rather than a tracked date: a begin before
		// date1 attaches the previous period's figure, otherwise only this period counts.
		if ( figureParam.isAccumulated() && projectStart != null ) {

			if ( projectStart.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				Result current = figureManager.getFigure( clientId, 
						new SimpleFigureId( TYPE, SOURCE, "Project" ),
						previousPeriod, maxAge, true );
				result.add( current );
			}

		}
		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId id, Document document ) {
		// Zero is the starting total.
		return new InitialTotalResult( ID, id, new Value( 0 ) );
	}

}
