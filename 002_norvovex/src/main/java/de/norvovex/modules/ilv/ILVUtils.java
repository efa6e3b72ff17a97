/*
 * Helpers for the ILV export. exportILVData checks that the module is enabled and the invoice is
 * flagged ILVRelevant, clears and saves that flag in counter-booking mode, and then passes the
 * invoice to the B01 writer and the appendix writer. getEffortKey and getManDays read an invoice
 * line's source and price headers, walking up through job, project and employee links to find a
 * price header. Formatting helpers produce fixed-width fields, and getExportFiles lists the output
 * directory. The public statics are not final and are read by every method, so changing one
 * changes all exports.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.List;

/**
 * utility methods for ILV-Export
 */

public class ILVUtils { 
	
	
	/**
	 * Acts as the "not found" marker: getEffortKey returns it when no price header supplies a key,
	 * and setEffortKey never stores it.
	 */
	public static String DEFAULT_EFFORT_KEY   = "????";
    public static String STRING_FILL          = " ";
    public static String FLOAT_FILL           = "0";
    
    /**
     * Resolved against the current working directory in getExportFiles.
     */
    public static String PATH_NAME            = "data"+File.separator+"ilv" ; // relative to base directory
    
    public static String FILE_NAME_B01        = "B01.txt";
    public static String FILE_NAME_B02        = "B02.txt";
    public static String FILE_NAME_APPENDIX   = "Anlage.csv";
    
    public static final String BILLED           = "0";
    public static final String BILLED_BACKDATED = "1";
    public static final String CANCELLED        = "9";
    public static final String PLUS             = "+";
    public static final String MINUS            = "-";
    
    /**
     * Divisor from hours to man days; for example, 12 hours gives 1.5 man days.
     */
    public static double HOURS_PER_DAY = 8.0;

    // export modes for exportILVData
    public static final byte MODE_BILL                    = 0;		// invoice
    public static final byte MODE_COUNTER                 = 1;    	// counter booking
    public static final byte MODE_CANCEL                  = 2;    	// cancelled invoice
    
    /**
     * Number of decimals used by getManDays and formatAmount.
     */
    public static int ROUNDING_PRECISION = 3;
    
    /*
     * Exports the bookings of an ILV relevant invoice.
     * In counter booking mode the invoice is marked as no longer ILV relevant first.
     */
    public static void exportILVData(Document invoice, byte mode){
    	// parameter checking etc.
    	if (invoice == null)
    		return;
    	// The checks run in order: null invoice, module enabled, field present, flag true. Any
    	// failure returns without exporting.
    	Application application = invoice.getApplication();
    	
    	// only continue if appropriate module enabled
        if (!application.hasModule(ILVModule.MODULE_NAME))
    		return;
    	
        // only continue if ILVRelevants set
    	if (!invoice.hasValue("ILVRelevant"))
    		return;
    	
    	if (!invoice.booleanValue("ILVRelevant"))
    		return;
    	
        // set ILVRelevant to false
    	if (mode == MODE_COUNTER) {    		
    		// The flag is cleared and the invoice saved with notifications off. A datastore error
    		// is only logged, and the export continues with the flag false in memory. An
    		// application error puts the flag back to true and skips the export.
    		invoice.setValue("ILVRelevant", false);
    		// save
    		try {
    			invoice.setNotifyOn(false);
    			invoice.save(true, false);
    			invoice.setNotifyOn(true);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
				invoice.setValue("ILVRelevant", true);
				return;
			}
    	}
    	
        
        // The B01 writer runs first, then the appendix writer, and both receive the same mode.
        ILV_B01.exportILV_Data_B01(invoice, mode);
        ILV_Appendix.exportILV_Data_Appendix(invoice, mode);
    }
    
    
    /**
     * store the ILV-Effort-Key in the imvoice-line
     * @param invoiceLine Document of Type InvoiceLine
     */
    public static void setEffortKey(Document invoiceLine){

    	// The key is written only when the line has an EffortKey field and the lookup found
    	// something other than the default.
    	if (invoiceLine.hasValue("EffortKey")){
    		String effortKey = getEffortKey(invoiceLine);
    		if (!effortKey.equals(DEFAULT_EFFORT_KEY)){
    			invoiceLine.setValue("EffortKey", effortKey);
    		}
    	}    
    }
 
