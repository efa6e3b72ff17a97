/*
 * Produces a portfolio bubble chart in which each project is one bubble. evaluate fetches the
 * filtered projects and turns each project into a line document holding X, Y, Z and Color.
 * fillReportDocuments builds those lines, using getCellValue to pick each value by the criterion
 * named in the parameters. evaluate then matches report columns to those fields by caption and
 * assigns colors to the color values, saves the changed definition and writes the report files
 * into the result. The constructor calls createSessionTemplates, so the line template of type
 * chartDocumentType exists before any evaluate call.
 */
package de.norvovex.charts.portfolioCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectCriteria;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Bubble chart.
 */
public class PortfolioBubbleChart extends AbstractReportBasedChart {

  /**
   * Serves as the document type of every line built in fillReportDocuments and of the session
   * template. It is also the key passed to getReportDefinition and createReportSamples, so all of
   * them refer to the same type.
   */
  private static final String chartDocumentType = "Report_PortfolioBubbleChart";

  // ============================================================================
  // C'tors
  // ============================================================================

  public PortfolioBubbleChart() {
  }

  /**
   * Creating the session template here means a template for chartDocumentType is in place before
   * evaluate or createReportSamples look it up.
   */
  public PortfolioBubbleChart( Application application ) {
    super( application, "PortfolioBubbleChart" );
    createSessionTemplates( application );
  }

  // ============================================================================
  // Chart Access
  // ============================================================================

  public boolean evaluate( Document parameters, ChartResult result ) {

    // get the source data
    ChartInputDataFilter filter = new ChartInputDataFilter( application,
      new PortfolioChartFilter( application ),
      application.fullname( "./config/charts/PortfolioChart.xml" ) );
    // The source data comes keyed by document type, and only the "Project" collection is used. If
    // that entry is missing, projects is null, and the loop guard in fillReportDocuments then
    // yields an empty result.
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );
    CollectionDocument projects = data.get( "Project" );

    CollectionDocument reportData;
    // Starts as an empty collection so that, if any category name cannot be resolved, reportData
    // holds no documents and evaluate takes the "No data found" branch further down.
    reportData = new CollectionDocumentImpl( application );
    try {
      reportData = fillReportDocuments( projects, parameters );
    } catch( ClassNotFoundException ex ) {
      // criterion not resolvable; keep the empty report data
    }

    ReportDefinition reportDefinition;
    reportDefinition =
      getReportDefinition( chartDocumentType, parameters );

    String captionCaption = application.getCaption( "Document", "Project" );
    String xCaption = application.getCaption( "Document", "X" );
    String yCaption = application.getCaption( "Document", "Y" );
    String zCaption = application.getCaption( "Document", "Z" );
    String colorCaption = application.getCaption( "Document", "Color" );

    ValueList availableColorValues = getAvailableColorValues( parameters );

    // Columns are matched by their displayed field caption, not by field name. A column captioned
    // like the X field is relabelled with the caption of the chosen CategoryX criterion and
    // becomes the chart index. Y becomes the data series, Z the bubble size and Color the
    // discriminator, while the Project column becomes the annotation.
    for( int i = 0; i < reportDefinition.size(); i++ ) {
      ReportColumn column = reportDefinition.get( i );
      String caption = column.fieldName( application, true );
      if( caption != null ) {
        if( caption.equals( captionCaption ) ) {
          column.setChartAnnotation( 1 );
        }
        if( caption.equals( xCaption ) ) {
          column.setCaption( application.getCaption(
            "Document", parameters.stringValue( "CategoryX" ) ) );
          column.setChartIndex( 1 );
        }
        if( caption.equals( yCaption ) ) {
          column.setCaption( application.getCaption(
            "Document", parameters.stringValue( "CategoryY" ) ) );
          column.setChartData( 1 );
        }
        if( caption.equals( zCaption ) ) {
          column.setCaption( application.getCaption(
            "Document", parameters.stringValue( "CategoryZ" ) ) );
          column.setChartZData( 1 );
        }
        if( caption.equals( colorCaption ) ) {
          column.setCaption( application.getCaption(
            "Document", parameters.stringValue( "CategoryColor" ) ) );
          column.setChartDiscriminator( true );

          // Builds the formats for the color column from the column's existing value-based formats
          // when it has any, or from an empty set otherwise.
          ValueBasedFormats originalFormats = column.getValueBasedFormats();
          ValueBasedFormatsImpl formats = null;
          if( originalFormats == null ) {
            formats = new ValueBasedFormatsImpl();
          } else {
            formats = new ValueBasedFormatsImpl( originalFormats );
          }

          // remove preconfigured values for colors
          for( Iterator iter = formats.iterator(); iter.hasNext(); ) {
            ValueBasedFormat format = (ValueBasedFormat)iter.next();
            String value = format.getValue();
            Comparator.Type comparator = format.getComparator();
            if( comparator == Comparator.Type.Equal ) {
              availableColorValues.remove( new Value( value ) );
            }
          }

          // Automatic colors are numbered after the existing formats. For example, with 2
          // configured formats and 3 remaining values, those values get NiceColors 2, 3 and 4 in
          // list order.
          int colorIndex = formats.size();
          for( int valueIndex = 0; valueIndex < availableColorValues.size();
               valueIndex++ ) {
            String value = availableColorValues.get( valueIndex ).stringValue();
            ValueBasedFormat format = new ValueBasedFormatImpl();
            format.setValue( value );
            format.setComparator( Comparator.Type.Equal );
            format.setBackgroundColor( NiceColors.getColor( colorIndex++ ) );
            formats.add( format );
          }

          column.setValueBasedFormats( formats );
        }
      }
    }

