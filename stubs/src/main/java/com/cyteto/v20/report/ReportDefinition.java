// Stand-in for the platform's report framework (not in this repository): what a report shows: its
// columns (fields with captions and aggregates), title, document type, sums, extra rows, period
// and chart settings. Stored as a "Report" document (see toDocument).
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;

import java.awt.Color;
import java.util.Date;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;

public class ReportDefinition implements Iterable<ReportColumn> {

   private String name;
   private String title;
   private String documentType;
   private final List<ReportColumn> columns = new ArrayList<>();
   private final List<ExtraRow> extraRows = new ArrayList<>();
   private ShowSums showTotals = ShowSums.BOTTOM;
   private ShowSums showSubTotals = ShowSums.BOTTOM;
   private boolean classicDurationFormat;
   private boolean showAutoringInformation = true;
   private boolean showTotalsInCharts;
   private boolean sumsBold;
   private boolean hideSpaces;
   private byte chartType;
   private int chartWidth = 600;
   private int chartHeight = 400;
   private byte chartFileFormat;
   private com.cyteto.v20.document.DocumentLink currency;
   private TimeInterval interval;
   private Double maxAge;
   private DocumentTemplate template;
   private DocumentLink pageHeader;
   private DocumentLink reportHeader;
   private int defaultFontSize = 10;
   private boolean landscapeMode;
   private Date start;
   private Date end;

   protected ReportDefinition( String name ) {
      this.name = name;
      this.title = name;
   }

   /** An empty definition of that name. */
   public ReportDefinition( String name, Application application ) {
      this( name );
   }

   /**
    * A definition from its stored document: fields Report (name), Title, DocumentType, Currency,
    * Columns (field names), Captions, Aggregates, PeriodicColumnModes and PeriodsPlaceHolders (one per column).
    */
   public ReportDefinition( Document document ) {
      this( document.stringValue( "Report" ) );
      if( document.hasValue( "Title" ) ) {
         title = document.stringValue( "Title" );
      }
      documentType = document.stringValue( "DocumentType" );
      currency = document.documentLinkValue( "Currency" );
      ValueList fields = document.hasValue( "Columns" ) ? document.collectionValue( "Columns" ) : new ValueList();
      ValueList captions = document.hasValue( "Captions" ) ? document.collectionValue( "Captions" ) : new ValueList();
      ValueList aggregates = document.hasValue( "Aggregates" ) ? document.collectionValue( "Aggregates" ) : new ValueList();
      ValueList modes = document.hasValue( "PeriodicColumnModes" ) ? document.collectionValue( "PeriodicColumnModes" ) : new ValueList();
      ValueList placeHolders = document.hasValue( "PeriodsPlaceHolders" ) ? document.collectionValue( "PeriodsPlaceHolders" ) : new ValueList();
      for( int i = 0; i < fields.size(); ++i ) {
         ReportColumn column = new ReportColumn( fields.get( i ).stringValue() );
         if( i < captions.size() && !captions.get( i ).isNull() ) {
            column.setCaption( captions.get( i ).stringValue() );
         }
         if( i < aggregates.size() && !aggregates.get( i ).isNull() ) {
            column.setAggreagate( Aggregator.Type.valueOf( aggregates.get( i ).stringValue() ) );
         }
         if( i < modes.size() && !modes.get( i ).isNull() ) {
            column.setPeriodicColumnMode( PeriodicColumnMode.valueOf( modes.get( i ).stringValue() ) );
         }
         column.setPeriodsPlaceHolder( i < placeHolders.size() && !placeHolders.get( i ).isNull() && placeHolders.get( i ).booleanValue() );
         columns.add( column );
      }
   }

   /** A copy of the definition with copies of its columns. */
   public ReportDefinition( Application application, ReportDefinition definition ) {
      this( definition.name );
      this.title = definition.title;
      this.documentType = definition.documentType;
      for( ReportColumn column : definition.columns ) {
         columns.add( new ReportColumn( column ) );
      }
      this.extraRows.addAll( definition.extraRows );
      this.showTotals = definition.showTotals;
      this.showSubTotals = definition.showSubTotals;
      this.classicDurationFormat = definition.classicDurationFormat;
      this.showAutoringInformation = definition.showAutoringInformation;
      this.currency = definition.currency;
      this.interval = definition.interval;
      this.maxAge = definition.maxAge;
   }

   /** The definition as a "Report" document, readable by ReportDefinition(Document). */
   public Document toDocument( Application application ) {
      Document document = new Document( application );
      document.setType( "Report" );
      document.setValue( "Report", new Value( name ) );
      document.setValue( "Title", new Value( title ) );
      document.setValue( "DocumentType", new Value( documentType ) );
      document.setValue( "Currency", new Value( currency ) );
      ValueList fields = new ValueList();
      ValueList captions = new ValueList();
      ValueList aggregates = new ValueList();
      ValueList modes = new ValueList();
      ValueList placeHolders = new ValueList();
      for( ReportColumn column : columns ) {
         fields.add( new Value( column.getFieldName() ) );
         captions.add( new Value( column.getCaption() ) );
         aggregates.add( new Value( column.getAggregate().name() ) );
         modes.add( new Value( column.getPeriodicColumnMode() == null ? null : column.getPeriodicColumnMode().name() ) );
         placeHolders.add( new Value( column.getPeriodsPlaceHolder() ) );
      }
      document.setValue( "Columns", new Value( fields ) );
      document.setValue( "Captions", new Value( captions ) );
      document.setValue( "Aggregates", new Value( aggregates ) );
      document.setValue( "PeriodicColumnModes", new Value( modes ) );
      document.setValue( "PeriodsPlaceHolders", new Value( placeHolders ) );
      return document;
   }

