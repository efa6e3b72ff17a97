/*
 * Builds a one-year project timeline chart starting at the current quarter and renders it as an
 * image inside a formatted document. evaluate fixes the date range, selects the projects (from the
 * filtered input or a planning-date query) and writes one worksheet per project, with a cell pair
 * for each planned day. createImage reads those worksheets, along with the range stored in the
 * "default" worksheet, and draws index, name and date legends followed by coloured day bars.
 * format writes a title, the latest released project report per project when any exist, and then
 * the timeline image. evaluate must run first, because createImage and format rely on the
 * parameters, projects and maps it fills.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.util.QueryUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ManagementOverview extends AbstractProjectileChart
implements ImageOnlyChart
{
	/**
	 * Cell marker for a planned day on or before the current time.
	 */
	private static final String PAST = "P";

	/**
	 * Cell marker for a planned day after the current time; createImage maps it to COLOR_FUTURE.
	 */
	private static final String FUTURE = "F";

	private static final Color COLOR_PAST = Color.BLUE;

	private static final Color COLOR_FUTURE = new Color( 0x80CEFF );

	/**
	 * Set by evaluate and read again by createImage for Width and LineHeight.
	 */
	protected Document parameters;

	/**
	 * Projects chosen in evaluate; getProjectReports iterates them.
	 */
	protected CollectionDocument projects;

	/**
	 * Maps a project caption, which is also its worksheet name, to a link for reloading the
	 * project. Projects with the same caption overwrite each other here.
	 */
	protected SortedMap<String, DocumentLink> sheetProjectMap =
		new java.util.TreeMap<String, DocumentLink>();

	/**
	 * Maps a worksheet name to the 1-based chart line of its project, which is its position in
	 * projects plus one.
	 */
	protected Map<String, Integer> projectLineMap =
			new HashMap<String, Integer>();

    public ManagementOverview()
    {
	}

	public ManagementOverview( Application application )
	{
		super( application, "ManagementOverview" );
	}

	public boolean evaluate( Document parameters, ChartResult result )
	{
		this.parameters = parameters;

		ChartInputDataFilter filter = new ChartInputDataFilter(
			this.application, new Filter( this.application ),
			this.application.fullname( "./config/charts/Empty.xml" ) );
		// The returned map is keyed by document type; only the "Project" entry is used below.
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        DateTime start = parameters.dateValue( "Start" );
        DateTime end = parameters.dateValue( "End" );

		DateTime now = this.application.now();
		Calendar calendar = now.getCalendar();
		int month = calendar.get( Calendar.MONTH );
		int year = calendar.get( Calendar.YEAR );

		// round calendar to quarter
		month = month - month % 3;
		// start and end are changed in place, so their incoming parameter values are replaced
		// entirely by the current date.
		start.set( Calendar.DAY_OF_MONTH, 1 );
		start.set( Calendar.MONTH, month );
		start.set( Calendar.YEAR, year );
		end.set( Calendar.DAY_OF_MONTH, 1 );
		end.set( Calendar.YEAR, year );
		end.set( Calendar.MONTH, month + 12 );
		end.add( Calendar.DAY_OF_MONTH, -1 );

		// These two cells in the worksheet selected at this point hold the range; createImage
		// reads them back from "default" at (0,0) and (1,0).
		this.spreadSheet.set( 0, 0, new Cell( start.getDateString() ) );
        this.spreadSheet.set( 1, 0, new Cell( end.getDateString() ) );

        this.projects = data.get( "Project" );
		if( this.projects == null || this.projects.getDocumentCount() == 0 )
		{
			Query query = Query.create( "Project" );
			QueryExpression datesExp = QueryUtils.getIntervalQuery( start, end,
				"ProjectBeginDatePlanning", "ProjectEndDatePlanning" );
			// A null expression leaves the query unrestricted, so every project is loaded.
			if( datesExp != null )
			{
				query.add( datesExp );
			}
			this.projects = this.application.performQuery( query );
		}

		for( int i = 0; i < this.projects.getDocumentCount(); i++ )
		{
			Document project = this.projects.getDocument( i );
			addToSheet( project, start, end, i );
		}

		// Always reports success, even when no project was found.
		return true;
	}

	/**
	 * Writes one project into its own worksheet, named by its caption, using row 0 only. Column
	 * 2*day holds the past/future marker and column 2*day+1 holds 8, where day counts from begin.
	 * Example: with begin on July 1 and a project planned from July 3, the first cells written are
	 * columns 4 and 5.
	 */
	protected void addToSheet( Document project, DateTime begin, DateTime end,
		int line )
	{
		String projectCaption = project.getCaption( false );

		this.spreadSheet.selectWorksheet( projectCaption );
		this.sheetProjectMap.put( projectCaption, project.createDocumentLink() );
		this.projectLineMap.put( projectCaption, new Integer( line + 1 ) );

		DateTime actual = new DateTime( begin );
		int day = 0;

		DateTime projectBegin = project.dateValue( "ProjectBeginDatePlanning" );
		DateTime projectEnd = project.dateValue( "ProjectEndDatePlanning" );
		TimePeriod projectPeriod = new TimePeriod( projectBegin, projectEnd );

		int row = 0;
		do
		{
			if( projectPeriod.isInside( actual ) )
			{
				this.spreadSheet.selectWorksheet( projectCaption );
				// Only a compare result of 1 marks the day as future; every other result marks it
				// as past.
				String type = (actual.compare( this.application.now() ) == 1) ?
						FUTURE : PAST;
				this.spreadSheet.set( 2 * day, row, new Cell( type ) );
				this.spreadSheet.set( 2 * day + 1, row, new Cell( 8 ) );
			}

			if( actual != null )
			{
				actual.add( Calendar.DAY_OF_MONTH, 1 );
				day++;
			}
			else
			{
				actual = new DateTime( begin );
			}

		} while( actual.compare( end ) <= 0 );
	}

	/**
	 * Requires evaluate to have run. Image height is 4 text lines for the time scale plus
	 * lineCount + 5 text lines. Example: LineHeight 20 with three one-row projects gives 80 + 8 *
	 * 20 = 240 pixels.
	 */
	public File createImage( String filename )
	{
		int width = this.parameters.intValue( "Width" );
		int textHeight = this.parameters.intValue( "LineHeight" );

		ImageMaker imageMaker = new ImageMaker();

		int lineCount = 0;

		for( int i = 0; i < this.spreadSheet.getWorksheetCount(); i++ )
		{
			String name = this.spreadSheet.getWorksheetName( i );
			// "default" holds the date range and "message" is not a project sheet, so both are
			// skipped here and in every later loop.
			if( !name.equals( "default" ) && !name.equals( "message" ) )
			{
				this.spreadSheet.selectWorksheet( name );
				this.spreadSheet.setWorksheetProperty( "BORDER", "1" );

				lineCount += this.spreadSheet.getMaxY() + 1;
			}
		}

        DateTime begin = new Value(
			this.spreadSheet.get( "default", 0, 0 ).getString() ).dateTimeValue();
        DateTime end = new Value(
			this.spreadSheet.get( "default", 1, 0 ).getString() ).dateTimeValue();
		// Moves the end one day forward so that the last day's bar falls inside the drawn range.
		end.add( Calendar.DAY_OF_YEAR, 1 );

		int timeScaleHeight = textHeight * 4;

		imageMaker.createImage(
			width, timeScaleHeight + ((lineCount + 4 + 1) * textHeight),
			filename );

		// The running x offset: each legend column starts where the previous one ends, and the
		// time scale and bars take the width left over.
		int projectWidth = 0;

		TimeLegend lineIndexes = new TimeLegend(
			imageMaker,
			projectWidth, timeScaleHeight,
			lineCount * textHeight );

		for( int i = 0; i < this.spreadSheet.getWorksheetCount(); i++ )
		{
			String name = this.spreadSheet.getWorksheetName( i );
			if( !name.equals( "default" ) && !name.equals( "message" ) )
			{
				this.spreadSheet.selectWorksheet( name );
				Integer lineIndex = this.projectLineMap.get( name );
				lineIndexes.add( lineIndex.intValue(), "" + lineIndex, -1, 1 );
			}
		}

		projectWidth += lineIndexes.calculateWidth();

		TimeLegend projectNames = new TimeLegend(
			imageMaker,
			projectWidth, timeScaleHeight,
			lineCount * textHeight );

		for( int i = 0; i < this.spreadSheet.getWorksheetCount(); i++ )
		{
			String name = this.spreadSheet.getWorksheetName( i );
			if( !name.equals( "default" ) && !name.equals( "message" ) )
			{
				this.spreadSheet.selectWorksheet( name );
				Integer lineIndex = this.projectLineMap.get( name );
				projectNames.add( lineIndex.intValue(), name, -1, 1 );
			}
		}

		projectWidth += projectNames.calculateWidth();

		TimeLegend projectDates = new TimeLegend(
			imageMaker,
			projectWidth, timeScaleHeight,
			lineCount * textHeight );

		for( int i = 0; i < this.spreadSheet.getWorksheetCount(); i++ )
		{
			String name = this.spreadSheet.getWorksheetName( i );
			if( !name.equals( "default" ) && !name.equals( "message" ) )
			{
				this.spreadSheet.selectWorksheet( name );
				Integer lineIndex = this.projectLineMap.get( name );
				DocumentLink projectLink = this.sheetProjectMap.get( name );
				Document project = null;
				try
				{
					// The project is reloaded from its link to get its localized dates. If it is
					// gone, the error is logged and the row gets no date text, but its bars are
					// still drawn.
					project = this.application.load( projectLink );
				}
				catch( DataNotFoundException e )
				{
					this.application.log( e );
					continue;
				}

				String projectBegin = project.getLocalizedValue(
					"ProjectBeginDatePlanning" );
				String projectEnd = project.getLocalizedValue(
					"ProjectEndDatePlanning" );

				projectDates.add( lineIndex.intValue(), projectBegin + " - " +
					projectEnd, -1, 1 );
			}
		}

		projectWidth += projectDates.calculateWidth();

		Time morning = new Time( 9, 0 );
		Time evening = new Time( 17, 0 );

		new TimeScale(
			this.application, imageMaker,
			begin, end,
			projectWidth, -1, width - projectWidth,
			timeScaleHeight, morning, evening );

		TimeLines dataLines = new TimeLines(
			imageMaker, begin, end,
			projectWidth, timeScaleHeight, width - projectWidth,
			lineCount * textHeight, false, morning, evening );

		int line = 0;
		for( int i = 0; i < this.spreadSheet.getWorksheetCount(); i++ )
		{
			String name = this.spreadSheet.getWorksheetName( i );
			if( !name.equals( "default" ) && !name.equals( "message" ) )
			{
				line++;

				this.spreadSheet.selectWorksheet( name );

				Integer lineIndex = this.projectLineMap.get( name );
				// The chart line comes from projectLineMap rather than the loop counter, so rows
				// follow the project order that evaluate used.
				line = lineIndex.intValue();

				for( int y = 0; y <= this.spreadSheet.getMaxY(); y++ )
				{
					DateTime date = new DateTime( begin );
					dataLines.add( new TimeLines.Symbol(
						null, line, date, 0, 0 ) );
					// Only even columns carry markers. The date advances one day per step after
					// the first, so column x stands for begin plus x / 2 days.
					for( int x = 0; x <= this.spreadSheet.getMaxX(); x += 2 )
					{
						if( x != 0 )
						{
							date.add( Calendar.DAY_OF_MONTH, 1 );
						}
						DateTime date2 = new DateTime( date );
						date2.add( Calendar.DAY_OF_MONTH, 1 );
						Cell cell = this.spreadSheet.get( x, y );
						// Days outside the project's planned period have no cell and get no bar.
						if( cell != null )
						{
							Color color = COLOR_PAST;
							if( !cell.getValue().isNull() &&
									cell.getValue().stringValue().equals(
									FUTURE ) )
							{
								color = COLOR_FUTURE;
							}

							dataLines.add( new TimeLines.Line(
								null, line,
								new DateTime( date ), date2,
								color, 0, color ) );
						}
					}
				}
			}
		}

		// Legends and bars are drawn only after all their entries have been added.
		lineIndexes.draw();
		projectNames.draw();
		projectDates.draw();
		dataLines.draw();

		try
		{
			imageMaker.save();
		}
		catch( IOException ex )
		{
			this.application.handle( ex );
		}

		return new File( filename );
	}

	/**
	 * Relies on evaluate having set projects and parameters; the timeline image is generated here
	 * through createImage.
	 */
	public void format( DocumentWriter out )
	{
		Text text = new Text( getTitle() );
		text.setBold( true );
		text.setSize( 4 );
		out.add( text );
		out.add( new DocumentWriter.Space() );
		out.add( new DocumentWriter.Space() );
		out.add( new DocumentWriter.Space() );

		boolean pageBreak = false;

		CollectionDocument reports = getProjectReports();
		// The report section and the following page break appear only when at least one project
		// has a released report.
		if( reports.getDocumentCount() > 0 )
		{
			pageBreak = true;
			text = new Text(
				Loc.name( "ProjectState" ).toString( this.application ) );
			text.setBold( true );
			text.setSize( 3 );
			out.add( text );

			out.add( new DocumentWriter.Space() );

			ReportMaker reportMaker = new ReportMaker( reports );
			ReportDefinition definition = reportMaker.getDefinition(
				"ManagementOverview" );

			SystemConfig systemConfig = this.application
				.getComponentOfType( SystemConfig.class );
			String urlBase = systemConfig.getApplicationURL();

			try
			{
				FormatingReport formatingReport = new FormatingReport(
					this.application, new DocumentList( reports ),
					definition, null, FormatingReport.Format.RTF, urlBase,
					true, false, OutputFormat.RTF );

				// Assumes the writer behind this DocumentWriter is an IOWriter.
				IOWriter writer = (IOWriter) out.getWriter();
				FormatingReport.write( formatingReport, writer, false );
			}
			catch( ApplicationException e )
			{
				this.application.log( e );
			}
			catch( IOException e )
			{
				this.application.log( e );
			}
			catch( ParseException e )
			{
				this.application.log( e );
			}
		}

		if( pageBreak )
		{
			out.add( new DocumentWriter.PageBreak() );
		}

		text = new Text( this.application.getCaption( "Timeline", "Timeline" ) );
		text.setBold( true );
		text.setSize( 3 );
		out.add( text );
		out.add( new DocumentWriter.Space() );

		String filename = ChartUtils.getDefaultImageFileName(
			this.application, this.chartParameters );
		setImage( createImage( filename ) );
		out.add( new Image( filename ) );

		ChartUtils.addDefaultParameterInfo( this, out );
	}

	/**
	 * Collects at most one report per project: the first released ProjectReportDialog, sorted by
	 * EstimatedProjectEnd with the sort flag false. Projects without a released report add
	 * nothing.
	 */
	private CollectionDocument getProjectReports()
	{
		CollectionDocument ret = new CollectionDocument( this.application );
		for( Document project : this.projects )
		{
			Query query = Query.create( false, "ProjectReportDialog" );
			query.add( Query.exp( "Project", "=", new Value( project ) ) );
			query.add(
				Query.exp( "Status", "=", new Value( "released" ) ) );
			query.sort( "EstimatedProjectEnd", false );

			CollectionDocument queryResult =
				this.application.perform( query );
			if( queryResult.getDocumentCount() > 0 )
			{
				ret.addDocument( queryResult.getDocument( 0 ) );
			}
		}
		return ret;
	}

	@Override
	public void registerChart()
	{
		// Registers this class under the "ProjectChart" group with the key
		// "PerformManagementOverview".
		ChartRegistry.registerChart( "ProjectChart",
			"PerformManagementOverview", this.getClass() );
    }
}
