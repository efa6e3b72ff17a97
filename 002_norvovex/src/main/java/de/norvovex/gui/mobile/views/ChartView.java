/*
 * Shows the output of running a chart for a configuration document. The view is either built with
 * a finished ChartResult, whose content goes into the context at once, or without one, in which
 * case fetchContext runs the chart named in ChartAction. The result document lists files in a
 * directory. The body of each HTML file is inlined into "content", and every other file is
 * registered and offered as a download URL. Image src paths inside the HTML are registered too and
 * rewritten to "?file=$APPREG_<id>_<name>". The view is read-only: closing is always allowed,
 * saving is refused and nothing is stored.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChartView
	extends MView {

	/**
	 * The configuration is kept apart because addToContext replaces the inherited document with
	 * the result document.
	 */
	private Document config = null;
	private ChartResult result = null;

	public ChartView( Document document ) {
		super( (MServletApplication)document.getApplication(), document );
		config = document;
	}

	public ChartView( Document document, ChartResult result ) {
		super( (MServletApplication)document.getApplication(), document );
		config = document;
		this.result = result;
		// The ready result is turned into context at once, so fetchContext only adds bodyClass.
		addToContext();
	}

	@Override
	protected void init() {
		setTemplate( "chart" );
		setCaption( application.name( "Chart" ) + " "
			+ document.getCaption() );
		setName( "chart-" + getLink().toString() );
	}

	@Override
	protected boolean fetchContext() {
		contextMap.put( "bodyClass", "chart" );
		// result stays null until a run succeeds, so a failed run is retried on the next fetch.
		if( result == null ) {
			if( config.getValue( "ChartAction" ).isNull() ) {
				// The problem is attached to the matching config view, found by its name
				// "chartConfig-<link>", and this view returns false.
				MView configView = application.getMViewManager().get(
					"chartConfig-" + config.createDocumentLink().toString() );
				configView.addProblem( 0, "Chart", "Please select a chart" );
				return false;
			} else {
				return performChart();
			}
		}
		return true;
	}

	private boolean performChart() {
		try {
			Chart chart = ChartRegistry.createChart( application,
				config.getType(), config.stringValue( "ChartAction" ) );
			result = chart.execute(
				new DocumentBasedChartParameters( config ), true );
			addToContext();
			return true;
		} catch( Exception e ) {
			application.logError( "Cannot find chart '"
				+ config.stringValue( "ChartAction" ) + "':\n" + e );
			return false;
		}
	}

	private void addToContext() {
		// "content" being present means the context was already built; the constructor and
		// performChart can both reach this.
		if( contextMap.get( "content" ) != null ) {
			// already set
			return;
		}
		// From here on document is the result, while config stays the chart settings.
		document = result.getDocument( application );
		String directory = document.stringValue( "FileDirectory" );
		ValueList files = document.collectionValue( "Files" );
		Map<String, String> downloadable = new LinkedHashMap<>();
		String content = "";
		for( Value value : files ) {
			String filename = directory + "/" + value.stringValue();
			if( filename.endsWith( ".html" ) ) {
				try {
					String tmp = FileUtils.readFile( filename ).toString();
					// Whitespace is collapsed first, so the non-DOTALL pattern below sees a single
					// line. The pattern then strips everything up to and including a bare
					// "<body>", and everything from "</body>" on: "<html>
					// <body><p>x</p></body></html>" becomes "<p>x</p>".
					tmp = tmp.replaceAll( "\\s+", " " );
					tmp = tmp.replaceAll( "(^.*?<body>)|(</body>.*?$)", "" );
					content += tmp;
				} catch( IOException e ) {
					// An unreadable HTML file is logged and left out; the other files are still
					// handled.
					application.logError( "" + e );
				}
			} else {
				File file = new File( filename );
				long fileId = application.registerFile( file );
				// Non-HTML files become download links keyed by the URL, with the file name as the
				// label.
				String imageUrl = "?file=$APPREG_" + fileId + "_"
					+ file.getName();
				downloadable.put( imageUrl, file.getName() );
			}
		}
		// With no downloads, "files" is set to null rather than an empty map.
		contextMap.put( "files", downloadable.size() > 0 ? downloadable : null );
		contextMap.put( "content", registerImages( content ) );
	}

	/**
	 * register and replace images referenced in HTML output
	 */
	private String registerImages( String html ) {
		if( html.contains( "src=\"" ) ) {
			// Each "...src=\"X\"" match becomes "X|", and leftover text matched by ".+" becomes
			// "|". For example, 'a<img src="p.png">b' gives "p.png||", and splitting yields just
			// "p.png", because empty pieces are skipped.
			String srcs = html.replaceAll( ".*?src=\"(.*?)\"|.+", "$1|" );
			for( String src : srcs.split( "\\|" ) ) {
				if( !J.isEmpty( src ) ) {
					File image = new File( src );
					long fileId = application.registerFile( image );
					String imageUrl = "?file=$APPREG_" + fileId + "_"
						+ image.getName();
					// Every occurrence of that path in the HTML is replaced by the registered URL.
					html = html.replace( src, imageUrl );
				}
			}
		}
		return html;
	}

	@Override
	protected boolean beforeClose() {
		return true;
	}

	@Override
	protected boolean beforeSave() {
		return false;
	}

	@Override
	protected void storeValues() {
	}
}
