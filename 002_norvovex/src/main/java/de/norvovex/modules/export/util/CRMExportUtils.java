/*
 * Keeps CRM change stamps current and fills flat export lines for offers and confirmations.
 * markProjectsAsChanged and markDocumentsAsChanged compare a document's changed values with fixed
 * field lists. On a match they write the current local time into LastChangeCRM of the linked
 * projects, offers or confirmations, or of the project itself. fillDocumentOffer and
 * fillDocumentConfirmation walk a numbered loop and write one value per FieldN of an export line.
 * Most values are read through dotted link paths that start at the offer or confirmation, and no
 * field is written when the Project link cannot be followed. formatDate turns dates into compact
 * year-month-day digits for several of those fields.
 */
package de.norvovex.modules.export.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;

import java.util.Calendar;

public class CRMExportUtils {

    /**
     * Project fields whose change gives the project's current offers a new LastChangeCRM stamp in
     * markDocumentsAsChanged.
     */
    private static String[] OFFER_RELEVANT_FIELDS = new String[]{
            "Customer",
            "Contact",
            "Active",
            "ProjectLeader",
            "ProductGroup",
            "Category2_2",
            "ProjectType",
            "Funded",
            "Unit",
            "InnovationField",
            "Probability",
            "ProjectBeginDatePlanning",
            "ProjectEndDatePlanning"
    };

    /**
     * Project fields whose change restamps the project's confirmations. Customer and Contact are
     * also in the offer list, so a change to either restamps offers and confirmations alike.
     */
    private static String[] CONFIRMATION_RELEVANT_FIELDS = new String[]{
            "Customer",
            "Contact",
            "TargetMargin",
            "JobAndBudgetEfforts"
    };

    /**
     * Project fields whose change stamps the project document itself. It is checked only after
     * offers and confirmations have been handled.
     */
    private static String[] PROJECT_RELEVANT_FIELDS = new String[] {
            "Number",
            "Description",
            "Unit",
            "Active",
            "ProjectBeginDatePlanning",
            "ProjectEndDatePlanning",
            "ProjectGoal",
            "ProjectType",
            "ProjectClassification",
            "Probability",
            "InnovationField",
            "ProductGroup",
            "Category2_2",
            "Funded",
            "Customer",
            "Contact",
            "Contact2",
            "Contact3",
            "EndCustomer",
            "EndContact",
            "EndContact2",
            "EndContact3",
            "ProjectLeader",
            "OverallResponsibility",
            "ResponsibleEmployee2",
            "OfferPlusProvisions", 
            "Grounds",
            "ReasonLost"
    };

    /**
     * Unit fields whose change restamps every project that links the changed unit, in
     * markProjectsAsChanged.
     */
    private static String[] UNIT_RELEVANT_FIELDS = new String[] {
    		"BusinessArea2"
    };

    /**
     * Customer fields whose change restamps every project that links the changed customer.
     */
    private static String[] CUSTOMER_RELEVANT_FIELDS = new String[] {
    		"CoNo",
    		"Country"
    };

