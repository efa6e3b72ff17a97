/*
 * Keeps an organisational unit in step with its employees, rights groups, hierarchy and sub-units,
 * dispatching on the action command string. Inserts and updates pass the old and new manager and
 * member lists to the Unit helpers, which build rights groups and update employee records; deletes
 * pass empty new lists and then remove the rights groups. TopUnit is recomputed when the parent
 * changes. The OnChange commands copy the unit's internal job price, currency or team employee
 * occupation onto each member's employee document. Each employee lookup turns off access control
 * on the link and logs its own failure, so one bad record does not stop the loop.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import de.norvovex.modules.export.util.CRMExportUtils;
import de.norvovex.project.Unit;

import java.awt.event.ActionEvent;

public class ActionListener_Unit implements ExtendedActionListener {
	
	public void actionPerformed(ActionEvent e) throws Exception {
		Document unit = (Document) e.getSource();
		
		if (e.getActionCommand().equals("AfterInsert")) {
			Application app = unit.getApplication();

			// For a new unit, the previous parent is null and the old lists are empty, so every
			// manager and member is treated as newly added; this runs only when both list fields
			// exist.
			if(unit.hasValue("UnitManagers") && unit.hasValue("UnitMembers")) {
				Unit.createRightGroups(	app,
						unit.collectionValue("UnitManagers"),
						unit.collectionValue("UnitMembers"),
						null,
						unit.documentLinkValue("ParentUnit"),unit);
				Unit.updateEmployees(	app,
						new ValueListImpl(app), unit.collectionValue("UnitManagers"),
						new ValueListImpl(app), unit.collectionValue("UnitMembers"),
						new DocumentLink(unit)
				);
			}
			
			// Occupations are updated after every insert, whether or not the manager and member
			// lists exist.
			updateEmployeeOccupations( app,unit);
		} else {
			
			if (e.getActionCommand().equals("ValidityChecking")) {
				valid(unit);
			} else {
				
				if (e.getActionCommand().equals("BeforeDelete")) {
					Application app = unit.getApplication();
					
					// Deletion is refused by exception when the unit is flagged inactive, before
					// employees and rights groups are updated below.
					if (unit.hasValue("ActiveUnit") && !unit.booleanValue("ActiveUnit")) {
						// The refusal message is built as a localized chain of a blank line,
						// "Reason: " and the unit's disabled caption, and is rendered for the
						// application's locale.
						LocalizeableChain reason = SimpleLocalizeableChain
							.empty();
						reason.append("\n");
						reason.append("\n", Loc.name("Reason").append("", ": "));
						reason.append(Loc.name("Unit").append(
								Loc.system("disabled")));
						throw new ApplicationException(reason.toString(app));
					}
					// This mirrors the insert call: the current lists act as the old ones and the
					// new lists are empty, so every manager and member counts as removed before
					// the unit's rights groups are dropped.
					Unit.updateEmployees(	app,
							unit.collectionValue("UnitManagers"), new ValueListImpl(app),
							unit.collectionValue("UnitMembers"), new ValueListImpl(app),
							new DocumentLink(unit));
					Unit.removeRightsGroups(unit);
				} else {
					
					if (e.getActionCommand().equals("BeforeInsert")) {
						
						// TopUnit is set before the first save from the parent chain the helper
						// walks, and is left unchanged when the helper finds none.
						Unit unitUtil = new Unit(unit);
						Document topUnit = unitUtil.getTopUnit();
						if(topUnit != null){
							unit.setValue("TopUnit", topUnit.createDocumentLink());
						}
					} else {
						
						if (e.getActionCommand().equals("BeforeUpdate")) {
							
							Application app = unit.getApplication();
							
							// A copy is reloaded from the datastore so the stored field values can
							// be compared with the edited ones. Notification is switched off on
							// the copy.
							Document original = new Document(unit, true, false);
							original.reload();
							original.setNotifyOn(false);
							
							if(unit.hasValue("UnitManagers") && unit.hasValue("UnitMembers")) {
							
								ValueList unitManagers = unit.collectionValue("UnitManagers");
								ValueList unitMembers = unit.collectionValue("UnitMembers");
								
								// Both the stored and the edited ParentUnit are passed so the
								// rights groups can follow a move in the hierarchy.
								Unit.createRightGroups(	app,
										unitManagers,
										unitMembers,
										original.documentLinkValue("ParentUnit"),
										unit.documentLinkValue("ParentUnit"),unit);
								
								Unit.updateEmployees(app,
										original.collectionValue("UnitManagers"),
										unitManagers,
										original.collectionValue("UnitMembers"),
										unitMembers,
										new DocumentLink(unit));
								
								// The lists handed to the helpers are written back onto the unit
								// before it is saved.
								unit.setValue("UnitManagers",unitManagers);
								unit.setValue("UnitMembers",unitMembers);
							}
							
							// When ParentUnit differs from the stored copy, TopUnit is recomputed
							// from the new parent chain.
							if (!original.getValue("ParentUnit").compareTo(
									(byte) 0, unit.getValue("ParentUnit"))) {
								
								Unit unitUtil = new Unit(unit);
								
								Document topUnit = unitUtil.getTopUnit();
								if(topUnit != null){
									unit.setValue("TopUnit", topUnit.createDocumentLink());
								}
							}
							// The braceless if means the workflow-group check runs only when both
							// fields exist. If either group changed, both values are copied to
							// every unit returned by getSubUnits(true), and each one is saved.
							if(unit.hasValue("ProjectWFGroup") && unit.hasValue("TravelWFGroup"))
							if( ! original.getValue("ProjectWFGroup").compareTo(
									(byte) 0, unit.getValue("ProjectWFGroup")) ||
								! original.getValue("TravelWFGroup").compareTo(
									(byte) 0, unit.getValue("TravelWFGroup"))
							) {
								
								Unit unitUtil = new Unit(unit);
								
								CollectionDocument localSubs = unitUtil.getSubUnits(true);
								
								for (Document subUnit : localSubs) {
									
									subUnit.setValue("ProjectWFGroup", unit.getValue("ProjectWFGroup"));
									subUnit.setValue("TravelWFGroup", unit.getValue("TravelWFGroup"));
									
									subUnit.save(true, false);
								}
								
							}
							// Projects are marked as changed for every update of a unit, whatever
							// field changed.
							CRMExportUtils.markProjectsAsChanged(unit,app);
						} else if (e.getActionCommand().equals("AfterUpdate")){
							
							// The pre-update state comes from the framework's stored copy rather
							// than a reload. Only a change of ParentUnit triggers changeHierarchy.
							Document beforeUpdate = unit.getDocumentBeforeUpdate();
							
							if (!beforeUpdate.getValue("ParentUnit").compareTo(
									(byte) 0, unit.getValue("ParentUnit"))) {
								new Unit(unit);
								
								Unit.changeHierarchy(unit);
							}
							
							Application app = unit.getApplication();
							
							updateEmployeeOccupations(app, unit);
							
						} else if(e.getActionCommand().equals("OnChange_JobPriceInternal")) {
							
							if(unit.hasValue("JobPriceInternal")) {
								Application app = unit.getApplication();
								ValueList unitManagers = unit.collectionValue("UnitManagers");
								ValueList unitMembers = unit.collectionValue("UnitMembers");
								// Managers come first and members are appended to them, so both
								// groups receive the new internal job price.
								ValueList unitMembersFull = new ValueList(unitManagers);
								unitMembersFull.add(unitMembers,false,(byte) 1);
								for(int i=0;i<unitMembersFull.size();i++){
									try {
										DocumentLink dl = unitMembersFull.get(i).documentLinkValue();
										dl.setAccessControl(false);
										Document employee = app.getDocument(dl);
										if(employee != null) {
											// Employees without a JobPriceInternal field are
											// skipped, and any failure is logged per employee so
											// the remaining employees are still updated.
											if(employee.hasValue("JobPriceInternal")) {
												employee.setValue("JobPriceInternal", unit.getValue("JobPriceInternal"));
												employee.save(true,false);
											}										
										}
									}
									catch(Exception ex) {
										app.log(ex);
									}
								}
							}
						} else if(e.getActionCommand().equals("OnChange_Currency")) {
							
							if(unit.hasValue("Currency")) {
								Application app = unit.getApplication();
								ValueList unitManagers = unit.collectionValue("UnitManagers");
								ValueList unitMembers = unit.collectionValue("UnitMembers");
								// This is the same merge and copy as for JobPriceInternal, applied
								// to Currency.
								ValueList unitMembersFull = new ValueList(unitManagers);
								unitMembersFull.add(unitMembers,false,(byte) 1);
								for(int i=0;i<unitMembersFull.size();i++){
									try {
										DocumentLink dl = unitMembersFull.get(i).documentLinkValue();
										dl.setAccessControl(false);
										Document employee = app.getDocument(dl);
										if(employee != null) {
											if(employee.hasValue("Currency")) {
												employee.setValue("Currency", unit.getValue("Currency"));
												employee.save(true,false);
											}										
										}
									}
									catch(Exception ex) {
										app.log(ex);
									}
								}
							}
						} else if(e.getActionCommand().equals("OnChange_TeamEmployee")) {
							updateEmployeeOccupations(unit.getApplication(),unit);							
						}
					}
				}
			}
		}
	}
	
	
	
	protected boolean valid(Document document) {
	    DocumentValidator validator = new DocumentValidator();
	    DocumentValidity validity = validator.validate(document);
	    acceptChange(document);
	    if(validity == null) {
		validity = document.getValidity();
	    } else {
		validity.add(document.getValidity());
	    }
	    
	    // An error is added for an empty UnitManagers list only when the field exists and its
	    // value has type 7.
	    if (document.hasValue("UnitManagers") && document.getValue("UnitManagers").getType() == 7 ){
		ValueList unitManagers = document.collectionValue("UnitManagers");
		
		if(unitManagers.size() == 0){
		    if(validity == null) {
			validity = new DocumentValidity(document,(byte) 2,null);
		    }
		    validity.invalidateField("UnitManagers",(byte) 2,"Units require at least one UnitManager");
		}
	    }
	    
	    if (validity != null) {
		document.setValidity(validity);
		return false;
	    }
	    return true;
	}
	
	
	protected boolean acceptChange(Document document) {
	    DocumentValidity validity = null;
	    if (validity != null) {
		document.setValidity(validity);
		return false;
	    }
	    return true;
	}
	
	/**
	 * Reads the AssignmentOccupation of the linked team employee into a list of at most one entry
	 * and makes it the Skills of each unit member. Managers are not touched. When there is no team
	 * employee or its occupation is null, every member keeps their current skills.
	 */
	protected void updateEmployeeOccupations(Application app,Document unit) {
	    
	    // Skills
	    if(unit.hasValue("TeamEmployee") && J.notNull(unit.getValue("TeamEmployee"))) {
		ValueList skills = new ValueList();
		try {
		    Document te = unit.followLink("TeamEmployee", false);
		    if(te != null) {
			if(te.hasValue("AssignmentOccupation")) {
			    Value v = te.getValue("AssignmentOccupation");
			    if( ! v.isNull() ) {
				skills.add(v);
			    }
			}
		    }
		} catch (DataNotFoundException e) {
		    app.log(e);
		} catch (AccessException e) {
		    app.log(e);
		}
		if(skills.size() > 0) {
		    ValueList unitMembers = unit.collectionValue("UnitMembers");
		    for(int i=0;i<unitMembers.size();i++) {						
			try {
			    DocumentLink dl = unitMembers.get(i).documentLinkValue();
			    dl.setAccessControl(false);
			    Document empDoc = app.getDocument(dl);
			    if(empDoc != null) {
				ValueList skillsEmp = empDoc.collectionValue("Skills");
				// An employee is saved only when their Skills differ from the new list, which
				// avoids needless writes.
				if( ! skillsEmp.equals(skills)) {
				    empDoc.setValue("Skills",skills);
				    empDoc.save(true, false);
				}								
			    }								
			}
			catch(Exception ex) {
			    // rather log
			    app.log(ex);
			}
		    }							
		}
	    }
	}
}
