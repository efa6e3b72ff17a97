/*
 * Handles delivery note line events. Before insert it creates rights when the parent note has a
 * project, and after an update it saves the parent note. A change of Hours recalculates the line
 * through InvoiceLine with the computation cache from Projectile, and validityChecking merges the
 * validator result with the document's validity.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.DeliveryNoteLine;
import de.norvovex.project.InvoiceLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_DeliveryNoteLine extends DefaultActionListener {

	public ActionListener_DeliveryNoteLine(){
		super();
	}
	
	
	public void beforeInsert(ActionEvent e, Document doc) throws Exception {
		Application app=doc.getApplication();
		try {
			DocumentLink link = doc.documentLinkValue("DeliveryNote");
			// The parent note is loaded with access control as the link has it. An AccessException
			// or DatastoreException is only logged, and no rights are created in that case.
			Document deliveryNote=app.getDocument(link);
		
			if(deliveryNote.getValue("Project").documentLinkValue() != null) {
				new DeliveryNoteLine(doc).createRights(false);
			}
			
		} catch (DataNotFoundException ex) {
			// ignore for insert
		} catch (DatastoreException ex) {
			app.log(ex);
		} catch (AccessException ex) {
			app.log(ex);
			
		}
		
	}

	
	public void afterUpdate(ActionEvent e, Document doc) throws Exception {
		Application app=doc.getApplication();
		//save DeliveryNote, too
		DocumentLink link;
		try {
			link = doc.documentLinkValue("DeliveryNote");
			Document deliveryNote=app.getDocument(link);
			// Every line update saves the whole parent note; failures are logged and a missing
			// note is ignored.
			deliveryNote.save(true);
		} catch (DataNotFoundException ex) {
		
		} catch (DatastoreException ex) {
			app.log(ex);
		} catch (AccessException ex) {
			app.log(ex);
		}
		
		
		
	}

	
	public void onChange_Hours(ActionEvent e, Document doc) throws Exception {
		Application app=doc.getApplication();
		
		// Lines in state 0 are not recalculated.
		if(doc.getState() != 0 ) {
			Projectile projectile = app.getComponentOfType(Projectile.class);
			ComputationCache recalculateCache = projectile.getComputationCache();
			InvoiceLine invoiceLineUtil = new InvoiceLine(doc);
			
			invoiceLineUtil.calculateSelf(recalculateCache, false);
			
		}
		
	}
	
	public boolean acceptChange(ActionEvent e,Document project) {
		
		DocumentValidity validity = null;
				
		if(validity != null) {
			project.setValidity(validity);
			return false;
		} else {
			return true;
		}	
	}
	
	@Override
	public boolean validityChecking(ActionEvent e, Document doc) {

		Application app=doc.getApplication();
		Projectile projectile = app.getComponentOfType(Projectile.class);
		
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(doc);
		acceptChange(e,doc);
		if(validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		
		
		if(validity != null) {
			doc.setValidity(validity);
			// Here a collected validity fails the check only when its level is not 0; either way
			// it is stored on the document.
			if(validity.getValidity() == 0) {
				
				return true;
			} else {
				
				return false;
			}
		} else {
			return true;
		}
	
	
	}

	
}
