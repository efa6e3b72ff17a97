/*
 * Manages Vehicle documents. On create, the vehicle is linked to the current user. When
 * Erstzulassung changes, both ASUDate and TUEVDate are set to three years later. Validity checking
 * only merges the generic validator's result with the document's own validity, and other commands
 * do nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Vehicle implements ExtendedActionListener {
	
	public void actionPerformed(ActionEvent e) throws Exception {
		
		Document document = (Document) e.getSource();
		
		if(e.getActionCommand().equals("AfterCreate")) {
			Application app = document.getApplication();
			// The current user comes from the Projectile component, and the Employee link points
			// at that user document; when there is no user, no link is set.
			Projectile projectile = app.getComponentOfType(Projectile.class);
			Document user = projectile.getUser();
			if(user != null) {
				user.getValue("Employee");
				document.setValue("Employee", new DocumentLink(user));
			}
		}
		else
		
		if(e.getActionCommand().equals("ValidityChecking")) {
			
			valid(document);
		} else {
			
			if(e.getActionCommand().equals("AcceptChange")) {
				acceptChange(document);
			} else {
				
				if(e.getActionCommand().equals("AfterInsert")) {
					
					
				} else {
					
					
					if(e.getActionCommand().equals("BeforeDelete")) {
					}
					else if(e.getActionCommand().equals("OnChange_Erstzulassung")) {
						
						DateTime erstzulassung = null;
						// A missing or null Erstzulassung leaves both inspection dates as they
						// are.
						if(document.getValue("Erstzulassung") != null && ! document.getValue("Erstzulassung").isNull()) {
							erstzulassung = document.dateValue("Erstzulassung");
						}
						if(erstzulassung != null) {
							// inspections are due three years after first registration
							DateTime erstzulassungPlus3Jahre = new DateTime(erstzulassung);
							erstzulassungPlus3Jahre.add(Calendar.YEAR, 3);
							
							document.setValue("ASUDate",erstzulassungPlus3Jahre);
							document.setValue("TUEVDate",erstzulassungPlus3Jahre);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns false and stores the validity whenever either the validator or the document supplies
	 * one; this listener adds no checks of its own.
	 */
	protected boolean valid(Document document) {
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
		acceptChange(document);
		
		if(validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}
		
		if(validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
	
	protected boolean acceptChange(Document document) {
		DocumentValidity validity = null;
		if(validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
}
