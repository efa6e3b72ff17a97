// Stand-in for the platform's report framework (not in this repository): one column of a report
// definition: the field it shows, its caption, aggregate, visibility, periodic mode and chart role.
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.report.base.PeriodicColumnMode;

public class ReportColumn {

   private String fieldName;
   private boolean visible = true;
   private Aggregator.Type aggregate = Aggregator.Type.AGG_NO;
   private boolean group;
   private boolean pageBreak;
   private String formula;
   private String caption;
   private String subCaption;
   private int chartIndex = -1;
   private int chartData = -1;
   private int chartZData = -1;
   private int chartAnnotation = -1;
   private boolean chartDiscriminator;
   private PeriodicColumnMode periodicColumnMode = PeriodicColumnMode.NONE;
   private boolean periodsPlaceHolder;
   private boolean imported;
   private boolean importKey;
   private String importColumn;
   private String lookupField;
   private String mapping;
   private String defaultValue;
   private String pattern;
   private boolean autoTranslate;
   private String columnId;
   private Double columnWidth;
   private String sortKey;
   private Object numberFormat;
   private ValueBasedFormats valueBasedFormats;

   public ReportColumn( String fieldName ) {
      this.fieldName = fieldName;
   }

   /** A copy of the column. */
   public ReportColumn( ReportColumn column ) {
      this.fieldName = column.fieldName;
      this.visible = column.visible;
      this.aggregate = column.aggregate;
      this.group = column.group;
      this.pageBreak = column.pageBreak;
      this.formula = column.formula;
      this.caption = column.caption;
      this.subCaption = column.subCaption;
      this.chartIndex = column.chartIndex;
      this.chartData = column.chartData;
      this.chartZData = column.chartZData;
      this.chartAnnotation = column.chartAnnotation;
      this.chartDiscriminator = column.chartDiscriminator;
      this.periodicColumnMode = column.periodicColumnMode;
      this.periodsPlaceHolder = column.periodsPlaceHolder;
      this.imported = column.imported;
      this.importKey = column.importKey;
      this.importColumn = column.importColumn;
      this.lookupField = column.lookupField;
      this.mapping = column.mapping;
      this.defaultValue = column.defaultValue;
      this.pattern = column.pattern;
      this.autoTranslate = column.autoTranslate;
      this.columnId = column.columnId;
      this.columnWidth = column.columnWidth;
      this.sortKey = column.sortKey;
      this.numberFormat = column.numberFormat;
      this.valueBasedFormats = column.valueBasedFormats;
   }

   public String getFieldName() {
      return fieldName;
   }

   public void setFieldName( String fieldName ) {
      this.fieldName = fieldName;
   }

   /** The caption when withCaption and one is set, else the field name. */
   public String fieldName( Application application, boolean withCaption ) {
      return withCaption && caption != null && !caption.isEmpty() ? caption : fieldName;
   }

   public boolean isVisible() {
      return visible;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   public Aggregator.Type getAggregate() {
      return aggregate;
   }

   public void setAggreagate( Aggregator.Type aggregate ) {
      this.aggregate = aggregate;
   }

   public boolean getGroup() {
      return group;
   }

   public void setGroup( boolean group ) {
      this.group = group;
   }

   public boolean getPageBreak() {
      return pageBreak;
   }

   public String getFormula() {
      return formula;
   }

   public String getCaption() {
      return caption == null ? fieldName : caption;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public void setSubCaption( String subCaption ) {
      this.subCaption = subCaption;
   }

   /** The line below the caption, null when none (the report header shows it). */
   String getSubCaption() {
      return subCaption;
   }

   public int getChartIndex() {
      return chartIndex;
   }

   public void setChartIndex( int chartIndex ) {
      this.chartIndex = chartIndex;
   }

   public int getChartData() {
      return chartData;
   }

   public void setChartData( int chartData ) {
      this.chartData = chartData;
   }

   public int getChartZData() {
      return chartZData;
   }

   public void setChartZData( int chartZData ) {
      this.chartZData = chartZData;
   }

   public int getChartAnnotation() {
      return chartAnnotation;
   }

   public void setChartAnnotation( int chartAnnotation ) {
      this.chartAnnotation = chartAnnotation;
   }

   public void setChartDiscriminator( boolean chartDiscriminator ) {
      this.chartDiscriminator = chartDiscriminator;
   }

   public PeriodicColumnMode getPeriodicColumnMode() {
      return periodicColumnMode;
   }

   public void setPeriodicColumnMode( PeriodicColumnMode periodicColumnMode ) {
      this.periodicColumnMode = periodicColumnMode;
   }

   public boolean getPeriodsPlaceHolder() {
      return periodsPlaceHolder;
   }

   public boolean isImported() {
      return imported;
   }

   public boolean getImportKey() {
      return importKey;
   }

   public String getImportColumn() {
      return importColumn;
   }

   public String getLookupField() {
      return lookupField;
   }

   public String getMapping() {
      return mapping;
   }

   public String getDefaultValue() {
      return defaultValue;
   }

   public String getPattern() {
      return pattern;
   }

   public boolean getAutoTranslate() {
      return autoTranslate;
   }

   public String getColumnId() {
      return columnId;
   }

   /** Key the rows are sorted by within this column's group. */
   public void setSortKey( String sortKey ) {
      this.sortKey = sortKey;
   }

   public Double getColumnWidth() {
      return columnWidth;
   }

   public void setColumnWidth( Double columnWidth ) {
      this.columnWidth = columnWidth;
   }

   /** The conditional looks of the column's cells (none given: an empty list). */
   public ValueBasedFormats getValueBasedFormats() {
      return valueBasedFormats != null ? valueBasedFormats : new ValueBasedFormatsImpl();
   }

   public void setValueBasedFormats( ValueBasedFormats valueBasedFormats ) {
      this.valueBasedFormats = valueBasedFormats;
   }

   public Object getNumberFormat() {
      return numberFormat;
   }

   public void setNumberFormat( Object numberFormat ) {
      this.numberFormat = numberFormat;
   }

   void set( boolean pageBreak, boolean imported, boolean importKey, String importColumn, String lookupField, String mapping,
         String defaultValue, String pattern, boolean autoTranslate, String columnId ) {
      this.pageBreak = pageBreak;
      this.imported = imported;
      this.importKey = importKey;
      this.importColumn = importColumn;
      this.lookupField = lookupField;
      this.mapping = mapping;
      this.defaultValue = defaultValue;
      this.pattern = pattern;
      this.autoTranslate = autoTranslate;
      this.columnId = columnId;
   }

   void setPeriodsPlaceHolder( boolean periodsPlaceHolder ) {
      this.periodsPlaceHolder = periodsPlaceHolder;
   }

   void setFormula( String formula ) {
      this.formula = formula;
   }
}
