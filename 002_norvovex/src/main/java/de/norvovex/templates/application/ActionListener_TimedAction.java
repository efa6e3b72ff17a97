/*
 * Dispatches a timed-action document's events by action command. AfterCreate fills defaults.
 * ValidityChecking runs valid() and then writes the configuration, event, period and
 * next-occurrence checks into the document's validity. OnChange_DocumentType clears Option. The
 * BeforeInsert, BeforeUpdate and BeforeDelete commands deliberately do nothing, and any unknown
 * command is ignored.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.Plugin_Profiquery;

import java.awt.event.ActionEvent;

public class ActionListener_TimedAction 
		implements ExtendedActionListener {

	
	@Override
	public void actionPerformed( ActionEvent e ) 
			throws Exception {

		Document doc = (Document)e.getSource();
		Application app = doc.getApplication();

		if( e.getActionCommand().equals( "AfterCreate" ) ) {

			DateTime today = new DateTime();
			// The first occurrence defaults to the moment of creation.
			doc.setValue( "FirstOccurrence", new Value( today ) );

			TimedActionPlugins timedActionUtil = Server.getServer().getTimedActionManager().getTimedActions();

			//Füllt die DocumentType ChoiceList mit Document-Typen, auf denen eine TimedAction ausgeführt werden kann.
			timedActionUtil.setAvailableActions( app, null );

			//Hole den User:
			final Projectile projectile = app.getComponentOfType( Projectile.class );
			// When no current user is found, the User field stays empty.
			final Document user = projectile.getUser();
			if (user!=null)
				doc.setValue( "User", new DocumentLink( user ) );

		} else if( e.getActionCommand().equals( "ValidityChecking" ) ) {

			// The boolean result is ignored, because valid() leaves its findings on the document's
			// validity, and the checks below add to it.
			valid( doc );

			//Füllt die DocumentType ChoiceList mit Document-Typen, auf denen eine TimedAction ausgeführt werden kann.
			TimedActionPlugins timedActionUtil = Server.getServer().getTimedActionManager().getTimedActions();

			Value documentTypeValue = doc.getValue( "DocumentType" );
			String documentType = null;
			if( documentTypeValue != null ) {
				documentType = documentTypeValue.stringValue();
			} 

			// This passes the selected DocumentType, or null when the document has no such value.
			timedActionUtil.setAvailableActions( app, documentType );

			// Validierung bezüglich Konfiguration
			Value configDocumentValue = doc.getValue( "Configuration" );

			// A null result means the chosen type and option need no configuration document.
			Document configDocumentType = timedActionUtil.createConfigurationDocument( app, doc.stringValue( "DocumentType" ), doc.stringValue( "Option" ) );

			// The block is entered when a configuration is required or one is linked. Example:
			// none required but one linked gives the level-1 note "No configuration needed".
			if( (configDocumentType != null) || ((configDocumentValue != null) && !configDocumentValue.isNull()) ) {

				DocumentLink configDocumentLink = configDocumentValue.documentLinkValue();

				if( configDocumentLink != null ) {
					// Access control is turned off on the link before the configuration document
					// is loaded through it further down.
					configDocumentLink.setAccessControl( false );
				} // if

				DocumentValidity validity = doc.getValidity();

				// A validity at level 0 is created when none exists, so fields can be invalidated
				// on it.
				if( validity == null ) {
					validity = new DocumentValidity( doc, (byte)0, "" );
					doc.setValidity( validity );
				} // if
				
				if( configDocumentType == null ) {
					validity.invalidateField( "Configuration", (byte)1, "No configuration needed" );
				} else if( (configDocumentValue != null) && !configDocumentValue.isNull() ) {
				
					// Der DocumentType muss mit dem des gelieferten ConfigurationDocuments übereinstimmen:
					if( !configDocumentLink.getDocumentType().equals( configDocumentType.getType() )  ) {
						validity.invalidateField( "Configuration", (byte)2, "Mismatch of Configuration Documenttypes" );
					} // if
					
				} else {
					// Es konnte jedoch kein Link Gefunden werden:
					validity.invalidateField( "Configuration", (byte)2, "No configuration found" );
					
				} // if
				
				// The linked configuration is loaded and validated only while the overall level is
				// still 0, and a nonzero level from it is copied onto the Configuration field. A
				// missing access right is ignored, and a load error is flagged.
				if( validity.getValidity() == 0 ) {

					try{ 
						
						Document configDocument = app.getDocument( configDocumentLink );
						configDocument.validate();
						
						DocumentValidity configValidity = configDocument.getValidity();
						
						if( configValidity != null && configValidity.getValidity() != 0 ) {
							validity.invalidateField( "Configuration", configValidity.getValidity(), "ConfigurationDocument returned:" );
						} // if

					} catch( AccessException aEx ) {
						// Kein Zugriff: wird ignoriert
					} catch( DatastoreException dsEx ) {
						validity.invalidateField( "Configuration", (byte)2, "Error loading ConfigurationDocument" );
					} // try
					
				} // if

			} // if

			// Fetched again because the configuration block above may have created the validity,
			// or may have been skipped.
			DocumentValidity validity = doc.getValidity();
			if( validity == null ) {
				validity = new DocumentValidity( doc, (byte)0, "" );
				doc.setValidity( validity );
			} // if
			
			// An action triggered by an Event must have neither Option nor DocumentType set.
			if( doc.hasValue( "Event" ) && 
					!doc.getValue( "Event").isNull() && 
					( !doc.getValue( "Option").isNull() || !doc.getValue( "DocumentType").isNull() ) ) {
				
				validity.invalidateField( "Event", (byte)2, "Event does not allow DocumentType or Option set" );
			} // if
			
			// Period may stay empty only when a non-null Event string is present.
			if( doc.getValue( "Period" ).isNull() && ( !doc.hasValue( "Event" ) || ( doc.stringValue( "Event" ) == null ) ) ) {
				validity.invalidateField( "Period", (byte)2, "Period required for TimedActions that are not triggered by event" );
				
			} // if
			
			// Next Occurence is not valid
			if( !doc.getValue( "NextOccurrence" ).isNull() ) {
				
				DateTime now = app.getLocalTime().now();
				DateTime next = doc.dateTimeValue( "NextOccurrence" );
				
				// A past NextOccurrence is only a level-1 warning. Example: now 10:00 and next
				// 09:00 is flagged, while next 11:00 passes.
				if( next.compare( now ) < 0 ) {
					
					validity.invalidateField( "NextOccurrence", (byte)1, "Next occurrence is in the past" );
					
				} // if
				
			} // if validity				

		} else if( e.getActionCommand().equals( "AcceptChange" ) ) {

			acceptChange( doc );

		} else if( e.getActionCommand().equals( "BeforeInsert" ) || e.getActionCommand().equals( "BeforeUpdate" )
				|| e.getActionCommand().equals( "BeforeDelete" ) ) {
		} else if( e.getActionCommand().equals( "OnChange_DocumentType" ) ) {
			// When the document type changes, Option is cleared so a choice made for the previous
			// type is not kept.
			doc.getValue( "Option" ).setValue( (Value)null );
		}
	}

	

	/**
	 * Runs the standard validator and merges in the document's validity, then adds the field
	 * checks. The occurrence-order, weekday and reminder checks fire only when nothing failed
	 * earlier. The Profi-Query and Occurrence checks add their errors to an existing validity as
	 * well. Any result is stored on the document and returns false.
	 */
	protected boolean valid( Document document ) {
		
		Application application = document.getApplication();
		
		/**
		 * Validierung ausführen:
		 */
		DocumentValidator validator = new DocumentValidator();

		DocumentValidity validity = validator.validate( document );

		acceptChange( document );
		

		if( validity == null )
			validity = document.getValidity();
		else
			validity.add( document.getValidity() );

		
		/*
		 * Neue Variablen holen:
		 */
		DateTime last = new DateTime( document.getValue( "LastOccurrence" ).dateValue() );
		DateTime next = new DateTime( document.getValue( "NextOccurrence" ).dateValue() );

		//Next Occurence darf nicht "vor" Last Occurence liegen.
		if( !document.getValue( "LastOccurrence" ).isNull() && (last.compare( next ) > 0) && (validity == null) ) {

			// Only reached when LastOccurrence is set and lies after NextOccurrence.
			validity = new DocumentValidity( document, (byte)2, null );
			validity.invalidateField( "NextOccurrence", (byte)2, "Date of next occurrence of the timed action must be after the last occurrence" );
		}

		/**
		 * Period Daten validieren:
		 */
		
		Value period = document.getValue( "Period" );

		// A Weekdaily period needs at least one weekday flag. With all seven false, Period is
		// marked invalid.
		if( period.compareTo( (byte)0, new Value( "Weekdaily" ) ) ) {

			//Check, ob eine WeekDaily TimedAction auch mindestens einen Tag ausgewaehlt hat, an dem sie ausgefuehrt werden soll.
			Value monday = document.getValue( "Monday" );
			Value tuesday = document.getValue( "Tuesday" );
			Value wednesday = document.getValue( "Wednesday" );
			Value thursday = document.getValue( "Thursday" );
			Value friday = document.getValue( "Friday" );
			Value saturday = document.getValue( "Saturday" );
			Value sunday = document.getValue( "Sunday" );

			if( (monday.booleanValue() == false)
					&& (tuesday.booleanValue() == false)
					&& (wednesday.booleanValue() == false)
					&& (thursday.booleanValue() == false)
					&& (friday.booleanValue() == false)
					&& (saturday.booleanValue() == false)
					&& (sunday.booleanValue() == false)
					&& (validity == null) ) {
				
				validity = new DocumentValidity( document, (byte)2, null );
				validity.invalidateField( "Period", (byte)2, "When selecting weekdaily occurrence of action, at least one weekday must also be chosen" );
			}

		}

		
		
		/**
		 * Option Daten validieren:
		 */
		Value option = document.getValue( "Option" );

		//Wenn die Option Profiquery ausgewählt wurde, müssen zusätzlich die Felder ProfiQuery und User ausgefüllt sein.
		if( !option.isNull() && option.stringValue().equals( Plugin_Profiquery.PLUGIN_NAME ) ) {

			// With the Profi-Query plugin option, both ProfiQuery and User are required, and both
			// errors can be reported together.
			Value profiQuery = document.getValue( "ProfiQuery" );
			if( profiQuery.isNull() ) {
				if( validity == null ) {
					validity = new DocumentValidity( document, (byte)2, null );
				}
				validity.invalidateField( "ProfiQuery", (byte)2, "For option Profi-Query you must also choose a Profi-Query" );
			}

			if( document.getValue( "User" ).isNull() ) { //Todo sollte als Feld definitiv gefüllt sein.
				if( validity == null ) {
					validity = new DocumentValidity( document, (byte)2, null );
				}
				validity.invalidateField( "User", (byte)2, "For option Profi-Query you must select a User" );
			}
			
		}

		/**
		 * MailMessage Daten validieren:
		 */
		
		//Wenn die Option Reminder ausgewählt wurde, darf das Feld MailMessage nicht leer sein.
		if( option.compareTo( (byte)0, new Value( "Reminder" ) ) ) {

			// A message made only of spaces counts as empty, since it is trimmed before the
			// comparison.
			String text = document.getValue( "MailMessage" ).stringValue();
			if( ( text == null || text.trim().equals( "" ) ) && ( validity == null ) ) {
				validity = new DocumentValidity( document, (byte)2, null );
				validity.invalidateField( "Option", (byte)2, "When selecting the reminder option, the field MailMessage must not be empty" );
			}
			
		}
		
		//Validiere Usergroup: Dokument-Links (Typ 8) werden nicht unterstützt
		for( Value value: document.collectionValue( "Usergroup" ) ) {
			if( value.getType() != 8 ) {
				continue;
			}
			if( validity == null ) {
				validity = new DocumentValidity( document, (byte)2, null );
				validity.invalidateField( "Usergroup", (byte)2, Phrase.notSupported( application.getCaption( value.documentLinkValue() ) ) );
			}
			// The loop ends at the first link value, and its caption goes into the error only when
			// no earlier problem exists.
			break;
		}

		//Validiere Repetition
		String repetition = document.stringValue( "Occurrence" );
		
		if( repetition != null ) {
			// The pattern accepts digits only, including the empty string. Example: "12" passes,
			// while "-1" and "1.5" are rejected.
			if( !repetition.matches( "\\d*" ) ) {
				if( validity == null ) {
					validity = new DocumentValidity( document, (byte)2, null );
				}
				validity.invalidateField( "Occurrence", (byte)2, Loc.error( "Only Integer Values allowed" ) );
			}
		}		

		if( validity != null ) {

			document.setValidity( validity );
			return false;

		}

		return true;

	}


	/**
	 * The local validity is always null, so this returns true without touching the document.
	 */
	protected boolean acceptChange( Document document ) {

		// Die Valid-Daten/Features zurückgeben:
		DocumentValidity validity = null;

		if( validity != null ) {

			document.setValidity( validity );
			return false;

		}

		return true;

	}
	
}
