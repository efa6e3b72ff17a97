package de.norvovex.projectCreation;

import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.ProjectileException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProjectTemplatesCreator extends ProjectCreator {

    /**
     * Target Job field for a template DURATION, and one of the three parameter names whose
     * $-prefixed values load registers as variables.
     */
    public static final String ESTIMATED_TIME = "EstimatedTime";

    /**
     * Like BUDGET_EXTERNAL, only compared against template parameter names in load to decide
     * whether a $-value becomes a variable.
     */
    public static final String BUDGET_INTERNAL = "BudgetIntern";

    public static final String BUDGET_EXTERNAL = "BudgetExtern";

    /**
     * Vector of Fields elements that represent the objects to be created
     * in the project tree.
     */
    protected Vector items;

    /**
     * Contains variables and their values.
     */
    protected Map<String, Value> variables;

    private SimpleCallback callback;

    /**
     * Loads the template from a path and creates the top project at once, so it exists before
     * getParameterValidity or formDataCompleted run; if the file cannot be read, the exception
     * goes to the application and items is empty.
     */
    public ProjectTemplatesCreator( Application application,
                            Datastore targetDatastore,
                            ValueList occupationTranslation,
                            ValueList employeeTranslation,
                            String filename ) {
        super( application, targetDatastore,
               occupationTranslation, employeeTranslation );
        items = load( filename );
        createTop();
    }


    /**
     * Same as the path constructor but reads from an open reader, which load closes after reading
     * to the end.
     */
    public ProjectTemplatesCreator( Application application,
                            Datastore targetDatastore,
                            ValueList occupationTranslation,
                            ValueList employeeTranslation,
                            BufferedReader file ) {
        super( application, targetDatastore,
               occupationTranslation, employeeTranslation );
        items = load( file );
        createTop();
    }

    @Override
    protected ValueList formDataCompleted( boolean move ) {
        // Items are created before the superclass completes, so each child resolves $Start and
        // $End against the top project's planning dates as they stand at this point rather than at
        // construction.
        createItems();
        return super.formDataCompleted(move);
    }


    @Override
    public ProjectCreator.Validity getParameterValidity() {
        // Starts from the superclass result; its message is kept as the first entry, every further
        // problem is appended, and all are joined with <br>.
        ProjectCreator.Validity validity = super.getParameterValidity();
        List<String> message = new ArrayList<>();
        message.add( validity.message );
        ProjectLet topProject = getTopProject();
        Document topDocument = topProject.getDocument();
        DateTime begin =
            topDocument.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topDocument.dateTimeValue( "ProjectEndDatePlanning" );
        // Without both planning dates no template date can be resolved, so the superclass result
        // is returned unchanged.
        if( begin == null || end == null )
            return validity;
        // Get first and last date specified in template file:
        Hashtable times = new Hashtable();
        DateTime firstBegin = null;
        DateTime lastEnd = null;
        String description = topDocument.stringValue( "Description" );
        String firstBeginDescription = null;
        String lastEndDescription = null;
        for( int i=0; i<items.size(); i++ ) {
            Fields item = (Fields)items.elementAt( i );
            // Top projects take the top document's planning dates as their period rather than
            // their own template dates, so items below them are measured against those.
            if( isTop( item ) == true )
                times.put(item.getValue("[PROJECT]"),
                          new TimePeriod( begin, end ) );
            else {
                TimePeriod localTime = null;
                if(    item.getValue( "[PROJECT]" ) != null
                    || item.getValue( "[JOB]" ) != null
                    || item.getValue( "[MILESTONE]" ) != null
                    || item.getValue( "[BUDGET]" ) != null ) {
                    try {
                        // getTime also records the period in times under the item's label.
                        localTime = getTime( item, begin, end, times, description );
                    }
                    catch( Exception ex ) {
                        // The first unresolvable item ends the check: validity is set to 2, the
                        // error text is added and the collected messages are returned without
                        // looking at later items.
                        setValidity( (byte) 2 );
                        String messageItem =
                            application.getCaption( "Error", "Error" );
                        messageItem = messageItem + " "
                            + application.getCaption("Document",
                                                 "ProjectBeginDatePlanning")
                            + ": ";
                        messageItem = messageItem + ex.getMessage();
                        message.add(messageItem);
                        validityCheck();
                        return new ProjectCreator.Validity( _getValidity(),
                      CollectionUtils.toString( message, "<br>" ) );
                    }
                    // A compare result of -1 is read as earlier and 1 as later; the item name is
                    // kept for the message. Example: items starting 2003-03-01 and then 2003-02-15
                    // leave firstBegin at 2003-02-15.
                    if(    firstBegin == null
                        || localTime.getStart().compare( firstBegin ) == -1 ) {
                        firstBegin = localTime.getStart();
                        firstBeginDescription = item.getValue( "NAME" );
                    }
                    if(    lastEnd == null
                        || localTime.getEnd().compare( lastEnd ) == 1   ) {
                        lastEnd = localTime.getEnd();
                        lastEndDescription = item.getValue( "NAME" );
                    }
                }
            }
        }
        // The begin is flagged only when some item starts before it; an item starting on the begin
        // date itself passes. $Name in the item name is replaced by the top project description
        // for the message.
        if(    firstBegin != null
            && begin.compare( firstBegin ) == 1 ) {
            setValidity( (byte) 2 );
            String messageItem =
                application.getCaption( "Error", "Error" );
            messageItem = messageItem + " " +
                application.getCaption( "Document", "ProjectBeginDatePlanning" )
                + ": ";
            messageItem = messageItem
                + application.getCaption( "ProjectCreator", "Template will set begin to" )
                + " " + firstBegin ;
            messageItem = messageItem + " " +
                application.getCaption( "ProjectCreator", "due to" )
                + " ";
            messageItem = messageItem
                + StringUtils.change( "$Name", description,
                            firstBeginDescription );
            message.add( messageItem );
        }
        // Symmetric check for the end: flagged only when some item ends after the planned end.
        if(    lastEnd != null
            && end.compare( lastEnd ) == -1  ) {
            setValidity( (byte) 2 );
            String messageItem =
                application.getCaption( "Error", "Error" );
            messageItem = messageItem + " " +
                application.getCaption( "Document", "ProjectEndDatePlanning" )
                + ": ";
            messageItem = messageItem
                + application.getCaption( "ProjectCreator", "Template will set end to" )
                + " " + lastEnd ;
            messageItem = messageItem + " " +
                application.getCaption( "ProjectCreator", "due to" )
                + " ";
            messageItem = messageItem
                + StringUtils.change( "$Name", description,
                            lastEndDescription );
            message.add( messageItem );
        }
        return new ProjectCreator.Validity( _getValidity(), CollectionUtils.toString( message, "<br>" ) );
    }


    /**
     * Get begin and end of object fields.
     */
    protected TimePeriod getTime( Fields item, DateTime begin, DateTime end,
                                  Hashtable times, String description )
                             throws ProjectileException {
        // Empty strings reach date() when the item has no START, END or DATE entry, and date()
        // turns an empty value into a new DateTime rather than failing.
        String beginString = "";
        String endString = "";
        String itemDescription = "";
        String itemName = "";
        // The item kind is decided by which bracket key is present, tested in this order; a
        // milestone uses its single DATE entry for both ends of its period.
        if( item.getKey("[PROJECT]") != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[PROJECT]" );
        }
        else if ( item.getKey("[JOB]") != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[JOB]" );
        }
        else if ( item.getKey("[MILESTONE]") != null ) {
            beginString = item.getValue( "DATE" );
            endString = item.getValue( "DATE" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[MILESTONE]" );
        }
        else if ( item.getKey("[BUDGET]") != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[BUDGET]" );
        }
        // Copies of begin and end are passed, so the caller's DateTime objects are not shared with
        // date().
        DateTime localBegin = date( beginString,
                                    new DateTime(begin), new DateTime(end),
                                    times );
        DateTime localEnd = date( endString,
                                    new DateTime(begin), new DateTime(end),
                                    times );
        // A null from date() for either end becomes a ProjectileException naming the item, with
        // $Name replaced by the top project description.
        if( localBegin == null || localEnd == null )
            throw( new ProjectileException(
                                application.getCaption("ProjectCreator", "Unable to create begin or end:") + " "
                              + StringUtils.change("$Name", description, itemDescription)));
        // Reversed periods are rejected: START $Start + 10 with END $Start + 5 gives a begin after
        // the end and throws with both dates in the message.
        if( localBegin.compare( localEnd ) == 1 )
            throw( new ProjectileException(
                            application.getCaption("ProjectCreator", "Begin and End of item in wrong order:") + " "
                            + StringUtils.change("$Name", description, itemDescription)
                            + " " + localBegin.getDateString() + " - " + localEnd.getDateString() ) );
        TimePeriod localPeriod = new TimePeriod( localBegin, localEnd );
        // Stored under the item's label so later items can refer to it as $Label.Start or
        // $Label.End; a repeated label replaces the earlier period.
        times.put( itemName, localPeriod );
        return localPeriod;
    }


    /**
     * Read items from filename. IOExceptions are passed to the
     * application's exception handler.
     */
    protected Vector load( String filename ) {
        // The reader is handed to load(BufferedReader), which parses and closes it; a failure to
        // open the file yields an empty item list.
        try {
            BufferedReader in = 
                new BufferedReader( new FileReader( filename ) );
            return load( in );
        }
        catch( IOException ex ) {
            application.handleException( ex );
            return new Vector();
        }
    }          
          
    
    /**
     * Read items from in.
     *
     * @param in  Reader the project data is read from.
     * @return  An instance of <code>Vector</code> containing the project
     *          elements, i.e. Projects, Jobs, Milestones.
     */
    protected Vector load( BufferedReader in ) {
        // Each call starts a fresh variable map, so placeholders from an earlier template do not
        // survive a reload.
        Vector items = new Vector();
        variables = new HashMap<>();
        try {
            Fields currentObject = null;
        // Lines are trimmed; empty lines and lines starting with // are skipped.
        for( String line = in.readLine(); line != null; line = in.readLine() ) {
                line = line.trim();
                if( line.startsWith("//") == false && line.length() > 0 ) {
                    // Any other line without a colon aborts loading with a NullPointerException
                    // carrying the line; it is not an IOException, so it is not caught below and
                    // reaches the constructor's caller.
                    if( line.indexOf(":") == -1 )
                    throw new NullPointerException("Error in template definition: " +
                            "incomplete statement \"" + line + "\", missing symbol \":\"");
                    // Only the first colon splits, so values may contain colons: "START: $Start +
                    // 2" gives parameter "START" and value " $Start + 2" with the leading space
                    // kept.
                    String parameter = line.substring( 0, line.indexOf(":") );
                    String value = line.substring( line.indexOf(":")+1 );
                    // Statements with a blank value are dropped entirely, so a Fields never holds
                    // an empty value, and a bracketed statement with a blank value starts no new
                    // item.
                    if( value.trim().equals( "" ) == false ) {
                        // A parameter containing "[" closes the current record and opens a new one
                        // whose first entry is the bracketed statement; statements before the
                        // first bracket are discarded. Otherwise an EstimatedTime, BudgetIntern or
                        // BudgetExtern value starting with $ is registered, untrimmed, as a
                        // variable key: "EstimatedTime:$Hours" registers "$Hours", "EstimatedTime:
                        // $Hours" registers nothing.
                        if( parameter.indexOf("[") != -1 ) {
                            if( currentObject != null )
                            items.addElement( currentObject );
                            currentObject = new Fields();
                        }
                        else if(    (   parameter.equals( ESTIMATED_TIME )
                                    ||  parameter.equals( BUDGET_INTERNAL )
                                    ||  parameter.equals( BUDGET_EXTERNAL ) )
                                && value.startsWith( "$" ) )
                            variables.put( value, new Value(Value.TYPE_DOUBLE) );
                        if( currentObject != null )
                        currentObject.add( parameter, value );
                   }
                }
            }
            in.close();
            // The last record has no following bracket to close it, so it is appended after the
            // loop.
            if( currentObject != null )
            items.addElement( currentObject );
        }
        catch( IOException ex ) {
            application.handleException( ex );
        }
        return items;
    }

    /**
     * A record is top-level when it is a [PROJECT] with no PARENTPROJECT entry.
     */
    protected boolean isTop( Fields item ) {
        if(    item.getValue( "[PROJECT]" ) != null
            && ( item.getValue("PARENTPROJECT") == null
              || item.getValue("PARENTPROJECT").equals("") ) )
            return true;
        else
            return false;
    }

    /**
     * Create the top project.
     */
    protected void createTop() {
        // Each top-level project in the template is created with an empty description, so $Name in
        // its values is replaced by nothing.
        for( int i=0; i<items.size(); i++ ) {
            Fields item = (Fields)items.elementAt( i );
            if( isTop( item ) == true )
                createProject( item, "" );
        }
        // Each field of the top project document is passed, name for name, with a freshly created
        // Project document to the inherited setValue.
        Document topProject = getTopProject().getDocument();
        Document temp = application.createDocument( "Project" );
        for( int i=0; i<topProject.size(); i++ ) {
            String fieldName = topProject.getName( i );
            setValue( topProject, fieldName, false, temp, fieldName );
        }
        // The planned begin is then overwritten with a new DateTime, replacing any START taken
        // from the template.
        topProject.setValue( "ProjectBeginDatePlanning",
                              new DateTime() );
    }

    /**
     * Create all items not being the top project.
     */
    protected void createItems() {
        // The top project description is read once here and substituted for $Name in each child's
        // texts.
        String description =
             getTopProject().getDocument().stringValue( "Description" );
        for( int i=0; i<items.size(); i++ ) {
            Fields item = (Fields)items.elementAt( i );
            // Top projects were created in the constructor and are skipped; the first matching
            // bracket key decides the kind, and records with none of these keys are ignored.
            if( isTop( item ) == false ) {
                if(   item.getValue( "[PROJECT]" ) != null )
                    createProject( item, description );
                else if( item.getValue( "[JOB]" ) != null )
                    createJob( item, description );
                else if( item.getValue( "[TODO]" ) != null )
                    createTodo( item, description );
                else if( item.getValue( "[MILESTONE]" ) != null )
                    createMilestone( item, description );
                else if( item.getValue( "[TIMING]" ) != null )
                    createTiming( item );
                else if( item.getValue( "[BUDGET]" ) != null )
                    createBudget( item, description );
            }
        }
    }

    /**
     * Create a project.
     */
    protected void createProject( Fields item, String description ) {
        String name = item.getValue( "[PROJECT]" );
        String parent = item.getValue( "PARENTPROJECT" );
        // A blank parent becomes null before getProject is called.
        if( parent != null && parent.trim().equals("") )
            parent = null;
        ProjectLet project = getProject( parent, name );
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = topProject.dateTimeValue("ProjectEndDatePlanning");
        // Priority and Rate follow the top project: a non-null top Priority replaces any template
        // Priority, and Rate is skipped when the top project's Rate field has KeepRateEmpty set.
        Value topProjectPriority = null;
        if (!topProject.getValue("Priority").isNull()) {
            topProjectPriority = topProject.getValue("Priority");
        }
        // copy settings for "KeepRateEmpty" from top project
        boolean keepRateEmpty = false;
        Value skipRate =
                topProject.getProperty("Rate", "KeepRateEmpty");
        if( skipRate != null )
            keepRateEmpty = skipRate.booleanValue();
        // Fields keys are upper-case, while getKey returns the spelling used in the template;
        // translation works from that spelling.
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            if( field.equals( "[PROJECT]" ) == false
             && field.equals( "PARENTPROJECT" ) == false ) {
                String targetField = getFieldTranslation( "Project", item.getKey(field) );
                if( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    project.setFieldValue( targetField, value );
                }
                else if(    targetField.equals( "ProjectBeginDatePlanning" )
                         || targetField.equals( "ProjectEndDatePlanning" ) ) {
                    // Dates resolve against the top project's planning dates; if that fails, for
                    // instance $Start while the top has no begin, the exception is swallowed and
                    // this call leaves the field unset.
                    try {
                        project.getDocument().setValue( targetField,
                                date( item.getValue(field), begin, end ) );
                    }
                    catch( Exception ex ) {}
                }
                else if( targetField.equals("Priority") && topProjectPriority != null ) {
                    project.getDocument().setValue( targetField, topProjectPriority );
                }
                else if( targetField.equals( "Rate" ) && keepRateEmpty ) {
                    // skip
                }
                else {
                    // Unresolved $ placeholders and blank values are not written; projects do not
                    // look up variables.
                    String value = item.getValue( field );
                    if( value.trim().startsWith("$") == false
                     && value.trim().equals("") == false )
                        project.setFieldValue( targetField, value );
                }
            }
        }
    }

    /**
     * Create a job.
     */
    protected void createJob( Fields item, String description ) {
        String name = item.getValue( "[JOB]" );
        String parent = item.getValue( "PROJECT" );
        // PROJECT names the parent by label; it and [JOB] are excluded from the field loop below.
        JobLet job = getJob( parent, name );
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = topProject.dateTimeValue("ProjectEndDatePlanning");
        Value projectPriority = null;
        if (!topProject.getValue("Priority").isNull()) {
            projectPriority = topProject.getValue("Priority");
        }
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            if( field.equals( "[JOB]" ) == false
             && field.equals( "PROJECT" ) == false ) {
                String targetField = getFieldTranslation( "Job", item.getKey(field) );
                if( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    job.setFieldValue( targetField, value );
                }
                else if( targetField.equals( "Employee" ) ) {
                    // Employee goes through addEmployee instead of a plain field write; since
                    // Fields keeps one value per key, each job record adds at most one employee.
                    job.addEmployee( item.getValue(field) );
                }
                else if(    targetField.equals( "BeginDatePlanning" )
                         || targetField.equals( "EndDatePlanning" ) ) {
                    // Unlike createProject, a failed date expression is passed to the
                    // application's exception handler.
                    try {
                        job.getDocument().setValue( targetField,
                                date(item.getValue(field), begin, end ) );
                    }
                    catch( Exception ex ) {
                        application.handleException( ex );
                    }
                }
                else if( targetField.equals( "Priority" ) && projectPriority != null ) {
                    // With a top priority present, the template value is kept and only a value
                    // J.isNull reports as null takes the top priority; without a top priority the
                    // field goes through the general branch below.
                    String value = item.getValue( field );
                    if( J.isNull(value) ) {
                        job.setFieldValue( targetField, projectPriority.stringValue() );
                    }
                    else {
                        job.setFieldValue( targetField, value );
                    }
                }
                else {
                    // $ placeholders are looked up by their exact text as registered in load.
                    // Example: "EstimatedTime:$Hours" plus setVariable("$Hours", v) writes
                    // v.stringValue() into EstimatedTime; a placeholder not in the map leaves the
                    // field unset.
                    String value = item.getValue( field );
                    if( value.trim().startsWith("$") ) {
                        if( variables.containsKey( value ) ) {
                            job.setFieldValue( targetField,
                                variables.get(value).stringValue() );
                        }
                    }
                    else
                        job.setFieldValue( targetField, value );
                }
            }
        }
    }

    /**
     * Create a todo.
     */
    protected void createTodo( Fields item, String description ) {
        String name = item.getValue( "[TODO]" );
        String parent = item.getValue( "JOB" );
        if( parent == null )
            parent = item.getValue( "PROJECT" );
        TodoLet todo = getTodo( parent, name );
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = topProject.dateTimeValue("ProjectEndDatePlanning");
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            String targetField = getFieldTranslation( "Todo", item.getKey(field) );
            if( field.equals( "[Todo]" ) == false
             && field.equals( "[TODO]" ) == false ) {
                if( targetField.equals( "Name" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    todo.setFieldValue( targetField, value );
                }
                else if( targetField.equals( "Employee" ) ) {
                        // Unlike jobs, the employee is written as a plain field value.
                        todo.setFieldValue( targetField, item.getValue(field) );
                }
                else if( targetField.equals( "Date" ) ) {
                    try {
                        todo.getDocument().setValue( targetField,
                                date(item.getValue(field), begin, end ) );
                    }
                    catch( Exception ex ) {
                        application.handleException( ex );
                    }
                }
                else {
                    String value = item.getValue( field );
                    if( value.trim().startsWith("$") == false )
                        todo.setFieldValue( targetField, value );
                }
            }
        }
    }

    /**
     * Create a milestone.
     */
    protected void createMilestone( Fields item, String description ) {
        String name = item.getValue( "[MILESTONE]" );
        String parent = item.getValue( "PROJECT" );
        MilestoneLet milestone = getMilestone( parent, name );
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = topProject.dateTimeValue("ProjectEndDatePlanning");
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            if( field.equals( "[MILESTONE]" ) == false
             && field.equals( "PROJECT" ) == false ) {
                String targetField =
                    getFieldTranslation( "Milestone", item.getKey(field) );
                if( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    milestone.setFieldValue( targetField, value );
                }
                 else if(targetField.equals( "Date" ) ) {
                    try {
                        // DATE resolves relative to the top project's planning dates like other
                        // dates; failures go to the exception handler.
                        milestone.getDocument().setValue( targetField,
                                date(item.getValue(field), begin, end ) );
                    }
                    catch( Exception ex ) {
                        application.handleException( ex );
                    }
                }
              else {
                    String value = item.getValue( field );
                    if( value.trim().startsWith("$") == false )
                        milestone.setFieldValue( targetField, value );
                }
            }
        }
        // Set after the loop, so they override any DefinitionDate or Employee from the template;
        // Employee becomes a link to projectile.getUser().
        milestone.getDocument().setValue( "DefinitionDate", new DateTime() );
        milestone.getDocument().setValue( "Employee", new DocumentLink( projectile.getUser() ) );
    }

    /**
     * Create a budget.
     */
    protected void createBudget( Fields item, String description ) {
        // Follows createJob without employees or priority: START and END become DateBegin and
        // DateEnd, and $ placeholders such as a BudgetIntern variable are filled from setVariable
        // values.
        String name = item.getValue( "[BUDGET]" );
        String parent = item.getValue( "PROJECT" );
        BudgetLet budget = getBudget( parent, name );
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = topProject.dateTimeValue("ProjectEndDatePlanning");
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            if( field.equals( "[BUDGET]" ) == false
             && field.equals( "PROJECT" ) == false ) {
                String targetField = getFieldTranslation( "Budget", item.getKey(field) );
                if( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    budget.setFieldValue( targetField, value );
                }
                else if( targetField.equals( "DateBegin" )
                         || targetField.equals( "DateEnd" ) ) {
                    try {
                        budget.getDocument().setValue( targetField,
                                date(item.getValue(field), begin, end ) );
                    }
                    catch( Exception ex ) {
                        application.handleException( ex );
                    }
                }
                else {
                    String value = item.getValue( field );
                    if( value.trim().startsWith("$") ) {
                        if( variables.containsKey( value ) ) {
                            budget.setFieldValue( targetField,
                                variables.get(value).stringValue() );
                        }
                    }
                    else
                        budget.setFieldValue( targetField, value );
                }
            }
        }
    }

    /**
     * Create project timing.
     */
    protected void createTiming( Fields item ) {
        String name = item.getValue( "[TIMING]" );
        String jobA = item.getValue( "OBJECTA" );
        String jobB = item.getValue( "OBJECTB" );
        // OBJECTA and OBJECTB label the two objects the timing links; they go to getProjectTiming
        // with its name and are excluded from the field loop.
        ProjectTimingLet timing = getProjectTiming( name, jobA, jobB );
        for( Enumeration fields = item.keys(); fields.hasMoreElements(); ) {
            String field = (String)fields.nextElement();
            if(    field.equals( "[TIMING]" ) == false
                && field.equals( "OBJECTA" ) == false
                && field.equals( "OBJECTB" ) == false ) {
                String targetField =
                    getFieldTranslation( "ProjectTiming", item.getKey(field) );
                String value = item.getValue( field );
                // A TIMING key without brackets becomes ProjectOrder; $ values are skipped.
                if( value.trim().startsWith("$") == false )
                    timing.setFieldValue( targetField, value );
            }
        }
    }


    /**
     * Maps a template key to a field of the given document type by its upper-case form, so START,
     * Start and start all match. Unmapped keys and unknown document types come back in their
     * original spelling: Customer for a Job stays Customer, while name for a Project becomes
     * Description.
     */
    protected String getFieldTranslation( String documentType,
                                          String field    ) {
      String uppercaseField = field.toUpperCase();

      if (documentType.equals("Project")) {
        if( uppercaseField.equals("START") )
        return "ProjectBeginDatePlanning";
        else if( uppercaseField.equals("END") )
        return "ProjectEndDatePlanning";
        else if( uppercaseField.equals("NAME") )
        return "Description";
        else if( uppercaseField.equals("CURRENCY") )
        return "Currency";
        else if( uppercaseField.equals("CUSTOMER") )
        return "Customer";
        else if( uppercaseField.equals("CONTACT") )
        return "Contact";
        else if( uppercaseField.equals("COSTCENTER") )
        return "CostCenter";
        else if( uppercaseField.equals("CATEGORY3") )
        return "Category3";
        else if( uppercaseField.equals("CATEGORY4") )
        return "Category4";
      }
      else if (documentType.equals("Job")) {
        if( uppercaseField.equals("START") )
        return "BeginDatePlanning";
        else if( uppercaseField.equals("END") )
        return "EndDatePlanning";
        else if( uppercaseField.equals("EMPLOYEE") )
        return "Employee";
        else if( uppercaseField.equals("OCCUPATION") ) {
            return "Occupation";
        }
        else if( uppercaseField.equals("NAME") )
        return "Description";
        else if( uppercaseField.equals("DURATION") )
        return ESTIMATED_TIME;
      }
      else if (documentType.equals("Milestone")) {
        if( uppercaseField.equals("DATE") )
        return "Date";
        else if( uppercaseField.equals("NAME") )
        return "Description";
      }
      else if (documentType.equals("Budget")) {
        if( uppercaseField.equals("START") )
        return "DateBegin";
        else if( uppercaseField.equals("END") )
        return "DateEnd";
        else if( uppercaseField.equals("NAME") )
        return "Description";
      }
      else if (documentType.equals("ProjectTiming")) {
        if( uppercaseField.equals("TIMING") )
        return "ProjectOrder";
      }
      else if (documentType.equals("Todo")) {
        if( uppercaseField.equals("TODO") )
        return "Id";
      }
      return field;
    }

    /**
     * Create a date from the value String and the project start and end
     * dates "start", "end". Throws ProjectileException if $Start or $End
     * is used while "start" == null or "end" == null.
     * The value String must have one of the following formats.
     * - <startDate>
     * - $Start
     * - $Start - <number>
     * - $Start - <number>%
     * - $Start - <number>D / <number>d
     * - $Start - <number>W / <number>w
     * - $Start - <number>M / <number>m
     *   References to a project ($<Project label>.Start, $<Project label>.End)
     *   are resolved with the dates of the ProjectLet returned by getProject.
     */
    protected DateTime date( String value,
                             DateTime start, DateTime end )
                      throws ProjectileException {
        // A missing or blank expression yields a new DateTime instead of an error, so absent
        // entries never throw here.
        if( value == null || value.trim().length() == 0 )
            return new DateTime();
        String[] operators = { "+", "-" };
        // Only the first operand may hold a date or reference; each later operand is an offset
        // applied with the operator before it.
        Formula formula = new Formula( value, operators );

        String op0 = formula.operand(0);
        // The reference check ignores case, and a missing top date raises ProjectileException
        // before any substitution.
        if( op0.toUpperCase().indexOf("$START") != -1 ) {
            if( start == null )
                throw new ProjectileException("Project begin missing");
            op0 = replace( op0, "$Start", start.getDateString() );
        }
        if( op0.toUpperCase().indexOf("$END") != -1 ) {
            if( end == null )
                throw new ProjectileException("Project end missing");
            op0 = replace( op0, "$End", end.getDateString() );
        }
        // Each label in the inherited projects table is tried as $Label.Start and $Label.End; a
        // project without the matching planning date is not substituted.
        for( Enumeration e = projects.keys(); e.hasMoreElements(); ) {
            String projectLabel = (String)e.nextElement();
            ProjectLet project = getProject( projectLabel );
            DateTime projectStart =
                 project.getDocument().dateTimeValue( "ProjectBeginDatePlanning" );
            DateTime projectEnd =
                 project.getDocument().dateTimeValue( "ProjectEndDatePlanning" );
            if( projectStart != null )
                op0 = replace( op0, "$" + projectLabel + ".Start", projectStart.getDateString() );
            if( projectEnd != null )
                op0 = replace( op0, "$" + projectLabel + ".End", projectEnd.getDateString() );
        }
        // After substitution the first operand is parsed through Value into a DateTime, which the
        // offsets below change in place.
        DateTime date = (new Value( op0, (byte) 5 )).dateTimeValue();

        for( int i=1; i<formula.size(); i++ ) {
            String operator = formula.operator( i-1 );
            String operand = formula.operand( i );
            if( operand.endsWith( "%" ) ) { // percentage of project duration
                operand = operand.substring( 0, operand.length()-1 );
                double percent = new Value( operand ).doubleValue();
                // Percent offsets scale the whole start-to-end span and truncate toward zero: with
                // 30 days between start and end, 50% gives 15 days and 33% gives 9 (9.9
                // truncated).
                int days = (int)( percent* (double)days(start,end) /100.0 );
                if( operator.equals( "-" ) )
                    days = (-1)*days;
                date.add( Calendar.DAY_OF_MONTH, days );
            }
            else {
                // W multiplies by 7, so $Start + 2W from 2003-01-01 gives 2003-01-15.
                if( operand.toUpperCase().endsWith( "W" ) ) {
                    operand = operand.substring( 0, operand.length()-1 );
                    int days = 7 * (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
                else if( operand.toUpperCase().endsWith( "M" ) ) {
                    operand = operand.substring( 0, operand.length()-1 );
                    // A month counts as a flat 30 days, so $End - 1M moves back 30 days whatever
                    // the calendar month length.
                    int days = 30 * (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
                else {
                    // A trailing D is optional and a bare number counts as days; each operand uses
                    // the operator before it, so $Start + 3 - 1 gives start plus 2 days.
                    if( operand.toUpperCase().endsWith( "D" ) )
                        operand = operand.substring( 0, operand.length()-1 );
                    int days = (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
            }
        }
        return date;
    }

    /**
     * Same as "date( String value, DateTime start, DateTime end )",
     * but takes the project periods from the Hashtable "projects"
     * (label -> TimePeriod) instead of the created projects.
     */
    protected DateTime date( String value,
                             DateTime start, DateTime end,
                             Hashtable projects )
                      throws ProjectileException {
        // Same parsing and offsets as the overload above, but $Label references resolve from the
        // periods getTime has stored, so validation works before the child items exist.
        if( value == null || value.trim().length() == 0 )
            return new DateTime();
        String[] operators = { "+", "-" };
        Formula formula = new Formula( value, operators );

        String op0 = formula.operand(0);
        if( op0.toUpperCase().indexOf("$START") != -1 ) {
            if( start == null )
                throw new ProjectileException("Project begin missing");
            op0 = replace( op0, "$Start", start.getDateString() );
        }
        if( op0.toUpperCase().indexOf("$END") != -1 ) {
            if( end == null )
                throw new ProjectileException("Project end missing");
            op0 = replace( op0, "$End", end.getDateString() );
        }
        // The parameter hides the inherited projects table, so only labels recorded in the
        // validation map are resolved.
        for( Enumeration e = projects.keys(); e.hasMoreElements(); ) {
            String projectLabel = (String)e.nextElement();
            TimePeriod project = (TimePeriod)projects.get(projectLabel);
            DateTime projectStart = project.getStart();
            DateTime projectEnd = project.getEnd();
            if( projectStart != null )
                op0 = replace( op0, "$" + projectLabel + ".Start", projectStart.getDateString() );
            if( projectEnd != null )
                op0 = replace( op0, "$" + projectLabel + ".End", projectEnd.getDateString() );
        }
        DateTime date = (new Value( op0, (byte) 5 )).dateTimeValue();

        for( int i=1; i<formula.size(); i++ ) {
            String operator = formula.operator( i-1 );
            String operand = formula.operand( i );
            if( operand.endsWith( "%" ) ) { // percentage of project duration
                operand = operand.substring( 0, operand.length()-1 );
                double percent = new Value( operand ).doubleValue();
                // Percentages use the span between the start and end passed in, i.e. the top
                // project's planning dates during validation, not the referenced item's period.
                int days = (int)( percent* (double)days(start,end) /100.0 );
                if( operator.equals( "-" ) )
                    days = (-1)*days;
                date.add( Calendar.DAY_OF_MONTH, days );
            }
            else {
                if( operand.toUpperCase().endsWith( "W" ) ) {
                    operand = operand.substring( 0, operand.length()-1 );
                    int days = 7 * (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
                else if( operand.toUpperCase().endsWith( "M" ) ) {
                    operand = operand.substring( 0, operand.length()-1 );
                    int days = 30 * (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
                else {
                    if( operand.toUpperCase().endsWith( "D" ) )
                        operand = operand.substring( 0, operand.length()-1 );
                    int days = (new Value( operand )).intValue();
                    if( operator.equals( "-" ) )
                        days = -days;
                    date.add( Calendar.DAY_OF_MONTH, days );
                }
            }
        }
        return date;
    }


    /**
     * Returns the placeholder keys collected by the last load, such as "$Hours", in a new list in
     * HashMap order so the caller can ask for their values.
     */
    public List getVariables() {
        return new ArrayList<>( variables.keySet() );
    }

    /**
     * Values set here are what createJob and createBudget write for matching placeholders, so they
     * must be set before formDataCompleted; a key load did not collect is still stored and used if
     * the template references it.
     */
    public void setVariable( String key, Value value ) {
        variables.put( key, value );
    }


    /**
     * A simple helper class to parse a formula like this:
     * <left operand> <operator> <right operand>.
     */
    public static class Formula {
        /**
         * operator(i-1) sits between operand(i-1) and operand(i); a text ending in an operand has
         * one more operand than operators.
         */
        Vector operands = new Vector();
        Vector operators = new Vector();
        public Formula( String text, String[] validOperators ) {
            for( int i=0; i<text.length(); ) {
                int found = -1;
                String operator = null;
                for( int n=0; n<validOperators.length; n++ ) {
                    // Finds the nearest occurrence of any valid operator from position i; when
                    // both + and - occur, the earlier one wins.
                    int pos = text.indexOf( validOperators[n], i );
                    if( pos != -1 )
                        if( found == -1 || pos < found ) {
                            found = pos;
                            operator = validOperators[n];
                        }
                }
                // No operator left: the rest of the text is the final operand.
                if( found == -1 ) {
                    operands.addElement( text.substring( i ).trim() );
                    i = text.length();
                }
                else {
                    // Operands are trimmed and every + or - splits, so "$Start + 2W - 3" gives
                    // operands $Start, 2W, 3 and operators +, -; an operator at the very start
                    // yields an empty first operand.
                    operands.addElement( text.substring(i, found).trim() );
                    operators.addElement( operator );
                    i = found + operator.length();
                }
            }
        }
        public int size() { return operands.size(); }
        public String operand( int index ) {  return (String)operands.elementAt(index); }
        public String operator( int index ) { return (String)operators.elementAt(index); }
    }

    /**
     * Replaces every occurrence of "item" in "text" with "replacement".
     */
    protected String replace( String text, String item, String replacement ) {
       // StringUtils.change is called as (search, replacement, text); the $Name substitutions
       // elsewhere in this class use the same order.
       return StringUtils.change( item, replacement, text );
    }


    /**
     * Get days from begin to end. begin and end are assumed to be e.g.
     * 2003-01-02 00:00:00 and 2003-01-03 00:00:00 -> returns 1
     * 2003-02-02 00:00:00 and 2003-01-03 00:00:00 -> -30
     */
    protected int days( DateTime begin, DateTime end ) {
        int days = 0;
        if( begin != null && end != null ) {
           long msecs =   end.getTime().getTime()
                         - begin.getTime().getTime();
           // Partial days are truncated toward zero, so 36 hours gives 1 and -36 hours gives -1; a
           // null bound yields 0.
           days = (int)(msecs/(1000*60*60*24));
        }
        return days;
    }

    /**
     * Represent one element, e.g. a project or a job,
     * of the project tree.
     */
    class Fields {
        /**
         * Maps each upper-cased key to a pair of its original spelling and value, so lookups
         * ignore case while getKey returns the template's spelling.
         */
        protected Hashtable elements = new Hashtable();
        public Fields() {}
        public void add( String key, String value ) {
            String[] data = new String[2];
            data[0] = key;
            data[1] = value;
            // A repeated key replaces the earlier pair, so a record keeps only the last value
            // given for each parameter.
            elements.put( key.toUpperCase(), data );
        }
        /**
         * Callers must pass the upper-case key; null means the parameter was not given, since load
         * never stores blank values.
         */
        public String getKey( String uppercaseKey ) {
            String[] data = (String[])elements.get( uppercaseKey );
            if( data == null )
                return null;
            return data[0];
        }
        public String getValue( String uppercaseKey ) {
            String[] data = (String[])elements.get( uppercaseKey );
            if( data == null )
                return null;
            return data[1];
        }
        public Enumeration keys() { return elements.keys(); }
   }

    /**
     * Checks project records only and stops at the first one with a non-empty FEECONFIGURATION
     * entry.
     */
    public boolean projectsHasFeeConfiguration() {
        boolean result = false;
        for( int i=0; i<items.size(); i++ ) {
            Fields item = (Fields)items.elementAt( i );
            if(item.getValue( "[PROJECT]" ) != null) {
                String feeConfiguration = item.getValue( "FEECONFIGURATION" );
                if( feeConfiguration != null && !feeConfiguration.equals( "" ) ) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    public SimpleCallback getCallback() {
        return callback;
    }

    public void setCallback( SimpleCallback callback ) {
        this.callback = callback;
    }
}
