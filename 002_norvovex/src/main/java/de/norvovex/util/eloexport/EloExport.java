/*
 * Turns one platform document, either a project or an invoice header, into an XML metadata record
 * and writes it to a caller's Writer. getContent first calls getValues. For an invoice, getValues
 * follows the link to the project and then to that project's unit and customer; for a project it
 * starts at the document itself. It fills a key-value table and adds a client code. getContent
 * then builds an MDCList holding one MDC and adds Variable entries for both types. Invoices also
 * get a mask, dates, descriptions, Index entries and a Data file name. Last, XStream serializes
 * the tree through a StAX driver, using a namespace map and annotation detection.
 */
package de.norvovex.util.eloexport;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.Writer;
import java.util.Calendar;
import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * Datei/Dokument an ELO übergeben.
 */
public class EloExport {
	
	/**
	 * Document whose values are exported; both getContent and getValues read it.
	 */
	Document documentobj;
	/**
	 * Supplies the client id, the context for the localized short description and the log for read
	 * errors.
	 */
	Application application;
	
	public EloExport(Document document, Application app) {
		this.documentobj=document;
		this.application=app;
	}
	
	/**
	 * Writes the record for the held document into out and returns that same writer; canc marks a
	 * cancelled invoice in the file name. The type string decides the shape: "Project" adds PBEZ,
	 * KUNDNAME and KUNDNR and drops the index list, "InvoiceHeader" gets the full record, and
	 * other types get only the common variables.
	 */
	public Writer getContent(final Writer out, final boolean canc) {
		String docType=documentobj.getType();
		
		// XML-Header erstellen				
		QNameMap qmap = new QNameMap();
		// One namespace and prefix serve every mapped class and the map's defaults.
		QName qname = new QName("http://www.noeske.de/webdms/mdc/", "", "mdc");
		qmap.registerMapping(qname, MDCList.class);	
		qmap.registerMapping(qname, Variable.class);
		qmap.registerMapping(qname, MDC.class);
		qmap.setDefaultPrefix("mdc");
		qmap.setDefaultNamespace("http://www.noeske.de/webdms/mdc/");		
		
		// Index and Data are mapped only for invoices, because only that branch fills the index
		// list and the data element.
		if(docType.equalsIgnoreCase("InvoiceHeader")) {
			qmap.registerMapping(qname, Index.class);
			qmap.registerMapping(qname, Data.class);			
		}
		
		XStream xstream=new XStream();		
		// A key missing from this table comes back as null, and the matching Variable is then
		// written with only its name attribute.
		Hashtable hashVar = this.getValues(docType);				
	
		// XML-Daten bereitstellen
		MDCList mdclist = new MDCList(1.0);		
		MDC mdc = new MDC("DSK-Projektakte");
		
		// PNR
		mdc.variables.add(new Variable("PNR",(String)hashVar.get("PNR")));
		// PBEZ
		if(docType.equalsIgnoreCase("Project")) {			
			mdc.variables.add(new Variable("PBEZ",(String)hashVar.get("PBEZ")));
		}
		// BNR
		mdc.variables.add(new Variable("BNR",(String)hashVar.get("BNR")));
		// MANDANT
		mdc.variables.add(new Variable("MANDANT",(String)hashVar.get("MANDANT")));
		// KUNDNAME, KUNDNR
		if(docType.equalsIgnoreCase("Project")) {
			mdc.variables.add(new Variable("KUNDNAME",(String)hashVar.get("KUNDNAME")));
			mdc.variables.add(new Variable("KUNDNR",(String)hashVar.get("KUNDNR")));
		} 
			
		// Invoice-only part: mask, path template, full-text off, short description, note, date,
		// index entries and file name.
		if(docType.equalsIgnoreCase("InvoiceHeader")) {
			String sDesc1 = ""; 
		    Value sDesc2 = null;
		    Value sDesc3 = null;
		    Value sDesc4 = null;
			String note = "";
			String strDate = "";
			String cancelInv="";
			String docName="";
			
			mdc.setMask("Projektdokumente");
			mdc.setPath("${TemplateService(DSK-Projektakte,AR)}");			
			mdc.setFulltext("no");
			// Each optional field is read only when present and not null; otherwise the empty text
			// or null Value set above is kept.
			if(documentobj.hasValue("Description") && !documentobj.getValue("Description").isNull()) { 
				sDesc1 = documentobj.stringValue("Description"); 
			}
			if(documentobj.hasValue("InvoiceDate") && !documentobj.getValue("InvoiceDate").isNull()) {
				sDesc2 = documentobj.getValue("InvoiceDate");				
			}      			
			if(documentobj.hasValue("DateBegin") && !documentobj.getValue("DateBegin").isNull()) {
			    sDesc3 = documentobj.getValue("DateBegin");				
			}			
			if(documentobj.hasValue("DateEnd") && !documentobj.getValue("DateEnd").isNull()) {
				sDesc4 = documentobj.getValue("DateEnd");				
			}			
			// Placeholders $0 to $3 take the description, invoice date, start and end; a missing
			// date is passed as a null argument.
			LocalizedString sDesc = new LocalizedString("Export", "Invoice $0 from $1, time span $2 - $3", sDesc1, sDesc2, sDesc3, sDesc4);
			mdc.setShortdesc(sDesc.toString(application));
			if(documentobj.hasValue("Note") && !documentobj.getValue("Note").isNull()) {
				note = documentobj.stringValue("Note");				
			}			
			mdc.setDescription(note);
			if(sDesc2!=null) {
				// Builds year, month, day as digits: Calendar months count from zero, so index 2
				// becomes 3 and is padded to "03", a day of 7 becomes "07", and both follow the
				// year.
				String sMonth="";
				String sDay="";
				DateTime date =sDesc2.dateValue().dateOnly();				
				Calendar calendar =date.getCalendar();				
				Integer year= new Integer(calendar.get(Calendar.YEAR));
				Integer month =new Integer(calendar.get(Calendar.MONTH)) + 1;
				if(month.toString().length()<2) {
					sMonth="0"+month.toString();
				} else {
					sMonth=month.toString();
				}
				Integer day= new Integer(calendar.get(Calendar.DAY_OF_MONTH));
				if(day.toString().length()<2) {
					sDay="0"+day.toString();
				} else {
					sDay=day.toString();
				}
				strDate = year.toString() + sMonth + sDay;				
			}
			// Stays empty when the invoice has no date.
			mdc.setDate(strDate);
			mdc.indexlist.add(new Index("PDOCART","Ausgangsrechnung"));			
			// MANR repeats the client code, and the project and customer fields reuse the table
			// from getValues.
			mdc.indexlist.add(new Index("MANR",(String)hashVar.get("MANDANT")));
			//Projekt
			mdc.indexlist.add(new Index("PRJNR",(String)hashVar.get("PNR")));
			mdc.indexlist.add(new Index("PRJNAME",(String)hashVar.get("PBEZ")));
			//Kunde
			mdc.indexlist.add(new Index("KNAME",(String)hashVar.get("KUNDNAME")));
			mdc.indexlist.add(new Index("KNUMMER",(String)hashVar.get("KUNDNR")));	
			mdc.data = new Data();
			// No file content is embedded; only an empty document string and the file name are
			// written.
			mdc.data.setDocument("");	
			if(canc) {
				cancelInv=" ST";
			}			
			// Invoice number, project number, then " ST" when cancelled: "R1", "P7" and canc true
			// give "R1 P7 ST.pdf".
			docName=(String) hashVar.get("InvoiceNr") + " " + (String)hashVar.get("PNR") + cancelInv + ".pdf";			
			mdc.data.setDocumentname(docName);
		}
		
		mdclist.mdc=mdc;
		// This XStream instance, built on the namespace-aware driver, is the one that writes the
		// output.
		StaxDriver driver = new StaxDriver(qmap);
		xstream = new XStream(driver);
		// For projects the index list is left out of the XML entirely.
		if(docType.equalsIgnoreCase("Project")) {
			xstream.omitField(MDC.class, "indexlist");
		}
		// Needed so the aliases, the implicit variable list and Variable's own converter on the
		// model classes take effect.
		xstream.autodetectAnnotations(true);				
		xstream.toXML(mdclist, out);
		return out;
	}
	