    // Only chart output suppresses subtotals and totals and applies the chart type. Width and
    // Height are applied only when present; a null parameter keeps the definition's own size.
    String display = parameters.stringValue( "Display" );
    if( display != null && display.equals( OutputFormat.CHART.toString() ) ) {
      reportDefinition.setShowSubTotals( ShowSums.NONE );
      reportDefinition.setShowTotals( ShowSums.NONE );
      reportDefinition.setChartType( (byte)parameters.intValue( "ChartType" ) );
      if( !parameters.getValue( "Width" ).isNull() ) {
        reportDefinition.setChartWidth( parameters.intValue( "Width" ) );
      }
      if( !parameters.getValue( "Height" ).isNull() ) {
        reportDefinition.setChartHeight( parameters.intValue( "Height" ) );
      }
    }

    // save the report definition, might have been changed
    if( !(reportDefinition instanceof StandardReport) ) {
      try {
        Document reportDefinitionDocument;
        reportDefinitionDocument = reportDefinition.toDocument( application );
        reportDefinitionDocument.setState( (byte)2 );
        reportDefinitionDocument.save( true );
      } catch( Exception ex ) {
        application.log( ex );
      }
    }

    // get the template for the report
    if( reportData.getDocumentCount() > 0 ) {
      // Every line is created from chartDocumentType in fillReportDocuments, so the first line's
      // template stands for all of them. A chart template is built from that line when it has
      // none.
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if( template == null ) {
        template = createChartTemplate( line );
      }

      reportDefinition.setTemplate( template );

      // The output format is derived from the same Display parameter that chose the chart settings
      // above.
      byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
      String[] fileNames =
        application.getDownloadableDirectories( "./charts", "$charts", true );
      // Generated files go into the first directory returned for "./charts".
      String outputDirectory = fileNames[0];
      String urlBase = null;
      if( application instanceof ServletApplication ) {
        urlBase = ((ServletApplication)application).getServletURL();
      } else {
        // Concatenating with an empty string makes the result a String whatever the property
        // lookup returns.
        urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
      }
      try {
        Report report = Report.createReport( reportDefinition, reportData,
          format, urlBase, parameters );

        // The parameter info is built first, and any existing footer is flushed into it
        // afterwards. The new footer therefore shows the parameter info at the top, followed by
        // the old footer content.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format(
          application, parameterInfo );
        // if the report has already an report footer, insert the parameter
        // info at top of the report footer
        Block reportFooter = report.getReportFooter();
        if( reportFooter != null ) {
          reportFooter.evaluate( null ).flush( parameterInfo );
        }
        report.setReportFooter( parameterInfo );

        result.addFiles( report.generate( outputDirectory ) );
      } catch( ParseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
          null, ex.getMessage() ) );
      } catch( ApplicationException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
          null, ex.getMessage() ) );
      } catch( IOException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
          null, ex.getMessage() ) );
      } catch( BaseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
          null, ex.getMessage() ) );
      }
      // Returns true whenever there was data, even if report generation failed. Callers must check
      // the result's validity to detect a failure.
      return true;
    } else {
      // Reached when there are no projects, no project could be read, or a category could not be
      // resolved.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }
  }

  /**
   * Returns the selectable values of the project field behind the color criterion. The list is
   * empty when CategoryColor is null, the criterion is numeric, the name does not resolve or the
   * field yields null. evaluate removes values from this list, and every value left gets its own
   * automatic color.
   */
  private ValueList getAvailableColorValues( Document parameters ) {
    String categoryColor = parameters.stringValue( "CategoryColor" );
    if( categoryColor == null ) {
      return new ValueListImpl();
    }

    DocumentTemplate template = application.getTemplate( "Project" );
    ValueList result = null;
    try {
      ProjectCriteria criterion = ProjectCriteria.forName( categoryColor );
      if( !criterion.isNumeric() ) {
        result = template.getField( criterion.getProjectField() ).
          getAvailableValues( application );
      }
    } catch( ClassNotFoundException ex ) {
    }

    if( result == null ) {
      return new ValueListImpl();
    }
    return result;
  }

  /**
   * All four criteria are resolved before the loop, so a single unknown category name throws
   * before any line is created. Each readable project contributes exactly one line, in the order
   * of the input collection.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects,
                                                    Document parameters )
    throws ClassNotFoundException {

    CollectionDocument result = new CollectionDocumentImpl( application );
    String xCategory = parameters.stringValue( "CategoryX" );
    String yCategory = parameters.stringValue( "CategoryY" );
    String zCategory = parameters.stringValue( "CategoryZ" );
    String colorCategory = parameters.stringValue( "CategoryColor" );

    ProjectCriteria projectCriteriaX = ProjectCriteria.forName( xCategory );
    ProjectCriteria projectCriteriaY = ProjectCriteria.forName( yCategory );
    ProjectCriteria projectCriteriaZ = ProjectCriteria.forName( zCategory );
    ProjectCriteria projectCriteriaColor = ProjectCriteria.forName( colorCategory );

    for( int i = 0; projects != null && i < projects.getDocumentCount(); i++ ) {

      Document project = null;
      try {
        // A project whose access is denied is skipped silently, and a missing one is logged and
        // skipped. Neither case stops the loop.
        project = application.getDocument(
          projects.getDocumentLink( i ) );
      } catch( AccessException ex ) {
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }

      if( project != null ) {

        // Values are written as getCellValue returns them. A criterion it does not handle
        // therefore fills the field with 0.0.
        Value valueX = getCellValue( projectCriteriaX, project );
        Value valueY = getCellValue( projectCriteriaY, project );
        Value valueZ = getCellValue( projectCriteriaZ, project );
        Value valueColor = getCellValue( projectCriteriaColor, project );
        Document line =
          application.create( chartDocumentType );
        line.setValue( "Project", project.createDocumentLink() );
        line.setValue( "X", valueX );
        line.setValue( "Y", valueY );
        line.setValue( "Z", valueZ );
        line.setValue( "Color", valueColor );
        result.addDocument( line );
      }
    }

    return result;
  }

  /**
   * Maps a criterion to one project value. Most criteria return a project field directly. Activity
   * and priority return the localized caption of the stored value, or an empty string-typed Value
   * when it is null. The default of 0.0 is returned for unmatched criteria, a failed cost
   * computation and a completion with no readable state.
   */
  private Value getCellValue( ProjectCriteria projectCriteria,
                              Document project ) {

    Value value = new Value( 0.0 );

    if( projectCriteria.equals( ProjectCriteria.ACTIVITY ) ) {
      if( project.getValue( "Active" ).isNull() ) {
        return new Value( Value.TYPE_STRING );
      }
      return new Value( application.getCaption(
        "Value.Active", project.stringValue( "Active" ) ) );
    } else if( projectCriteria.equals( ProjectCriteria.ACTUAL_COST ) ) {
      // Actual cost is computed through the Project helper, passing the computation cache and a
      // fresh empty table on every call. The internal actual amount of the computed cost is used.
      ComputationCache recalculateCache = projectile.getComputationCache();
      Project projectUtil = new Project( project );
      try {
        value = projectUtil.getCost( true,
          recalculateCache, new Hashtable<>() ).getInternalActual();
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    } else if( projectCriteria.equals( ProjectCriteria.ACTUAL_TIME ) ) {
      return project.getValue( "ActualTime" );
    } else if( projectCriteria.equals( ProjectCriteria.BILLED_VALUE ) ) {
      return project.getValue( "CurrentInvoiceAmountNetto" );
    } else if( projectCriteria.equals( ProjectCriteria.CATEGORY ) ) {
      return project.getValue( "Category" );
    } else if( projectCriteria.equals( ProjectCriteria.CATEGORY2 ) ) {
      return project.getValue( "Category2" );
    } else if( projectCriteria.equals( ProjectCriteria.CATEGORY3 ) ) {
      return project.getValue( "Category3" );
    } else if( projectCriteria.equals( ProjectCriteria.CATEGORY4 ) ) {
      return project.getValue( "Category4" );
    } else if( projectCriteria.equals( ProjectCriteria.CATEGORY5 ) ) {
      return project.getValue( "Category5" );
    } else if( projectCriteria.equals( ProjectCriteria.COMPLETION ) ) {
      // Completion is taken from the last entry of the project's States list, read as a linked
      // state document. An empty list, or a state that cannot be read, leaves the default value.
      ValueList states = project.collectionValue( "States" );
      int size = states.size();
      if( size > 0 ) {
        DocumentLink link = states.get( size - 1 ).documentLinkValue();
        // The state link is read with access control switched off, whereas the project itself is
        // read with its normal link.
        link.setAccessControl( false );
        Document stateDoc = null;
        try {
          stateDoc = application.getDocument( link );
        } catch( AccessException ex ) {
        } catch( DatastoreException ex ) {
          application.log( ex );
        }
        if( stateDoc != null ) {
          return stateDoc.getValue( "State" );
        }
      }
    } else if( projectCriteria.equals( ProjectCriteria.OFFERED_VALUE ) ) {
      return project.getValue( "CurrentOfferAmountNetto" );
    } else if( projectCriteria.equals( ProjectCriteria.PLANNED_COST ) ) {
      return project.getValue( "ProjectCostPlanning" );
    } else if( projectCriteria.equals( ProjectCriteria.PLANNED_TIME ) ) {
      return project.getValue( "ProjectTimePlanning" );
    } else if( projectCriteria.equals( ProjectCriteria.PLANNED_TURNOVER ) ) {
      return project.getValue( "ProjectBudget" );
    } else if( projectCriteria.equals( ProjectCriteria.PRIORITY ) ) {
      if( project.getValue( "Priority" ).isNull() ) {
        return new Value( Value.TYPE_STRING );
      }
      return new Value( application.getCaption(
        "Value.Priority", project.stringValue( "Priority" ) ) );
    } else if( projectCriteria.equals( ProjectCriteria.PROBABILITY ) ) {
      return project.getValue( "Probability" );
    }

    return value;
  }

  @Override
  public void registerChart() {
    // Registers this class under the "PortfolioChart" group with the name "PerformBubbleChart".
    ChartRegistry.registerChart(
      "PortfolioChart", "PerformBubbleChart", this.getClass() );
  }

  public byte getType() {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[1];
    // The single sample is the line template. It is null if createSessionTemplates has not yet run
    // for this application.
    samples[0] = application.getTemplate( chartDocumentType );
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  @Override
  public void createGlobalTemplates() {
  }

  @Override
  public void createSessionTemplates( Application application ) {
    // Runs only when the line template is absent, so repeated calls are no-ops. The template has a
    // Project link restricted to Project documents, float X, Y and Z fields and a string Color
    // field. It is converted to a chart template and added as a session template under "Default".
    if( application.getTemplate( chartDocumentType ) == null ) {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
      dh.put( "FieldName=X Type=FLOAT" );
      dh.put( "FieldName=Y Type=FLOAT" );
      dh.put( "FieldName=Z Type=FLOAT" );
      dh.put( "FieldName=Color Type=STRING" );
      Document template = dh.getDocument( application );
      Templates.addSessionTemplate(
        application, "Default", createChartTemplate( template ) );
    }
  }

}