   /**
    * Takes the report period from the chart parameters: Start and End, and the interval named by
    * Interval (when set).
    */
   public void applyChartParameters( Document parameters ) {
      if( parameters.hasValue( "Start" ) && !parameters.getValue( "Start" ).isNull() ) {
         start = parameters.dateValue( "Start" ).getTime();
      }
      if( parameters.hasValue( "End" ) && !parameters.getValue( "End" ).isNull() ) {
         end = parameters.dateValue( "End" ).getTime();
      }
      if( parameters.hasValue( "Interval" ) && !parameters.getValue( "Interval" ).isNull() ) {
         interval = TimeInterval.valueOf( parameters.stringValue( "Interval" ).toUpperCase() );
      }
   }

   public Date getStart() {
      return start;
   }

   public Date getEnd() {
      return end;
   }

   /** The columns made from the template's fields (see setTemplate). */
   private final List<ReportColumn> templateColumns = new ArrayList<>();

   /**
    * The template of the reported documents; a definition without columns gets one column per
    * template field, headed by its caption (not shown where a column is added for its field): first those of the visible
    * fields, in their order, then hidden ones of the fields not visible.
    */
   public void setTemplate( DocumentTemplate template ) {
      this.template = template;
      if( template != null ) {
         if( documentType == null ) {
            documentType = template.getType();
         }
         if( columns.isEmpty() ) {
            List<ReportColumn> hidden = new ArrayList<>();
            for( int i = 0; i < template.size(); ++i ) {
               ReportColumn column = new ReportColumn( template.getName( i ) );
               if( template.getField( i ) != null ) {
                  column.setCaption( template.getField( i ).getCaption().toString() );
               }
               boolean visible = template.getField( i ) == null || template.getField( i ).isVisible();
               column.setVisible( visible );
               ( visible ? columns : hidden ).add( column );
            }
            columns.addAll( hidden );
            templateColumns.addAll( columns );
         }
      }
   }

   /** Whether the column was made from the template and another column was added for its field. */
   private boolean replaced( ReportColumn column ) {
      if( !templateColumns.contains( column ) ) {
         return false;
      }
      for( ReportColumn added : columns ) {
         if( !templateColumns.contains( added ) && added.getFieldName().equals( column.getFieldName() ) ) {
            return true;
         }
      }
      return false;
   }

   public DocumentTemplate getTemplate() {
      return template;
   }