    public static String getEffortKey(Document invoiceLine){

    	String effortKey = DEFAULT_EFFORT_KEY;
    	Document priceHeader = null;

    	if (invoiceLine == null)
    		return effortKey;
    	
    	// effortKey already set?
    	if (invoiceLine.hasValue("EffortKey") && !invoiceLine.getValue("EffortKey").isNull()){
    		effortKey = invoiceLine.stringValue("EffortKey");
    	}
    	
    	if (effortKey.trim().equals(DEFAULT_EFFORT_KEY)){
    		// get Source
        	Document source = null;
        	// A failed link leaves source null, which keeps the default key. Datastore errors are
        	// logged and access errors are ignored.
        	if (!(invoiceLine.getValue("Source").isNull())){
        		Application application = invoiceLine.getApplication();
        		try {
					source = invoiceLine.followLink("Source", false);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
                                    // nothing to do here
				}
        	}
        	    		
        	if (source != null){
        		Application application = invoiceLine.getApplication();
        		// For a Job the price header is searched in this order: the Job's own
        		// JobPriceExternal, then its Project's, then its Employee's. For a Project only
        		// its own JobPriceExternal is checked, without climbing to parents.
        		if (source.getType().equals("Job")){
        			// check if priceHeader set
            		if ((source.hasValue("JobPriceExternal") && !source.getValue("JobPriceExternal").isNull())){
            			try {
							priceHeader = source.followLink("JobPriceExternal", false);
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (AccessException ex){
                                                    // nothing to do here
                                                }            			
            		}
        			// Job witout Effort-Key:
        			// use Parents (Project) Effort--Key:
            		if (priceHeader == null){
            			Document jobProject;
    					try {
    						jobProject = source.followLink("Project", false);
                			// check if priceHeader set
                    		if (jobProject != null && (jobProject.hasValue("JobPriceExternal") && !jobProject.getValue("JobPriceExternal").isNull())){
                    			try {
    								priceHeader = jobProject.followLink("JobPriceExternal", false);
    							} catch (DatastoreException ex) {
    								application.log(ex);
    							} catch (AccessException ex){
                                                            // nothing to do here
                                                        }    
                    		}
    					} catch (DatastoreException ex) {
    						application.log(ex);
    					} catch (AccessException ex) {
                                            // nothing to do here
                                        }
            		}
            		// Job still witout Effort-Key due to no "JobPriceExternal" set at Source-Project-level
            		// use Employee-Price-List (Default "JobPriceExternal") Effort-Key: 
            		if (priceHeader == null){
        		        Document jobEmployee;
        				try {
        				    jobEmployee = source.followLink("Employee", false);
        				    
                			// check if priceHeader set
                    		if (jobEmployee != null && (jobEmployee.hasValue("JobPriceExternal") && !jobEmployee.getValue("JobPriceExternal").isNull())){
                    			try {
                    				priceHeader = jobEmployee.followLink("JobPriceExternal", false);
    							} catch (DatastoreException ex) {
    								application.log(ex);
    							} catch (AccessException ex){
                                                            // nothing to do here
                                                        }    
                    		}
    					} catch (DatastoreException ex) {
        					application.log(ex);
    					} catch (AccessException ex) {
                                            // nothing to do here
                                        }
            		}
        			
        		}
        		else if (source.getType().equals("Project")){
        			// check if priceHeader set
            		if ((source.hasValue("JobPriceExternal") && !source.getValue("JobPriceExternal").isNull())){
            			try {
							priceHeader = source.followLink("JobPriceExternal", false);
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (AccessException ex) {
                                                    // nothing to do here
                                                }            			
            		}
        		}
        	}        	
        	    
    		// The result is the price header's EffortKey when set. For example, a Job without a
    		// price header whose project's header has key X yields X.
    		if (priceHeader != null)
    			if ((priceHeader.hasValue("EffortKey") && !priceHeader.getValue("EffortKey").isNull()))
    				effortKey = priceHeader.stringValue("EffortKey");
    	}
    	    	
    	return effortKey;
        	    
    }
    
    /**
     * Returns null when the line is null, the source link fails, the source is neither Job nor
     * Project, or the amount is zero on the pricing paths.
     */
    public static Double getManDays(Document invoiceLine, DateTime today, Document project){
    	Double manDays = null;
    	
    	if (invoiceLine == null)
    		return manDays;
        
    	Application application = invoiceLine.getApplication();

    	// get Source
    	if (!invoiceLine.getValue("Source").isNull()){
			try {
				Document source = invoiceLine.followLink("Source", false);
				if (source != null){
					if (source.getType().equals("Job")){
						// Job lines convert hours directly; for example, 10 hours gives 1.25.
						double hours = invoiceLine.doubleValue("Hours");
						manDays = new Double (hours / HOURS_PER_DAY);
					}
					else if (source.getType().equals("Project")){
						// The price is the work price of the last pricing, in list order, dated on
						// or before today. If none qualifies, price equals amount and the result
						// is 1 / 8 = 0.125. For example, amount 1600 at price 100 gives 1600 / 100
						// / 8 = 2.0.
						double amount = invoiceLine.doubleValue("AmountExternal");
						double price = amount;
	        			if (amount != 0.0){
	        				Document priceProject = getProjectPriceHeader(source, today);
	        				// When no project in the parent chain has a price header, the result
	        				// is fixed at one man day.
	        				if (priceProject != null){
	        					List<PricingInformation> prices = PricingInformation.getPricings(application, priceProject, priceProject.documentLinkValue("JobPriceExternal"), null);         					
	        					for (int p=0; p<prices.size(); p++){
	        						PricingInformation pi = prices.get(p);
	        						DateTime date = pi.getDate();
	        						if (date.compare(today) <= 0){
	        							price = pi.getWorkPrice();
	        						}					
	        					}
	        					manDays = new Double(amount / price / HOURS_PER_DAY);
	        				}
	        				else
	        					manDays = new Double(1d);
	        			}
	             		
					}
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
                            // nothing to do here
                        }
    	}
    	else{
    		// Without a source, the line's own JobPriceExternal is tried first. Otherwise the
    		// passed project's price header is used, but only when a project is given and the
    		// amount is non-zero.
    		double amount = invoiceLine.doubleValue("AmountExternal");
    		double price = amount;
         	if ((invoiceLine.hasValue("JobPriceExternal") && !invoiceLine.getValue("JobPriceExternal").isNull())){
					List<PricingInformation> prices = PricingInformation.getPricings(application, invoiceLine, invoiceLine.documentLinkValue("JobPriceExternal"), null);         					
					for (int p=0; p<prices.size(); p++){
						PricingInformation pi = prices.get(p);
						DateTime date = pi.getDate();
						if (date.compare(today) <= 0){
							price = pi.getWorkPrice();
						}					
					}
					manDays = new Double(amount / price / HOURS_PER_DAY);
         	}
			else{
				if (project != null){  // not custom invoice line
	     			if (amount != 0.0){
	    					Document priceProject = getProjectPriceHeader(project, today);
	    					if (priceProject != null){
	    						List<PricingInformation> prices = PricingInformation.getPricings(application, priceProject, priceProject.documentLinkValue("JobPriceExternal"), null);         					
	    						for (int p=0; p<prices.size(); p++){
	    							PricingInformation pi = prices.get(p);
	    							DateTime date = pi.getDate();
	    							if (date.compare(today) <= 0){
	    								price = pi.getWorkPrice();
	    							}					
	    						}
	    						manDays = new Double(amount / price / HOURS_PER_DAY);
	    					}
	    					else
	    						manDays = new Double(1d);
	     			}  
				}
			}		
    	}
    	
    	// Rounded to ROUNDING_PRECISION decimals, so 1000 / 120 / 8 = 1.041666… becomes about
    	// 1.042.
    	if (manDays != null)
    		manDays = new Double(Value.round(manDays.doubleValue(),ROUNDING_PRECISION));
    	return manDays;
    	
    }
    

    public static void generateCounterBooking(View view, Document invoice){
    	if (view == null || invoice == null)
    		return;

    	Application application = view.getApplication(); 

    	// A null status counts as NO_INVOICE, so only an invoice explicitly BILLED gets a counter
    	// booking; any other status shows a warning dialog instead.
    	String invoiceStatus = InvoiceStatus.NO_INVOICE.toString();
    	if (!(invoice.getValue("InvoiceStatus").isNull()))
    		invoiceStatus = invoice.stringValue("InvoiceStatus");
    	
    	if (!invoiceStatus.equals(InvoiceStatus.BILLED.toString())){
    		String message = application.getCaption("Warning", "Counter bookings may only be generated for billed invoices");
            view.showDialog(new ViewDialog((byte) 1,
            		message, null));
    	}
    	else
    		exportILVData(invoice, MODE_COUNTER);
    	
    }

    /**
	 * format a String to the given length, cutting or filling it up
	 */
	public static String formatString(String string, int length){
		// Pads on the right with STRING_FILL or cuts to the length; for example, ("AB", 4) gives
		// "AB  " and ("ABCDE", 3) gives "ABC".
		String result = string;
		int l = string.length();
		if (l > length)
			result = string.substring(0, length);
		else {
			while (l<length){
				result = result + STRING_FILL;
				l++;
			}
		}
		return result;
	}
	
	/**
	 * format an Amount as an unsigned 15 digit number with three implied decimals
	 */
	public static String formatAmount(double amount){
		// The sign is dropped, and the amount is rounded to three places and scaled by 1000. For
		// example, -12.3456 becomes 12.346, then 12346, then "000000000012346". Results with more
		// than 15 digits get no padding.
		String result = "";
		if (amount < 0)
			amount = amount * -1;
		
		double rounded = Value.round(amount, ROUNDING_PRECISION);
		long intAmount = Math.round(rounded*1000);
		result = Long.toString(intAmount);
		int fill = 15 - result.length();
		for (int i=0; i< fill; i++){
			result = FLOAT_FILL + result;
		}
		return result;
	}
	
	 /**
	   * Returns all export files
	   * @param application
	   * @param projectile
	   *
	   */
	  public static File[] getExportFiles (Application application,
											   Projectile projectile) {
	
		// Joins the full name of "." with PATH_NAME; the "*" pattern asks dirFiles for every entry
		// in that directory.
		String pathName = Fullname.fullname(".")+File.separator+PATH_NAME;
	
        return FileUtils.dirFiles(pathName+File.separator+"*");
	
	    } // getExportFiles	
	
	    /**
	     * returns the first Project, starting with the current one and going up the parents,
	     * on which a JobPriceExternal is set; a project without parent is not examined
	     */
	    public static Document getProjectPriceHeader(Document project, DateTime today){
	    	Document priceProject = null;
	    	if (project == null)
	    		return priceProject;
	
	    	// For example, project A without a price header, whose parent B has one and has its
	    	// own parent, returns B.
	    	Document parent = project;
			Project parentUtil = new Project(parent);
			while (parentUtil.getParent(false) != null){
				if ((parent.hasValue("JobPriceExternal") && !parent.getValue("JobPriceExternal").isNull())){
					priceProject = parent;
					break;
				}
				else
					parent = parentUtil.getParent(false);
				// The Project helper is rebuilt for the new current document so the next loop
				// check asks for that document's parent.
				parentUtil = new Project(parent);
			}
			
	    	return priceProject;
	    }
    
} // class ILVUtils
