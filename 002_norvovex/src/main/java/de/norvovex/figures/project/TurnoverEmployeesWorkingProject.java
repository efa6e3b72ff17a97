/*
 * Sums the planned employee turnover of all jobs of a project, and of its subprojects unless the
 * parameter is flat, within one date window. The window comes from the parameter's dates, falling
 * back to the project's planning begin and end. It filters a single bulk job query over links to
 * the project and its subprojects. Each loaded job gets a new parameter carrying that window, and
 * its job figure is fetched from the FiguresManager and added to the result. Because the query
 * already covers subprojects, there is no per-subproject recursion.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.Date;
import java.util.Vector;

/**
 * Master figure: Calculates planned turnover of employees for project.
 * <p>
 * Bulk-loads all jobs of the project (and, if deep, of its subprojects)
 * within the planning period and sums up their job figures.
 */
public class TurnoverEmployeesWorkingProject

	extends AbstractProjectFigure {

	public static final FigureType TYPE =
		ProjectileFigureType.TURNOVER_EMPLOYEES;
	public static final FigureSource SOURCE =
		ProjectileFigureSource.PLANNED;
	public static final FigureId ID =
		new SimpleFigureId ( TYPE, SOURCE, "Project" );

	
	@Override
	public Result create (
		String clientId,
		FigureParam param,
		FiguresManager figuresManager,
		FigureAgeDefinition maxAge ) {
	
		Document document = param.getDocument ( );
		
		ResultId resultId =
			new SimpleResultId ( ID, param.getId ( ) );

		DateTime start = null;
		DateTime end = null;
		
		// Total figures ignore the parameter dates and use the project's planning dates below.
		if ( !param.isTotal ( ) ) {
			
			if ( param.getDate1 ( ) != null )
				start = new DateTime ( param.getDate1 ( ) );
			
			if ( param.getDate2 ( ) != null )
				end = new DateTime ( param.getDate2 ( ) );
		}
		
		// Missing bounds fall back to the project's planning dates, so a total figure covers the
		// planned project span.
		if ( start == null )
			start = document.dateValue ( "ProjectBeginDatePlanning" );

		if ( end == null )
			end = document.dateValue ( "ProjectEndDatePlanning" );
	
		// The end bound is set to midnight before it is used both in the query and in every job
		// parameter.
		end.setMidnight ( true );
		
		Application application = document.getApplication ( );
		Projectile projectile = application.getComponentOfType ( Projectile.class );		

		Project projectUtil = new Project ( document );
		
		boolean deep = !param.isFlat ( );
		
		CollectionDocument subProjects = new CollectionDocument ( application );
		
		if ( deep ) {

			// Deep mode collects subproject documents; flat mode keeps the empty collection.
			subProjects = projectUtil.getSubprojects ( true, false );
		}
		
		Vector <DocumentLink> subProjectsVector = new Vector <DocumentLink> ( );
		for ( int i = 0; i < subProjects.getDocumentCount ( ); i++ ) {
			
			subProjectsVector.add ( subProjects.getDocumentLink ( i ) );
		}
		// The project itself is always included, so a flat query still finds its own jobs.
		subProjectsVector.add ( new DocumentLink ( document ) );
		
		
		Query query = new Query ( );
		query.setType ( "Job" );
		query.setAccessControl ( false );

		query.setSpecialProperty (
			"SQL_LoadAll", new Value ( true ) );

		// Jobs are matched against the window on BeginDatePlanning and EndDatePlanning. With a
		// null expression, no date condition applies.
		QueryExpression datesExp =
			QueryUtils.getIntervalQuery (
				start, end, "BeginDatePlanning", "EndDatePlanning" );
		if ( datesExp != null )
			query.add ( datesExp );

		BasicResult result =
			new BasicResult (
				resultId,
					new SimpleDatedValue (
						new Value ( 0.0 ),
						new Date ( ) ) );

		// One bulk load for all jobs whose Project field links to any entry of the vector, using
		// the query packages Projectile builds from those links.
		CollectionDocument jobs = projectile.bulkLoad (
			query, projectile.getQueryPackages (
				"Project", "=", subProjectsVector ) );
				
		for ( Document job : jobs ) {

			// Reuse existing param, but override date range
			FigureParam jobParam = new BasicParam (
				job,
				param.getRange ( ),
				param.getInterval ( ),
				start.getTime ( ),
				end.getTime ( ),
				param.isFlat ( ) );
		
			// Calculate for a single job and simply add it to the result:
			
			Result jobResult = figuresManager.getFigure (
				clientId, new SimpleFigureId ( TYPE, SOURCE, "Job" ),
				jobParam, maxAge, true );
				
			result.add ( jobResult );
		}
		
		
		return result;
	}
	
	
	@Override
	public FigureId getFigureId ( ) {
		return ID;
	}
	
	
	@Override
	public Result createInitialTotal (
		DocumentId documentId, Document document ) {

		return new InitialTotalResult ( ID, documentId, new Value ( 0 ) );
	}
}
