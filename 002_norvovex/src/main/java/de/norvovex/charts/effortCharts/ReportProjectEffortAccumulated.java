/*
 * Defines a report-based effort chart bound to the document type "ProjectEffortAccumulated". The
 * constructor that takes an application passes that type to the base class, then has
 * EffortChartUtils create the chart's template. evaluate later looks up a report definition for
 * the same type and hands evaluation to EffortChartUtils. createSessionTemplates builds the row
 * document field by field with a DocumentHelper and stores it, wrapped by createChartTemplate, as
 * the "Default" session template. createReportSamples returns the application's template for the
 * type, so the same type string links every step.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.report.ReportDefinition;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.util.EffortChartUtils;

/**
 * Erfasste Aufwendungen
 * 
 * @todo: Sort Key
 */
public class ReportProjectEffortAccumulated extends AbstractReportBasedChart {

	/**
	 * Shared key for the base class, template creation, report lookup and samples; changing it
	 * changes which stored template and report definition are found.
	 */
	private static final String chartDocumentType = "ProjectEffortAccumulated";

	/**
	 * Constructor
	 */
	public ReportProjectEffortAccumulated() {

		// void
	}

	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public ReportProjectEffortAccumulated( Application application ) {

		// The base class receives the type before createTemplate runs, and createTemplate is given
		// this instance.
		super( application, chartDocumentType );

		EffortChartUtils.createTemplate( application, this, chartDocumentType, true );
	}

	/**
	 * Evaluates the chart
	 * 
	 * @param parameters
	 * @param result
	 * 
	 * @return True if OK, else False.
	 */
	public boolean evaluate( Document parameters , ChartResult result ) {

		// The report definition is resolved from the runtime parameters for this chart type and
		// then passed unchanged to the shared evaluator.
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType , parameters );
		

		// The shared evaluator's result is returned as is, so its true or false is this chart's OK
		// or failure.
		return EffortChartUtils.eval( application, parameters, result, chartDocumentType, this,
				reportDefinition, true, true);
	}

	/**
	 * Register chart
	 */
	@Override
	public void registerChart() {

		// Registers the class itself, not this instance, under the "EffortChart" group with its
		// perform name.
		ChartRegistry.registerChart( "EffortChart", "PerformProjectEffortAccumulated", getClass() );
	}

	/**
	 * returns the chart type
	 */
	public byte getType() {

		return 2;
	}

	/**
	 * Creates the document template for this chart
	 * 
	 * @todo anpassen
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {

		// Always exactly one sample, holding what the application returns for this chart's type.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		return samples;
	}

	/**
	 * Indicates whether this report can be manually designed. If false, users
	 * can only set parameters at runtime. If true, also advanced users can
	 * manually edit reports.
	 * 
	 * @return toplevel true
	 */
	@Override
	public boolean isDesigneableReport() {

		return true;
	}

	/**
	 * Create session templates
	 */
	@Override
	public void createSessionTemplates( Application application ) {
		
		boolean accumulated = true;
		try {
			// The first put names the document type, and every following put adds one field
			// described by space-separated Key=Value pairs.
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Sort IsKey=0 Type=STRING Descriptive=0 " );
			
			dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
			dh.put( "FieldName=ProjectNumber IsKey=0 Type=STRING CaptionsCategory=B Descriptive=0");
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
			dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
			dh.put( "FieldName=Position IsKey=0 Type=STRING Descriptive=0");
			dh.put( "FieldName=EffortState IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortState");
			dh.put( "FieldName=EffortCostCenter IsKey=0 Type=STRING Descriptive=0 Caption=EffortCostCenter2");
			
			// The money and duration fields carry FieldValue=0.0 as their starting value.
			dh.put( "FieldName=EffortCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			
			dh.put( "FieldName=ProductsInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=ProductsExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=CoverProducts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=BilledInvoiceAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=HF IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=HoursTracked IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0");
			dh.put( "FieldName=PersonnelCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");

			dh.put( "FieldName=CostRatio IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0");
			
			if(accumulated){
				// Added only when accumulated is set, and it is set just above, so both
				// accumulated columns are part of this template.
				dh.put( "FieldName=CostRatioAccumulated IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0");
			}

			dh.put( "FieldName=HoursProductive IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0");
			
			if(accumulated){
				dh.put( "FieldName=HoursProductiveAccumulated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0");
			}
			

			dh.put( "FieldName=ProjectCategory IsKey=0 Type=STRING Descriptive=0");

			dh.put( "FieldName=ProjectManager IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Caption=ProjectLeaders");
			dh.put( "FieldName=ProjectCostCenter IsKey=0 Type=STRING Descriptive=0");
			// Visible=0 keeps ProjectState as a field of the document but hides it.
			dh.put( "FieldName=ProjectState Visible=0 IsKey=0 Type=STRING Descriptive=0");

			dh.put( "FieldName=Month IsKey=0 Type=STRING Descriptive=0");
			
			dh.put( "FieldName=StartTime IsKey=0 Type=DATE Descriptive=0");
			dh.put( "FieldName=EndTime IsKey=0 Type=DATE Descriptive=0");
			
			// Builds the document from the put lines collected so far, so every field has to be
			// put before this call.
			Document template = dh.getDocument( application );
			// createChartTemplate wraps the field document as a chart template, which is stored
			// under the name "Default".
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

		} catch ( DuplicateValueException ex ) {
			// A DuplicateValueException from any put or from building the document is logged, and
			// the method ends without adding a session template.
			application.log( ex );
		}
	}

	/**
	 * No global templates are made, so this chart's templates come only from the constructor and
	 * the session template.
	 */
	@Override
	public void createGlobalTemplates() {
		// void
	}

}
