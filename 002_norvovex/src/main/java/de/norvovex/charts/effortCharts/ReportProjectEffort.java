/*
 * Project effort report chart whose work is delegated to EffortChartUtils: the constructor
 * registers the document template through it, and evaluate passes the report definition for this
 * document type, with the parameters, to its eval. The report is designable and is registered
 * under the EffortChart group.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.ReportDefinition;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.util.EffortChartUtils;

public class ReportProjectEffort extends AbstractReportBasedChart {

	 private static final String chartDocumentType = "ReportProjectEffort";

	    public ReportProjectEffort()
	    {
	    }

	    public ReportProjectEffort( Application application )
	    {
	        super( application, chartDocumentType );
	        // The template is created here, so createSessionTemplates has nothing left to do.
	        EffortChartUtils.createTemplate( application, this, chartDocumentType, false );
	    }

	    public boolean evaluate( Document parameters, ChartResult result )
	    {
	        // The definition is looked up for this chart's document type with the call parameters
	        // before evaluation is delegated.
	        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
	        return EffortChartUtils.eval( application, parameters, result, chartDocumentType, this, reportDefinition, false, false );
	    }

	    @Override
	    public void registerChart()
	    {
	        ChartRegistry.registerChart( "EffortChart", "PerformProjectEffortReport", this.getClass() );
	    }

	    @Override
	    public boolean isDesigneableReport()
	    {
	        return true;
	    }

	    public byte getType()
	    {
	        return 2;
	    }

	    @Override
	    public DocumentTemplate[] createReportSamples()
	    {
	        DocumentTemplate[] samples = new DocumentTemplate[1];
	        samples[0] = application.getTemplate( chartDocumentType );
	        return samples;
	    }

	    @Override
	    public void createSessionTemplates( Application application )
	    {
	    }

	    @Override
	    public void createGlobalTemplates()
	    {
	    }

}
