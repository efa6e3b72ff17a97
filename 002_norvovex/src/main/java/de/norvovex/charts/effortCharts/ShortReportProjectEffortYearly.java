package de.norvovex.charts.effortCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Erfasste Aufwendungen
 */
public class ShortReportProjectEffortYearly extends ReportProjectEffortYearly  {
	
	/**
	 * This field is not final and hides the superclass's own chartDocumentType. Only this class's
	 * type is passed to super and used for the lookup below.
	 */
	private static String chartDocumentType = "ReportShortProjectEffortYearly";

	/**
	 * Constructor
	 */
	public ShortReportProjectEffortYearly(){
		//void
	}
	

	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public ShortReportProjectEffortYearly( Application application ) {

		super( application, chartDocumentType, true );
	}

	/**
	 * Register Chart
	 */
	@Override
	public void registerChart() {

		// The registry key differs from the document type, so renaming one does not rename the
		// other.
		ChartRegistry.registerChart( "EffortChart", "PerformProjectEffortShortReportYearly", getClass() );

	}
	
    /**
     * returns the chart type
     */
    @Override
    public byte getType(){
  	  
  	  return 2;
    }
    
	/**
	 * Creates the report template for this chart
	 * @todo anpassen
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[] samples = new DocumentTemplate[1];
		// Resolves the template by the document type that was handed to super in the constructor.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}
	
}
