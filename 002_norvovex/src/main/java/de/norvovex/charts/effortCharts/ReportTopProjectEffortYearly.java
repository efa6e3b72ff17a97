package de.norvovex.charts.effortCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Erfasste Aufwendungen
 */
public class ReportTopProjectEffortYearly extends ReportProjectEffortYearly  {
	
	/**
	 * This field is not final and hides the superclass's own chartDocumentType. The value passed
	 * to super below and used for the sample lookup comes from this class only.
	 */
	private static String chartDocumentType = "ReportTopProjectEffortYearly";

	/**
	 * Constructor
	 */
	public ReportTopProjectEffortYearly(){
		//void
	}
	

	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public ReportTopProjectEffortYearly( Application application ) {

		super( application, chartDocumentType , true);
	}

	/**
	 * Register Chart
	 */
	@Override
	public void registerChart() {

		// The registry name differs from the document type, so the two identifiers must be kept
		// apart.
		ChartRegistry.registerChart( "EffortChart","PerformTopProjectEffortReportYearly", getClass() );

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
		// Uses this class's document type, the same one passed to super, so the template created
		// for it is found again.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}
	
}
