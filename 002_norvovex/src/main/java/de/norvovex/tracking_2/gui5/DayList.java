/*
 * Builds the day-wise time entry grid: getDayRowTemplate defines the row document's fields once
 * per session, createColumnConfig walks the configured column order and adds one ListColumn per
 * recognized name, and createListConfig sets grid-wide options such as grouping by Date. The set
 * and get helpers then fill a row document from a DependentTimePeriod, clearing and disabling
 * cells that do not apply to the entry's type, mode or time mode. Several dropdown columns get
 * their choices from private CollectionSource classes that read the row's Job value and cache the
 * resulting lists by that key. The static columnMapping, filled in the static initializer,
 * translates configured column names into row field names for getColumns.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionSource;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.StandardCollectionSource;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.document.format.SimpleColorFormat;
import com.cyteto.v20.document.format.TimeFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.range.Range;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.access.TTEditActionKey;
import de.norvovex.tracking_2.DayListView;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.util.TimeTrackerUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class DayList {
  /**
   * Maps configured column names, as returned by getOrderOfColumns, to the row field names they
   * fill; getColumns skips names without an entry. It is filled once in the static initializer at
   * the end of the class and only read afterwards.
   */
  private static Map<String,String> columnMapping;

  /**
   * Returns the session template DayListRow in the Temp category, building and registering it on
   * first use. Once registered, later calls return it whatever useIndustrialMinutes they pass, so
   * the value type chosen for the time fields on the first call holds for the rest of the session.
   */
  public static DocumentTemplate getDayRowTemplate( Application application, boolean useIndustrialMinutes ) {
    DocumentTemplate documentTemplate = application.getTemplate( "Temp", "DayListRow" );
    // Only reached when no template is registered yet; the row document built below becomes the
    // template for the day list rows.
    if( documentTemplate == null ) {
      TimeTracker config = application.getComponentOfType( TTConfigAdapter.class ).getConfig();
      Document row = new Document( application );
      row.setType( "DayListRow" );
      // DayIndex and EntryIndex are the only fields added with the third argument set to true.
      row.addValue( "DayIndex", (byte) 1, true );
      row.addValue( "EntryIndex", (byte) 1, true );
      row.addValue( "Type", (byte)0 );
      row.addValue( "SumGroup", (byte)1 );
      row.addValue( "Date", (byte)0 );
      row.addValue( "Day", (byte)4 );
      row.addValue( "Start", (byte)6 );

      row.addValue( "End", (byte)6 );

      // Time, AssessableTime and NormalizedTime share one value type: 2 with industrial minutes,
      // otherwise 6, the same byte used for Start and End.
      byte type = useIndustrialMinutes ? (byte)2 : (byte)6 ;

      row.addValue( "Time", type );
      // A config switch makes the Time field read-only in the template, so it applies to every row
      // built from it.
      if( config.getDisableTimeColumn() ) {
        row.setProperty( "Time", "Enabled", false );
      }
      row.addValue( "AssessableTime", type );
      row.addValue( "NormalizedTime", type );
      row.addValue( "What", (byte)0 );
      // What starts with the collection named Empty; the What column's dropdown in
      // createColumnConfig supplies the job choices instead.
      row.setProperty( "What", "Collection", "Empty" );


      row.addValue( "Note", (byte)0 );
      row.addValue( "InternalNote", (byte)0 );
      // The captions category is set only when configured; otherwise InternalNote has no
      // CaptionsCategory property.
      String capCat = config.getCaptionsCategoryInternalNote();
      if( capCat != null ) {
        row.setProperty( "InternalNote", "CaptionsCategory", new Value( capCat ) );
      }

      // The link fields Customer, Occupation, Contract, CostUnit and Ticket each name a query for
      // their choices and restrict links to one document type.
      row.addValue( "Customer", (byte)8 );
      row.setProperty( "Customer", "Query", "CustomersWithProjects" );
      row.setProperty( "Customer", FieldProperty.AllowedDocumentType, "Default.Customer" );

      row.addValue( "Occupation", (byte)8 );
      row.setProperty( "Occupation", "Query", "Occupations" );
      row.setProperty( "Occupation", FieldProperty.AllowedDocumentType, "Default.Occupation" );

      row.addValue("Location", (byte)0);
      row.setProperty("Location", "Collection", "TimeTracker_Locations");

      row.addValue( "Contract", (byte)8 );
      row.setProperty( "Contract", "Query", "Contracts" );
      row.setProperty( "Contract", FieldProperty.AllowedDocumentType, "Default.Contract" );

      row.addValue( "CostUnit", (byte)8 );
      row.setProperty( "CostUnit", "Query", "CostUnits" );
      row.setProperty( "CostUnit", FieldProperty.AllowedDocumentType, "Default.CostUnit" );

      row.addValue( "Ticket", (byte)8 );
      row.setProperty( "Ticket", "Query", "Tickets" );
      row.setProperty( "Ticket", FieldProperty.AllowedDocumentType, "Default.Ticket" );

      row.addValue( "IndustrialHours", (byte)2 );

      row.addValue("Checked", (byte)3);

      row.addValue("NetworkSection", (byte)0);
      row.setProperty("NetworkSection", "Collection", "NetworkSection");

      row.addValue("TravelType", (byte)0);
      row.setProperty("TravelType", "Collection", "TravelType");

      row.addValue("TravelResource", (byte)0);
      row.setProperty("TravelResource", "Collection", "TravelResource");

      row.addValue("Clearance", (byte)0);

      row.addValue("Kilometers", (byte)1);
      row.addValue("PercentagePart", (byte)2);
      row.addValue("PercentagePlan", (byte)2);
      row.addValue("TimePd", (byte)2);
      row.addValue("DurationPart", (byte)2);

      // Category and Project are disabled in the template, so rows show them read-only.
      row.addValue("Category", (byte)0);
      row.setProperty("Category", "Enabled", false);

      row.addValue("Project", (byte)0);
      row.setProperty("Project", "Enabled", false);

      row.addValue("RemainingTime", (byte)2);


      // Registered as a session template, so the lookup at the top of this method finds it on
      // later calls in the same session.
      documentTemplate = new DocumentBasedTemplate( row, "Temp", false );
      Templates.addSessionTemplate( application, "Temp", documentTemplate );
    }
    return documentTemplate;
  }

  /**
   * Appends ListColumns to columnConfig in the configured column order, then adds a hidden Date
   * column and, in gui5, a hidden SumGroup column. Many columns are added only when a config flag
   * and the matching base show check both hold. Dropdown loaders whose choices depend on the row's
   * job receive currentRowContext.
   */
  public static void createColumnConfig( final int dayIndex, final int entryIndex, final SimpleColumnConfig columnConfig,
      final TimeTrackerBase base, final Application application,
      final MemorySensitiveCache<String,ValueList> occupationsCache,
      final ValueList allJobsDropdown, final LoadContext currentRowContext ) {

    final TimeTracker config = base.getConfig();

    Projectile projectile = application.getComponentOfType(Projectile.class);

    ProjectileDefault prconfig = projectile.getDefault();

    boolean gui5 = application.gui5();

    final DocumentTemplate projectTemplate = application.getTemplate("Project");

    // Passed to the Date column only outside gui5.
    final MarkSelectedDay markSelectedDay = new MarkSelectedDay(base,
        VisualConfig.getInstance( application ));

    // Each loader built here keeps its own cache for the columns of this call, except
    // LoadOccupationsForProject, which uses the caller's occupationsCache.
    CollectionSource loadOccupationsForProject = new LoadOccupationsForProject( occupationsCache);

    CollectionSource loadTicketsForJob = new LoadTicketsForJob();

    CollectionSource serviceCustomers = new LoadServiceCustomersForProject();

    CollectionSource customersForProject = new LoadCustomersForProject();

    CollectionSource jobSubOccupations = new JobSubOccupations();

    // Locale number format used by the Time column's DurationFormat.
    NumberFormat nf = NumberFormat.getNumberInstance(application.getLocale());

    // Stays null when no internal note collection is configured, which later leaves the internal
    // note column without a loader and with a plain text editor.
    String internalNoteCollection = null;
    if( config.getInternalNoteCollection() != null ) {
      internalNoteCollection = config.getInternalNoteCollection();
    }

    // When false, the fromTo entry of the column order adds neither Start nor End.
    boolean addFromTo = config.getAddFromTo();

    // Feld "Time Pd" anzeigen ?
    boolean showDays = false;

    // Notizfeld anzeigen ?
    boolean showInternalNoteField = config.getShowInternalNoteField();
    boolean showInternalNoteFirst = config.getShowInternalNoteFirst();

    // in Occupation alle Untertätigkeiten anzeigen
    boolean allSubOccupations = config.getAllSubOccupations();
    // onlyOccupationsUsedInProject and onlySubOccupationsJob select the occupation loader further
    // down; when both hold, the sub-occupation loader wins because it is assigned last.
    boolean onlyOccupationsUsedInProject = config.getOnlyOccupationsUsedInProject();

    // Chooses the industrial or the classic duration display for Time, and in gui5 the number or
    // the time editor for the duration columns.
    boolean useIndustrialMinutes = prconfig.getUseIndustrialMinutes();

    boolean onlySubOccupationsJob = config.getOnlySubOccupationsJob();

    // in Reihenfolge der konfigurierten Spalten ausgeben
    Collection<Value> orderedColumnNames = getOrderOfColumns( application, config );

    // Each branch compares the configured name exactly; a name that matches none of them, such as
    // a misspelled one, adds no column.
    for( Value columnValue : orderedColumnNames ) {
      String columnName = columnValue.stringValue();

      // fromTo expands into two columns, Start and End, both formatted with TimeFormat, with a
      // time editor in gui5 and a text editor otherwise.
      if( columnName.equals( "fromTo" ) ) {
        if( addFromTo ) {
          // From
          ListColumn start = new ListColumn( "Start", localApp( "From" ), SortOrder.UNSORTED,
              new TimeFormat(), null, ColumnType.VALUE, null, false,
              gui5 ? EditorType.Time : EditorType.Text, null );
          start.setWidth( 50 );
          start.setSortable( false );
          start.setEnableColumnMenu( false );
          start.setAlign( Align.Right );
          columnConfig.add( start );

          // To
          ListColumn end = new ListColumn( "End", localApp( "To" ), SortOrder.UNSORTED,
              new TimeFormat(), null, ColumnType.VALUE, null, false, gui5 ? EditorType.Time
                  : EditorType.Text, null );
          end.setWidth( 50 );
          end.setSortable( false );
          end.setEnableColumnMenu( false );
          end.setAlign( Align.Right );
          columnConfig.add( end );
        }
      } else if( columnName.equals( "duration" ) ) {
        EditorType editorType = EditorType.Text;

        if(gui5) {
          // In gui5 the editor follows the duration style, a number editor for industrial minutes
          // and a time editor for classic hours; the older GUI keeps the text editor.
          editorType = useIndustrialMinutes ? EditorType.Number : EditorType.Time;
        }

        ListColumn time = new ListColumn( "Time", localApp( "Time" ), SortOrder.UNSORTED,
            new DurationFormat( useIndustrialMinutes ? DurationDisplayStyle.INDUSTRIAL
                : DurationDisplayStyle.CLASSIC, nf ), null, ColumnType.VALUE, null, true,
                editorType, null );
        time.setWidth( 50 );
        time.setSortable( false );
        time.setEnableColumnMenu( false );
        time.setAlign( Align.Right );
        columnConfig.add( time );
        // The Time column is marked server side and summed per SumGroup value, which is why the
        // template has a SumGroup field and gui5 adds a hidden SumGroup column at the end.
        time.setServerSide(true);
        time.setMultiSummaryField("SumGroup");

      } else if( columnName.equals( "name" ) ) {
        // The job dropdown is backed by a static source over allJobsDropdown with no row context,
        // so every row gets the same job list.
        ListColumn what = new ListColumn( "What", localTT( "JobShort" ), SortOrder.UNSORTED, null,
            null, ColumnType.VALUE, null, false, EditorType.Selectfield,  ListMaster
            .createLoader( application, new StandardCollectionSource(allJobsDropdown,
                (byte)0) , null, false ) );
        what.setSortable( false );
        what.setEnableColumnMenu( false );
        what.setWidth( config.getJobBoxWidth() );
        what.setDropDownWidth( config.getJobDropWidth() );

        columnConfig.add( what );
      } else if( columnName.equals( "assessable" ) ) {
        if( base.showAssessableTimeField() ) {
          EditorType editorType = null;
          if( gui5 ) {
            editorType = useIndustrialMinutes ? EditorType.Number : EditorType.Time;
          } else {
            // Outside gui5 the cell is editable only when isFieldUserEnabled grants
            // AssessableTime; the gui5 branch makes no ACL check here.
            editorType = isFieldUserEnabled( application, "AssessableTime" )? EditorType.Text:EditorType.None;
          }

          ListColumn assessableTime = new ListColumn( "AssessableTime", localTT(
              "Assessable Time" ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, true, editorType,
              null );
          assessableTime.setSortable( false );
          assessableTime.setEnableColumnMenu( false );
          assessableTime.setWidth( 50 );
          assessableTime.setAlign( Align.Right );

          columnConfig.add( assessableTime );
        }
      } else if( columnName.equals( "note" ) ) {
        ListColumn note = new ListColumn( "Note", localApp( "Note" ), SortOrder.UNSORTED, null, null,
            ColumnType.VALUE, null, false, EditorType.Text, null );
        note.setSortable( false );
        note.setEnableColumnMenu( false );
        note.setWidth( 200 );
        columnConfig.add( note );
      } else if( columnName.equals( "contract" ) ) {
        if( config.getExtraContract() && base.showContract() ) {
          // Vertrag
          addDropDownColumn(columnConfig, "Contract", StandardCollectionSource
              .namedQuery("Contracts"), null, false, application);
        }
      } else if( columnName.equals( "costUnit" ) ) {
        if( config.getCostUnits() && base.showCostUnit() ) {
          // Kostenträger
          addDropDownColumn(columnConfig, "CostUnit", StandardCollectionSource
              .namedQuery("CostUnits"), null, false, application);
        }
      } else if( columnName.equals( "customer" ) ) {
        if( config.getCustomerwiseTimeEntries() && base.showCustomer() ) {
          CollectionSource scs = null;
          LoadContext lc = null;

          // If the Project template defines ServiceCustomers, choices are the service customers of
          // the row job's project and the loader gets the row context; otherwise the configured
          // customer query is used without a row context.
          if(projectTemplate.hasValue("ServiceCustomers")) {
            scs = serviceCustomers;
            lc = currentRowContext;
          } else {
            scs = customersForProject;
          }

          addDropDownColumn(columnConfig, "Customer", scs, lc, false, application);
        }
      } else if( columnName.equals( "days" ) ) {
        if( showDays ) {
          ListColumn timeDay = new ListColumn( "TimePd", localTT( "Time Pd" ), SortOrder.UNSORTED,
              null, null, ColumnType.VALUE, null, true, EditorType.None, null );
          timeDay.setSortable( false );
          timeDay.setEnableColumnMenu( false );
          timeDay.setWidth( 50 );
          timeDay.setIndustrial( true );
          timeDay.setAlign( Align.Right );
          columnConfig.add( timeDay );
        }
      } else if( columnName.equals( "internalNote" ) ) {
        // Added at this position only when the internal note is not configured to appear first.
        if( showInternalNoteField && ! showInternalNoteFirst ) {
          boolean enabled = isFieldUserEnabled( application, "InternalNote" );

          ListLoader loader = null;
          // Without edit access, or without a configured collection, loader stays null and the
          // column falls back to a text editor with no format.
          if( enabled ) {
            StandardCollectionSource cs = null;

            if( internalNoteCollection != null ) {

              cs = StandardCollectionSource.namedCollection(internalNoteCollection);

              String capCat = base.getConfig().getCaptionsCategoryInternalNote();
              // With a captions category, the loader is built from a field of a RowDocument
              // carrying the collection and CaptionsCategory properties, matching the template's
              // InternalNote settings; without it, the loader reads the named collection directly.
              if( capCat != null ) {
                RowDocument rowDocument = new RowDocument( application );
                rowDocument.setType( "DayListViewRow" );
                Value vv = new Value( Value.TYPE_STRING );
                rowDocument.addValue( "InternalNote", vv );
                rowDocument.setEnabled( "InternalNote", true );
                rowDocument.setProperty( "InternalNote", "Collection", new Value( internalNoteCollection ) );
                rowDocument.setProperty( "InternalNote", "CaptionsCategory", new Value( capCat ) );
                loader = ListMaster.createLoader( application,
                    rowDocument.getField( "InternalNote" ), currentRowContext, false );

              } else {
                loader = ListMaster.createLoader( application, cs, null, false );
              }
            }
          }

          ValueFormat valueFormat = null;

          // A loader that also implements ValueFormat doubles as the column's value format.
          if(loader != null && loader instanceof ValueFormat) {
            valueFormat = (ValueFormat)loader;
          }

          ListColumn internalNote = new ListColumn( "InternalNote",
              localApp( "InternalNote" ), SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE,
              null, false, loader != null ? EditorType.Selectfield : EditorType.Text, loader);
          internalNote.setSortable( false );
          internalNote.setEnableColumnMenu( false );
          internalNote.setWidth( 200 );
          columnConfig.add( internalNote );
        }
      } else if( columnName.equals( "location" ) ) {
        if( config.getLocationOnTimeEntries() && base.showLocation() ) {
          //Standort
          addDropDownColumn(columnConfig, "Location", StandardCollectionSource.
              namedCollection("TimeTracker_Locations"), null, false, application);

        }
      } else if( columnName.equals( "normalized" ) ) {
        EditorType editorType = null;
        if( gui5 ) {
          editorType = useIndustrialMinutes ? EditorType.Number : EditorType.Time;
        } else {
          // As with assessable time, the older GUI gates editing through the ACL, while gui5 picks
          // the editor from the duration style.
          editorType = isFieldUserEnabled( application, "NormalizedTime" )? EditorType.Text:EditorType.None;
        }
        if( config.getNormalizeTimes() ) {
          ListColumn normalizedTime = new ListColumn( "NormalizedTime", localTT(
              "Normalized Time" ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, true,
              editorType, null );
          normalizedTime.setSortable( false );
          normalizedTime.setEnableColumnMenu( false );
          normalizedTime.setWidth( 50 );
          normalizedTime.setAlign( Align.Right );
          columnConfig.add( normalizedTime );
        }
      } else if( columnName.equals( "occupation" ) ) {
        if( config.getOccupations() && base.showOccupation() ) {
          // Default choices come from a named query, SubOccupations when all sub-occupations are
          // configured, otherwise Occupations.
          CollectionSource cs = StandardCollectionSource.namedQuery( allSubOccupations ? "SubOccupations"
              : "Occupations" );

          boolean forceRealodOnExpand = false;

          CollectionSource loader = null;

          // Row-dependent loaders set a forced reload on expand, since their choices change with
          // the row's job or occupation.
          if( onlyOccupationsUsedInProject ) {
            forceRealodOnExpand = true;
            if( loadOccupationsForProject != null ) {
              loader = loadOccupationsForProject;
            }
          }

          if( onlySubOccupationsJob ) {
            forceRealodOnExpand = true;
            if( jobSubOccupations != null ) {
              loader = jobSubOccupations;
            }
          }

          // Example: with onlyOccupationsUsedInProject true and onlySubOccupationsJob false, the
          // column uses LoadOccupationsForProject with reload on expand; with both false it uses
          // the named query without forced reload, though still with currentRowContext.
          addDropDownColumn(columnConfig, "Occupation", loader != null ? loader
              : cs, currentRowContext, forceRealodOnExpand, application);
        }
      } else if( columnName.equals( "ticket" ) ) {
        // Ticket choices depend on the row's job, so reload on expand is forced.
        if( config.getTickets() ) {
          // Ticket
          addDropDownColumn(columnConfig, "Ticket", loadTicketsForJob,
              currentRowContext, true, application);
        }
      } else if(columnName.equals("networkSection")) {
        //Netzsparte
        addDropDownColumn(columnConfig, "NetworkSection", StandardCollectionSource
            .namedCollection("NetworkSection"), null, false, application);
      } else if(columnName.equals("travelType")) {
        //Fahrtart
        addDropDownColumn(columnConfig, "TravelType", StandardCollectionSource
            .namedCollection("TravelType"), null, false, application);
      } else if( columnName.equals("travelResource")) {
        //Betriebsmittel
        addDropDownColumn(columnConfig, "TravelResource", StandardCollectionSource
            .namedCollection("TravelResource"), null, false, application);

      } else if( columnName.equals("clearance")) {
        // Text columns use capitalized field names in gui5 and lower-case initials otherwise, e.g.
        // Kilometers versus kilometers.
        addTextColumn(columnConfig, gui5 ? "Clearance" : "clearance", localApp("Clearance"),
            isFieldUserEnabled(application, "Clearance"), 150);
      } else if( columnName.equals("kilometers")) {
        addTextColumn(columnConfig, gui5 ? "Kilometers" : "kilometers", localApp("Kilometers"),
            isFieldUserEnabled( application, "Kilometers" ), 100);
      } else if( columnName.equals("partPercent")) {
        boolean enablePartField = config.getEnablePartField();

        addTextColumn( columnConfig, gui5 ? "PercentagePart" : "percentagePart",
            localApp( "PercentagePart" ), isFieldUserEnabled( application, "PercentagePart" )
            && enablePartField, 50);

      } else if( columnName.equals( "durationPart" ) ) {
        // DurationPart is added read-only, with no ACL check.
        addTextColumn( columnConfig, gui5 ? "DurationPart" : "durationPart",
            localApp( "DurationPart" ),  false, 50);

      } else if( columnName.equals( "planPercent" ) ) {
        boolean enablePlanPField = true;

        addTextColumn( columnConfig, "PercentagePlan", localApp("PercentagePlan"),
            isFieldUserEnabled( application, "PercentagePlan" ) && enablePlanPField, 50);

      } else if( columnName.equals( "remainingTime" ) ) {
        // RemainingTime is editable at column level; setRemainingTimeValue enables or disables the
        // cell per row.
        addTextColumn(columnConfig, "RemainingTime", localApp("RemainingTime"), true, 50);

      } else if( columnName.equals( "category" ) ) {
        addTextColumn( columnConfig, gui5 ? "Category" : "category",
            localApp("Category"), isFieldUserEnabled( application, "Category"), 50);

      } else if( columnName.equals( "project" ) ) {
        addTextColumn(columnConfig, gui5 ? "Project" : "project", localApp("Project"),
            isFieldUserEnabled( application, "Project"), 150);
      }
    }

    // The hidden Date column backs the grouping by Date set in createListConfig; in gui5 it has a
    // text editor and no MarkSelectedDay, outside gui5 it has no editor and uses MarkSelectedDay.
    ListColumn dayColumn = new ListColumn( "Date", Loc.name("Date"), SortOrder.UNSORTED, null,
        gui5?null:markSelectedDay, ColumnType.VALUE, null, false, gui5?EditorType.Text:EditorType.None, null );
    dayColumn.setSortable( false );
    dayColumn.setEnableColumnMenu( false );
    dayColumn.setVisible(false);
    columnConfig.add( dayColumn );

    if(gui5) {
      ListColumn sumGroupColumn = new ListColumn( "SumGroup", Loc.name("SumGroup"), SortOrder.UNSORTED, null,
          null, ColumnType.VALUE, null, false, EditorType.None, null );
      sumGroupColumn.setSortable( false );
      sumGroupColumn.setEnableColumnMenu( false );
      sumGroupColumn.setVisible(false);
      columnConfig.add( sumGroupColumn );
    }
  }

  /**
   * Checks the user's access to editing the given field via the ACL.
   */
  public static boolean isFieldUserEnabled(Application application, String field) {
    // An access level of 3 or higher counts as editable; anything lower leads callers to build
    // read-only columns without loaders.
    int access = application.getAcl().get(new TTEditActionKey(field), true).getAccess();
    return access >= 3;
  }

  /**
   * Caption looked up in the Application category.
   */
  public static LocalizedString localApp( final String caption ) {
    return Loc.local( "Application", caption );
  }

  /**
   * Caption looked up in the TimeTracker category, with args handed to Loc.local.
   */
  public static LocalizedString localTT( final String caption, final Object... args ) {
    return Loc.local( "TimeTracker", caption, args );
  }

  /**
   * Resolves a TimeTracker caption to a string for the given application.
   */
  public static String captionTT( String message, Application application ) {
    return localTT( message ).toString( application );
  }


  /**
   * Adds a non-sortable text column of the given width without a column menu; enabled chooses
   * between a text editor and no editor.
   */
  public static void addTextColumn( SimpleColumnConfig columnConfig, String columnName, LocalizedString columnCaption, boolean enabled, int width ) {
    ListColumn column = new ListColumn( columnName, columnCaption, SortOrder.UNSORTED, null, null,
        ColumnType.VALUE, null, false,
        enabled ? EditorType.Text : EditorType.None, null );

    column.setSortable( false );
    column.setEnableColumnMenu( false );
    column.setWidth( width );

    columnConfig.add( column );
  }

  /**
   * Adds a dropdown column 200 wide, captioned in the Application category by its own field name.
   * The loader is created only when the user may edit the field, so read-only users get no editor,
   * no loader and no value format.
   */
  public static void addDropDownColumn( SimpleColumnConfig columnConfig, String columnName, CollectionSource collection, LoadContext loadContext, boolean forceLoadOnExpand, Application application) {
    boolean enabled = isFieldUserEnabled( application, columnName );
    ListLoader cl = null;

    if( enabled ) {
      cl = ListMaster.createLoader( application, collection, loadContext, forceLoadOnExpand);
    }

    ValueFormat columnValueFormat = null;

    // instanceof is false for null, so a missing loader leaves the format null.
    if(cl instanceof ValueFormat) {
      columnValueFormat = (ValueFormat)cl;
    }

    ListColumn column = new ListColumn( columnName, new LocalizedString( "Application", columnName ), SortOrder.UNSORTED,
        columnValueFormat, null, ColumnType.VALUE, null, false,
        enabled ? EditorType.Selectfield : EditorType.None, enabled? cl : null );

    column.setSortable( false );
    column.setEnableColumnMenu( false );
    column.setWidth( 200 );
    // forceLoadOnExpand goes both into the loader and onto the column.
    column.setForceLoadOnExpand( forceLoadOnExpand );

    columnConfig.add( column );
  }

  /**
   * Returns the configured order of columns, or the entries of the
   * TimeTracker_Columns collection if none is configured.
   */
  public static Collection<Value> getOrderOfColumns( Application application, TimeTracker config ) {
    Collection<Value> orderOfColumns = config.getOrderOfColumns();

    // A null or empty configured order falls back to the full TimeTracker_Columns collection.
    if( orderOfColumns == null || orderOfColumns.size() < 1 ) {
      orderOfColumns = application.getCollectionManager().getCollection( "TimeTracker_Columns" ).toList();
    }

    return orderOfColumns;
  }

  /**
   * Collects the row field names the configured columns fill, mapped through columnMapping. Start
   * and End are always included, even when fromTo is absent or addFromTo is off, and fromTo itself
   * has no mapping. Example: an order of name, duration, fromTo yields Start, End, What and Time.
   */
  public static Set<String> getColumns( Application application, TimeTracker config ) {

    Set<String> columns = new HashSet<String>();

    columns.add( "Start" );
    columns.add( "End" );

    for( Value column : getOrderOfColumns( application, config ) ) {
      String columnName = column.stringValue();
      String fieldName = columnMapping.get( columnName );

      if( fieldName != null ) {
        columns.add( fieldName );
      }
    }

    return columns;
  }

  /**
   * Sets fixed grid options: no paging, quicksearch, drag and drop or row adding; checkboxes
   * shown; rows grouped by Date with group summaries and headers showing just the group name. A
   * configured height is applied only when positive, otherwise the grid keeps its default.
   */
  public static void createListConfig( ListConfig listConfig, TimeTracker config) {
    listConfig.setDragDrop( false );
    listConfig.setAllowAddRow( false );
    listConfig.setShowQuicksearch( false );
    listConfig.setShowPagingControls( false );
    listConfig.setRowsClickable( false );
    listConfig.setShowSum( false );
    listConfig.setShowCheckBox( true );
    listConfig.setShowIndex( false );
    listConfig.setShowIcon( false );
    listConfig.setShowType( false );
    listConfig.setGroupField("Date");
    listConfig.setGroupSummary(true);
    listConfig.setAttachedToView(true);

    if( config.getDayListHeight() > 0 ) {
      listConfig.setHeight( config.getDayListHeight() );
    }

    listConfig.setGroupHeaderTemplate("{name}");
  }

  /**
   * Returns a display caption for jobId and memoizes it in jobNames, id to caption, and in jobIds,
   * caption trimmed with StringUtils.trimAll to id. When a new caption collides with one already
   * in jobIds, both jobs get their id appended, and the first job's entry is replaced by an empty
   * marker so a third collision does not rename it again. An empty jobId yields an empty caption
   * without touching the maps.
   */
  public static String getJobCaption( String jobId, final Map<String, String> jobNames, final Map<String, String> jobIds, TimeTrackerBase base, final Application application ) {
    String jobCaption = null;
    if( J.isEmpty( jobId ) ) {
      jobCaption = "";
    } else {
      jobCaption = jobNames.get( jobId );
      if( jobCaption == null ) {
        Document jobDocument = base.getJobInternal( base.getJobIndexInternal( jobId ) );
        jobCaption = TimeTrackerBase.createJobCaption( base.getConfig(), application, jobDocument, jobIds );

        String trimmed = StringUtils.trimAll( jobCaption, " " );
        // Example: jobs A and B both render as Design; A was stored first under Design, so now A
        // becomes Design (A), B becomes Design (B), and Design maps to the empty marker.
        if( jobIds.get( trimmed ) != null ) {
          String id = jobIds.get( trimmed );
          if( ! id.equals( "" ) ) {
            jobIds.put( trimmed, "" );
            String description = jobCaption + " (" + id + ")";
            jobNames.put( id, description );
            jobIds.put( StringUtils.trimAll( description, " " ), StringUtils.trimAll( id, " " ) );
          }
          jobCaption += " (" + jobId + ")";
        }
        jobNames.put( jobId, jobCaption );
        jobIds.put( StringUtils.trimAll( jobCaption, " " ),
            StringUtils.trimAll( jobId, " ") );
      }
    }
    return jobCaption;
  }

  /**
   * Writes the entry's name into What; a presence entry in mode 1 takes its name from
   * DayListView.checkHalfDayModeName instead. Open entries get What disabled.
   */
  public static void setName( final Document row, final Application application, final DependentTimePeriod entry) {
    String name = entry.getName();

    if( entry.getType() == TTType.PRESENCE && entry.getMode() == 1 ) {
      name = DayListView.checkHalfDayModeName( entry );
    }

    row.setValue( "What", name );

    if( entry.isOpen() ) {
      row.setProperty( "What", "Enabled", false );
    }
  }

  /**
   * Fills Ticket only when tickets are configured and shown. Non-job entries and entries in time
   * mode 1 get an empty link value and a disabled cell; job entries copy their own Ticket value.
   */
  public static void setTicket(final TimeTrackerBase base, final DependentTimePeriod entry, final Document row) {
    boolean showColumn = base.getConfig().getTickets() && base.showTicket();
    if( showColumn ) {
      String columnName = "Ticket";

      if( entry.getType() != TTType.JOB || entry.getTimeMode() == 1 ) {
        row.setValue( columnName, new Value( Value.TYPE_DOCUMENT_LINK  ) );
        row.setProperty( columnName, "Enabled", false );
      } else {
        row.setValue( columnName, entry.get( columnName ) );
      }
    }
  }

  /**
   * Copies one field from the entry into the row after the same config and base show checks
   * createColumnConfig applies to that column; names without a check, such as Note, are always
   * filled.
   */
  public static void setTextValue(final TimeTrackerBase base, final DependentTimePeriod entry, final Document row, String columnName, boolean forJobsOnly) {
    boolean showColumn = true;

    if(columnName.equals("Contract")) {
      showColumn = base.getConfig().getExtraContract() && base.showContract();
    } else if(columnName.equals("CostUnit")) {
      showColumn = base.getConfig().getCostUnits() && base.showCostUnit();
    } else if(columnName.equals("Customer")) {
      showColumn = base.getConfig().getCustomerwiseTimeEntries() && base.showCustomer();
    } else if(columnName.equals("InternalNote")) {
      showColumn = base.getConfig().getShowInternalNoteField();
    } else if(columnName.equals("Location")) {
      showColumn = base.getConfig().getLocationOnTimeEntries() && base.showLocation();
    } else if(columnName.equals("Occupation")) {
      showColumn = base.getConfig().getOccupations() && base.showOccupation();
    }

    if( showColumn ) {
      // && binds tighter than ||, so this reads (not a job and forJobsOnly) or time mode 1; time
      // mode 1 clears and disables the cell even for jobs.
      if( entry.getType() != TTType.JOB && forJobsOnly || entry.getTimeMode() == 1 ) {
        row.setValue( columnName, new Value( Value.TYPE_STRING  ) );
        row.setProperty( columnName, "Enabled", false );
      } else {
        row.setValue( columnName, entry.get( columnName ) );
      }
    }
  }

  /**
   * Builds the cell value for Time when timeField is true, otherwise for assessable time. With
   * industrial minutes it is a double of hours, left null when not positive. Otherwise the hours
   * become a DateTime on the period's day whose time of day carries the duration, e.g. 7.75 hours
   * gives 07:45:00; a zero or negative duration gives a Value wrapping a null DateTime.
   */
  private static Value getDurationValue( boolean useIndustrialMinutes,  final DependentTimePeriod whole, boolean timeField ) {
    Value value = null;

    if( useIndustrialMinutes ) {
      Double t = null;

      if(timeField)
        t = whole.getIndustrialHours();
      else {
        t = whole.getAssessableTime().doubleValue();
      }

      if( t != null && t > 0.0 ) {
        value = new Value( t.doubleValue() );
      }
    } else {

      Double t = null;

      if(timeField)
        t = whole.getDuration(false).getHours();
      else {
        t = whole.getAssessableTime().doubleValue();
      }

      DateTime date = null;

      if(t != null && t > 0.0) {
        date = new DateTime(whole.getDay());
        // hs is the whole hours and m the remaining fraction in minutes, rounded and kept
        // non-negative by abs.
        final int hs = (int) t.doubleValue();
        final int m = Math.abs( (int) Value.round( 60 * ( t - hs ), 0 ) );
        date.set( Calendar.HOUR_OF_DAY, hs );
        date.set( Calendar.MINUTE, m );
        date.set( Calendar.SECOND, 0 );
      }

      value =  new Value(date);
    }

    return value;
  }

  /**
   * Writes Time from the whole period unless the entry is in time mode 2, which leaves Time as it
   * was; the entry decides whether to write, whole supplies the duration.
   */
  public static void setDuration(final DependentTimePeriod entry, final DependentTimePeriod whole, final Document row, final NumberFormat nf, boolean useIndustrialMinutes) {
    if( entry.getTimeMode() != 2 ) {
      row.setValue( "Time", getDurationValue( useIndustrialMinutes, whole, true) );
    }
  }

  public static void setTime(final DependentTimePeriod entry, String columnName, final DependentTimePeriod whole, final Document row, boolean useIndustrialMinutes) {
    // Only job entries in mode 0 and not in time mode 2 get the assessable duration written into
    // columnName; other rows keep the column's existing value.
    if( entry.getMode() == 0 && entry.getTimeMode() != 2 && entry.getType() == TTType.JOB ) {
      row.setValue( columnName, getDurationValue( useIndustrialMinutes, whole, false ) );
    }
  }

  /**
   * Computes TimePd as a share of a day for the whole period when the field is shown. Working time
   * in mode 0 divides the hours by hoursDay, unless timeSumEqualsDay keeps the raw hours
   * unrounded. Other entries, apart from the PRESENT presence entry, divide by hoursDay, or by
   * totalTimeDay when timeSumEqualsDay. A zero divisor gives -1 against hoursDay but 1 against
   * totalTimeDay. Example: 6 hours with hoursDay 8 gives 0.75.
   */
  public static void setDays( final double hoursDay, final DependentTimePeriod entry, final DependentTimePeriod whole, final double totalTimeDay, final boolean workingTime, final Document row, final boolean showTimePeriodField, final boolean timeSumEqualsDay ) {
    if( showTimePeriodField ) {
      Value days = null;

      double t = whole.getHours( false );

      if( workingTime && entry.getMode() == 0 ) {
        if( ! timeSumEqualsDay ) {
          if( hoursDay != 0.0 ) {
            t = t / hoursDay;
          } else {
            t = -1.0;
          }
          t = Value.round( t, 2 );
        }

        days = new Value( t );
      } else if( entry.getType() != TTType.PRESENCE
          || !entry.getName().equals( WorkingTimeType.PRESENT.toString() ) ) {
        if( !timeSumEqualsDay ) {
          if( hoursDay != 0.0 ) {
            t = t / hoursDay;
          } else {
            t = -1.0;
          }
        } else {
          if( totalTimeDay != 0.0 ) {
            t = t / totalTimeDay;
          } else {
            t = 1.0;
          }
        }
        t = Value.round( t, 2 );
        days = new Value( t );
      }

      if( entry.getTimeMode() != 2 ) {
        // A result of exactly 0 writes an empty double value rather than 0; in time mode 2 nothing
        // is written.
        row.setValue( "TimePd", t == 0 ? new Value( Value.TYPE_DOUBLE  ) : days );
      }
    }
  }

  /**
   * Returns, as a string Value, the caption of the job's top project, falling back to the job's
   * direct Project link. Non-job entries, jobs without a project and datastore or access errors
   * give an empty string Value. The job is read through a link whose access control is switched
   * off.
   */
  public static Value getProject(final DependentTimePeriod entry, final Application application) {
    Value fieldValue = new Value(Value.TYPE_STRING);

    DocumentLink projectLink = null;

    if(entry.getType() == TTType.JOB) {
      String jobKey = entry.getName();
      if(jobKey != null) {
        DocumentLink linkToJobDocument = new DocumentLink("Default", "Job", new Value( jobKey ) );
        linkToJobDocument.setAccessControl( false );
        try
        {
          Document job = application.getDocument( linkToJobDocument );
          if( job != null && ! job.getValue("Project").isNull() ) {
            try {
              // Any error while following Project.TopProject is swallowed so the direct Project
              // link is tried next.
              Value topProjectValue = job.getLinked("Project.TopProject", false);
              if(topProjectValue != null && ! topProjectValue.isNull()) {
                projectLink = topProjectValue.documentLinkValue();
              }
            } catch(Exception e) {
              // ignore
            }
            if(projectLink == null) {
              projectLink = job.documentLinkValue("Project");
            }
          }
        }
        catch( DatastoreException e1 )
        {
        }
        catch( AccessException e1 )
        {
        }
      }
    }

    if( projectLink != null ) {
      fieldValue.setValue(application.getCaption(projectLink, false ) );
    }

    return fieldValue;
  }

  /**
   * Returns the localized Category8 value of the job's project as a string Value; it stays empty
   * for non-job entries, projects lacking Category8, or datastore and access errors.
   */
  public static Value getCategory(final DependentTimePeriod entry, final Application application) {
    Value fieldValue = new Value(Value.TYPE_STRING);

    String category = null;

    if(entry.getType() == TTType.JOB) {
      String jobKey = entry.getName();
      if(jobKey != null) {
        DocumentLink linkToJobDocument = new DocumentLink("Default", "Job", new Value( jobKey ) );
        linkToJobDocument.setAccessControl( false );
        try
        {
          Document job = application.getDocument( linkToJobDocument );
          if( job != null && ! job.getValue("Project").isNull() ) {
            Document projectDocument = job.followLink("Project", false);
            if(projectDocument != null) {
              if(projectDocument.hasValue("Category8") && ! projectDocument.getValue("Category8").isNull()) {
                category = projectDocument.getLocalizedValue("Category8");
              }
            }
          }
        }
        catch( DatastoreException e1 )
        {
        }
        catch( AccessException e1 )
        {
        }
      }
    }

    if( category != null ) {
      fieldValue.setValue(category);
    }

    return fieldValue;
  }

  /**
   * Writes the job's remaining time for currentDay into RemainingTime and sets the cell's
   * editability. Non-job entries are read-only, a job entry with a null name is editable, and a
   * named job keeps editableDefault. The value stays empty when the job is not found, not in
   * base's job list, or its time to completion is null.
   */
  public static void setRemainingTimeValue(final DependentTimePeriod entry, final Document row, final TimeTrackerBase base, final Application application, final int currentDay, boolean editableDefault) {
    Value fieldValue = new Value(Value.TYPE_DOUBLE);

    Double remainingTime = null;

    boolean editable = editableDefault;

    if(entry.getType() == TTType.JOB) {
      String jobKey = entry.getName();
      if(jobKey != null) {
        DocumentLink linkToJobDocument = new DocumentLink("Default", "Job", new Value( jobKey ) );
        linkToJobDocument.setAccessControl( false );
        try
        {
          Document job = application.getDocument( linkToJobDocument );
          if( job != null ) {
            // The job is located in base by the document's Job field, not by the entry name used
            // to load the document.
            int jobIndex = base.getJobIndex(job.getValue("Job").stringValue());
            if(jobIndex > -1) {
              Value t = base.getJobTimeToCompletion(jobIndex, currentDay);
              if(! t.isNull()) {
                remainingTime = new Double(t.doubleValue());
              }
            }
          }
        }
        catch( DatastoreException e1 )
        {
        }
        catch( AccessException e1 )
        {
        }
      } else {
        editable = true;
      }
    } else {
      editable = false;
    }

    if( remainingTime != null ) {
      fieldValue.setValue(remainingTime.doubleValue());
    }

    row.setValue( "RemainingTime", fieldValue );
    row.setProperty( "RemainingTime", "Enabled", editable );
  }

  /**
   * Highlights the value containing the currently selected day.
   */
  public static class MarkSelectedDay implements ValueBasedFormats
  {

    private static final long serialVersionUID = 1L;

    /**
     * Asked for the current day on every evaluate call, so the highlight follows day changes
     * without rebuilding the column.
     */
    private TimeTrackerBase base;

    private ValueBasedFormat colorFormat;

    public MarkSelectedDay( TimeTrackerBase base, VisualConfig visual ) {
      this.base = base;
      colorFormat = new SimpleColorFormat( visual.getSelectedColor() );
    }

    public SortedMap<Range<Double>,ValueBasedFormat> createRanges( final Map<String,Value> context ) {
      return null;
    }

    /**
     * Returns the selected-color format when the value's string contains the current day's date
     * string, otherwise null; a value containing the selected date gets the color, every other day
     * gets no format.
     */
    public ValueBasedFormat evaluate( Value value, final Map<String,Value> context ) {
      String selectedDay =  base.getDate( base.getCurrentDay() ).getDateString();
      if( J.notNull( value )&&  value.stringValue().contains(selectedDay)) {
        return colorFormat;
      }
      return null;
    }

    public String format() {
      return null;
    }

    public Iterator<ValueBasedFormat> iterator() {
      return null;
    }

  }

  /**
   * Gives the occupations of the project of the row's job through
   * TimeTrackerUtils.getProjectOccupations and the caller's occupationsCache; a null context or
   * empty Job value yields a fresh empty list.
   */
  private static class LoadOccupationsForProject implements CollectionSource
  {

    private MemorySensitiveCache<String,ValueList> occupationsCache;

    public LoadOccupationsForProject( MemorySensitiveCache<String,ValueList> occupationsCache ) {
      this.occupationsCache = occupationsCache;
    }

    /**
     * Returns 8, the same type byte the template uses for link fields such as Occupation.
     */
    public byte getValueType() {
      return 8;
    }

    public ValueList getValues( final Application application, final Document context, final boolean forceReload ) {
      if(context != null) {
        String jobKey = context.stringValue("Job");
        if(! J.isNull(jobKey) ) {
          return TimeTrackerUtils.getProjectOccupations(jobKey, application, occupationsCache);
        }
      }
      return new ValueList();
    }

    public void setFieldProperty( final Document document, final String fieldName ) {
    }
  }

  /**
   * Lists the ServiceCustomers collection of the project of the row's job, cached per Job value. A
   * job without a project, or any exception, which is logged, leaves an empty list that is cached
   * as well, so later calls for that job do not retry.
   */
  private static class LoadServiceCustomersForProject implements CollectionSource
  {

    private MemorySensitiveCache<String,ValueList> cache = new MemorySensitiveCache<String,ValueList>();

    public byte getValueType() {
      return 8;
    }

    public ValueList getValues( final Application application, final Document context, final boolean forceReload ) {
      // A null context yields a fresh empty list that is not cached.
      if(context == null)
        return new ValueList();

      String jobId = context.stringValue("Job");

      ValueList result = cache.get(jobId);
      if(result == null) {
        result = new ValueList(application);

        DocumentLink jl = new DocumentLink("Default", "Job", new Value(jobId));
        jl.setAccessControl( false );
        try {
          Document jobDoc = application.getDocument(jl);
          if( jobDoc != null && ! jobDoc.getValue("Project").isNull() ) {
            Document projectDoc = jobDoc.followLink("Project");
            if(projectDoc != null) {
              if(projectDoc.hasValue("ServiceCustomers")) {
                result = projectDoc.collectionValue("ServiceCustomers");
              }
            }
          }
        } catch(Exception e) {
          application.log(e);
        }

        cache.put(jobId, result);
      }


      return result;
    }

    public void setFieldProperty( final Document document, final String fieldName ) {
    }
  }

  /**
   * Lists the customers returned by the TTCustomerQuery stored in the TimeTracker Default config
   * document. The query text does not involve the row's job, but results are still cached per Job
   * value, so each new Job value runs the query once.
   */
  private static class LoadCustomersForProject implements CollectionSource
  {

    private MemorySensitiveCache<String,ValueList> cache = new MemorySensitiveCache<String,ValueList>();

    public byte getValueType() {
      return 8;
    }

    public ValueList getValues( final Application application, final Document context, final boolean forceReload ) {
      if(context == null)
        return new ValueList();

      String jobId = context.stringValue("Job");

      ValueList result = cache.get(jobId);
      if(result == null) {
        result = new ValueList(application);

        ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);
        Document timeTrackerDefault = clientsDatastore.getConfigDocument("TimeTracker", "Default");
        // Without a non-null TTCustomerQuery nothing is queried and an empty list is cached; a
        // parse error is logged and also leaves an empty cached list.
        if(timeTrackerDefault.hasValue("TTCustomerQuery") && J.notNull(timeTrackerDefault.getValue("TTCustomerQuery"))) {
          String idql = timeTrackerDefault.stringValue("TTCustomerQuery");

          try {
            Query query = QueryManager.parse(idql, application, false);

            for(Document customer : application.perform(query)) {
              result.add(customer.createDocumentLink());
            }
          } catch (ParseException e) {
            application.log(e);
          }
        }

        cache.put(jobId, result);
      }


      return result;
    }

    public void setFieldProperty( final Document document, final String fieldName ) {
    }
  }

  /**
   * Results are cached per Job value and forceReload is not consulted here, so a cached ticket
   * list is returned until the cache drops it.
   */
  private static class LoadTicketsForJob implements CollectionSource
  {

    private MemorySensitiveCache<String,ValueList> cache = new MemorySensitiveCache<String,ValueList>();

    public byte getValueType() {
      return 8;
    }

    public ValueList getValues( final Application application,final Document doc, final boolean forceReload ) {
      if(doc == null)
        return new ValueList();

      String jobId = doc.stringValue("Job");

      ValueList result = cache.get(jobId);
      if(result == null) {
        Query query = Query.create( true, "Ticket" );
        // The query matches tickets whose Jobs contain a link to the row's job, and the cache key
        // is the row's Job value.
        query.add( Query.exp( "Jobs", "contains", new Value( new DocumentLink( "Default", "Job", new Value( jobId ) ) ) ) );
        // The query's collection is cached as is and returned to every later caller for the same
        // Job value.
        result = application.perform( query ).getCollection();

        cache.put(jobId, result);
      }

      return result;
    }

    /**
     * Throws, so this source cannot be used where a field property must be set from it.
     */
    public void setFieldProperty( final Document document, final String fieldName ) {
      throw new RuntimeException("Not supported");
    }
  }

  /**
   * Unlike the other sources, its cache key includes the Occupation, so changing a row's
   * occupation triggers a fresh lookup.
   */
  private static class JobSubOccupations implements CollectionSource
  {

    private MemorySensitiveCache<String,ValueList> cache = new MemorySensitiveCache<String,ValueList>();

    public byte getValueType() {
      return 8;
    }

    public ValueList getValues( final Application application,final Document doc, final boolean forceReload ) {
      if(doc == null)
        return new ValueList();

      String jobId = doc.stringValue("Job");

      // Example: Job J1 with Occupation O2 is cached under J1|O2.
      String cacheKey = jobId + "|" + doc.stringValue("Occupation");
      ValueList result = cache.get(cacheKey);
      if(result == null) {
        Query query = Query.create( true, "Occupation" );
        // Sub-occupations are those whose parent is the row's Occupation, and they are cached by
        // Job and Occupation together.
        query.add( Query.exp(  "ParentOccupation", "=", doc.getValue( "Occupation" ) ) );
        result = application.perform( query ).getCollection();

        cache.put(cacheKey, result);
      }

      return result;
    }

    public void setFieldProperty( final Document document, final String fieldName ) {
      throw new RuntimeException("Not supported");
    }
  }

  static {
    // Each configured name handled by createColumnConfig except fromTo has an entry here; a new
    // column branch there needs a matching entry for getColumns to report its field.
    columnMapping = new HashMap<String, String>();
    columnMapping.put( "assessable", "AssessableTime" );
    columnMapping.put( "category", "Category" );
    columnMapping.put( "clearance", "Clearance" );
    columnMapping.put( "contract", "Contract" );
    columnMapping.put( "costUnit", "CostUnit" );
    columnMapping.put( "customer", "Customer" );
    columnMapping.put( "days", "TimePd" );
    columnMapping.put( "duration", "Time" );
    columnMapping.put( "durationPart", "DurationPart" );
    columnMapping.put( "internalNote", "InternalNote" );
    columnMapping.put( "kilometers", "Kilometers" );
    columnMapping.put( "location", "Location" );
    columnMapping.put( "name", "What" );
    columnMapping.put( "networkSection", "NetworkSection" );
    columnMapping.put( "normalized", "NormalizedTime" );
    columnMapping.put( "note", "Note" );
    columnMapping.put( "occupation", "Occupation" );
    columnMapping.put( "partPercent", "PercentagePart" );
    columnMapping.put( "planPercent", "PercentagePlan" );
    columnMapping.put( "project", "Project" );
    columnMapping.put( "remainingTime", "RemainingTime" );
    columnMapping.put( "ticket", "Ticket" );
    columnMapping.put( "travelResource", "TravelResource" );
    columnMapping.put( "travelType", "TravelType" );
  }
}
