/*
 * Edits the settings document of a chart on the mobile GUI. Each time the context is fetched, it
 * first carries out any pending "apply" request: turning the chosen period into Start and End,
 * adding IDQL through ChartUtils, or merging query results into Inputdata. It then rebuilds the
 * shared IDQLQueries collection and lets the superclass build the context. After that it appends a
 * toolbar button that posts cmd "chart-<link>" and fills the form items with option maps and the
 * "apply" markers that drive the next request. The view's name and the button's cmd differ only in
 * their prefix, which ChartView and onBlur depend on.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.gui.mobile.MServletApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChartConfigView
	extends DocumentView {

	public ChartConfigView( MServletApplication application, String type ) {
		super( application, type );
		ignoreLabels = true;
	}

	@Override
	protected void init() {
		setTemplate( "document" );
		setCaption( application.name( "Config" ) + " "
			+ document.getCaption() );
		// ChartView looks this view up by this exact name ("chartConfig-" plus the document link)
		// to report a missing chart selection.
		setName( "chartConfig-" + getLink().toString() );
		// True while the document has never been persisted.
		isNew = document.getChangeState().notPersistent();
	}

	@Override
	protected boolean fetchContext() {
		// The request is applied before the superclass builds the context, so the changed document
		// values are what the form shows.
		if( has( "apply" ) ) {
			apply();
		}
		// Runs on every request; the collection is emptied and refilled each time.
		refreshIDQLQueries();
		super.fetchContext();
		dummyTbar();
		List<Map<String,Object>> items =
			(java.util.List)contextMap.get( "items" );
		setCollections( items );
		return true;
	}
	
	private void apply() {
		// Problems from the previous request are dropped before a new apply. A ChartAction change
		// posts apply "1", which matches no branch, so it only clears problems.
		clearProblems();
		String apply = get( "apply" );
		if( apply != null ) {
			// These values are the "apply" markers set in setCollections: "ChartPeriod", "IDQL"
			// and "query".
			if( "ChartPeriod".equals( apply ) ) {
				applyChartPeriod();
			} else if( "IDQL".equals( apply ) ) {
				ChartUtils.addIDQL( document );
			} else if( "query".equals( apply ) ) {
				addQuery();
			}
		}
	}

	/**
	 * set start and end from the selected chart period
	 */
	private void applyChartPeriod() {
		String period = document.stringValue( "ChartPeriod" );
		// With no period selected, Start and End keep their current values.
		if( !J.isEmpty( period ) ) {
			TimePeriod timePeriod = DateUtils.createPeriod( period );
			document.set( "Start", timePeriod.getStart() );
			document.set( "End", timePeriod.getEnd() );
		}
	}
	
	/**
	 * a query has been performed, add the result documents
	 */
	private void addQuery() {
		// Builds a case-insensitive search from the DocumentType and Freetext fields, sorted
		// descriptively, and takes its "Entries" collection.
		Query query = new Query();
		query.setCaseSensitive( false );
		query.setDocumentType( document.stringValue( "DocumentType" ) );
		query.setFreetext( document.stringValue( "Freetext" ) );
		query.setSorting( new DescriptiveSorting( application ) );
		ValueList result =
			application.performQuery( query ).collectionValue( "Entries" );
		// If there is no list yet, the result becomes the list. Otherwise only new entries are
		// appended, keeping the existing order: existing [A,B] plus result [B,C] gives [A,B,C].
		if( document.collectionValue( "Inputdata" ) == null ) {
			document.setValue( "Inputdata", result );
		} else {
			ValueList inputData = document.collectionValue( "Inputdata" );
			for( Value value : result ) {
				if( !inputData.contains( value ) ) {
					inputData.add( value );
				}
			}
		}
	}
	
	private void setCollections( List<Map<String,Object>> items ) {
		for( Map<String,Object> item : items ) {
			// An item whose "name" is not a String throws ClassCastException and is skipped.
			try {
				String name = (String)item.get( "name" );
				if( name == null ) {
					continue;
				}
				if( "ChartAction".equals( name ) ) {
					item.put( "param", getChartActions() );
					item.put( "apply", "1" );
				} else if( "ChartPeriod".equals( name ) ) {
					item.put( "apply", name );
				} else if( "DocumentType".equals( name ) ) {
					item.put( "param", getCollection(
						document.getType() + "_Category" ) );
					item.put( "apply", "query" );
				} else if( "IDQL".equals( name ) ) {
					item.put( "apply", name );
				} else if( "ReportSelection".equals( name ) ) {
					// This item gets options but no "apply" marker, so changing it triggers no
					// apply step.
					item.put( "param", getReportSelection() );
				}
			} catch( ClassCastException e ) {
				// ignore, no string
			}
		}
	}
	
	/**
	 * Returns an empty map if the collection does not exist. Otherwise the first entry is a blank
	 * "" choice, followed by each value mapped to its localized name in collection order;
	 * duplicate values collapse into one key.
	 */
	private Map<String,String> getCollection( String name ) {
		Map<String,String> options = new LinkedHashMap<>();
		ValueList collection =
			application.getCollectionManager().get( name );
		if( collection != null ) {
			options.put( "", "" );
			for( Value item : collection ) {
				String value = item.stringValue();
				options.put( value, application.name( value ) );
			}
		}
		return options;
	}

	/**
	 * returns a map of action id -> action name
	 */
	private Map<String,String> getChartActions() {
		// The options come from document property keys starting with "Action_". For example,
		// "Action_Pie" gives the key "Pie", labelled with the localized ("Action", "Pie") string.
		// A blank choice always comes first.
		Map<String,String> options = new LinkedHashMap<>();
		options.put( "", "" );
		for( String action : document.getProperties().keySet() ) {
			if( action.startsWith( "Action_" ) ) {
				String name = StringUtils.after( action, "Action_" );
				options.put( name,
					new LocalizedString( "Action", name ).toString( application ) );
			}
		}
		return options;
	}
	
	/**
	 * fill the IDQL query collection with all queries that contain the
	 * document type of this chart
	 */
	private void refreshIDQLQueries() {
		// If this category collection is missing, no query matches and IDQLQueries is left empty.
		ValueList documentTypes =
			application.getCollectionManager().get(
				document.getType() + "_Category" );
		ValueList queries =
			application.getCollectionManager().getCollection( "IDQLQueries" );
		queries.clear();
		for( Document idql : application.perform(
			Query.create( true, "IDQLQuery" ), "Settings" ) ) {
			// Only IDQL documents with an access level of at least 2 are considered.
			if( idql.getAccess() >= 2 ) {
				String query = idql.stringValue( "Query" );
				if( query != null ) {
					Value queryType =
						new Value( query.replaceFirst( "^(\\w+).*", "$1") );
					if( documentTypes != null && documentTypes.contains( queryType ) ) {
						queries.add( idql.getValue( "Name" ) );
					}
				} else {
					application.log( "Empty query: "
						+ idql.getDisplayName() );
				}
			}
		}
		queries.sort( application );
	}
	
	/**
	 * Options are offered only when the chosen chart type creates a ReportBasedChart. Any failure
	 * while creating the chart or finding selections is logged and leaves the map empty.
	 */
	private Map<String,String> getReportSelection() {
		Map<String,String> options = new LinkedHashMap<>();
		String chartType = document.stringValue( "ChartAction" );
		if( chartType != null ) {
			try {
				Chart chart = ChartRegistry.createChart( application,
					document.getType(), chartType );
				if( chart instanceof ReportBasedChart ) {
					ReportSelectionPersister persister =
						application.
							getComponentOfType( ReportSelectionPersister.class );
					// The chart's document types are put into a HashSet, so duplicates are passed
					// only once.
					List<ReportSelection> selectionList =
						persister.findSelections(
							new HashSet<>( ( (ReportBasedChart)chart)
								.getDocumentTypes(
								new DocumentBasedChartParameters( document ) ) ) );
					for( ReportSelection selection : selectionList ) {
						options.put( selection.getName(),
							application.name( selection.getName() ) );
					}
				}
			} catch( Exception ex ) {
				application.log( ex );
			}
		}
		return options;
	}
	
	@Override
	public void onBlur() {
		super.onBlur();
		// cmd = name of chart + '-' + id
		if( getName().replace( "chartConfig", "chart" ).equals( get( "cmd" ) ) ) {
			clearProblems();
		}
	}
	
	private void dummyTbar() {
		// The superclass's toolbar list is extended with one more group holding a single image
		// button that posts cmd "chart-<link>".
		List<List> tbar = (List<List>)contextMap.get( "tbar" );
		List<Map> group = new Vector<>();
		Map<String,Object> item = new HashMap<>();
		tbar.add( group );
		item.put( "type", "image" );
		item.put( "name", "cmd" );
		item.put( "value", "chart-" + getLink() );
		item.put( "param", "images/perform_b1_green_22.gif" );
		item.put( "cssClass", "button" );
		group.add( item );
	}
}
