/*
 * Handles the lifecycle events of a ticket Document by switching on the action command of each
 * ActionEvent whose source is that ticket. Creation fills in defaults, and field-change commands
 * derive dependent values. Insert and update commands run access checks and keep derived fields
 * such as LastStatus, PatchDelivered and ActualEffort current, and validity checking ends in
 * valid. SetState_ commands change Status, record who acted, save the ticket and send notification
 * mails, chosen either by fixed per-state rules or by the state lists of the ProductManagement
 * module. getInfo and getApprovers build mail recipients from the ticket and its ModuleHead, and
 * updateCustomerView refreshes open customer views after inserts, updates and deletes.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FixDateTime;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.ProductManagementConstants;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.modules.productManagement.ProductUtils;
import de.norvovex.pmkernel.util.TicketUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Ticket
	implements ExtendedActionListener, ProductManagementConstants
{

   /**
    * Reassigned from the event's application at the start of every actionPerformed call, so it
    * holds the module seen by the most recent event on this instance.
    */
   ProductManagementModule productManagementModule;

	/**
	 * Dispatches on exact command names, except SetState_, which is matched as a prefix; a command
	 * matching no branch does nothing. The event source must be a Document, and the application,
	 * Projectile component and module are looked up again on each call.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {

		Document 	document = (Document) e.getSource();
		Application application = document.getApplication();
      Projectile projectile = application.getComponentOfType( Projectile.class );
      productManagementModule
         = (ProductManagementModule) application.getModule( "ProductManagement" );

		if ( e.getActionCommand().equals( "AfterCreate" )) {

         // WorkStart takes the application clock, while FoundDate and ReportedDate below take the
         // server clock and LastChangedDate takes the application's local time.
         if ( document.hasValue( "WorkStart" )) {
            document.setValue( "WorkStart", application.now() );
         }
         document.setValue( "FoundBy",
                            new DocumentLink( projectile.getUser() ));
			document.setValue( "FoundDate",
                            Server.getServer().now());
         document.setValue( "ReportedBy",
                            new DocumentLink( projectile.getUser() ));
			document.setValue( "ReportedDate",
                            Server.getServer().now());
			// Status starts as "00" and is overwritten with the module's state preset further down
			// when the ProductManagement module exists, so without that module a new ticket keeps
			// "00".
			document.setValue( "Status",
                            "00");
         // LastChangedDate and LastChangedBy are written only when the document reports a value
         // for them; the SetState_ branch updates them the same way.
         if ( document.hasValue( "LastChangedDate" ))
            document.setValue( "LastChangedDate",
                               application.getLocalTime().now()
                               );

         if ( document.hasValue( "LastChangedBy" ))
            document.setValue( "LastChangedBy",
                               projectile.getUser().
                               createDocumentLink()
                               );

         if ( application.getModule( "ProductManagement" ) != null ) {
				ProductManagementModule module = (ProductManagementModule)
					application.getModule( "ProductManagement" );
				document.setValue( "Status",
                               module.getStatePreset());
			}

		} else if ( e.getActionCommand().equals( "OnChange_ModuleHead" )) {

         // The ticket is reinitialized from its ModuleHead only while the document is in state 0;
         // in any other state a ModuleHead change leaves the other fields as they are.
         if ( document.getState() == 0 ) {
            ProductUtils.initializeTicket( document );
         }

      } else if ( e.getActionCommand().equals( "OnChange_Customer" )) {

         // Runs only when both fields are present and a customer is actually linked, because the
         // customer document is loaded from that link.
         if ( document.hasValue( "ExternalPrice" )
            && document.hasValue( "Customer" )
            && J.notNull( document.getValue( "Customer" ))) {

            Document customer
               = application.load(
                  document.documentLinkValue( "Customer" )
               );
            // A customer with a non-null ExternalPriceForTickets supplies the ticket's
            // ExternalPrice; otherwise ExternalPrice is reinitialized, so a price copied from a
            // previously selected customer does not stay behind.
            if ( customer.hasValue( "ExternalPriceForTickets" )
               && !customer.getValue( "ExternalPriceForTickets" ).isNull()) {

               document.setValue(
                  "ExternalPrice",
                  customer.getValue( "ExternalPriceForTickets" )
                  );

            }
            else {
               document.initialize( "ExternalPrice" );
            }

         }

		} else if ( e.getActionCommand().equals( "BeforeInsert" )) {

         ProductAccessManagement productAccessManagement
            = application.getComponentOfType(
                  ProductAccessManagement.class
               );

         // The access check runs first, before the optional SetState_01 action and before
         // LastStatus is copied.
         productAccessManagement.checkAccess( document, false );

         if ( application.getModule( "ProductManagement" ) != null ) {

            ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );

            // With initAsTracked set, a new ticket triggers the SetState_01 document action during
            // insert.
            if ( module.getInitAsTracked()) {

               application.performDocumentAction(
                  document,
                  "actionEvent:SetState_01" );

            }

         }

         // LastStatus is copied after the optional SetState_01 action, so it records whatever
         // Status the ticket holds at that moment.
         if ( document.hasValue( "LastStatus" ))
            document.setValue( "LastStatus",
                               document.getValue( "Status" ));

		} else if ( e.getActionCommand().equals( "AfterUpdate" )) {

         // Both WorkStart and WorkEnd must exist on the document before any effort is derived.
         if ( document.has( "WorkStart" )
            && document.has( "WorkEnd" )
            ) {

            DateTime workEnd = document.dateTimeValue( "WorkEnd" );

            if ( workEnd != null ) {

               Document docBeforeUpdate
                  = document.getDocumentBeforeUpdate();
               DateTime workEndBefore
                  = docBeforeUpdate.dateTimeValue( "WorkEnd" );

               // ActualEffort is derived only when WorkEnd goes from empty to set in this update;
               // later edits of WorkEnd leave the stored effort unchanged.
               if ( workEndBefore == null ) {

                  //--> only if first time work end set
                  DateTime workStart = document.dateTimeValue( "WorkStart" );
                  FixDateTime startDay = workStart.dateOnly();
                  FixDateTime endDay = workEnd.dateOnly();
                  // Example: WorkStart 09:00 and WorkEnd 11:30 on the same date give end minus
                  // start = 9,000,000 ms, which DateUtils.getHours converts for ActualEffort. When
                  // WorkEnd falls on a later date, nothing is written.
                  if ( startDay.equals( endDay ) ) {
                     long start = workStart.getTime().getTime();
                     long end = workEnd.getTime().getTime();

                     document.setValue(
                        "ActualEffort",
                        DateUtils.getHours( end - start )
                     );

                  }

               }
               
            }

         }

         // Runs on every update, even when no effort was derived, so an open view of the linked
         // customer shows current ticket data.
         updateCustomerView( document );

		} else if ( e.getActionCommand().equals( "BeforeUpdate" )) {

         if ( document.hasValue( "Customer" )
              && document.hasValue( "Contact" )
              ) {

            // A ticket with no customer but at least one entry in Projects takes its customer from
            // the first project. The link's access control is switched off before loading, and
            // access or datastore errors go to application.handleException.
            if ( document.getValue( "Customer" ).isNull()
               && document.collectionValue( "Projects" ).size() > 0
            ) {

               ValueList projects = document.collectionValue( "Projects" );
               DocumentLink projectLink = projects.get( 0 ).documentLinkValue();
               projectLink.setAccessControl( false );
               Document project = null;
               try {
                  project = application.getDocument( projectLink );
               } catch (AccessException ex) {
                  application.handleException( ex );
               } catch (DatastoreException ex) {
                  application.handleException( ex );
               }

               // A project without a customer leaves the ticket's Customer unchanged.
               if ( !project.getValue( "Customer" ).isNull() ) {

                  document.setValue(
                     "Customer",
                     project.getValue( "Customer" ));

               }

            }

         }

         // PatchDelivered is recomputed from scratch: it is reset to false, then set to true if
         // any linked patch has PatchDelivered. With patches A (false) and B (true) the ticket
         // ends true. A null Patches value, or an empty list, leaves it false.
         if ( document.hasValue( "PatchDelivered" )) {

            if ( document.hasValue( "Patches" )
               && !document.getValue( "Patches" ).isNull() ) {

               document.setValue( "PatchDelivered", false );

               ValueList patches = document.collectionValue( "Patches" );
               for ( int i = 0; i < patches.size(); i++ ) {

                  Document patch
                     = application.load(
                        patches.get( i ).documentLinkValue()
                     );

                  if ( patch.booleanValue( "PatchDelivered" )) {
                     document.setValue( "PatchDelivered", true );
                  }

               }

            }
            else {
               document.setValue( "PatchDelivered", false);
            }

         }

         ProductAccessManagement productAccessManagement
            = application.getComponentOfType(
                  ProductAccessManagement.class
               );

         // The access check runs after Customer and PatchDelivered have been derived, so it sees
         // the values that will be stored.
         productAccessManagement.checkAccess( document, false );

		} else if ( e.getActionCommand().equals( "ValidityChecking" )) {

         // Both default-filling rules apply only to documents in state 0; afterwards only valid
         // runs.
         if ( document.getState() == 0 ) {

            // Original is copied into CustomerDescription only when the description is empty,
            // Original has text, and the CustomerDescription field carries a true
            // CopyOriginalToCustomerDescription property.
            if ( document.hasValue( "CustomerDescription" )
                  && J.isEmpty( document.stringValue( "CustomerDescription" ))
                  && J.notEmpty(  document.stringValue( "Original" ))
                  && J.notNull( document.getField( "CustomerDescription" )
                                    .getProperty(
                                       "CopyOriginalToCustomerDescription"
                                    ))
                  && document.getField( "CustomerDescription" )
                        .getProperty(
                           "CopyOriginalToCustomerDescription"
                        ).booleanValue()
               ) {

               document.setValue(
                  "CustomerDescription",
                  document.getValue( "Original" )
               );

            }

            // For Type "Fehler", an empty BugCategory is preset to "3. Minor", but only when the
            // BugCategory field carries a true InitializeOnTypeError property.
            if ( J.notEmpty( document.stringValue( "Type" ))
                  && document.stringValue( "Type" )
                     .equals( "Fehler" )
                  && document.hasValue( "BugCategory" )
                  && J.notNull( document.getField( "BugCategory" )
                                    .getProperty(
                                       "InitializeOnTypeError"
                                    ))
                  && document.getField( "BugCategory" )
                        .getProperty( "InitializeOnTypeError" ).booleanValue()
                  && J.isNull( document.getValue( "BugCategory" ))
               ) {

               document.setValue( "BugCategory", new Value( "3. Minor" ));

            }

         }

			// The outcome reaches the caller through the validity that valid stores on the
			// document; the boolean result is not used here.
			valid( document );

		} else if ( e.getActionCommand().equals( "AcceptChange" )) {

         acceptChange( document );

      } else if ( e.getActionCommand().startsWith( "SetState_" )) {

			// The previous Status is saved into LastStatus before it is overwritten.
			if ( document.hasValue( "LastStatus" )) {
				Value oldState = document.getValue( "Status" );
				document.setValue( "LastStatus", oldState );
			}

			// The new state is the text after the prefix, so SetState_03 yields "03".
			String newState
            = e.getActionCommand().
                        substring(
                           "SetState_".length()
                        );

			document.setValue( "Status", newState );

         if ( document.hasValue( "LastChangedDate" ))
            document.setValue( "LastChangedDate",
                               application.getLocalTime().now()
                               );

         if ( document.hasValue( "LastChangedBy" ))
            document.setValue( "LastChangedBy",
                               projectile.getUser().
                               createDocumentLink()
                               );

         // Without the ProductManagement module, mail stays on and module configuration stays off,
         // which selects the fixed-rule mail path below.
         boolean sendMailOnStatusChange = true;
         boolean useModuleMailConfig = false;

         ProductManagementModule module
            = null;
         if ( application.getModule( "ProductManagement" ) != null ) {
				module = (ProductManagementModule)
					application.getModule( "ProductManagement" );
				sendMailOnStatusChange = module.sendMailOnStatusChange();
            useModuleMailConfig = module.useMailConfig();
         }
         // States "02" and "03" record the current user as Developer; "04" and "05" record them as
         // Tester; any other state changes neither.
         if ( newState.equals( "02" )
            ||  newState.equals( "03" )) {

            document.setValue(
               "Developer",
               new DocumentLink( projectile.getUser() ));

			} else if ( newState.equals( "04" )
            || newState.equals( "05" )) {

            document.setValue(
               "Tester",
               new DocumentLink( projectile.getUser() ));

			}

			// The ticket is saved with its new state and role fields before any mail is sent.
			document.save( true );

			// Fixed-rule path: "01" and "16" mail the Developers, "03" mails the Testers, and "15"
			// mails the Designers if that field has a value. Example: SetState_03 sets Developer
			// to the current user, saves, mails the Testers and then the informed users.
			if ( sendMailOnStatusChange
            && !useModuleMailConfig ) {

            if ( newState.equals( "01" )) {

               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Developers" ),
                  new LocalizedString(
                     "BugBook",
                     "Sie wurden zur Bearbeitung eines \u00ef\u00bf\u00bdnderungsantrag zugeteilt: $0",
                     document.stringValue( "NameLong" )
                  )
                  );
            }
            else if ( newState.equals( "16" ) ) {
               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Developers" ),
                  BSM.local(
                     "BugBook",
                     "Ticket $0 was reopened",
                     new Object[] { document.stringValue( "NameLong" ) }
                  )
                  );

            }
            else if ( newState.equals( "03" )) {

               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Testers" ),
                  new LocalizedString(
                     "BugBook",
                     "Ein \u00ef\u00bf\u00bdnderungsantrag ist zum Testen bereit: $0",
                     document.stringValue( "NameLong" )
                  )
                  );

            } else if (( newState.equals( "15" ))
                && document.hasValue( "Designers" )
            ) {
               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Designers" ),
                  new LocalizedString(
                     "BugBook",
                     "Sie wurden zur Konzeption eines \u00ef\u00bf\u00bdnderungsantrag zugeteilt: $0",
                     document.stringValue( "NameLong" )
                  )
               );
            }
            // On this path the informed users are mailed for every state, with the status caption
            // as the second placeholder.
            TicketUtils.sendMail(
               document,
               getInfo( document ),
               new LocalizedString(
                  "BugBook",
                  "Ein \u00ef\u00bf\u00bdnderungsantrag hat den Status ge\u00ef\u00bf\u00bdndert zu \"$1\": $0",
                  document.stringValue( "NameLong" ),
                  application.getCaption(
                     "Value.Status",
                     newState
                  )
               )
            );

         }

         // Module path: each of the four state lists is checked on its own, so a state in several
         // lists sends several mails.
         if ( useModuleMailConfig
            && module != null ) {

            ValueList mailToTestersStates = module.getMailToTestersStates();
            ValueList mailToDevelopersStates = module.getMailToDevelopersStates();
            ValueList mailToInformedStates = module.getMailToInformedsStates();
            ValueList mailToApproversStates = module.getMailToApproversStates();

            if ( mailToTestersStates.contains( new Value( newState ))) {
               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Testers" ),
                  new LocalizedString(
                     "BugBook",
                     "A ticket has been created for you to test: $0",
                     document.stringValue( "NameLong" )
                  )
               );
            }
            if ( mailToDevelopersStates.contains( new Value( newState ))) {
               TicketUtils.sendMail(
                  document,
                  document.collectionValue( "Developers" ),
                  new LocalizedString(
                     "BugBook",
                     "A ticket has been created for you to perform: $0",
                     document.stringValue( "NameLong" )
                  )
               );
            }
            if ( mailToInformedStates.contains( new Value( newState ))) {
               TicketUtils.sendMail(
                  document,
                  getInfo( document ),
                  new LocalizedString(
                     "BugBook",
                     "The state of a ticket has been altered: $1: $0",
                     document.stringValue( "NameLong" ),
                     application.getCaption(
                        "Value.Status",
                        newState
                     )
                  )
               );
            }
            if ( mailToApproversStates.contains( new Value( newState ))) {
               TicketUtils.sendMail(
                  document,
                  getApprovers( document ),
                  new LocalizedString(
                     "BugBook",
                     "The state of a ticket has been altered: $1: $0",
                     document.stringValue( "NameLong" ),
                     application.getCaption(
                        "Value.Status",
                        newState
                     )
                  )
               );
            }

         }

         // State "06" with newVersionOnTicketApproval starts the NewVersion action on the view
         // currently showing this ticket; if no view shows it, no new version is created.
         if ( newState.equals( "06" )
            && application.getModule( "ProductManagement" ) != null
            && ((ProductManagementModule) application.getModule( "ProductManagement" ))
               .newVersionOnTicketApproval()
            ) {

            View view = application.getViewManager().getViewForDocument(
               new DocumentLink( document )
            );

            if ( view != null ) {

               application.performViewAction( view, "actionEvent:NewVersion" );

            }

         }

		} else if ( e.getActionCommand().equals( "AfterInsert" )) {

         // A new ticket is announced to the recipients that getInfo assembles.
         ValueList notifyEmployees = getInfo( document );
			if ( notifyEmployees != null ) {

				TicketUtils.sendMail(
					document,
					notifyEmployees,
               new LocalizedString(
                  "BugBook",
                  "Ein \u00ef\u00bf\u00bdnderungsantrag wurde angelegt: $0",
                  document.stringValue( "NameLong" )
               )
            );

			}

         // Also refreshes any open view of the customer linked to the new ticket.
         updateCustomerView( document );

		} else if ( e.getActionCommand().equals( "BeforeDelete" )) {

			// When the product management config document has a Successors01 value, only tickets
			// with Status "01" may be deleted; any other status throws an ApplicationException
			// naming the status caption.
			ProductManagementModule module = (ProductManagementModule)
				application.getModule( "ProductManagement" );

			Document config = ((DocumentBasedProductManagementConfig)
				module.getConfig()).getDocument();

			if ( config != null
            && config.hasValue( "Successors01" )) {

				String status = document.stringValue( "Status" );

				if ( !status.equals( "01" )) {

               	String statusCaption =
                  application.getCaption( "CommentType", status );

					throw new ApplicationException(
                  new LocalizedString(
                     "Error",
                     "Tickets of status $0 may not be deleted",
                     statusCaption
                  ));

				}

			}

		} else if ( e.getActionCommand().equals( "AfterDelete" )) {

         updateCustomerView( document );

      } else if ( e.getActionCommand().equals( "OnChange_VersionDate" )) {

         // Moves FixedVersion to the first ModuleVersions entry whose VersionDate is on or after
         // the chosen date, in the query's VersionDate sort order.
         DateTime versionDate = document.dateValue( "FixedVersionDate" );

			Query query = new Query( application.getQueryManager().getQuery(
				application.getClientId(), "ModuleVersions" ));

			if ( query != null ) {

				query.add( Query.exp( "VersionDate", ">=", new Value( versionDate )));

				query.sort( "VersionDate", true );

				CollectionDocument result =
					application.perform( query );

				if ( result != null
               && result.getDocumentCount() > 0 ) {

					Document version = result.getDocument( 0 );

					Value newDate = version.get( "VersionDate" );

					// FixedVersion is replaced only when that first match's date differs from the
					// entered date.
					if ( !newDate.equals( new Value( versionDate ))) {

                  document.setValue(
                     "FixedVersion",
                     new Value( version )
                  );

					}

				}
				else {

					// When no version qualifies, FixedVersionDate is set back to the date of the
					// currently linked FixedVersion, if there is one.
					Document fixedVersion
						= document.followLink( "FixedVersion" );

					if ( fixedVersion != null ) {

                  document.setValue(
                     "FixedVersionDate",
                     fixedVersion.getValue( "VersionDate" )
                  );

					}

				}

			}

		}

	}

   /**
    * Acts only inside a ServletApplication and only when the ticket links a customer. It walks all
    * open views and refreshes the ticket list of each one showing that customer.
    */
   private void updateCustomerView( Document ticketDocument ) {

      Application application = ticketDocument.getApplication();

      if ( application instanceof ServletApplication ) {

         DocumentLink customerLink
            = ticketDocument.documentLinkValue( "Customer" );

         if ( customerLink != null ) {

            for ( View view : application.getViews() ) {

               Document document = view.getDocument();

               // A view matches when it shows a Customer document that is not in state 0 and whose
               // link equals the ticket's Customer link.
               if ( document != null
                     && document.getState() != 0
                     && document.getType().equals( "Customer" )
                     && new DocumentLink( document ).equals( customerLink )
               ) {

                  de.norvovex.views.ActionListener_Customer.updateTicketList( view );

               }

            }

         }

      }

   }

	/**
	 * Merges the generic DocumentValidator result with the document's own validity, then adds
	 * ticket-specific checks. If any problem remains, it stores the validity on the document and
	 * returns false.
	 */
	protected boolean valid( Document document ) {
      Application application = document.getApplication();

      DocumentValidator validator =
         new DocumentValidator();

      DocumentValidity validity = validator.validate( document );

      acceptChange( document );

      // The validator may return null, in which case the document's own validity, which may also
      // be null, becomes the starting point.
      if( validity == null )
         validity = document.getValidity();
      else
         validity.add( document.getValidity() );

      // ensure at least one developer and one tester where required
      boolean testerRequired = true;
      boolean developerRequired = true;

      // Both requirements default to true and are replaced by the module's settings when the
      // ProductManagement module exists.
      if ( application.getModule( "ProductManagement" ) != null ) {
         ProductManagementModule module = (ProductManagementModule)
            application.getModule( "ProductManagement" );

         developerRequired = module.isDeveloperRequired();
         testerRequired = module.isTesterRequired();

      }

      if ( developerRequired ) {

         if ( document.collectionValue( "Developers" ).size() == 0 ) {

            // A DocumentValidity is created only when the first problem is found; later checks add
            // to the same object, so the final null test decides the result.
            if ( validity == null ) {
               validity = new DocumentValidity(
                  document, (byte) 0, null );
            }

            validity.invalidateField(
               "Developers", (byte) 2,
               "At least one developer required");

         }

      }

      if ( testerRequired ) {

         if ( document.collectionValue( "Testers" ).size() == 0 ) {

            if ( validity == null ) {
               validity = new DocumentValidity(
                  document, (byte) 0, null );
            }

            validity.invalidateField(
               "Testers", (byte) 2,
               "At least one tester required");

         }

      }

      // The customer check applies when IsStandardFeature exists and its UseCustomerCheck property
      // is true, or is absent, since the default passed is true.
      if ( document.hasValue( "IsStandardFeature" )
           && document.getProperty(
                 "IsStandardFeature",
                 "UseCustomerCheck",
                 new Value( true ) ).booleanValue() ) {

         // With UseStandardNewAsIsStandardFeature, the StandardNew field is checked; otherwise
         // IsStandardFeature is checked. In both cases the error needs the field to be visible,
         // unset, and Customer to be null.
         if ( document.hasValue( "StandardNew" )
              && document.getProperty(
                    "StandardNew",
                    "UseStandardNewAsIsStandardFeature",
                    new Value( true ) ).booleanValue() ) {

            boolean isStandardNewVisible = document.isVisible(
               document.getIndex( "StandardNew" ), false, false );

            if ( isStandardNewVisible
                 && !document.booleanValue( "StandardNew" )
                 && document.getValue( "Customer" ).isNull() ) {

               if ( validity == null ) {
                  validity = new DocumentValidity(
                     document, (byte) 0, null );
               }

               validity.invalidateField(
                  "StandardNew",
                  (byte) 2,
                  "You must either set as default version or select a customer or both" );

            }

         }
         else {

            boolean isStandardFeatureVisible = document.isVisible(
               document.getIndex( "IsStandardFeature" ), false, false );

            if ( isStandardFeatureVisible
                 && !document.booleanValue( "IsStandardFeature" )
                 && document.getValue( "Customer" ).isNull() ) {

               if ( validity == null ) {
                  validity = new DocumentValidity(
                     document, (byte) 0, null );
               }

               validity.invalidateField(
                  "IsStandardFeature",
                  (byte) 2,
                  "You must either set as default version or select a customer or both" );

            }

         }

      }

      // A severity and type combination rejected by TicketUtils is reported only when both
      // Severity and Type hold values.
      boolean severityAndTypeOK = TicketUtils.checkSeverityAndType( document );
      if ( !severityAndTypeOK
            && !document.getValue( "Severity" ).isNull()
            && !document.getValue( "Type" ).isNull() ) {

         String ticketSeverity = application.getCaption(
            "Value.Severity", document.stringValue( "Severity" ));
         String ticketType = document.stringValue( "Type" );

         String message
            = new LocalizedString( "Error",
                  "The combination of severity $0 and type $1 is not permitted",
                  ticketSeverity, ticketType ).toString( application );

         if ( validity == null ) {
            validity = new DocumentValidity(
               document, (byte) 2, null );
         }
         else {
            validity.add( document.getValidity() );
         }
         validity.invalidateField(
            "Severity",
            (byte) 2,
            message
         );

      }

      // Any collected validity makes the ticket invalid; only a null validity returns true.
      if( validity != null ) {

         document.setValidity( validity );
         return false;

      } else {
         return true;
      }

   }

   protected boolean acceptChange( Document document ) {

      DocumentValidity validity = null;

      if( validity != null ) {
         document.setValidity( validity );
         return false;
      } else {
         return true;
      }

   }

   /**
    * Returns the users to inform: the Informed of the ticket plus the Informed of the ModuleHead,
    * or the Informed of the product management configuration if no ModuleHead is set.
    * @param document the ticket document
    * @return List of the users to inform, empty if the ModuleHead cannot be accessed
    * @throws DatastoreException in case any error occurs during storing/retrieving data
    */
   private ValueList getInfo( Document document )
      throws DatastoreException {

      Application application = document.getApplication();

      // The list starts with the ticket's own Informed entries when that field is present.
      ValueList users = new ValueListImpl( application );

      if ( document.hasValue( "Informed" )) {

         users.add(
            document.collectionValue( "Informed" ), true,
            (byte) 1
         );

      }

      // The ModuleHead is loaded with access control switched off. An AccessException returns an
      // empty list, which also drops the ticket's Informed entries added above.
      if ( !document.getValue( "ModuleHead" ).isNull() ) {

         try {
            DocumentLink moduleLink = document.documentLinkValue( "ModuleHead" );
            moduleLink.setAccessControl( false );
            Document module = application.getDocument( moduleLink );

            users.add(
               module.collectionValue( "Informed" ), true,
               (byte) 1
            );

         } catch ( AccessException ex ) {
            return new ValueListImpl( application );
         }

      } else {

         // Without a ModuleHead, the config's Informed list replaces users rather than extending
         // it. When the module or its config document is missing, users keeps the ticket's own
         // entries.
         ProductManagementModule pm
            = (ProductManagementModule) application.getModule( "ProductManagement" );
         Document config = pm == null
            ? null
            : ( (DocumentBasedProductManagementConfig) pm.getConfig() ).getDocument();
         if ( config != null )
            users = config.getValue( "Informed" ).collectionValue();
      }

      return users;
   }

   /**
    * Returns the Approvers of the ModuleHead.
    * @param document the ticket document
    * @return List of the Approvers, empty if no ModuleHead is set or it cannot be accessed
    * @throws DatastoreException in case any error occurs during storing/retrieving data
    */
   private ValueList getApprovers( Document document )
      throws DatastoreException {

      Application application = document.getApplication();

      // Stays empty when no ModuleHead is set; otherwise it receives the ModuleHead's Approvers,
      // loaded with access control switched off.
      ValueList users = new ValueListImpl( application );

      if ( !document.getValue( "ModuleHead" ).isNull() ) {

         try {
            users = new ValueListImpl( application );
            DocumentLink moduleLink = document.documentLinkValue( "ModuleHead" );
            moduleLink.setAccessControl( false );
            Document module = application.getDocument( moduleLink );

            users.add(
               module.collectionValue( "Approvers" ), true,
               (byte) 1
            );

         } catch ( AccessException ex ) {
            return new ValueListImpl( application );
         }

      }

      return users;
   }

}
