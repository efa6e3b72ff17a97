/*
 * Selects one project-planning configuration document for the current user and serves its settings
 * and column layout to the planning view. getAllConfigDocuments queries the ProjectPlanning
 * documents marked ShowInView once, sorted by Id. getDocument picks one of them by a user, unit,
 * role, default order. Each setting getter reads that document once through getDocument and caches
 * the result in a field, and getColumns and hasColumn cache the column layout the same way.
 * setDocument and setViewMode swap the document but clear none of these caches, so a view change
 * must happen before the first getter runs to take effect.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Config {

  /**
   * Names that getColumns adds by itself. getCustomColumns drops any column document whose Name is
   * in this list, so these columns are never added twice.
   */
  private static List<String> fixedColumns = new ArrayList<>();

  static {
    fixedColumns.add( "Number" );
    fixedColumns.add( "planned" );
    fixedColumns.add( "gantt" );
    fixedColumns.add( "pre" );
    fixedColumns.add( "preIdx" );
    fixedColumns.add( "trackBegin" );
    fixedColumns.add( "trackEnd" );
  }

  private Application application;

  private Document document;
  private DocumentLink userLink;
  private Document userDocument;
  private CollectionDocument documents;

  /**
   * Each Boolean here is null until its getter first runs. After that it holds the value read from
   * the document that getDocument returned at that moment.
   */
  private Boolean absencesManager;
  private Boolean absencesTeam;
  private Boolean absencesCaption;
  private Boolean jobOccupationEditable;
  private Boolean jobDescriptionEditable;
  private Boolean useStandardCalendar;
  private ValueList absences;
  private Boolean columnPrevBeforeGantt;
  private Boolean confirmRemoveProjects;
  private Boolean numberSorting;
  private DetailPlanMode detailPlanMode;
  private Boolean defaultSorting;
  private Boolean suitableEmployees;
  private Boolean workload;
  private Boolean calcEndDates;
  private Boolean calculateJobPT;
  private Boolean hideAbsences;
  private Boolean showTrackings;
  private Boolean loadAbstract;
  private Boolean personMonth;
  private Boolean requestReload;
  private Boolean ignoreTimeExceeding;
  private Boolean useCapacity;
  private Boolean expandAll;
  private Boolean columnsSortable;
  private Boolean calculateEnd;
  private Boolean movePlanning;
  private Boolean createAdditionalProject;
  private Boolean createDetailPlanFromTracked;
  private Boolean duplicateProject;

  /**
   * Built by getColumns and hasColumn on first use and never rebuilt, even when the document
   * changes later.
   */
  private List<Column> columns;
  private List<String> columnNames;

  public Config( Application application ) {
    this.application = application;
  }


  /**
   * The lookup runs only while document is null. If the query gives no documents, it returns null
   * and searches again on the next call. Because the list is sorted by Id ascending, the first hit
   * in each category is the one with the lowest Id.
   */
  public Document getDocument() {

    if( document == null ) {

      CollectionDocument res = getAllConfigDocuments();

      // preference: user, then unit, then default role, then id 0, else first
      Document userCfg   = null;
      Document unitCfg   = null;
      Document roleCfg   = null;
      Document defaultCfg = null;

      if( res != null && res.getDocumentCount() > 0 ) {

        // The user link is wrapped in a Value so it can be compared with entries of the Users
        // lists.
        Value user = new Value( getUserLink() );
        Document userDoc = getUserDocument();

        for( Document d : res ) {

          ValueList users = d.collectionValue( "Users" );
          ValueList units = d.collectionValue( "Units" );
          ValueList roles = d.collectionValue( "DefaultRoles" );

          // A direct user match wins outright, so the loop stops here and later unit, role or
          // default matches are not needed.
          if( userCfg == null && users.contains( user ) ) {

            userCfg = d;

            break;
          }

          // Unit and role matching need the user document. If getUserDocument failed to load it,
          // only the user, Id 0 and first-document rules apply.
          if( userDoc != null ) {

            if( unitCfg == null && units.contains( userDoc.get( "Unit" ) ) ) {

              unitCfg = d;
            }

            if( roleCfg == null && roles.contains( userDoc.get( "DefaultRole" ) ) ) {

              roleCfg = d;
            }
          }

          if( defaultCfg == null && d.stringValue( "Id" ).equals( "0" ) ) {

            defaultCfg = d;
          }
        }

        // Example: documents with Id -2, 0 and 5, where the user's Unit is listed only in 5 and no
        // document lists the user. Then unitCfg is 5 and it is chosen over the default 0.
        if( userCfg != null ) {

          document = userCfg;
        }
        else if( unitCfg != null ) {

          document = unitCfg;
        }
        else if( roleCfg != null ) {

          document = roleCfg;
        }
        else if( defaultCfg != null ) {

          document = defaultCfg;
        }
        else {

          // With no match at all, the first document is used, which after the sort is the one with
          // the lowest Id.
          document = res.getDocument( 0 );
        }
      }
    }

    return document;
  }


  /**
   * Replaces the selection only; flags, absences, detail-plan mode and columns already cached keep
   * their earlier values.
   */
  public void setDocument( Document document ) {

    this.document = document;
  }


  /**
   * The query runs only while documents is null, so every caller after the first shares the same
   * collection.
   */
  private CollectionDocument getAllConfigDocuments() {

    if( documents == null ) {

      Query q = Query.create( false, "ProjectPlanning" );
      q.add( Query.exp( "ShowInView", "=", new Value( true ) ) );
      q.setDatastore( "Clients" );
      q.sort( "Id", true );

      documents = application.perform( q );
    }

    return documents;
  }


  /**
   * A document counts as active when it has no Active value or Active is true. force also returns
   * inactive ones. Example: viewMode 3 with a document Id 3 whose Active is false gives null
   * unless force is true. An unknown id always gives null.
   */
  public Document getConfigDocument( int viewMode, boolean force ) {

    CollectionDocument res = getAllConfigDocuments();

    for( Document d : res ) {

      int id = d.intValue( "Id" );
      boolean active = !d.hasValue( "Active" ) || d.booleanValue( "Active" );

      if( id == viewMode && ( active || force ) ) {

        return d;
      }
    }

    return null;
  }


  /**
   * Builds one ViewMode per active configuration document, in Id order. Inactive documents are
   * dropped by the getConfigDocument check.
   */
  public Collection<ViewMode> getViewModes( int currentViewMode ) {

    List<ViewMode> viewModes = new ArrayList<>();

    CollectionDocument res = getAllConfigDocuments();

    for( Document d : res ) {

      // The document's display name is the caption, except for Id -2 and -1, which get localized
      // captions instead.
      LocalizedString caption = Loc.untranslated( d.getDisplayName( false ) );
      int id = d.intValue( "Id" );
      // Marks the entry whose Id equals the view mode passed in.
      boolean checked = currentViewMode == id;

      if( id == -2 ) {

        caption = Loc.local( "ProjectPlanning", "ViewStandard" );
      }
      else if( id == -1 ) {

        caption = Loc.local( "ProjectPlanning", "ViewFull" );
      }

      if( getConfigDocument( id, false ) != null ) {

        viewModes.add( new ViewMode( id, caption, checked ) );
      }
    }

    return viewModes;
  }


  /**
   * Reports the Id of the selected document, which forces the selection in getDocument if none was
   * made yet.
   */
  public int getViewMode() {

    return getDocument().intValue( "Id" );
  }


  /**
   * Ids that are unknown or inactive are ignored, so the current document stays selected.
   */
  public void setViewMode( int viewMode ) {

    Document config = getConfigDocument( viewMode, false );

    if( config != null ) {

      setDocument( config );
    }
  }


  public com.cyteto.v20.document.DocumentLink getUserLink() {

    if( userLink == null ) {

      userLink = application.getApplicationUser();
    }

    return userLink;
  }


  /**
   * A load failure is logged and leaves userDocument null. The next call then tries loading again.
   */
  public Document getUserDocument() {

    if( userDocument == null ) {

      try {
        userDocument = application.load( getUserLink() );
      }
      catch( DataNotFoundException ex ) {

        application.log( ex );
      }
    }

    return userDocument;
  }


  /**
   * Like the getters that follow it, a missing value counts as false. Whatever is read first is
   * cached for the lifetime of this object.
   */
  public boolean getAbsencesManager() {

    if( absencesManager == null ) {

      Value value = getDocument().getValue( "AbsencesManager" );
      absencesManager = value != null && value.booleanValue();
    }

    return absencesManager;
  }


  public boolean getAbsencesTeam() {

    if( absencesTeam == null ) {

      Value c = getDocument().getValue( "AbsencesTeam" );
      absencesTeam = c != null && c.booleanValue();
    }

    return absencesTeam;
  }


  public boolean getAbsencesCaption() {

    if( absencesCaption == null ) {

      Value c = getDocument().getValue( "AbsencesCaption" );
      absencesCaption = c != null && c.booleanValue();
    }

    return absencesCaption;
  }


  public boolean getJobOccupationEditable() {

    if( jobOccupationEditable == null ) {

      Value c = getDocument().getValue( "JobOccupationEditable" );
      jobOccupationEditable = c != null && c.booleanValue();
    }

    return jobOccupationEditable;
  }


  public boolean getJobDescriptionEditable() {

    if( jobDescriptionEditable == null ) {

      Value c = getDocument().getValue( "JobDescriptionEditable" );
      jobDescriptionEditable = c != null && c.booleanValue();
    }

    return jobDescriptionEditable;
  }


  public boolean getUseStandardCalendar() {

    if( useStandardCalendar == null ) {

      Value c = getDocument().getValue( "UseStandardCalendar" );
      useStandardCalendar = c != null && c.booleanValue();
    }

    return useStandardCalendar;
  }


  public ValueList getAbsences() {

    if( absences == null ) {

      Value c = getDocument().getValue( "Absences" );
      // A missing Absences value yields a new empty list, which is then cached like any read
      // value.
      absences = c != null ? c.collectionValue() : new ValueList();
    }

    return absences;
  }


  public boolean getColumnPrevBeforeGantt() {

    if( columnPrevBeforeGantt == null ) {

      Value c = getDocument().getValue( "ColumnPrevBeforeGantt" );
      columnPrevBeforeGantt = c != null && c.booleanValue();
    }

    return columnPrevBeforeGantt;
  }


  public boolean getConfirmRemoveProjects() {

    if( confirmRemoveProjects == null ) {

      Value c = getDocument().getValue( "ConfirmRemoveProjects" );
      confirmRemoveProjects = c != null && c.booleanValue();
    }

    return confirmRemoveProjects;
  }


  public boolean getNumberSorting() {

    if( numberSorting == null ) {

      Value c = getDocument().getValue( "NumberSorting" );
      numberSorting = c != null && c.booleanValue();
    }

    return numberSorting;
  }


  /**
   * Unlike most flags, DefaultSorting is true when the document has no value for it.
   */
  public boolean getDefaultSorting() {

    if( defaultSorting == null ) {

      Value c = getDocument().getValue( "DefaultSorting" );
      defaultSorting = c == null ? true : c.booleanValue();
    }

    return defaultSorting;
  }


  public boolean getSuitableEmployees() {

    if( suitableEmployees == null ) {

      Value c = getDocument().getValue( "SuitableEmployees" );
      suitableEmployees = c == null ? false : c.booleanValue();
    }

    return suitableEmployees;
  }


  public boolean getWorkload() {

    if( workload == null ) {

      Value c = getDocument().getValue( "Workload" );
      workload = c == null ? false : c.booleanValue();
    }

    return workload;
  }


  public boolean getCalcEndDates() {

    if( calcEndDates == null ) {

      Value c = getDocument().getValue( "CalcEndDates" );
      calcEndDates = c == null ? false : c.booleanValue();
    }

    return calcEndDates;
  }


  public boolean getCalculateJobPT() {

    if( calculateJobPT == null ) {

      Value c = getDocument().getValue( "CalculateJobPT" );
      calculateJobPT = c == null ? false : c.booleanValue();
    }

    return calculateJobPT;
  }


  /**
   * HideAbsences defaults to true when absent.
   */
  public boolean getHideAbsences() {

    if( hideAbsences == null ) {

      Value c = getDocument().getValue( "HideAbsences" );
      hideAbsences = c == null ? true : c.booleanValue();
    }

    return hideAbsences;
  }


  public boolean getShowTrackings() {

    if( showTrackings == null ) {

      Value c = getDocument().getValue( "ShowTrackings" );
      showTrackings = c == null ? false : c.booleanValue();
    }

    return showTrackings;
  }


  public boolean getLoadAbstract() {

    if( loadAbstract == null ) {

      Value c = getDocument().getValue( "LoadAbstract" );
      loadAbstract = c == null ? false : c.booleanValue();
    }

    return loadAbstract;
  }

  public boolean getPersonMonth() {

    if( personMonth == null ) {

      Value c = getDocument().getValue( "PersonMonth" );
      personMonth = c == null ? false : c.booleanValue();
    }

    return personMonth;
  }


  public boolean getRequestReload() {

    if( requestReload == null ) {

      Value c = getDocument().getValue( "RequestReload" );
      requestReload = c == null ? false : c.booleanValue();
    }

    return requestReload;
  }


  public boolean getIgnoreTimeExceeding() {

    if( ignoreTimeExceeding == null ) {

      Value c = getDocument().getValue( "IgnoreTimeExceeding" );
      ignoreTimeExceeding = c == null ? false : c.booleanValue();
    }

    return ignoreTimeExceeding;
  }


  /**
   * UseCapacity defaults to true when absent.
   */
  public boolean getUseCapacity() {

    if( useCapacity == null ) {

      Value c = getDocument().getValue( "UseCapacity" );
      useCapacity = c == null ? true : c.booleanValue();
    }

    return useCapacity;
  }


  public boolean getColumnsSortable() {

    if( columnsSortable == null ) {

      Value c = getDocument().getValue( "ColumnsSortable" );
      columnsSortable = c == null ? false : c.booleanValue();
    }

    return columnsSortable;
  }


  /**
   * ExpandAll defaults to true when absent.
   */
  public boolean getExpandAll() {

    if( expandAll == null ) {

      Value c = getDocument().getValue( "ExpandAll" );
      expandAll = c == null ? true : c.booleanValue();
    }

    return expandAll;
  }


  /**
   * Also decides in getCustomColumns whether a column named Duration is shown.
   */
  public boolean getCalculateEnd() {

    if( calculateEnd == null ) {

      Value c = getDocument().getValue( "CalculateEnd" );
      calculateEnd = c == null ? false : c.booleanValue();
    }

    return calculateEnd;
  }


  public boolean getMovePlanning() {

    if( movePlanning == null ) {

      Value c = getDocument().getValue( "MovePlanning" );
      movePlanning = c == null ? false : c.booleanValue();
    }

    return movePlanning;
  }


  public boolean getCreateAdditionalProject() {

    if( createAdditionalProject == null ) {

      Value c = getDocument().getValue( "CreateAdditionalProject" );
      createAdditionalProject = c == null ? false : c.booleanValue();
    }

    return createAdditionalProject;
  }


  public boolean getCreateDetailPlanFromTracked() {

    if( createDetailPlanFromTracked == null ) {

      Value c = getDocument().getValue( "CreateDetailPlanFromTracked" );
      createDetailPlanFromTracked = c == null ? false : c.booleanValue();
    }

    return createDetailPlanFromTracked;
  }


  public boolean getDuplicateProject() {

    if( duplicateProject == null ) {

      Value c = getDocument().getValue( "DuplicateProject" );
      duplicateProject = c == null ? false : c.booleanValue();
    }

    return duplicateProject;
  }

  /**
   * The order is fixed: Number, then the selected document's custom columns, then planned (only
   * when application.gui5() is true), gantt and pre. It ends with three hidden columns whose
   * hideable is false: preIdx, trackBegin and trackEnd.
   */
  public List<Column> getColumns() {

    if( columns == null ) {

      columns = new ArrayList<>();

      Column nr = new Column( "Number", Byte.valueOf( (byte) 0 ) );

      columns.add( nr );
      // Custom columns go right after Number so they come before the built-in trailing columns.
      columns.addAll( getCustomColumns( getDocument() ) );

      if( application.gui5() ) {

        Column planned = new Column( "planned", null );
        planned.caption = application.getCaption( "ProjectPlanning", "PlannedTime" );
        columns.add( planned );
      }

      Column gantt = new Column( "gantt", null );
      columns.add( gantt );

      Column pre = new Column( "pre", Byte.valueOf( (byte) 0 ) );
      pre.caption = application.name( "Predecessors" );
      columns.add( pre );

      Column preIdx = new Column( "preIdx", null );
      preIdx.hidden = true;
      preIdx.hideable = false;
      columns.add( preIdx );

      Column tBegin = new Column( "trackBegin", Byte.valueOf( (byte) 4 ) );
      tBegin.hidden = true;
      tBegin.hideable = false;
      columns.add( tBegin );

      Column tEnd = new Column( "trackEnd", Byte.valueOf( (byte) 4 ) );
      tEnd.hidden = true;
      tEnd.hideable = false;
      columns.add( tEnd );
    }

    return columns;
  }


  /**
   * Loads each linked column document and keeps those not already built in. Links whose document
   * cannot be loaded are skipped silently. A null config gives an empty list. The Duration check
   * reads getCalculateEnd from the selected document, not from config.
   */
  public List<Column> getCustomColumns( Document config ) {

    List<Column> cols = new ArrayList<>();

    if( config != null ) {

      ValueList haView = config.collectionValue( "Columns" );

      for( Value col : haView ) {

        try {
          Document columnDoc = application.load( col.documentLinkValue() );
          String name = columnDoc.stringValue( "Name" );
          // Example: Name "Duration" with CalculateEnd false gives show false, so the column is
          // left out. Any other name has show true.
          boolean show = !name.equals( "Duration" ) || getCalculateEnd();

          if( fixedColumns.contains( name ) == false && show ) {

            cols.add( new Column( columnDoc ) );
          }
        }
        catch( DataNotFoundException ex ) {

          // nop
        }
      }
    }

    return cols;
  }


  /**
   * Matches on field, not caption, and returns the first hit or null. Calling it builds the column
   * list if needed.
   */
  public Column getColumn( String name ) {

    for( Column c : getColumns() ) {

      if( c.field.equals( name ) ) {

        return c;
      }
    }

    return null;
  }


  /**
   * The name list is copied from getColumns once. Columns added to that list later are not seen
   * here.
   */
  public boolean hasColumn( String name ) {

    if( columnNames == null ) {

      columnNames = new ArrayList<>();

      for( Column c : getColumns() ) {

        columnNames.add( c.field );
      }
    }

    return columnNames.contains( name );
  }


  /**
   * One grid column. Built-in columns set only field and type, so their other Boolean settings
   * stay null unless set by getColumns. Columns read from documents leave type null.
   */
  public class Column {

    public String field;
    public String caption;
    public boolean hidden = false;
    public Boolean hideable;
    public Boolean editableProject;
    public Boolean editableProcess;
    public Boolean editableJob;
    public Boolean editableMilestone;
    public Boolean visibleProject;
    public Boolean visibleProcess;
    public Boolean visibleJob;
    public Boolean visibleMilestone;
    public Byte type;
    public String group;
    public Integer chartWidth;

    public Column( String field, Byte type ) {

      this.field = field;
      this.type = type;
    }


    /**
     * Every setting is read from the column document's fields, and Field becomes the key used by
     * getColumn and hasColumn.
     */
    public Column( Document columnDoc ) {

      field = columnDoc.stringValue( "Field" );
      caption = columnDoc.stringValue( "Caption" );
      hidden = columnDoc.booleanValue( "Hidden" );
      hideable = columnDoc.booleanValue( "Hideable" );
      editableProject = columnDoc.booleanValue( "EditableProject" );
      editableProcess = columnDoc.booleanValue( "EditableProcess" );
      editableJob = columnDoc.booleanValue( "EditableJob" );
      editableMilestone = columnDoc.booleanValue( "EditableMilestone" );
      visibleProject = columnDoc.booleanValue( "VisibleProject" );
      visibleProcess = columnDoc.booleanValue( "VisibleProcess" );
      visibleJob = columnDoc.booleanValue( "VisibleJob" );
      visibleMilestone = columnDoc.booleanValue( "VisibleMilestone" );
      group = columnDoc.stringValue( "Group" );
      chartWidth = columnDoc.intValue( "ChartWidth" );
    }

    @Override
    public String toString() {

      return field;
    }

  }


  /**
   * One entry for the view-mode choice, as built by getViewModes.
   */
  public class ViewMode {

    public int id;
    public LocalizedString caption;
    public boolean checked;

    public ViewMode( int id, LocalizedString caption, boolean checked ) {

      this.id = id;
      this.caption = caption;
      this.checked = checked;
    }

  }


  /**
   * Reads ShowDetailPlan as an enum constant name, and uses Periodic when the value is missing. A
   * string that names no constant makes valueOf throw IllegalArgumentException.
   */
  public DetailPlanMode getDetailPlanMode() {

    if( detailPlanMode == null ) {

      Value value = getDocument().getValue( "ShowDetailPlan" );

      if( J.notNull( value ) ) {

        detailPlanMode = DetailPlanMode.valueOf( value.stringValue() );
      }

      if( detailPlanMode == null ) {

        detailPlanMode = DetailPlanMode.Periodic;
      }
    }

    return detailPlanMode;
  }

}
