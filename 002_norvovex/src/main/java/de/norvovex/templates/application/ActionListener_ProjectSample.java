/*
 * Keeps a project sample's Stock equal to the total Quantity of its print circulations minus the
 * total ShipmentQuantity of its shipments, computed before each update and rejected by validation
 * when negative. Changing the Project link fills Initiate from the project's customer and
 * EmployeeResp from the project's first manager.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.ValueList;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectSample extends DefaultTemplateActionListener {

  public ActionListener_ProjectSample() {
  }

  @Override
  public void actionPerformed(ActionEvent e) throws Exception {
    super.actionPerformed(e);
  }

  public void afterCreate(ActionEvent e, Document document) throws Exception {
  }

  public void beforeUpdate(ActionEvent e, Document document) throws Exception {

    Application application = document.getApplication();

    // Example: circulations of 500 and 300 and one shipment of 120 give a Stock of 680.
    double stock = 0.0;

    ValueList circulations = document.collectionValue("PrintCirculations");
    for (int i = 0; i < circulations.size(); i++) {
      DocumentLink link = circulations.get(i).documentLinkValue();
      // Access control is turned off on each link so entries the current user may not read still
      // count.
      link.setAccessControl(false);
      // An entry whose load fails with a datastore error is logged and left out of the total; an
      // access error skips it without logging.
      try {
        Document circ = application.getDocument(link);
        if (circ != null) {
          stock += circ.doubleValue("Quantity");
        }
      } catch (DatastoreException ex) {
        application.log(ex);
      }catch (AccessException ex){}
    }

    ValueList shipments = document.collectionValue("Shipments");
    for (int i = 0; i < shipments.size(); i++) {
      DocumentLink link = shipments.get(i).documentLinkValue();
      link.setAccessControl(false);
      try {
        Document shipment = application.getDocument(link);
        if (shipment != null) {
          stock -= shipment.doubleValue("ShipmentQuantity");
        }
      } catch (DatastoreException ex) {
        application.log(ex);
      }catch (AccessException ex){}
    }

    // Stock is recomputed from scratch on each update, so any value typed into it is replaced at
    // the next save.
    document.setValue("Stock", stock);
  }

  public void onChange_Project(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();
    if (!document.getValue("Project").isNull()) {
      Document project = null;
      // A datastore error while following a link is logged and leaves the fields set so far in
      // place.
      try {
        project = document.followLink("Project", false);

        // Project nach Projektinitatior setzen
        if (project != null) {
          // Initiate receives the customer's Customer1 value only when the project has a Customer
          // link.
          if (!project.getValue("Customer").isNull()) {
            Document customer = project.followLink("Customer");
            if (customer != null) {
              document.setValue("Initiate", customer.getValue("Customer1"));
            }
          }

          // Verantwortlichen nach Projektmanager setzen
          ValueList managers = project.collectionValue("ProjectManagers");
          // Only the first entry of ProjectManagers is used; its link has access control off.
          if (managers.size() > 0) {
            DocumentLink manLink = managers.get(0).documentLinkValue();
            manLink.setAccessControl(false);
            Document manager = application.getDocument(manLink);
            if (manager != null) {
              // The name is built by string concatenation of the two values: FirstName, a space,
              // then Name.
              document.setValue("EmployeeResp", manager.getValue("FirstName") + " " + manager.getValue("Name"));
            }
          }
        }

      } catch (DatastoreException ex) {
        application.log(ex);
      }
    }
  }

  private boolean acceptChange(Document document) {
    DocumentValidity dval = null;

    if (dval != null) {
      document.setValidity(dval);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean validityChecking(ActionEvent e, Document document) {
    DocumentValidator dv = new DocumentValidator();
    DocumentValidity dval = dv.validate(document);
    boolean accepted = acceptChange(document);
    if (dval == null) {
      dval = document.getValidity();
    } else {
      dval.add(document.getValidity());
    }

    // A negative Stock marks the Stock field invalid with the Validity caption, creating a new
    // validity when none exists yet; any error makes the method return false.
    if (document.hasValue("Stock") && document.doubleValue("Stock") < 0.0) {
      Application application = document.getApplication();
      String errStr = application.getCaption("Validity", "Please increase stock");
      if (dval == null) {
        dval = new DocumentValidity(document, (byte) 1, null);
      } else {
        dval.add(document.getValidity());
      }
      dval.invalidateField("Stock", (byte) 1, errStr);
    }

    if (dval != null) {
      document.setValidity(dval);
      return false;
    }
    return true;
  }

}