   public String getName() {
      return name;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle( String title ) {
      this.title = title;
   }

   public String getDocumentType() {
      return documentType;
   }

   public void setDocumentType( String documentType ) {
      this.documentType = documentType;
   }

   public int size() {
      return columns.size();
   }

   public ReportColumn get( int index ) {
      return columns.get( index );
   }

   /** The column of the field, null when there is none. */
   public ReportColumn get( String fieldName ) {
      for( ReportColumn column : columns ) {
         if( column.getFieldName().equals( fieldName ) ) {
            return column;
         }
      }
      return null;
   }

   public void add( ReportColumn column ) {
      columns.add( column );
   }

   /** Adds a column; aggregate 0 none, 1 sum, 2 average. */
   public void add( String fieldName, boolean visible, byte aggregate, boolean group, String formula, String caption,
         int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator,
         PeriodicColumnMode periodicColumnMode, boolean periodsPlaceHolder ) {
      Aggregator.Type type = aggregate == 1 ? Aggregator.Type.AGG_SUM : aggregate == 2 ? Aggregator.Type.AGG_AVG : Aggregator.Type.AGG_NO;
      columns.add( column( fieldName, visible, type, group, formula, caption, chartIndex, chartData, chartZData, chartAnnotation,
            chartDiscriminator, periodicColumnMode, periodsPlaceHolder ) );
   }

   public void add( String fieldName, boolean visible, Aggregator.Type aggregate, boolean group, boolean pageBreak, String formula,
         String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator,
         PeriodicColumnMode periodicColumnMode, boolean periodsPlaceHolder, boolean imported, boolean importKey, String importColumn,
         String lookupField, String mapping, String defaultValue, String pattern, boolean autoTranslate, String columnId ) {
      ReportColumn column = column( fieldName, visible, aggregate, group, formula, caption, chartIndex, chartData, chartZData,
            chartAnnotation, chartDiscriminator, periodicColumnMode, periodsPlaceHolder );
      column.set( pageBreak, imported, importKey, importColumn, lookupField, mapping, defaultValue, pattern, autoTranslate, columnId );
      columns.add( column );
   }

   private static ReportColumn column( String fieldName, boolean visible, Aggregator.Type aggregate, boolean group, String formula,
         String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator,
         PeriodicColumnMode periodicColumnMode, boolean periodsPlaceHolder ) {
      ReportColumn column = new ReportColumn( fieldName );
      column.setVisible( visible );
      column.setAggreagate( aggregate );
      column.setGroup( group );
      column.setFormula( formula );
      column.setCaption( caption );
      column.setChartIndex( chartIndex );
      column.setChartData( chartData );
      column.setChartZData( chartZData );
      column.setChartAnnotation( chartAnnotation );
      column.setChartDiscriminator( chartDiscriminator );
      column.setPeriodicColumnMode( periodicColumnMode );
      column.setPeriodsPlaceHolder( periodsPlaceHolder );
      return column;
   }

   /** All columns, visible or not. */
   public Iterator<ReportColumn> iterator() {
      return columns.iterator();
   }

   public void clear() {
      columns.clear();
   }

   /** The visible columns. */
   public List<ReportColumn> getColumns() {
      List<ReportColumn> visible = new ArrayList<>();
      for( ReportColumn column : columns ) {
         if( column.isVisible() && !replaced( column ) ) {
            visible.add( column );
         }
      }
      return visible;
   }

   /** All columns, visible or not, in their order (without those getColumns leaves out as replaced). */
   public List<ReportColumn> getInternalColumns() {
      List<ReportColumn> internal = new ArrayList<>();
      for( ReportColumn column : columns ) {
         if( !replaced( column ) ) {
            internal.add( column );
         }
      }
      return internal;
   }

   /** The columns repeated per period of the report (periodic mode other than NONE). */
   public List<ReportColumn> getPeriodicColumns() {
      List<ReportColumn> periodic = new ArrayList<>();
      for( ReportColumn column : columns ) {
         if( column.getPeriodicColumnMode() != null && column.getPeriodicColumnMode() != PeriodicColumnMode.NONE ) {
            periodic.add( column );
         }
      }
      return periodic;
   }

   public ExtraRow insertExtraRow( ExtraRowPosition position ) {
      ExtraRow row = new ExtraRow( position );
      extraRows.add( row );
      return row;
   }

   public void setShowTotals( ShowSums showTotals ) {
      this.showTotals = showTotals;
   }

   public ShowSums getShowTotals() {
      return showTotals;
   }

   public void setShowSubTotals( ShowSums showSubTotals ) {
      this.showSubTotals = showSubTotals;
   }

   public void setClassicDurationFormat( boolean classicDurationFormat ) {
      this.classicDurationFormat = classicDurationFormat;
   }

   public void setShowAutoringInformation( boolean showAutoringInformation ) {
      this.showAutoringInformation = showAutoringInformation;
   }

   public void setShowTotalsInCharts( boolean showTotalsInCharts ) {
      this.showTotalsInCharts = showTotalsInCharts;
   }

   public void setSumsBold( boolean sumsBold ) {
      this.sumsBold = sumsBold;
   }

   public void setHideSpaces( boolean hideSpaces ) {
      this.hideSpaces = hideSpaces;
   }

   public void setChartType( byte chartType ) {
      this.chartType = chartType;
   }

   public void setChartWidth( int chartWidth ) {
      this.chartWidth = chartWidth;
   }

   public void setChartHeight( int chartHeight ) {
      this.chartHeight = chartHeight;
   }

   public void setChartFileFormat( byte chartFileFormat ) {
      this.chartFileFormat = chartFileFormat;
   }

   public int getChartWidth() {
      return chartWidth;
   }

   public int getChartHeight() {
      return chartHeight;
   }

   /** The currency document the report's amounts are in, null when none is set. */
   public com.cyteto.v20.document.DocumentLink getCurrency() {
      return currency;
   }

   public TimeInterval getInterval() {
      return interval;
   }

   public void setInterval( TimeInterval interval ) {
      this.interval = interval;
   }

   /** Maximum age of the key figures shown, in hours; null for the default. */
   public Double getMaxAge() {
      return maxAge;
   }

   public DocumentLink getPageHeader() {
      return pageHeader;
   }

   public void setPageHeader( DocumentLink pageHeader ) {
      this.pageHeader = pageHeader;
   }

   public DocumentLink getReportHeader() {
      return reportHeader;
   }

   public void setReportHeader( DocumentLink reportHeader ) {
      this.reportHeader = reportHeader;
   }

   public int defaultFontSize() {
      return defaultFontSize;
   }

   public void setDefaultFontSize( int defaultFontSize ) {
      this.defaultFontSize = defaultFontSize;
   }

   public boolean landscapeMode() {
      return landscapeMode;
   }

   public void setLandscapeMode( boolean landscapeMode ) {
      this.landscapeMode = landscapeMode;
   }

   public Color sumsBackgroundColor() {
      return new Color( 0xe0e0e0 );
   }

   public Color getAlternativeBackgroundColor() {
      return new Color( 0xf4f4f4 );
   }

}
