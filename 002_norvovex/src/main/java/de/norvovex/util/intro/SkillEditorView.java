/*
 * Builds an editing form for one employee document and writes the confirmed edits back to it.
 * Fields flagged for this editor are sorted into three sections and laid out as label-and-field
 * rows. Their values are copied into a separate working document, and link collections become
 * editable grids of loaded sub documents plus blank rows. The action listener compares the working
 * document with the employee, saves what differs and mails the client's Admin group. filterFields
 * must fill tabFields before layout and addField run, and addField fills allSubDocs, which the
 * grids' CurrentRowContext later reads by document type.
 */
package de.norvovex.util.intro;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.SortOrder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkillEditorView extends View {

	private static final String LANGUAGE = "LanguageSkills";

	private static final String LANGUAGE_OTHER = "DescriptionOther";

	private static final String FIELD_STUDY = "FieldOfStudy";

	private static final String QUALIFY_ADD = "AdditionalQualify";

	private static final String WORK_EXPERIENCE = "WorkExperiences";

	private static final String PRACTICE_GROUP = "PracticeGroup";

	private static final String TRAINING_NEW = "TrainingNew";

	private static final String TRAINING_NOTE = "TrainingNote";

	private static final String SKILLS = "Skills2";

	/**
	 * Sorts the flagged fields into the first section: filterFields checks this set before the
	 * other two, so a name in several sets lands here.
	 */
	public static final Set<String> CAPABILITIE_FIELDS = new HashSet<>();

	static {
		CAPABILITIE_FIELDS.add( LANGUAGE );
		CAPABILITIE_FIELDS.add( LANGUAGE_OTHER );
		CAPABILITIE_FIELDS.add( FIELD_STUDY );
		CAPABILITIE_FIELDS.add( QUALIFY_ADD );
		CAPABILITIE_FIELDS.add( WORK_EXPERIENCE );
		CAPABILITIE_FIELDS.add( PRACTICE_GROUP );
		CAPABILITIE_FIELDS.add( TRAINING_NEW );
		CAPABILITIE_FIELDS.add( TRAINING_NOTE );
		CAPABILITIE_FIELDS.add( SKILLS );
	}

	private static final String STANDBY_1 = "StandBy1";

	private static final String STANDBY_2 = "StandBy2";

	private static final String STANDBY_3 = "StandBy3";

	private static final String STANDBY_4 = "StandBy4";

	private static final String STANDBY_5 = "StandBy5";

	private static final String FULL_MOBILITY = "FullMobility2";

	private static final String NOTE_LOCATION = "NoteLocation";

	private static final String METHOD = "Method";

	private static final String BUSINESS_UNIT = "BusinessUnit";

	private static final String PREF_SPECIFICATION = "PrefSpecification";

	private static final String MOBILITY_PREFERENCE = "MobilityPreference";

	private static final String SUBJECT_EXPERT = "SubjectExpert";

	private static final String MOBILITY = "Mobility";

	private static final String ASSIGNMENT_ABROAD = "AssignmentAbroad";

	private static final String STAFFING_REQUESTS = "StaffingRequests";

	private static final String LAST_CHANGE = "LastChange";

	private static final String PROFESSIONAL_JOB_EXPERIENCE = "ProfessionalJobExperience";

	/**
	 * LAST_CHANGE is declared above but is not in this set; it gets its own read-only row at the
	 * top of the form.
	 */
	public static final Set<String> PREFERENCE_FIELDS = new HashSet<>();

	static {
		PREFERENCE_FIELDS.add( STANDBY_1 );
		PREFERENCE_FIELDS.add( STANDBY_2 );
		PREFERENCE_FIELDS.add( STANDBY_3 );
		PREFERENCE_FIELDS.add( STANDBY_4 );
		PREFERENCE_FIELDS.add( STANDBY_5 );
		PREFERENCE_FIELDS.add( FULL_MOBILITY );
		PREFERENCE_FIELDS.add( NOTE_LOCATION );
		PREFERENCE_FIELDS.add( METHOD );
		PREFERENCE_FIELDS.add( BUSINESS_UNIT );
		PREFERENCE_FIELDS.add( PREF_SPECIFICATION );
		PREFERENCE_FIELDS.add( MOBILITY_PREFERENCE );
		PREFERENCE_FIELDS.add( SUBJECT_EXPERT );
		PREFERENCE_FIELDS.add( MOBILITY );
		PREFERENCE_FIELDS.add( ASSIGNMENT_ABROAD );
		PREFERENCE_FIELDS.add( STAFFING_REQUESTS );
		PREFERENCE_FIELDS.add( PROFESSIONAL_JOB_EXPERIENCE );
	}

	private static final String EDUCATION = "Educations";

	private static final String CAREER = "Careers";

	/**
	 * Holds the same string as CAREER, so adding both to SKILLMANAGEMENT_FIELDS leaves a single
	 * entry.
	 */
	private static final String INTERNAL_CAREER = "Careers";

	private static final String CERTIFICATION = "Certifications";

	private static final String SKILLPORTFOLIO = "SkillPortfolios";

	private static final String DATABASE_SKILLS = "Databases";

	private static final String PROGRAMMING_SKILLS = "Programming";

	private static final String NETWORK_SKILLS = "Network";

	private static final String ADMINISTATION_SKILLS = "Administration";

	private static final String SUBJECT_SKILLS = "SubjectSkills";

	private static final String MANAGEMENT_SKILLS = "ManageSkills";

	public static final Set<String> SKILLMANAGEMENT_FIELDS = new HashSet<>();

	static {
		SKILLMANAGEMENT_FIELDS.add( EDUCATION );
		SKILLMANAGEMENT_FIELDS.add( CAREER );
		SKILLMANAGEMENT_FIELDS.add( INTERNAL_CAREER );
		SKILLMANAGEMENT_FIELDS.add( CERTIFICATION );
		SKILLMANAGEMENT_FIELDS.add( SKILLPORTFOLIO );
		SKILLMANAGEMENT_FIELDS.add( DATABASE_SKILLS );
		SKILLMANAGEMENT_FIELDS.add( PROGRAMMING_SKILLS );
		SKILLMANAGEMENT_FIELDS.add( NETWORK_SKILLS );
		SKILLMANAGEMENT_FIELDS.add( ADMINISTATION_SKILLS );
		SKILLMANAGEMENT_FIELDS.add( SUBJECT_SKILLS );
		SKILLMANAGEMENT_FIELDS.add( MANAGEMENT_SKILLS );
	}

	/**
	 * These keys index tabFields and also serve as the localization keys for the section headings.
	 */
	private static final String TAB_CAPABILITIES = "Capabilities";

	private static final String TAB_PREFERENCES = "Preferences";

	private static final String TAB_SKILLMANAGEMENT = "Skillmanagement";

	/**
	 * Section key to field names, in the order user.getFields() returns them. The constructor puts
	 * all three keys, so get() on them never returns null.
	 */
	private Map<String, List<String>> tabFields = new HashMap<>();

	/**
	 * Document type to the link collection of the first grid field built for that type; a later
	 * field with the same type does not replace it.
	 */
	private Map<String, ValueList> allSubDocs = new HashMap<>();

	private Document user;

	/**
	 * The three section lists must exist before install(), because filterFields adds to them.
	 */
	public SkillEditorView( Application application, Document user ) {
		super( application );
		this.user = user;
		tabFields.put( TAB_CAPABILITIES, new ArrayList<String>() );
		tabFields.put( TAB_PREFERENCES, new ArrayList<String>() );
		tabFields.put( TAB_SKILLMANAGEMENT, new ArrayList<String>() );
		install();
	}

	private void install() {
		// The system property is read as an int and passed to Color(int), which takes its low 24
		// bits as RGB.
		int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
		setBackgroundColor( new Color( bgColor ) );
		setComponentSpacing( 5 );

		// Edits land in this working document of type SkillEditor; the employee changes only when
		// confirmData copies values back.
		Document data = new Document( application );
		data.setType( "SkillEditor" );
		setDocument( data );

		clear();

		// Must run before the layout below, which builds a section only when its list is not
		// empty.
		filterFields();

		// Component types: 1 = label, 2 = button, 3 = field
		int row = 2, column = 0;
		ViewComponent c;

		if( user.hasValue( LAST_CHANGE ) ) {
			c = createViewComponent( (byte)1, "LastChange_Label", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( Loc.name( LAST_CHANGE ).toString( application ) );
			c = createViewComponent( (byte)3, LAST_CHANGE, column++, row, 1, 1 );
			row++;
			column = 0;
		}

		if( showFlyer() ) {
			c = createViewComponent( (byte)1, "Flyer_Label", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( Loc.name( "Files" ).toString( application ) );
			// The part after "actionEvent:" is the command the listener below compares against,
			// here openFlyer.
			c = createViewComponent( (byte)2, "Flyer", column++, row, 1, 1 );
			((LabelComponent)c).setImage( "folder_i1_16.gif" );
			((ButtonComponent)c).setOnAction( "actionEvent:openFlyer" );
			row++;
			column = 0;
		}

		// A spacer separates the header rows from the sections when the employee has the
		// LastChange field or the flyer button is shown.
		if( user.has( LAST_CHANGE ) || showFlyer() ) {
			c = createViewComponent( (byte)1, "Space1", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( "  " );
			row++;
			column = 0;
		}

		if( tabFields.containsKey( TAB_CAPABILITIES ) && !tabFields.get( TAB_CAPABILITIES ).isEmpty() ) {
			c = createViewComponent( (byte)1, "Capabilities", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( Loc.name( TAB_CAPABILITIES ).toString( application ) );
			row++;
			column = 0;
			for( String fieldName : tabFields.get( TAB_CAPABILITIES ) ) {
				c = createViewComponent( (byte)1, fieldName + "_Label", column++, row, 1, 1 );
				((LabelComponent)c).setCaption( user.getField( fieldName ).getCaption().toString( application ) );
				c = createViewComponent( (byte)3, fieldName, column++, row, 1, 1 );
				row++;
				column = 0;
			}

			c = createViewComponent( (byte)1, "Space2", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( "  " );
			row++;
			column = 0;
		}

		if( tabFields.containsKey( TAB_PREFERENCES ) && !tabFields.get( TAB_PREFERENCES ).isEmpty() ) {
			// The feature flag hides only the Preferences heading; its fields are still laid out.
			if( !application.hasFeature( "2294" ) ) {
				c = createViewComponent( (byte)1, TAB_PREFERENCES, column++, row, 1, 1 );
				((LabelComponent)c).setCaption( Loc.name( TAB_PREFERENCES ).toString( application ) );
				row++;
				column = 0;
			}
			for( String fieldName : tabFields.get( TAB_PREFERENCES ) ) {
				c = createViewComponent( (byte)1, fieldName + "_Label", column++, row, 1, 1 );
				((LabelComponent)c).setCaption( user.getField( fieldName ).getCaption().toString( application ) );
				c = createViewComponent( (byte)3, fieldName, column++, row, 1, 1 );
				row++;
				column = 0;
			}

			c = createViewComponent( (byte)1, "Space3", column++, row, 1, 1 );
			((LabelComponent)c).setCaption( "  " );
			row++;
			column = 0;
		}

		if( tabFields.containsKey( TAB_SKILLMANAGEMENT ) && !tabFields.get( TAB_SKILLMANAGEMENT ).isEmpty() ) {
			c = createViewComponent( (byte)1, TAB_SKILLMANAGEMENT, column++, row, 1, 1 );
			((LabelComponent)c).setCaption( Loc.name( TAB_SKILLMANAGEMENT ).toString( application ) );
			row++;
			column = 0;
			for( String fieldName : tabFields.get( TAB_SKILLMANAGEMENT ) ) {
				c = createViewComponent( (byte)1, fieldName + "_Label", column++, row, 1, 1 );
				((LabelComponent)c).setCaption( user.getField( fieldName ).getCaption().toString( application ) );
				c = createViewComponent( (byte)3, fieldName, column++, row, 1, 1 );
				row++;
				column = 0;
			}
		}

		// This spacer and the two buttons after it are always added, even when all three sections
		// are empty.
		c = createViewComponent( (byte)1, "Space4", column++, row, 1, 1 );
		((LabelComponent)c).setCaption( "  " );
		row++;
		column = 0;

		// Confirm and Discard share one row, in columns 0 and 1.
		c = createViewComponent( (byte)2, "Confirm data", column, row, 1, 1 );
		((LabelComponent)c).setImage( "ok_b1_green_22.gif" );
		((LabelComponent)c).setToolTip( Loc.toolip( "Confirm data" ).toString( application ) );
		((ButtonComponent)c).setOnAction( "actionEvent:confirmData" );
		column++;

		c = createViewComponent( (byte)2, "Discard data", column, row, 1, 1 );
		((LabelComponent)c).setImage( "cancel_b1_red_22.gif" );
		((LabelComponent)c).setToolTip( Loc.toolip( "Discard data" ).toString( application ) );
		((ButtonComponent)c).setOnAction( "actionEvent:discardData" );
		row++;
		row++;

		if( user != null ) {

			// The listener follows this link back to the employee, and confirmData uses its value
			// as the Employee link of each saved sub document.
			data.addValue( "EmployeeReference", new Value( user.createDocumentLink() ), false );

			// Values are filled only after layout, so addField can fetch the component already
			// created for each grid field.
			for( String id : tabFields.get( TAB_CAPABILITIES ) ) {
				addField( user, data, id );
			}

			for( String id : tabFields.get( TAB_PREFERENCES ) ) {
				addField( user, data, id );
			}

			for( String id : tabFields.get( TAB_SKILLMANAGEMENT ) ) {
				addField( user, data, id );
			}

			// LastChange is copied and disabled so it shows read-only; the TextColumns width for
			// StaffingRequests is set only in this branch.
			if( user.hasValue( LAST_CHANGE ) ) {
				data.addValue( LAST_CHANGE, user.getValue( LAST_CHANGE ), false );
				data.setProperty( LAST_CHANGE, "Enabled", new Value( false ) );
				data.setProperty( STAFFING_REQUESTS, "TextColumns", new Value( 128 ) );
			}
		}

		setActionListener( new ExtendedActionListener() {

			@SuppressWarnings("deprecation")
			public void actionPerformed( ActionEvent e ) throws Exception {
				// Reads everything through the event's view, so it always works on the working
				// document, not on the fields captured by install.
				View view = (View)e.getSource();
				Application application = view.getApplication();
				Document data = view.getDocument();
				Document employee = data.followLink( "EmployeeReference", false );

				// Fired by the NewAction property that addField puts on WorkExperiences; it opens
				// a new WorkExperience linked to the employee without saving it here.
				if( e.getActionCommand().equals( "CreateWorkExperiences" ) ) {
					Document we = application.create( "WorkExperience" );
					we.setValue( "Employee", employee.createDocumentLink() );
					application.show( we );
				}
				else if( e.getActionCommand().equals( "confirmData" ) ) {
					boolean changes = false;
					String changesText = "";
					// Goes through every value in the working document; a name is considered only
					// when the employee also holds a value for it.
					for( int i = 0; i < data.size(); i++ ) {
						String field = data.getName( i );

						if( employee.hasValue( field ) ) {

							// Collections of document links: save each changed sub document
							if( data.getType( i ) == 7 && data.getDefaultType( i ) == 8 ) {

								for( Value link : data.collectionValue( field ) ) {
									// Only the sub documents are saved here, each carrying the
									// EmployeeReference link. Blank rows were marked untouched in
									// addField and are skipped while needSave stays false for
									// them.
									Document subDoc = link.documentLinkValue().checkDocument();

									if( subDoc != null && subDoc.needSave() ) {
										subDoc.setValue( "Employee", data.getValue( "EmployeeReference" ) );
										subDoc.save( false );
										changesText += field + ": " + subDoc + "\n";
										changes = true;
									}
								}
							}
							else if( !field.equals( WORK_EXPERIENCE ) ) {

								// Only a value that compareTo reports as different is copied to
								// the employee and recorded, for example as "Mobility: <new
								// value>" followed by a newline.
								if( !data.getValue( field ).compareTo( (byte)0, employee.getValue( field ) ) ) {
									employee.setValue( field, data.getValue( field ) );
									changesText += field + ": " + data.getValue( field ) + "\n";
									changes = true;
								}
							}
						}
					}

					// Saving, mailing and notification happen only when at least one change was
					// found. Any exception is logged and raised to the caller, and the view then
					// stays open.
					if( changes ) {
						try {
							// The timestamp is refreshed only when the employee already has a
							// LastChange value.
							if( employee.hasValue( LAST_CHANGE ) )
								employee.setValue( LAST_CHANGE, application.now() );
							employee.save( true, false );

							PersistentMail mail = PersistentMail.createNew( application, (byte)1, "DRAFTS" );

							AccessManager accessManager = application.getAccessManager();

							DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

							// Notify all users of the employee's client Admin group
							String clientId = employee.getClientId();

							// Recipients are the members of the Admin group for the employee's
							// client id.
							Group group = accessManager.getGroupByName( clientId, "Admin" );

							Set<Integer> users = group.getUsers();

							// Ids that resolve to no user, and users that map to no employee
							// document, add no recipient.
							for( Integer userId : users ) {
								User user = accessManager.getUserById( clientId, userId );

								if( user != null ) {
									Document emp = directoryService.remapUser( user );

									if( emp != null )
										mail.addRecipient( new EntityBasedInternalRecipient( application.getClientId(), directoryService, application.getAccessManager(), emp.createDocumentLink() ) );
								}
							}

							mail.addReference( employee.createDocumentLink() );
							mail.setSubject( application.getCaption( "Application", "Changed" ) + ": " + employee.getDisplayName() );
							// The body is a localized sentence naming the employee, three line
							// breaks, then the collected change lines.
							mail.setText( new LocalizedString( "Application", "Employee $0 has altered his/her preference data", employee.getDisplayName() ).toString( application ) + "\n\n\n" + changesText );

							MemoryLog log = new MemoryLog( application );
							BsmMailer internalMailServer = application.getComponentOfType( BsmMailer.class );
							internalMailServer.send( mail, log );

							// Send errors collected in the MemoryLog are only logged, so the view
							// still closes afterwards.
							if( log.hasErrors() )
								application.log( log.toString( application ) );
						}
						catch( Exception ex ) {
							application.log( ex );
							throw ex;
						}
					}
					// Reached after confirm with or without changes; an exception thrown above
					// skips it.
					application.close( view );
				}
				else if( e.getActionCommand().equals( "openFlyer" ) ) {
					Flyer flyer = application.getComponentOfType( Flyer.class );
					application.show( flyer.getFolderView( employee ) );
				}
				else if( e.getActionCommand().equals( "discardData" ) ) {
					application.close( view );
				}
			}
		} );
	}

	/**
	 * A field qualifies when it is visible and its ShowInSkillEditor property is true; a missing
	 * property counts as false, and a name in none of the three sets is dropped.
	 */
	private void filterFields() {

		for( DocumentField field : user.getFields() ) {
			String fieldName = field.getName();
			if( field.isVisible() && field.getProperty( "ShowInSkillEditor", new Value( false ) ).booleanValue() ) {
				String tab = null;
				if( CAPABILITIE_FIELDS.contains( fieldName ) )
					tab = TAB_CAPABILITIES;
				else if( PREFERENCE_FIELDS.contains( fieldName ) )
					tab = TAB_PREFERENCES;
				else if( SKILLMANAGEMENT_FIELDS.contains( fieldName ) )
					tab = TAB_SKILLMANAGEMENT;
				if( tab != null )
					tabFields.get( tab ).add( fieldName );
			}
		}
	}

	/**
	 * Only checks that both properties exist; their values are not read.
	 */
	private boolean showFlyer() {
		return user.getProperty( "FlyerFolder" ) != null && user.getProperty( "ShowFlyerInSkillEditor" ) != null;
	}

	/**
	 * A field with no value on the employee is skipped entirely: its row is laid out, but the
	 * working document gets no value or properties for it.
	 */
	private void addField( Document user, Document data, String field ) {

		if( user.hasValue( field ) ) {
			// Collections with an AllowedDocumentType become grids of sub documents; any other
			// value is copied as it is.
			if( user.getType( field ) == 7 ) {
				Value allowedDocumentType = user.getProperty( field, "AllowedDocumentType" );
				if( allowedDocumentType != null ) {
					String documentType = allowedDocumentType.stringValue();

					// Add empty collection field as placeholder
					data.addValue( field, (byte)7 );
					CollectionField collectionField = new CollectionField( data, field );
					collectionField.setStyle( ListStyle.EditorGrid );
					collectionField.hideAllTools();
					collectionField.setAllowedDocumentType( documentType );
					collectionField.setDefaultExpanded( true );
					collectionField.setEnabled( false );
					data.setProperty( field, "AllowDuplicates", new Value( false ) );

					// Create subdocs based on value in employee's document, create new entries with no value
					CollectionDocument subDocs = new CollectionDocument( application );

					// A link whose document cannot be found is left out of the grid, so it is also
					// absent from the collection stored below.
					for( Value link : user.collectionValue( field ) ) {
						try {
							subDocs.addDocument( application.load( link.documentLinkValue() ) );
						}
						catch( DataNotFoundException ex ) {
							// Ignore
						}
					}

					// NewRows defaults to 1; a value of zero or less adds no blank rows.
					int newRows = user.getProperty( field, "NewRows", new Value( 1 ) ).intValue();
					for( int i = 0; i < newRows; i++ ) {
						Document newSubDoc = application.create( documentType );
						newSubDoc.setUntouched();
						subDocs.addDocument( newSubDoc );
					}

					data.setValue( field, subDocs.getCollection() );

					// The first field of each document type registers its collection for
					// CurrentRowContext.
					if( !allSubDocs.containsKey( documentType ) )
						allSubDocs.put( documentType, data.collectionValue( field ) );

					FieldComponent gridField = (FieldComponent)getFromTab( "0", field );

					ListConfig listConfig = new ListConfig();
					listConfig.setShowCheckBox( false );
					listConfig.setShowPagingControls( false );
					listConfig.setShowQuicksearch( false );
					gridField.setListConfig( listConfig );

					// A missing ColumnConfig property passes null, so the columns fall back to
					// every visible field of the template.
					gridField.setColumnConfig( generateColumnConfig( application.getTemplate( documentType ), user.getField( field ).getProperty( "ColumnConfig" ) ) );
				}
				else {
					data.addValue( field, user.getValue( field ), false );
				}
			}
			else {
				data.addValue( field, user.getValue( field ), false );
			}
			// Runs after the grid setup, so a copied property can overwrite the ones set above,
			// for example AllowDuplicates. BackLink is the only property not copied.
			Map<String, Value> properties = user.getField( field ).getPropertiesMap();
			for( String propertie : properties.keySet() ) {
				if( !propertie.equals( "BackLink" ) )
					data.setProperty( field, propertie, properties.get( propertie ) );
			}
			if( field.equals( WORK_EXPERIENCE ) )
				data.setProperty( WORK_EXPERIENCE, "NewAction", new Value( "actionEvent:CreateWorkExperiences" ) );

			// Every copied field ends up enabled, even when the employee's field or a copied
			// Enabled property disabled it.
			if( !data.isEnabled( field ) )
				data.setProperty( field, "Enabled", new Value( true ) );
		}
	}

	/**
	 * Column names come from the comma-separated config, each trimmed and cut at its first space,
	 * so "Name 120, Level" yields Name and Level. Names missing from the template are skipped, and
	 * every column is unsortable.
	 */
	private ColumnConfig generateColumnConfig( DocumentTemplate template, Value config ) {
		SimpleColumnConfig scc = new SimpleColumnConfig( application );
		String documentType = template.getType();

		List<String> columnNames = new ArrayList<>();
		if( config != null ) {

			for( String columnName : J.tokenize( config.stringValue(), "," ) ) {
				columnName = columnName.trim();

				if( columnName.indexOf( " " ) != -1 )
					columnName = columnName.substring( 0, columnName.indexOf( " " ) );
				columnNames.add( columnName );
			}
		}
		else {

			// Simply add all visible fields as columns
			for( DocumentField field : template ) {
				if( field.isVisible() ) {
					columnNames.add( field.getName() );
				}
			}
		}

		for( String columnName : columnNames ) {
			DocumentField field = template.getField( columnName );

			if( field == null )
				continue;

			// The context carries the document type so that a column's loader can find its row's
			// sub document in allSubDocs.
			ListLoader listLoader = ListMaster.createLoader( application, field, new CurrentRowContext( documentType ), true );
			ListColumn listColumn = new ListColumn( columnName, field.getCaption(), SortOrder.UNSORTED, field, null, ColumnType.VALUE, null, false, EditorType.forField( field ), listLoader );
			listColumn.setSortable( false );

			// Columns with a list loader reload their options each time they are expanded.
			if( listLoader != null )
				listColumn.setForceLoadOnExpand( true );

			scc.add( listColumn );
		}

		return scc;
	}

	private class CurrentRowContext implements LoadContext {

		String documentType;

		public CurrentRowContext( String documentType ) {
			this.documentType = documentType;
		}

		/**
		 * Wraps the registered collection in a new CollectionDocument on each call and returns the
		 * entry at the grid row; a negative row gives null.
		 */
		public Document getContextDocument( int gridRow ) {

			if( gridRow >= 0 ) {
				CollectionDocument subDocs = new CollectionDocument( application );
				subDocs.setValue( "Entries", allSubDocs.get( documentType ) );

				return subDocs.getDocument( gridRow );
			}
			return null;
		}

		public boolean isNull() {
			return false;
		}
	}
}