    public static void markProjectsAsChanged(Document document, Application application) {
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        // Nothing is done when the Project template has no LastChangeCRM field, so no query is run
        // in that case.
        if (!projectTemplate.hasValue("LastChangeCRM")) return;

        boolean mark = false;

        // Only Unit and Customer documents can set mark. For any other type it stays false and the
        // method ends without effect. A listed field the document lacks is skipped rather than
        // read.
        if (document.getType().equals("Unit")) {
        	for (int f = 0; f < UNIT_RELEVANT_FIELDS.length; f++) {
        		String field = UNIT_RELEVANT_FIELDS[f];
        		if (document.hasValue(field) && document.getValue(field).hasChanged()) {
        			mark = true;
        			break;
        		}
        	}
        } else if (document.getType().equals("Customer")) {
        	for (int f = 0; f < CUSTOMER_RELEVANT_FIELDS.length; f++) {
        		String field = CUSTOMER_RELEVANT_FIELDS[f];
        		if (document.hasValue(field) && document.getValue(field).hasChanged()) {
        			mark = true;
        			break;
        		}
        	}
        }

        if (mark) {
        	// The filter selects projects whose Unit or Customer link equals a link to the changed
        	// document, depending on its type.
        	Query query = Query.create(false, "Project");

            if (document.getType().equals("Unit")) {
                query.add("Unit", "=", new Value(document.createDocumentLink()));
            } else if (document.getType().equals("Customer")) {
                query.add("Customer", "=", new Value(document.createDocumentLink()));
            }

            // These special properties name Project, Number, Unit and Customer as required fields
            // of the query.
            query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
            query.setSpecialProperty("SQL_FieldRequired_2", new Value("Number"));
            query.setSpecialProperty("SQL_FieldRequired_3", new Value("Unit"));
            query.setSpecialProperty("SQL_FieldRequired_4", new Value("Customer"));

            CollectionDocument projects = application.performQuery(query);

            // One timestamp is taken before the loop, so every project touched in this call gets
            // the same LastChangeCRM value.
            DateTime now = application.getLocalTime().now();

            // The datastore's current actions flag is remembered and actions are switched off for
            // the saves below. The flag is set back to the remembered value after the loop, not
            // simply switched on.
            boolean actionsActivated = application.getDefaultDatastore().actionsActivated();
            application.getDefaultDatastore().activateActions(false);

            for (int p = 0; p < projects.getDocumentCount(); p++) {
                Document project = projects.getDocument(p);
                // Each project is saved on its own. A failure is logged, and the loop goes on with
                // the next project.
                try {
                    project.setValue("LastChangeCRM", now);
                    project.save(true, false);
                } catch (Exception ex) {
                    application.log(ex);
                }
            }

            application.getDefaultDatastore().activateActions(actionsActivated);
        }
    }

