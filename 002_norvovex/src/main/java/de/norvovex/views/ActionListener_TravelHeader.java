/*
 * Handles the actions of a travel header view that groups several travel documents under one check
 * state. afterViewCreation copies the employee from the first linked travel. setCheckStatus opens
 * a dialog limited to the states reachable from the header's current one, and oK writes the chosen
 * state to the header and its travels, then lowers the header to the lowest resulting state.
 * startWorkflow hands the travels to a confirmation workflow and marks the header CHECKING, while
 * resetCheckStatus sets travels back to UNCHECKED and recomputes the header from them. Travel
 * links are fetched with access control switched off, and travels are saved with a flag the inline
 * comments describe as not adjusting the header status.
 */
package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.modules.diamant.DiamantUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.util.intro.TravelConfirmationViewStarter;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_TravelHeader extends DefaultViewActionListener
{


   /**
    * Runs once the view exists and only for a document whose state is 0; it fills Employee from
    * the first entry of Travels and leaves it untouched when the collection is empty or that
    * travel cannot be fetched.
    */
   public void afterViewCreation(
      final ActionEvent event,
      View view) throws Exception
   {
      Application app = view.getApplication();
      Document doc = view.getDocument();
      if (doc.getState() == 0)
      {
         //////////////////////////////////////////////////
         // Determine employee                           //
         //////////////////////////////////////////////////
         ValueList temp = doc.collectionValue("Travels");
         if (temp.size() > 0)
         {
            // Get first travel
            DocumentLink link = temp.get(0).documentLinkValue();
            // The link is fetched with access control switched off, as every travel link in this
            // class is.
            link.setAccessControl(false);
            Document travel = app.getDocument(link);
            if (travel != null)
            {
               doc.setValue("Employee", travel.getValue("Employee"));
            }
         }
      }
   }

   /**
    * Builds and shows a small dialog for changing the header's check state by hand, after
    * checkSaved accepts the view. The choice is written back later by oK, which reads the dialog
    * document from the event source.
    */
   public void setCheckStatus(
      final ActionEvent actionEvent,
      View view) throws Exception
   {
      if (!checkSaved(view))
      {
         return;
      }

      Application application = view.getApplication();
      Document doc = view.getDocument();

      // get current Status
      TravelStatus tmpState = TravelStatus.UNCHECKED;
      // An empty or unrecognised TravelChecked counts as UNCHECKED, so the offered transitions
      // start from that state.
      if (!doc.getValue("TravelChecked").isNull())
      {
         try
         {
            tmpState = TravelStatus.forName(doc.stringValue("TravelChecked"));
         }
         catch (ClassNotFoundException ex)
         {
            // keep the default state
         }
      }

      //////////////////////////////////////////////////
      // Create transient Document dialogDoc          //
      // for manual change of check state             //
      //////////////////////////////////////////////////
      Document dialogDoc = new Document(application);
      // The dialog document carries an empty string field for the new state and a hidden link back
      // to the header; oK follows that link to find the header to update.
      try
      {
         // Stub attribute TravelChecked
         dialogDoc.addValue("TravelChecked", new Value(Value.TYPE_STRING), false);

         // Add link to document
         dialogDoc.addValue("TravelHeader", new Value(doc.createDocumentLink()), false);
         dialogDoc.setProperty("TravelHeader", "Visible", new Value("0"));
      }
      catch (DuplicateValueException ex)
      {
         // Will not occur
      }

      //////////////////////////////////////////////////
      // Copy collection TravelCheckState             //
      // into new collection CheckedNew               //
      // delete if current TravelChecked not possible //
      //////////////////////////////////////////////////
      ValueList tmpValues = application.getCollectionManager().getCollection("TravelCheckState");
      ValueList tmpValueNew = new ValueListImpl(application);
      // Keeps only the TravelCheckState entries that TravelUtils allows as a transition from the
      // current state. Null or empty entries are dropped and unrecognised names are tested as
      // DEFAULT. The result is published as the application-wide collection CheckedNew, replacing
      // whatever an earlier call stored there.
      for (int i = 0; i < tmpValues.size(); i++)
      {
         Value tmpValue = tmpValues.get(i);
         if (tmpValue != null && !tmpValue.isNull())
         {
            TravelStatus tmpItem = TravelStatus.DEFAULT;
            try
            {
               tmpItem = TravelStatus.forName(tmpValue.stringValue());
            }
            catch (ClassNotFoundException ex)
            {
               // keep the default state
            }

            // Is transition from old to new state possible?
            if (TravelUtils.isTransitionPossible(tmpState, tmpItem, application))
            {
               // The original value is kept rather than the parsed status, so the choice list
               // shows the collection's own strings.
               tmpValueNew.add(tmpValue);
            }
         }
      }

      // add new Collection to Collectionmanager
      application.getCollectionManager().setCollection("CheckedNew", tmpValueNew);

      // use the filtered collection for TravelChecked
      dialogDoc.setProperty("TravelChecked", "Collection", new Value("CheckedNew"));

      // Set Caption Category
      dialogDoc.setProperty("TravelChecked", "CaptionsCategory", new Value("Value.TravelChecked"));

      //////////////////////////////////////////////////
      // Construct View                               //
      //////////////////////////////////////////////////
      View manChg = application.getViewManager().createView();
      manChg.setDocument(dialogDoc);
      manChg.setCaption(application.getCaption("Application", "Set check state"));

      // Old State
      ViewComponent vc =
         manChg.createViewComponent((byte) 1,
            "Label_CheckedOld", 0, 2, 1, 1);
      ((LabelComponent) vc).setCaption(application.getCaption("Application", "Old check State") +
         ": ");
      // Each label pair shares its row argument, 2 for the old state and 4 for the new one, and
      // differs in the preceding argument: 0 for the caption and 1 for the value.
      manChg.install(vc);

      // The old state is captioned through the Value.TravelChecked category, the same category set
      // for the selector's captions.
      vc = manChg.createViewComponent((byte) 1,
         "Label_CheckedOld2", 1, 2, 1, 1);
      ((LabelComponent) vc).setCaption(application.getCaption("Value.TravelChecked",
         tmpState.getName()));
      manChg.install(vc);

      // Label
      vc = manChg.createViewComponent(
         (byte) 1, "Label_Checked",
         0, 4, 1, 1);
      ((LabelComponent) vc).setCaption(application.getCaption("Application", "New check State") +
         ": ");
      manChg.install(vc);

      // Check State
      vc = manChg.createViewComponent(
         (byte) 3, "TravelChecked",
         1, 4, 1, 1);
      manChg.install(vc);

      // OK
      vc = manChg.createViewComponent(
         (byte) 2, "OK",
         1, 5, 1, 1);
      ((LabelComponent) vc).setCaption("OK");
      ((ButtonComponent) vc).setOnAction("actionEvent:OK");
      // The dialog uses this listener, whose oK method expects the dialog view as the event
      // source.
      manChg.install(vc);

      manChg.setActionListener(this);

      application.showView(manChg);
   }

   /**
    * Applies the state picked in the dialog. The header is saved with the new state. Each
    * reachable travel that carries TravelApplicationDraft or is not CHECKED_AND_CONFIRMED then
    * gets the same state. Finally the header drops to the lowest state found through
    * TravelUtils.getMin if that differs from the chosen one. Without a selection, only the dialog
    * is closed.
    */
   public void oK(
      final ActionEvent actionEvent,
      View view) throws DatastoreException, AccessException, ApplicationException
   {
      Document doc = view.getDocument();
      Application application = view.getApplication();
      // get active View
      View oldView = (View) actionEvent.getSource();
      Document checkDoc = null;
      Document travelHeaderDoc = null;
      checkDoc = oldView.getDocument();
      // Collects captions of updated travels whose DiamantExportState is ERROR; the list is
      // reported only when the header view is reopened at the end.
      StringList notExportedTravels = new StringList(", ");

      // get current State
      String checkState = null;
      if (!checkDoc.getValue("TravelChecked").isNull())
      {
         checkState = checkDoc.stringValue("TravelChecked");
      }

      if (checkState != null)
      {
         // Follows the hidden TravelHeader link that setCheckStatus placed in the dialog document.
         travelHeaderDoc = checkDoc.followLink("TravelHeader");
         try
         {
            // Headers without a TravelChecked value are left alone. A DatastoreException anywhere
            // in this block ends the update silently, and the dialog still closes.
            if (travelHeaderDoc.hasValue("TravelChecked"))
            {
               // set new Status
               travelHeaderDoc.setValue("TravelChecked", checkState);

               //////////////////////////////////////////////////
               // save new document                            //
               // valid for new and existing docs              //
               //////////////////////////////////////////////////
               travelHeaderDoc.save(true);
               travelHeaderDoc.rightsChanged();
               // The header is saved, told its rights changed and reloaded before its Travels
               // collection is read below.
               travelHeaderDoc.reload();

               //////////////////////////////////////////////////
               // set tmpState to the lowest state of          //
               // checkState and the states of all travels     //
               //////////////////////////////////////////////////
               TravelStatus tmpState = null;
               try
               {
                  // tmpState starts at the chosen state and is then lowered by the travels' states
                  // in the loop.
                  tmpState = TravelStatus.forName(checkState);
               }
               catch (ClassNotFoundException ex)
               {
                  // state stays unknown
               }
               ValueList temp = travelHeaderDoc.collectionValue("Travels");
               // Each travel is processed on its own: a DatastoreException is logged, an
               // AccessException skips that travel, and the loop goes on.
               for (int t = 0; t < temp.size(); t++)
               {
                  try
                  {
                     DocumentLink link = temp.get(t).documentLinkValue();
                     link.setAccessControl(false);
                     Document tmpDoc = application.getDocument(link);

                     // Set each Travel to the new TravelChecked State
                     if (tmpDoc != null && (tmpDoc.hasValue("TravelApplicationDraft") ||
                        (!tmpDoc.getValue("TravelChecked").stringValue().equals(
                        TravelStatus.CHECKED_AND_CONFIRMED.getName()))))
                     {
                        // A travel is overwritten when it has a TravelApplicationDraft value or is
                        // not CHECKED_AND_CONFIRMED. Confirmed travels without a draft keep their
                        // state but still count towards the minimum below.
                        tmpDoc.setValue("TravelChecked", checkState);
                        //save document without adjusting TravelHeaderStatus
                        tmpDoc.save(true, false);
                        tmpDoc.rightsChanged();

                        //////////////////////////////////////////////////
                        // check if travel document is opened and       //
                        // the view must be closed                      //
                        //////////////////////////////////////////////////
                        View tmpView = application.getViewManager().getViewForDocument(link);
                        if (tmpView != null)
                        {
                           // An open view of this travel is closed after the state change; the
                           // header's own view is handled the same way at the end of oK.
                           application.close(tmpView);
                        }
                        if(tmpDoc.hasValue("DiamantExportState")) {
                           // A travel that tracks DiamantExportState is loaded again, and that
                           // fresh copy is both checked for ERROR and used for the minimum below.
                           tmpDoc = application.load(link);
                           if(J.equal(tmpDoc.stringValue("DiamantExportState"),
                              DiamantUtils.DiamantExportState.ERROR.name())) {
                                 
                              notExportedTravels.add(tmpDoc.getCaption(false));
                           }
                        }
                     }

                     try
                     {
                        // Also runs for travels that were not updated, and travels with an
                        // unrecognised state are skipped. For example, if one untouched travel
                        // ranks below the chosen state, tmpState ends at that travel's state and
                        // the header is saved a second time below.
                        if (tmpDoc != null)
                        {
                           // tmpState tracks the lowest state among the chosen one and the states
                           // the travels hold after this update; a travel state of equal rank
                           // leaves it as it is.
                           tmpState = TravelUtils.getMin(TravelStatus.forName(
                              tmpDoc.stringValue("TravelChecked")), tmpState);
                        }
                     }
                     catch (ClassNotFoundException ex)
                     {
                        // ignore travels with unknown state
                     }
                  }
                  catch (DatastoreException ex)
                  {
                     application.log(ex);
                  }
                  catch (AccessException ex)
                  {
                     //only status of accessible travels can be changed
                  }
               }
               //save new document if state of one or all
               // travels < state of travelHeaderDoc
               if (!tmpState.getName().equals(checkState))
               {
                  // Only a minimum that differs from the chosen state triggers this second save,
                  // which repeats the save, rightsChanged and reload sequence.
                  travelHeaderDoc.setValue("TravelChecked", tmpState.getName());
                  travelHeaderDoc.save(true);
                  travelHeaderDoc.rightsChanged();
                  travelHeaderDoc.reload();
               }
            }
         }
         catch (DatastoreException ex)
         {
         }
      }

      // The dialog closes in every case. If the header view is open, it is closed and the header
      // is shown again, so it displays the stored state.
      application.close(oldView);
      if (travelHeaderDoc != null)
      {
         View view2 = application.getViewManager().getViewForDocument(new DocumentLink(
            travelHeaderDoc));
         if (view2 != null)
         {
            application.close(view2);
            application.show(travelHeaderDoc);
            // The export error list is shown only in that reopened view, taken from getCurrentView
            // right after show.
            if (!notExportedTravels.isEmpty())
            {
               LocalizedString message = Loc.error("The following travels are not exported: "
                  + "$0 - please check the individual travel", new Object[]{notExportedTravels.toString()});
               application.getCurrentView().showError(message);
            }
         }
      }
   }

   /**
    * Starts the confirmation workflow for the header's travels. It is allowed only when
    * TravelChecked is UNCHECKED or CHECKED_BUT_REJECTED and at least one travel is linked;
    * otherwise a dialog explains why and nothing changes.
    */
   public void startWorkflow(
      final ActionEvent event,
      View view)
   {
      Document header = view.getDocument();
      Application app = view.getApplication();

      if (!header.stringValue("TravelChecked").equals(TravelStatus.UNCHECKED.toString()) &&
         !header.stringValue("TravelChecked").equals(TravelStatus.CHECKED_BUT_REJECTED.
         toString()))
      {
         view.showDialog(new ViewDialog((byte) 1,
            app.getCaption("Application", "Workflow can only be started in case document ist unchecked"),
            null));
         return;
      }

      ValueList temp = header.collectionValue("Travels");
      if (temp.size() < 1)
      {
         view.showDialog(new ViewDialog((byte) 1,
            app.getCaption("Application", "No travels attached to document"), null));
         return;
      }

      // Travels are gathered into a CollectionDocument captioned for confirmation; links that fail
      // to load are logged and left out.
      CollectionDocument travels = new CollectionDocument(app,
         app.getCaption("Application", "Travel to be confirmed"));
      DateTime begin = header.dateTimeValue("TimeBegin");
      DateTime end = header.dateTimeValue("TimeEnd");

      // When UseOnlyDateInBallot is absent or true, each bound is moved to midnight as selected by
      // the setMidnight flag and then one second earlier; null bounds stay null.
      if (J.isNull(header.getProperty("UseOnlyDateInBallot")) ||
         header.getProperty("UseOnlyDateInBallot").booleanValue())
      {
         if (begin != null)
         {
            begin.setMidnight(false);
            begin.add(Calendar.SECOND, -1);
         }
         if (end != null)
         {
            end.setMidnight(true);
            end.add(Calendar.SECOND, -1);
         }
      }

      // With neither bound set, the user is asked for a date frame, but the method does not return
      // here.
      if (begin == null && end == null)
      {
         view.showDialog(new ViewDialog((byte) 1,
            app.getCaption("Application", "Please set the date frame of travels to be confirmed"), null));
      }

      if (temp.size() > 0)
      {
         for (int i = 0; i < temp.size(); i++)
         {
            try
            {
               Document document = app.getDocument(temp.get(i).documentLinkValue());
               if (document != null)
               {
                  travels.addDocument(document);
               }
            }
            catch (DatastoreException ex)
            {
               app.log(ex);
            }
            catch (AccessException ex)
            {
               app.log(ex);
            }
         }
         // The workflow is started before the header is marked CHECKING; a failing save of that
         // state is only logged.
         TravelConfirmationViewStarter.startWorkflow(app, header, travels, begin, end);
         try
         {
            header.setValue("TravelChecked", TravelStatus.CHECKING.toString());
            header.save(true);
            header.rightsChanged();
         }
         catch (DatastoreException ex)
         {
            app.log(ex);
         }
         catch (ApplicationException ex)
         {
            app.log(ex);
         }
      }
   }

   /**
    * Sets the header's travels back to UNCHECKED and recomputes the header state from them, after
    * checkSaved accepts the view. A travel that has CheckedByFinance and TravelCR values and is
    * CHECKED_AND_CONFIRMED keeps its state.
    */
   public void resetCheckStatus(
      final ActionEvent actionEvent,
      View view) throws Exception
   {
      if (!checkSaved(view))
      {
         return;
      }

      Application application = view.getApplication();
      Document doc = view.getDocument();

      String checkState = TravelStatus.UNCHECKED.getName();
      // Headers without a TravelChecked value are left unchanged.
      if (doc.hasValue("TravelChecked"))
      {
         try
         {
            // The header is saved before any travel is changed. An ApplicationException or
            // DatastoreException from a header save is logged and ends the reset.
            doc.save(true);
            doc.rightsChanged();

            ValueList temp = doc.collectionValue("Travels");
            // As in oK, a DatastoreException on one travel is logged, an AccessException skips it,
            // and the loop continues.
            for (int t = 0; t < temp.size(); t++)
            {
               try
               {
                  DocumentLink link = temp.get(t).documentLinkValue();
                  link.setAccessControl(false);
                  Document travelDoc = application.getDocument(link);
                  if (travelDoc != null)
                  {
                     boolean setState = true;
                     if (travelDoc.hasValue("CheckedByFinance") &&
                        travelDoc.hasValue("TravelCR") &&
                        travelDoc.getValue("TravelChecked").stringValue().equals(
                        TravelStatus.CHECKED_AND_CONFIRMED.getName()))
                     {
                        //do not reset status
                        setState = false;
                     }

                     if (setState)
                     {
                        travelDoc.setValue("TravelChecked", checkState);
                        //save document without adjusting TravelHeaderStatus
                        travelDoc.save(true, false);
                        travelDoc.rightsChanged();
                        /////////////////////////////////////////////////////
                        // check if travel document is opened and          //
                        // the view must be closed                         //
                        /////////////////////////////////////////////////////
                        View tmpView = application.getViewManager().getViewForDocument(link);
                        if (tmpView != null)
                        {
                           application.close(tmpView);
                        }
                     }
                  }
               }
               catch (DatastoreException ex)
               {
                  application.log(ex);
               }
               catch (AccessException ex)
               {
                  //only status of accessible travels can be reset
               }
            }

            //set the accumulated TravelChecked status of the travels
            doc.setValue("TravelChecked",
               TravelUtils.getAccumulatedTravelHeaderStatus(doc, null).getName());
            // The header takes the status that TravelUtils derives from the header and its travels
            // rather than UNCHECKED directly, so travels that kept their state are taken into
            // account.
            doc.save(true);
            doc.rightsChanged();
         }
         catch (ApplicationException ex)
         {
            application.log(ex);
         }
         catch (DatastoreException ex)
         {
            application.log(ex);
         }
      }
   }
}
