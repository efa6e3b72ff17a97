package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.DurationDisplayStyle;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.templates.ProjectileTemplateFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A chart based on reports. This chart class supports
 * sampling and chart templates.
 */
public abstract class AbstractReportBasedChart
		extends AbstractProjectileChart
		implements ReportBasedChart, ProjectileTemplateFactory {

	/** report selection which is valid for the current call */
	private ReportSelection reportSelection;

	/** samples by document type, and the samples array, which is null until prepared */
	private Map<String, DocumentTemplate> samplesByDocumentType = new HashMap<>();
	/**
	 * This field stays null until prepareReports runs. Its null state is the only signal that
	 * samples and the report selection still need to be set up.
	 */
	private DocumentTemplate[] samples;


	/**
	 * Creates an uninitialized chart.
	 */
	public AbstractReportBasedChart() {
	}


	/**
	 * Creates a properly initialized report based chart.
	 *
	 * @param application  the application
	 * @param name  the name of the chart instance, may be null
	 */
	public AbstractReportBasedChart( Application application, String name ) {

		super( application, name );

	}


	/**
	 * Sets the report selection for the current call.
	 *
	 * @param reportSelection  a report selection
	 */
	protected void setReportSelection( ReportSelection reportSelection ) {
		this.reportSelection = reportSelection;
	}


	@Override
	public ReportSelection getReportSelection( ChartParameters chartParameters ) {
		prepareReports( chartParameters );
		return reportSelection;
	}


	@Override
	public ReportSelection getReportSelection( Document chartParametersDocument ) {
		return getReportSelection( new DocumentBasedChartParameters( chartParametersDocument ) );
	}


	/**
	 * Gets the sample document templates, which are set before calling chart.
	 *
	 * @return  an array with samples
	 */
	protected DocumentTemplate[] getSamples() {
		return samples;
	}


	/**
	 * Sets the report samples for the current call.
	 * It is not necessary to explicitly set the report samples.
	 * If not done, then createReportSamples is called automatically.
	 * Null entries are skipped.
	 *
	 * @param samples  sample document templates, not null
	 */
	protected void setSamples( DocumentTemplate[] samples ) {
		this.samples = samples;
		for ( int i = 0; i < samples.length; ++i ) {
			DocumentTemplate sample = samples[i];
			if ( sample != null ) {
				// When two samples share a type, the later one in the array wins.
				samplesByDocumentType.put( sample.getType(), sample );
			}
		}
	}


	/**
	 * Creates the sample document templates, which are set before calling chart.
	 * Entries may be null.
	 *
	 * @return  an array with samples
	 */
	@Override
	public abstract DocumentTemplate[] createReportSamples();


	@Override
	public abstract boolean isDesigneableReport();


	protected ReportDefinition getReportDefinition( String reportDocumentType, Document chartDocument ) {
		return getReportDefinition( reportDocumentType, new DocumentBasedChartParameters( chartDocument ) );
	}


	protected ReportDefinition getReportDefinition( String reportDocumentType, ChartParameters chartParameters ) {

		prepareReports( chartParameters );

		Projectile projectile = application.getComponentOfType( Projectile.class );
		ReportManager reportManager = application.getComponentOfType( ReportManager.class );
		ReportDefinition reportDefinition = null;
		// The first selection entry matching the document type decides the definition. The loop
		// ends as soon as one is built, so later matching entries are never used.
		for ( int i = 0; reportDefinition == null && i < reportSelection.size(); ++i ) {
			ReportSelectionEntry selectionEntry = reportSelection.getSelectionEntry( i );
			if ( selectionEntry.getDocumentType().equals( reportDocumentType ) ) {
				ReportDefinitionAdapter reportDefinitionAdapter = selectionEntry.getReportDefinition();
				if ( !reportDefinitionAdapter.isDefaultReport() ) {
					String reportDefinitionName = selectionEntry.getReportDefinition().getName();
					try {
						// A failed or empty load falls through to a StandardReport built from the
						// sample of that type. The template may be null when no sample has that
						// type.
						reportDefinition = reportManager.load( reportDefinitionName, false );
					}
					catch ( Exception ex ) {
						// ignore
					}
					if ( reportDefinition == null ) {
						application.log( "ReportDefinition '" + reportDefinitionName + "' not found, use default definition" );
					}
				}
				if ( reportDefinition == null ) {
					DocumentTemplate template = samplesByDocumentType.get( reportDocumentType );
					reportDefinition = new StandardReport( application, application.getCaption( "Document", reportDocumentType ), template, DefaultReport.FULL );
				}
			}
		}

		// When no selection entry has this document type, a StandardReport under the caption of
		// DefaultReport.FULL is used instead.
		if ( reportDefinition == null ) {
			application.log( "No report definition found for '" + reportDocumentType + "', use default definition" );
			String name = DefaultReport.FULL.getCaption( application, true );
			DocumentTemplate template = samplesByDocumentType.get( reportDocumentType );
			reportDefinition = new StandardReport( application, name, template );
		}

		// Applied to every definition, whether loaded or built, so report output follows the
		// current duration setting.
		reportDefinition.setClassicDurationFormat( projectile.getSettings().getDurationDisplayStyle() == DurationDisplayStyle.CLASSIC );

		return reportDefinition;

	}


	/**
	 * Gets a set containing the names of all sortable fields.
	 * The default implementation builds the sortable fields
	 * set from the report samples.
	 *
	 * @return  a non-null set
	 */
	public Set<String> getSortableFields() {

		Set<String> result = new HashSet<>();

		// Samples are created fresh here and not taken from the prepared ones, so this works
		// before any chart call.
		DocumentTemplate[] samples = createReportSamples();
		for ( int i = 0; i < samples.length; ++i ) {
			if ( samples[i] != null ) {
				for ( int f = 0; f < samples[i].size(); ++f ) {
					result.add( samples[i].getName( f ) );
				}
			}
		}

		return result;

	}


	protected void sort( Document parameters, CollectionDocument result ) {

		// Field names are checked against the first document only, on the assumption that every
		// result document has the same fields.
		if ( result.getDocumentCount() > 0 ) {

			Document sample = result.getDocument( 0 );

			Sorting sorting = new Sorting();
			ValueList sortingOrder = new ValueListImpl( application );
			if ( parameters.hasValue( "Sorting" ) ) {
				sortingOrder = parameters.collectionValue( "Sorting" );
				for ( int i = 0; i < sortingOrder.size(); ++i ) {
					String fieldName = sortingOrder.get( i ).stringValue();
					if ( sample.hasValue( fieldName ) ) {
						// Sort fields are applied in the order listed, all ascending. Names
						// missing from the first document are skipped. Without a Sorting parameter
						// the result keeps its order.
						sorting.sort( fieldName, true );
					}
				}
				result.sort( sorting.getComparator( application ) );
			}

		}

	}


	@Override
	public void doChart( ChartParameters parameters, View view ) {

		prepareReports( parameters );

		// A null result is ignored. Otherwise the view is shown on success, or the error message
		// is shown in the given view.
		ChartResult result = execute( parameters, true );
		if ( result != null ) {
			if ( result.getValid() ) {
				application.show( result.getView() );
			}
			else {
				view.showError( result.getErrorMessage() );
			}
		}

	}


	public ChartResult doChart( ChartParameters parameters, boolean returnView ) {

		prepareReports( parameters );

		return execute( parameters, returnView );

	}


	/**
	 * All preparation happens once per instance, on the first call. Later calls with other chart
	 * parameters reuse the first report selection and samples, even if those parameters name a
	 * different selection.
	 */
	private void prepareReports( ChartParameters chartParameters ) {

		if ( samples == null ) {

			// Samples are set before the default selection is built, because getDocumentTypes
			// calls back into this method and then reads samples. With samples already set, that
			// nested call returns at once.
			setSamples( createReportSamples() );

			// look up the named report selection, falling back to the default one
			ReportSelectionPersister reportSelectionPersister = application.getComponentOfType( ReportSelectionPersister.class );
			String reportSelectionName = chartParameters.getReportSelection();
			if ( reportSelectionName != null ) {
				try {
					// A lookup that throws is treated like a missing selection. Both cases fall
					// back to the default selection for the sample document types.
					reportSelection = reportSelectionPersister.find( reportSelectionName );
				}
				catch ( Exception ex ) {
					// ignore
				}
				if ( reportSelection == null ) {
					application.log( "ReportSelection '" + reportSelectionName + "' not found, use default selection" );
				}
			}

			if ( reportSelection == null ) {
				ReportManager reportManager = application.getComponentOfType( ReportManager.class );
				reportSelection = new DefaultReportSelection( reportManager, application, getDocumentTypes( chartParameters ), OutputFormat.DEFAULT );
			}

		}

	}


	@Override
	public List<String> getDocumentTypes( ChartParameters chartParameters ) {

		prepareReports( chartParameters );

		List<String> result = new ArrayList<>();
		for ( int i = 0; i < samples.length; ++i ) {
			if ( samples[i] != null ) {
				result.add( samples[i].getType() );
			}
		}

		return result;

	}


	/**
	 * Creates a valid document template instance for the specified parameter document.
	 *
	 * @param templateDocument  a document template document, which contains
	 * the type string and the template itself.
	 * @return  a document template
	 */
	public static DocumentTemplate createChartTemplate( Document templateDocument ) {
		return new DocumentBasedTemplate( templateDocument, "Default", false );
	}


	@Override
	public List<ReportSelection> getAvailableReportSelections() {

		ReportSelectionPersister reportSelectionPersister = application.getComponentOfType( ReportSelectionPersister.class );
		// Samples are created fresh here, independent of prepareReports.
		DocumentTemplate[] samples = createReportSamples();
		Set<String> documentTypes = new HashSet<>();
		for ( int i = 0; i < samples.length; ++i ) {
			if ( samples[i] != null ) {
				documentTypes.add( samples[i].getType() );
			}
		}

		return reportSelectionPersister.findSelections( documentTypes );

	}

}