    /**
     * Stamps and saves offers and confirmations when offer- or confirmation-relevant project
     * fields changed. The project's own LastChangeCRM is only set on the in-memory document here,
     * not saved.
     */
    public static void markDocumentsAsChanged(Document project, Application application) {
        // Projects lacking an ImportId or ProjectClassification field are ignored entirely.
        if (!project.hasValue("ImportId")) return;
        if (!project.hasValue("ProjectClassification")) return;

        boolean markOffersAsChanged = false;
        boolean markConfirmationsAsChanged = false;
        boolean markProjectAsChanged = false;

        // Each loop stops at the first changed field. For example, if only Probability changed,
        // offers are stamped but confirmations are not, since Probability is missing from the
        // confirmation list.
        for (int f = 0; f < OFFER_RELEVANT_FIELDS.length; f++) {
            String field = OFFER_RELEVANT_FIELDS[f];

            if (project.hasValue(field) && project.getValue(field).hasChanged()) {
                markOffersAsChanged = true;
                break;
            }
        }

        for (int f = 0; f < CONFIRMATION_RELEVANT_FIELDS.length; f++) {
            String field = CONFIRMATION_RELEVANT_FIELDS[f];

            if (project.hasValue(field) && project.getValue(field).hasChanged()) {
                markConfirmationsAsChanged = true;
                break;
            }
        }

        // The Project helper wraps the document to find its current offers and confirmations. One
        // timestamp is shared by every document stamped in this call.
        Project projectUtil = new Project(project);
        DateTime now = application.getLocalTime().now();

        if (markOffersAsChanged) {
            // Offers without a LastChangeCRM field are skipped. A save failure is logged and does
            // not stop the remaining offers.
            CollectionDocument offers = projectUtil.getActualOfType(true, false, "OfferHeader");
            for (Document offer : offers) {
                try {
                    if (offer.hasValue("LastChangeCRM")) {
                        offer.setValue("LastChangeCRM", now);
                        offer.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }

        if (markConfirmationsAsChanged) {
            // Same handling as for offers. Confirmations without LastChangeCRM are skipped, and
            // each save failure is only logged.
            CollectionDocument confirmations = projectUtil.getActualOfType(true, false, "ConfirmationHeader");
            for (Document conf : confirmations) {
                try {
                    if (conf.hasValue("LastChangeCRM")) {
                        conf.setValue("LastChangeCRM", now);
                        conf.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }

        // Checked independently of the two lists above. For example, a change to Description alone
        // stamps the project but no offer or confirmation.
        for (int f = 0; f < PROJECT_RELEVANT_FIELDS.length; f++) {
            String field = PROJECT_RELEVANT_FIELDS[f];

            if (project.hasValue(field) && project.getValue(field).hasChanged()) {
                markProjectAsChanged = true;
                break;
            }
        }

        if (markProjectAsChanged && project.hasValue("LastChangeCRM")) {
            project.setValue("LastChangeCRM", now);
        }
    }

    /**
     * Writes Field1 to Field31 of line from the offer, its project and documents linked from them.
     * If the Project link cannot be followed, the error is logged and no field of line is written.
     */
    public static void fillDocumentOffer(Document line, Document offer, Application application) {
        // Must equal the highest i handled in the chain below. An index without a branch would be
        // written as null.
        int numberFields = 31;

        Document project = null;
        try {
            project = offer.followLink("Project", false);
        } catch (Exception e) {
            application.log(e);
        }

        if (project != null) {
            // Each pass computes one value and writes it at the end of the loop body. A branch
            // that finds nothing leaves value null, and null is then written into that field.
            for (int i = 1; i <= numberFields; i++) {
                Value value = null;

                /*
                 * Field1
                 * Fester Wert: (String) 1
                 */
                if (i == 1) {
                    value = new Value("1");
                }
                /*
                 * Field2
                 * Offer->Project->Customer->CoNo
                 */
                else if (i == 2) {
                    value = offer.getLinked("Project.Customer.CoNo", false);
                }
                /*
                 * Field3
                 * Fester Wert: (String) 1
                 */
                else if (i == 3) {
                    value = new Value("1");
                }
                /*
                 * Field4
                 * Offer->Project->Contact->KPSerNo
                 */
                else if (i == 4) {
                    value = offer.getLinked("Project.Contact.KPSerNo", false);
                }
                /*
                 * Field5
                 * Fester Wert: (String) Projectile
                 */
                else if (i == 5) {
                    value = new Value("Projectile");
                }
                /*
                 * Field6
                 * Offer->Description
                 */
                else if (i == 6) {
                    value = offer.getValue("Description");
                }
                /*
                 * Field7
                 * Offer->Description
                 */
                else if (i == 7) {
                    value = offer.getValue("Description");
                }
                /*
                 * Field8:
                 * Offer->OfferStatus
                 */
                else if (i == 8) {
                	/*
                	 * Use actual caption for offer status
                	 */
                	value = new Value(application.getCaption("Value.OfferStatus", offer.stringValue("OfferStatus")));
                }
                /*
                 * Field9
                 * Date in YYYYMMDD format, source is Offer->OfferDate
                 */
                else if (i == 9) {
                    // formatDate returns an empty string for a null date, so a missing OfferDate
                    // gives an empty field, not null.
                    DateTime date = offer.dateValue("OfferDate");
                    value = new Value(CRMExportUtils.formatDate(date));
                }
                /*
                 * Field10:
                 * Offer->Employee->PersonalNumber
                 */
                else if (i == 10) {
                    value = offer.getLinked("Employee.PersonalNumber", false);
                }
                /*
                 * Field11
                 * Offer->Project->ProjectLeader->PersonalNumber
                 */
                else if (i == 11) {
                    value = offer.getLinked("Project.ProjectLeader.PersonalNumber", false);
                }
                /*
                 * Field12
                 * Fester Wert: (String) EUR
                 */
                else if (i == 12) {
                    value = new Value("EUR");
                }
                /*
                 * Field13
                 * Offer->OfferTitle
                 */
                else if (i == 13) {
                    value = offer.getValue("OfferTitle");
                }
                /*
                 * Field 14
                 * Offer->DetailedDescription -> wenn vorhanden, sonst Offer->OfferTitle
                 */
                else if (i == 14) {
                	if (!offer.getValue("DetailedDescription").isNull()) {
                		value = offer.getValue("DetailedDescription");
                	} else {
                		value = offer.getValue("OfferTitle");
                	}
                }
                /*
                 * Field15
                 * Project->ProductGroup
                 */
                else if (i == 15) {
                    value = offer.getLinked("Project.ProductGroup", false);
                }
                /*
                 * Field16:
                 * Project->Category2_2
                 */
                else if (i == 16) {
                    // Falls back to the category's Item when the linked category has no Name.
                    value = offer.getLinked("Project.Category2_2.Name", false);
                    if (value == null || value.isNull()) {
                        value = offer.getLinked("Project.Category2_2.Item", false);
                    }
                }
                /*
                 * Field17:
                 * Project->External
                 * Handelsware
                 */
                else if (i == 17) {
                	// An External value of true gives N and false gives Y. A missing value also
                	// gives Y.
                	Value externalV = offer.getLinked("Project.External",false);
                	if (J.notNull(externalV)) {                		
                		if(externalV.booleanValue()) {
                			value = new Value("N");
                		}else {
                			value = new Value("Y");
                		}
                	}else {
                		value = new Value("Y");
                	}
                	
                }
                /*
                 * Field18:
                 * Project->Funded
                 * Forschungsprojekt
                 */
                else if (i == 18) {
                	// A Funded value of true gives Y. False or missing gives N.
                	Value fundedV = offer.getLinked("Project.Funded",false);
                	if (J.notNull(fundedV)) {
                		if(fundedV.booleanValue()) {
                			value = new Value("Y");
                		}else {
                			value = new Value("N");
                		}
                	}else {
                		value = new Value("N");
                	}
                }
              /*
                * Field 19:
                 * Project -> ProjectManagers -> erstes Feld aus der Collection -> PersonalNumber
                */
                else if (i == 19) {                	
                	// Only the first entry of ProjectManagers is used. An empty collection leaves
                	// the field null.
                	Value projectManagers = offer.getLinked("Project.ProjectManagers", false);
            		if (J.notNull(projectManagers)) {
            			try {
							// If the linked manager document cannot be loaded, the error is logged
							// and the field stays null.
							Document firstProjectManager = application.load(projectManagers.collectionValue().get(0).documentLinkValue());
							value = firstProjectManager.getValue("PersonalNumber");
						} catch (DataNotFoundException e) {
							application.log(e);
						} catch (IndexOutOfBoundsException e) {
							// no project manager present
						}
            		}
                }
                /*
                 * Field 20:
                 * Unit.Unit2
                 */
                else if (i==20) {
                	// Keeps only the first character of the trimmed Unit2 text; for example, " AB
                	// " becomes "A". A missing value gives an empty string rather than null.
                	String st="";
                	Value unit = offer.getLinked("Project.Unit.Unit2", false); 
                	if(unit != null && !unit.isNull()) {
                	st = unit.stringValue().trim();
                		if(st.length()>1) {
                			st = st.substring(0, 1);                			
                		}
                	}
                	value = new Value(st);

            	}
                /*
                 * Field21:
                 * Unit.Kostenstelle
                 */
                else if (i == 21) {
                	// The trimmed cost center is cut to its first four characters; for example,
                	// "123456" becomes "1234". Values of four characters or fewer are kept as
                	// read, without trimming.
                	value = offer.getLinked("Project.Unit.CostCenter", false);
                	if (!value.isNull()) {
                		String temp = value.stringValue().trim();
						if (temp.length() > 4) {
							value = new Value(temp.substring(0, 4));
						}
                	}
                }
                /*
                 * Field22
                 * Project->InnovationField
                 */
                else if (i == 22) {
                	// A present innovation field value is replaced by its display caption. A
                	// null-valued Value is passed on unchanged.
                	value = offer.getLinked("Project.InnovationField",false);
                	if (!value.isNull()) {
                		//use actual caption
                		value = new Value(application.getCaption("Value.InnovationField",value.stringValue()));
                	}
                }
                /*
                 *  Field 23
                 *  Project->Probability
                 */
                else if(i==23) {    
                	// Read from the project loaded above rather than by a link path, as the
                	// project's localized text.
                	value = new Value(project.getLocalizedValue("Probability"));
                }
                /*
                 * Field24
                 * Offer->Amount
                 */
                else if (i == 24) {
                	value=offer.getValue("Amount");
                }
                /*
                 * Field25
                 * ProjectType
                 */
                else if(i==25) {
                	Value ptype = offer.getLinked("Project.ProjectType", false);
                	// The project type is exported as its display caption, not as the stored
                	// value.
                	value = new Value(application.getCaption("Value.ProjectType", ptype.stringValue()));
                }
                /*
                 * Field26
                 * LinkOfferHeader
                 * TODO Bei internen Test Links anpassen !!
                 */
                else if (i == 26) {
                	// Built from a fixed address prefix followed by the offer's Offer value.
                	value = new Value("http://app-server.example/app/start#!/^.|Default|OfferHeader|1|"+offer.stringValue("Offer"));
                }
                /*
                 * Field27
                 * LinkProject
                 */
                else if (i == 27) {
                	// Same fixed prefix scheme, using the Project value of the loaded project.
                	value = new Value("http://app-server.example/app/start#!/^.|Default|Project|1|"+project.stringValue("Project"));
                }
                /*
                 * Field28
                 * Offer->Project->EndCustomer->CoNo;
                 */
                else if (i == 28) {
                	// Falls back to the direct customer's CoNo when the end customer has none.
                	value = offer.getLinked("Project.EndCustomer.CoNo", false);                	
                	if (value == null || value.isNull()) {
                		value = offer.getLinked("Project.Customer.CoNo",false);
                	}
                }
                /*
                 * Field29
                 * Offer->Project->EndContact->KPSerNo;
                 */
                else if (i == 29) {
                	value = offer.getLinked("Project.EndContact.KPSerNo", false);
                }
                /*
                 * Field30
                 * "Projectile"
                 */
                else if (i == 30) {
                	value = new Value("Projectile");
                }
                /*
                 * Field31 -> Top Level Project Number
                 */
                else if (i == 31) {
                	// Number of the project linked as TopProject from the offer's project.
                	value = offer.getLinked("Project.TopProject.Number", false);
                }
                // The target field name is built from the index; for example, i = 7 writes Field7.
                line.setValue("Field" + i, value);
            }
        }
    }

    /**
     * Follows the same scheme as fillDocumentOffer, with 27 fields taken from the confirmation,
     * its project and the original offer. Nothing is written when the Project link cannot be
     * followed.
     */
    public static void fillDocumentConfirmation(Document line, Document confirmation, Application application) {
        int numberFields = 27;

        Document project = null;
        try {
            project = confirmation.followLink("Project", false);
        } catch (Exception e) {
            application.log(e);
        }

        if (project != null) {
            for (int i = 1; i <= numberFields; i++) {
                Value value = null;

                /*
                 * Field1
                 * Fester Wert: (String) 1
                 */
                if (i == 1) {
                    value = new Value("1");
                }
                /*
                 * Field2
                 * ConfirmationHeader->Project->Customer->CoNo
                 */
                else if (i == 2) {
                    value = confirmation.getLinked("Project.Customer.CoNo", false);
                }
                /*
                 * Field3
                 * Fester Wert: (String) 1
                 */
                else if (i == 3) {
                    value = new Value("1");
                }
                /*
                 * Field4
                 * ConfirmationHeader->Project->Contact->KPSerNo
                 */
                else if (i == 4) {
                    value = confirmation.getLinked("Project.Contact.KPSerNo", false);
                }
                /*
                 * Field5
                 * Fester Wert: (String) Projectile
                 */
                else if (i == 5) {
                    value = new Value("Projectile");
                }
                /*
                 * Field6
                 * ConfirmationHeader->OriginalOffer->Description
                 */
                else if (i == 6) {
                    // Reads the description of the offer that the confirmation links as
                    // OriginalOffer, using the getLinked overload without a flag.
                    value = confirmation.getLinked("OriginalOffer.Description");
                }
                /*
                 * Field7
                 * Festen Wert: Projectile
                 */
                else if (i == 7) {
                    value = new Value("Projectile");
                }
                /*
                 * Field8:
                 * ConfirmationHeader->Description
                 */
                else if (i == 8) {
                    value = confirmation.getValue("Description");
                }
                /*
                 * Field9
                 * Date in YYYYMMDD format, source is ConfirmationHeader->ConfirmationDate
                 */
                else if (i == 9) {
                    DateTime date = confirmation.dateValue("ConfirmationDate");
                    // A null ConfirmationDate gives an empty string here, because formatDate
                    // returns an empty string for null.
                    value = new Value(CRMExportUtils.formatDate(date));
                }
                /*
                 * Field10:
                 * ConfirmationHeader
                 * EUR
                 */
                else if (i == 10) {
                    value = new Value("EUR");
                }
                /*
                 * Field11
                 * Confirmation->Description
                 */
                else if (i == 11) {
                    value = confirmation.getValue("Description");
                }

                /*
                 * Field12
                 * Confirmation->OrderNumber
                 */
                else if (i == 12) {
                    value = confirmation.getValue("OrderNumber");
                }
                /*
                 * Field 13
                 * Confirmation->ConfirmationTitle
                 */
                else if (i == 13) {
                	value = confirmation.getValue("ConfirmationTitle");
                }
                /*
                 * Field 14
                 * Confirmation->ConfirmationText -> wenn vorhanden, sonst ConfirmationHeader->ConfirmationTitle
                 */
                else if (i == 14) {
                	if (!confirmation.getValue("ConfirmationText").isNull()) {
                		value = confirmation.getValue("ConfirmationText");
                	} else {
                		value = confirmation.getValue("ConfirmationTitle");
                	}
                }
                /*
                 * Field 15
                 * Confirmation->Amount 
                 */
                else if (i == 15) {
                	value = confirmation.getValue("Amount");
                }
                /*
                 * Field 16 
                 * Confirmation->Project->TargetMargin
                 */
                else if (i == 16) {
                	value = confirmation.getLinked("Project.TargetMargin", false);
                }
                /*
                 * Field 17
                 * Confirmation:
                 * Amount * TargetMargin / 100
                 */
                else if (i == 17) {
                	// Computes amount times margin percent. For example, Amount 2000 and
                	// TargetMargin 15 give 2000 * (15 / 100) = 300. Any exception is logged and
                	// leaves the field null.
                	try {
                		double amount = confirmation.doubleValue("Amount");
                		double margin = confirmation.getLinked("Project.TargetMargin",false).doubleValue();
                		value = new Value(amount * (margin/100));
                	} catch (Exception ex) {
                		application.log(ex);
                	}      	
                }
                /*
                 * Field 18
                 * Confirmation:
                 * Auftragswerte, Phase (Project->JobAndBudgetEfforts)
                 */
                else if (i == 18) {
                	// A project whose JobAndBudgetEfforts is zero is recalculated through
                	// ProjectUtils first. Errors from that are logged, and the field is still read
                	// afterwards.
                	try {
                		if(project != null && project.doubleValue("JobAndBudgetEfforts") == 0) {
                			ProjectUtils.recalculate(project);
                		}
                	}
                	catch(Exception ex) {
                		application.log(ex);
                	}
                	
                	// The value is read through the link path from the confirmation.
                	value = confirmation.getLinked("Project.JobAndBudgetEfforts", false);
                }
                /*
                 * Field 19
                 * Confirmation:
                 * PaymentTerms2
                 */
                else if (i == 19) {
                	value = confirmation.getValue("PaymentTerms2");
                }
                /*
                 * Field 20
                 * Confirmation:
                 * DeliveryTerms
                 */
                else if (i == 20) {
                	// Uses the localized text of DeliveryTerms rather than the stored value.
                	value = new Value(confirmation.getLocalizedValue("DeliveryTerms"));
                }
                /*
                 * Field21
                 * LinkConfirmation
                 * TODO Bei internen Test Links anpassen !!
                 */
                else if (i == 21) {
                	value = new Value("http://app-server.example/app/start#!/^.|Default|ConfirmationHeader|1|"+confirmation.stringValue("Confirmation"));
                }
                /*
                 * Field22
                 * LinkProject
                 */
                else if (i == 22) {
                	value = new Value("http://app-server.example/app/start#!/^.|Default|Project|1|"+project.stringValue("Project"));
                }
                /*
                 * Field23
                 * Confirmation->Status
                 */
                else if (i == 23) {
                	// Exports the localized text of the status rather than its stored value.
                	value = new Value (confirmation.getLocalizedValue("ConfirmationStatus"));
                }
                /*
                 * Field 24
                 * Confirmation->Project->EndCustomer->CoNo
                 */
                else if (i == 24) {
                	// Falls back to the direct customer's CoNo when the end customer has none.
                	value = confirmation.getLinked("Project.EndCustomer.CoNo", false);                	
                	if (value == null || value.isNull()) {
                		value = confirmation.getLinked("Project.Customer.CoNo",false);
                	}
                }
                /*
                 * Field 25
                 * "Projectile"
                 */
                else if (i == 25) {
                	value = new Value("Projectile");
                }
                /* Field 26
                 * confirmation -> project -> top level project Number
                 */
                else if (i==26) {
                	value = confirmation.getLinked("Project.TopProject.Number", false);
                }
                /*
                 * Field 27
                 * Date in YYYYMMDD format, source is ConfirmationHeader->ConfirmationInput
                 */
                else if (i == 27) {
                	// Formatted only when ConfirmationInput is set. Otherwise the field stays
                	// null, unlike Field9, which gets an empty string for a missing date.
                	if (!confirmation.getValue("ConfirmationInput").isNull()) {
                    	DateTime date = confirmation.dateValue("ConfirmationInput");
                    	value = new Value(CRMExportUtils.formatDate(date));
                	}
                }

                // Written even when value is null, so every FieldN from 1 to 27 is set on each
                // call that found a project.
                line.setValue("Field" + i, value);
            }
        }
    }

    /**
     * Calendar.MONTH is zero-based, so month + 1 maps index 0 to 1 and 11 to 12. Year, month and
     * day are written with 4, 2 and 2 digits and joined without separators. A null date returns an
     * empty string.
     */
    public static String formatDate(DateTime date) {
        String result = "";
        if (date != null) {
            int day = date.get(Calendar.DAY_OF_MONTH);
            int month = date.get(Calendar.MONTH);
            int year = date.get(Calendar.YEAR);
            result = StringUtils.writeDigits(year, 4) + StringUtils.writeDigits((month + 1), 2) + StringUtils.writeDigits(day, 2);
        }
        return result;
    }
}
