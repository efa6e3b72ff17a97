/*
 * Manages booking periods. A new period takes its begin date from the day after the end of the
 * highest-numbered other period, and its end falls on the 15th of the current month. Every insert
 * or update caps the access levels at 2 and saves the document. Validation rejects periods whose
 * dates are reversed or overlap another period. The preset reads all periods without access
 * control, while the overlap check queries the other periods by excluding the document's own
 * Number.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class BackendListener_BookingPeriod extends
    DefaultTemplateActionListener {

  /**
   * Scans every stored booking period, skips any with the same Number as this document, and keeps
   * the one with the largest Number; since the search starts at 0, periods numbered 0 or below are
   * never chosen. Example: numbers 1, 2 and 4, with this document numbered 5, give period 4, so
   * DateBegin becomes the day after period 4's DateEnd.
   */
  public void afterCreate(final ActionEvent actionEvent, final Document document)
      throws Exception {

    Application application = document.getApplication();

    // get all booking periods
    Query query = new Query();
    query.setDocumentType("BookingPeriod");
    query.setAccessControl(false);
    query.setSpecialProperty("SQL_LoadAll", new Value(true));
    CollectionDocument result = application.performQuery(query);

    int biggestNumber = 0;
    Document latestBP = null;

    // find the period with the biggest number
    for (Document bp : result) {
      if (document.intValue("Number") != bp.intValue("Number")) {
        if (bp.intValue("Number") > biggestNumber) {
          biggestNumber = bp.intValue("Number");
          latestBP = bp;
        }
      }
    }

    // if a previous period exists, fill begin with the day after the end day
    // of the previous period
    if (J.notNull(latestBP)) {
      DateTime latest = latestBP.dateValue("DateEnd");
      latest.add(Calendar.DATE, 1);
      document.setValue("DateBegin", latest);
    }

    // set the end of the booking period to the 15. of the current month
    DateTime fifteenth = application.getLocalTime().now();
    fifteenth.set(Calendar.DATE, 15);
    document.setValue("DateEnd", fifteenth);
  }

  private boolean acceptChange(final Document document) {

    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);
      return false;
    } else {
      return true;
    }
  }

  public void beforeInsert(final ActionEvent actionEvent, final Document document)
      throws Exception {
    createRights(document);
  }

  public void beforeUpdate(final ActionEvent actionEvent, final Document document)
      throws Exception {
    createRights(document);
  }

  /**
   * Copies the current access rights and lowers each of the owner, relatives, friends and others
   * levels to at most 2, leaving lower levels as they are: a level of 4 becomes 2 and 1 stays 1.
   * The document is then saved and its rights marked as changed. Application and datastore errors
   * are only logged, so the calling insert or update hook goes on.
   */
  private void createRights(final Document document) {
    Application application = document.getApplication();

    IndividualAccessRights access =
        new IndividualAccessRights(document.getAccessRights());

    // limit all access levels to 2
    if (access.getOwnerAccess() > 2) {
      access.setOwnerAccess((byte) 2);
    }
    if (access.getRelativesAccess() > 2) {
      access.setRelativesAccess((byte) 2);
    }
    if (access.getFriendsAccess() > 2) {
      access.setFriendsAccess((byte) 2);
    }
    if (access.getOthersAccess() > 2) {
      access.setOthersAccess((byte) 2);
    }

    document.setAccessRights(access);
    try {
      document.save(true);
      document.rightsChanged();

      if (application.hasGui()) {
        application.getCurrentView().redisplay();
      }
    } catch (ApplicationException ex) {
      application.log(ex);
    } catch (DatastoreException ex) {
      application.log(ex);
    }
  }

  @Override
  public boolean validityChecking(final ActionEvent actionEvent, final Document document) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);

    Application application = document.getApplication();
    
    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }


    // ----------- date checking---------------
    DateTime begin = null;
    DateTime end = null;
    
    // check that interval is valid
    if (!document.getValue("DateBegin").isNull()) {
      begin = document.dateValue("DateBegin");
    }
    if (!document.getValue("DateEnd").isNull()) {
      end = document.dateValue("DateEnd");
    }
    

    if (begin != null && end != null) {
      // A begin date after the end date marks DateEnd invalid at level 2, creating a level 2
      // validity for the document when none exists yet.
      if (begin.compare(end) > 0) {
        if (validity == null) {
          validity =
              new DocumentValidity(document, (byte) 2, null);
        } else {
          validity.add(document.getValidity());
        }
        validity.invalidateField("DateEnd", (byte) 2,
            "Dates of begin and end of booking period in wrong order");
      } else {

        // check if interval is free
        Query query = Query.create(false, "BookingPeriod");
        
        // Excluding the document's own Number keeps an existing period from overlapping with
        // itself when it is updated.
        query.add("Number", "!=", document.getValue("Number"));

        QueryExpression expDates =
            QueryUtils.getIntervalQuery(begin, end,
                "DateBegin", "DateEnd");
        // Without a date condition the query matches every other booking period, so any other
        // period would be reported as overlapping.
        if (expDates != null) {
          query.add(expDates);
        }

        CollectionDocument others = application.performQuery(query);

        // Only the first matching period is named in the message, as $0.
        if (others.getDocumentCount() > 0) {
          LocalizedString message =
              new LocalizedString("Error",
                  "Booking periods overlaps with existing documents: $0",
                  others.getDocument(0).getDisplayName());
          if (validity == null) {
            validity =
                new DocumentValidity(document, (byte) 2, null);
          } else {
            validity.add(document.getValidity());
          }
          validity.invalidateField("DateBegin", (byte) 2, message);
        }
      }
    }

    if (validity != null) {
      document.setValidity(validity);
      return false;
    } else {
      return true;
    }
  }

}