	/**
	 * Collects values under PNR, PBEZ, BNR, KUNDNAME, KUNDNR, InvoiceNr and MANDANT; a key is put
	 * only when its source value exists and is not null.
	 */
	private Hashtable getValues(final String docType) {
		Hashtable variables= new Hashtable();
		
		try {
			
			// A project supplies its own number and description; its unit gives the cost center
			// and its customer the name and contact number.
			if(docType.equalsIgnoreCase("Project")) {				
				if (documentobj.hasValue("Number") && !documentobj.getValue("Number").isNull()) {
					variables.put("PNR", documentobj.stringValue("Number"));									
				}
				if (documentobj.hasValue("Description") && !documentobj.getValue("Description").isNull()) {
					variables.put("PBEZ", documentobj.stringValue("Description"));										
				}
				if (documentobj.hasValue("Unit") && !documentobj.getValue("Unit").isNull()) {
					Document unit = documentobj.followLink("Unit");
					if (unit.hasValue("CostCenter") && !unit.getValue("CostCenter").isNull()) {
						variables.put("BNR", unit.stringValue("CostCenter"));									
					}
				}
				if (documentobj.hasValue("Customer") && !documentobj.getValue("Customer").isNull()) {					
					Document cust = documentobj.followLink("Customer");				
					if (cust.hasValue("Customer1") && !cust.getValue("Customer1").isNull()) {
						variables.put("KUNDNAME", cust.stringValue("Customer1"));										
					}
					if (cust.hasValue("ContactNumber") && !cust.getValue("ContactNumber").isNull()) {
						variables.put("KUNDNR", cust.stringValue("ContactNumber"));										
					}
				}
			} else if(docType.equalsIgnoreCase("InvoiceHeader")) {				
				// An invoice reads the same values one link further, through its project; with no
				// project, only InvoiceNr and MANDANT can be set.
				if (documentobj.hasValue("Project") && !documentobj.getValue("Project").isNull()) {
					Document pro = documentobj.followLink("Project");
					if (pro.hasValue("Number") && !pro.getValue("Number").isNull()) {
						variables.put("PNR", pro.stringValue("Number"));									
					}
					if (pro.hasValue("Description") && !pro.getValue("Description").isNull()) {
						variables.put("PBEZ", pro.stringValue("Description"));										
					}
					if (pro.hasValue("Unit") && !pro.getValue("Unit").isNull()) {
						Document unit = pro.followLink("Unit");
						if (unit.hasValue("CostCenter") && !unit.getValue("CostCenter").isNull()) {
							variables.put("BNR", unit.stringValue("CostCenter"));									
						}
					}						
					if (pro.hasValue("Customer") && !pro.getValue("Customer").isNull()) {
						Document cust = pro.followLink("Customer");
						if (cust.hasValue("Customer1") && !cust.getValue("Customer1").isNull()) {
							variables.put("KUNDNAME", cust.stringValue("Customer1"));										
						}
						if (cust.hasValue("ContactNumber") && !cust.getValue("ContactNumber").isNull()) {
							variables.put("KUNDNR", cust.stringValue("ContactNumber"));										
						}
					}
				}					
			}
			// For both types the document's own description becomes InvoiceNr, used in the file
			// name; for a project it equals PBEZ.
			if (documentobj.hasValue("Description") && !documentobj.getValue("Description").isNull()) {
				variables.put("InvoiceNr", documentobj.stringValue("Description"));										
			}		
		
		} catch (AccessException ex) {
			// A read failure is logged and the values gathered so far are kept, so a partial table
			// is returned.
			application.log(ex);			
		} catch (DatastoreException ex) {
			application.log(ex);
		}
		// Runs after the catch, so even a failed read gets a client code: id "0" maps to 112, "10"
		// to 113, and any other id leaves MANDANT unset.
		if(application.getClientId().equalsIgnoreCase("0")) {
			variables.put("MANDANT", "112");
		} else if(application.getClientId().equalsIgnoreCase("10")) {
			variables.put("MANDANT", "113");
		}	
		return variables;
	}

	
}
