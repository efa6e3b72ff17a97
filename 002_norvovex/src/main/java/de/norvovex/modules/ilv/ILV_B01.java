/*
 * Builds, reads and writes fixed-width B01 effort records. exportILV_Data_B01 turns an invoice's
 * lines into records holding man-day quantities, merges records that share a getGroupKey key, and
 * hands the sorted map to writeILV_Data_B01. That writer first folds every parseable line of the
 * existing B01 file into the same map, adding quantities where keys match. It then rewrites the
 * whole B01 file with toString and a companion B02 file with toString02, one line per map entry in
 * key order. parseLine reverses toString, and the index and text that only the B02 line carries
 * are taken from the ILV module configuration.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * ILV tagged record type B01 representing effort values for all employees
 * that has been used for a certain time span.
 */
public class ILV_B01 {

    // length of the various fields
    public static final int LENGTH_YEAR = 4;
    public static final int LENGTH_MONTH = 2;
    public static final int LENGTH_DAY = 2;
    public static final int LENGTH_PROCESSING = 1;
    public static final int LENGTH_OEN = 7;
    public static final int LENGTH_LOGIN = 7;
    public static final int LENGTH_COST_CENTER = 5;
    public static final int LENGTH_EFFORT_KEY = 4;
    public static final int LENGTH_FORWARD = 4;
    public static final int LENGTH_AMOUNT = 15;
    /**
     * LENGTH_INDEX is used only for the B02 line. The B01 line is the other widths in parseLine's
     * order: 8 for each date, then 1, 7, 5, 7, 4, 7, 5, 4 and 15, plus one sign character, which
     * sums to LENGTH_TOTAL's 72.
     */
    public static final int LENGTH_INDEX = 5;

    // total record length including the trailing sign character
    public static final int LENGTH_TOTAL = 72;

    // key length used for grouping
    public static int GROUP_KEY_MAX = 6;

    /**
     * Months are stored one-based, as in the file; the date setters and getters convert to and
     * from the zero-based Calendar month.
     */
    private int ultYear;
    private int ultMonth;
    private int ultDay;
	
    private int refYear;
    private int refMonth;
    private int refDay;
	
    /**
     * The export writes "0", "1" or "9" here; a parsed record keeps whatever single character the
     * line held.
     */
    private String processingTag;
	
    private String oeNumber;
    private String costCenter;
    private String loginEmployee;
    private String effortKey;
    private String oeNumberCustomer;
    private String costCenterCustomer;
    private String forwardAddressCustomer;
    /**
     * Index and text are written only by toString02 and never appear in the B01 line.
     */
    private String index;
    private String text;

    /**
     * Quantity is in man-days and may be negative. Its sign goes into the separate sign field, not
     * into the amount digits.
     */
    private double quantity;
    /**
     * The sign is recomputed in the constructor and again in toString, so it follows quantity
     * after setQuantity or addQuantity.
     */
    private String sign = "+";

	
    /**
     * Constructor.
     */
    public ILV_B01( DateTime ultDate, DateTime refDate,
						String processingTag,
						String oeNumber,
						String costCenter,
						String loginEmployee,
						String effortKey,
						String oeNumberCustomer,
						String costCenterCustomer,
						String forwardAddressCustomer,
						double quantity,
                        String index,
                        String text) {
		
        // The setters split each date into year, one-based month and day, and replace a null date
        // with a fresh DateTime.
        setUltDate( ultDate);
        setRefDate( refDate);
		
        this.processingTag = processingTag;
		
        this.oeNumber = oeNumber;
        this.costCenter = costCenter;
        this.loginEmployee = loginEmployee;
        this.effortKey = effortKey;
        this.oeNumberCustomer = oeNumberCustomer;
        this.costCenterCustomer = costCenterCustomer;
        this.forwardAddressCustomer = forwardAddressCustomer;
        this.quantity = quantity;
        // A quantity of zero counts as positive.
        if(quantity >= 0) {
            this.sign = "+";
        } else {
            this.sign = "-";
        }
        this.index = index;
        this.text = text;
    }

    /**
     * Parsing method producing an {@link ILV_B01} record
     * B01 record looks like this:
     *
     *    Ult Date    Ref Date                              Forwarding
     *  -----------   -----------   Processing  Oe-number  CostCenter    Login  Effort Key  Oe-Number  CostCenter   Address
     *                                Flag                    V         Number                  V       Customer   V2.0
     * 2 0 0 4 0 2 1 7 2 0 0 4 0 2 1  8 0 0 0 1 8 2 0 0 4 1 0 0 0 0 0 2 0 8 1 0 0 0 0 0 0 0 0 1 0 2 0 6 0 0 0 0 0 0 0 3 0 - 
	 * @param application the application used for logging
	 * @param line the record line to parse
         * @return ILV_B01 or null if the line is corrupted
	 */
    public static ILV_B01 parseLine( Application application, String line) {
		
        // Two specific leading prefixes are swapped for longer fixed ones before the length check.
        // A 12-character prefix becomes 14 characters and a 7-character one becomes 8, so such
        // lines are widened before they are measured.
        line = line.trim();
        if( line.startsWith( "200993020099")) {
            line = "20090930200909" + line.substring( 12);
        }
        if( line.startsWith( "2009930")) {
            line = "20090930" + line.substring( 7);
        }
		
        int length = line.length();
        // Only lines of exactly 72 characters after trimming are parsed. Any other length is
        // logged and yields null, and the caller then skips the line.
        if( length != ILV_B01.LENGTH_TOTAL) {
            application.log( "ILV B01 record corrupted: " + line + " \n\n");
            return null;
        }
		
		
        try {
            // Index is the running offset into the line. Each field is cut at the offset and the
            // offset then advances by that field's width, so the order of the blocks below must
            // match the order in toString.
            int index = 0;
            String temp = line.substring( index, index + ILV_B01.LENGTH_YEAR);
            int ultYear = new Value( temp).intValue();
            index += ILV_B01.LENGTH_YEAR;
						
            temp = line.substring( index, index + ILV_B01.LENGTH_MONTH);
            int ultMonth = new Value( temp).intValue();
            index += ILV_B01.LENGTH_MONTH;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_DAY);
            int ultDay = new Value( temp).intValue();
            index += ILV_B01.LENGTH_DAY;
			
            // month needs to be in Java format
            DateTime ultDate = new DateTime( ultYear, ultMonth - 1, ultDay);
			
            temp = line.substring( index, index + ILV_B01.LENGTH_YEAR);
            int refYear = new Value( temp).intValue();
            index += ILV_B01.LENGTH_YEAR;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_MONTH);
            int refMonth = new Value( temp).intValue();
            index += ILV_B01.LENGTH_MONTH;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_DAY);
            int refDay = new Value( temp).intValue();
            index += ILV_B01.LENGTH_DAY;
			
            // month needs to be in Java format
            DateTime refDate = new DateTime( refYear, refMonth - 1, refDay);
			
            temp = line.substring( index, index + ILV_B01.LENGTH_PROCESSING);
            String processingTag = temp;
            index += ILV_B01.LENGTH_PROCESSING;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_OEN);
            String oeNumber = temp;
            index += ILV_B01.LENGTH_OEN;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_COST_CENTER);
            String costCenter = temp;
            index += ILV_B01.LENGTH_COST_CENTER;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_LOGIN);
            String loginEmployee = temp;
            index += ILV_B01.LENGTH_LOGIN;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_EFFORT_KEY);
            String effortKey = temp;
            index += ILV_B01.LENGTH_EFFORT_KEY;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_OEN);
            String oeNumberCustomer = temp;
            index += ILV_B01.LENGTH_OEN;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_COST_CENTER);
            String costCenterCustomer = temp;
            index += ILV_B01.LENGTH_COST_CENTER;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_FORWARD);
            String forwardAddressCustomer = temp;
            index += ILV_B01.LENGTH_FORWARD;
			
            temp = line.substring( index, index + ILV_B01.LENGTH_AMOUNT);
            String quantity = temp;
            index += ILV_B01.LENGTH_AMOUNT;
            // The amount is stored in thousandths of a man-day. A 15-digit field holding 1500
            // becomes 1.5 here.
            double mandays = new Value( quantity).doubleValue();
            mandays = mandays / 1000.;
            
            // The last character, at offset 71, is the sign. Only "-" negates; any other character
            // leaves the value positive.
            temp = line.substring( index, index + 1);
            String sign = temp;
            if(sign.equals("-")) {
                mandays = mandays * (-1);
            }

            String indexS = "";
            String text = "";
            // Index and text are not part of the line, so the current module configuration
            // supplies them. Both stay empty when the configuration document is null.
            ILVModule module =
                    (ILVModule)Server.getServer().getModule( ILVModule.MODULE_NAME);
            Document config =
                ((DocumentBasedILVConfig)module.getConfig()).getDocument();
            if( config != null) {
                indexS = config.stringValue("DefaultIndex");
                text = config.stringValue("DefaultText");
            }
			
            // returning the record
            return new ILV_B01( ultDate,
                                    refDate,
                                    processingTag,
                                    oeNumber,
                                    costCenter,
                                    loginEmployee,
                                    effortKey,
                                    oeNumberCustomer,
                                    costCenterCustomer,
                                    forwardAddressCustomer,
                                    mandays,
                                    indexS,
                                    text);

            // in case of some error
        } catch( Exception ex) {
            // Any exception while slicing, converting or looking up the configuration is logged
            // together with the line, and null is returned, just as for a wrong length.
            application.log( ex + " \n\n");
            application.log( "ILV B01 record corrupted: " + line + " \n\n");
            return null;
        }
    }
	
	
    // setting date field ultimo
    public void setUltDate( DateTime ultDate) {
        // A null date falls back to a freshly constructed DateTime.
        if( ultDate == null) {
            ultDate = new DateTime();
        }
        this.ultYear = ultDate.get( Calendar.YEAR);
        // Calendar months are zero-based, so January is stored as 1.
        this.ultMonth = ultDate.get( Calendar.MONTH) + 1;
        this.ultDay = ultDate.get( Calendar.DAY_OF_MONTH);
    }
	
    // getting date field ultimo
    public DateTime getUltDate() {
        // This is the reverse of setUltDate: the stored one-based month is turned back into a
        // zero-based month.
        return new DateTime( this.ultYear, this.ultMonth - 1, this.ultDay);
    }
	
    // setting date field reference
    public void setRefDate( DateTime refDate) {
        if( refDate == null) {
            refDate = new DateTime();
        }
        this.refYear = refDate.get( Calendar.YEAR);
        this.refMonth = refDate.get( Calendar.MONTH) + 1;
        this.refDay = refDate.get( Calendar.DAY_OF_MONTH);
    }
	
    // getting date field reference
    public DateTime getRefDate() {
        return new DateTime( this.refYear, this.refMonth - 1, this.refDay);
    }
	
    // getting processing tag
    public String getProcessingTag() {
        return processingTag;
    }
	
    // setting oEN employee
    public void setOENumberEmployee( String oeNumber) {
        this.oeNumber = oeNumber;
    }
	
    // getting oEN employee
    public String getOENumberEmployee() {
        return oeNumber;
    }
	
    // setting cost center employee
    public void setCostCenter( String costCenter) {
        this.costCenter = costCenter;
    }
	
    // getting cost center employee
    public String getCostCenter() {
        return costCenter;
    }
	
    // setting login employee
    public void setLogin( String loginEmployee) {
        this.loginEmployee = loginEmployee;
    }
	
    // getting login employee
    public String getLogin() {
        return loginEmployee;
    }
	
    // setting effort key
    public void setEffortKey( String effortKey) {
        this.effortKey = effortKey;
    }
	
    // getting effort key
    public String getEffortKey() {
        return effortKey;
    }
	
    // setting oEN customer
    public void setOENumberCustomer( String oeNumberCustomer) {
        this.oeNumberCustomer = oeNumberCustomer;
    }
	
    // getting oEN customer
    public String getOENumberCustomer() {
        return oeNumberCustomer;
    }
	
    // setting cost cente customer
    public void setCostCenterCustomer( String costCenterCustomer) {
        this.costCenterCustomer = costCenterCustomer;
    }
	
    // getting cost cente customer
    public String getCostCenterCustomer() {
        return costCenterCustomer;
    }
	
    // setting forward address customer
    public void setForwardAddress( String forwardAddressCustomer) {
        this.forwardAddressCustomer = forwardAddressCustomer;
    }
	
    // getting forward address customer
    public String getForwardAddress() {
        return forwardAddressCustomer;
    }
	
    // setting quantity
    public void setQuantity( double quantity) {
        // The sign field is not updated here; toString derives it again from quantity.
        this.quantity = quantity;
    }
	
    // add a value to the quantity
    public void addQuantity( double quantity) {
        // The grouping in exportILV_Data_B01 and writeILV_Data_B01 uses this to merge quantities
        // of records with the same key.
        this.quantity = this.quantity + quantity;
    }
	
    // getting quantity
    public double getQuantity() {
        return quantity;
    }
	
	
    /**
	 * Exports all ILV data for the given invoice
	 *
	 * @param invoice the document with data to be exported to scn tagged files
	 * @param mode 0: initial, 1: completed, 2: storno (processing tag "9");
	 * for all modes other than 0 the values are negated
	 */
    public static void exportILV_Data_B01( Document invoice, byte mode) {

        // if there is no invoice, return
        if( invoice == null) {
            // A null invoice returns at once, without even rewriting the files.
            return;
        }

        Application application = invoice.getApplication();
        SortedMap<SimpleCompoundComparable, ILV_B01> groupingMap =
            new TreeMap<SimpleCompoundComparable, ILV_B01>();

        // initialize necessary variables
        DateTime previousEnd = null;
        DateTime thisEnd = null;
        // The processing tag starts as "0". Mode 2 forces "9", and later a past period turns "0"
        // into "1".
        String processingTag = "0";
        if( mode == 2) {
            processingTag = "9";
        }
        String oeNumber = "";
        String costCenter = "";
        String loginEmployee = "";
        String oeNumberCustomer = "";
        String costCenterCustomer = "";
        String forwardAddressCustomer = "";
        String index = "";
        String text = "";

        // get everything needed for fill in values
        InvoiceHeader invUtil = new InvoiceHeader( invoice);
        Document project = invUtil.getProjectDocument();
        Document customer = invUtil.getCustomer();
        DateTime invoiceDate = invoice.dateValue( "InvoiceDate");
		
        // if any of it is missing, only rewrite the existing data
        if( invoiceDate == null || project == null || customer == null) {
            // With a missing invoice date, project or customer, the empty map is still passed on.
            // The existing B01 file is then re-read, merged by key and rewritten, and the B02 file
            // is rebuilt from it.
            writeILV_Data_B01( application, groupingMap);
            return;
        }
		
        // setting end date into the past - if in actual month, set previous
        previousEnd = new DateTime();
        previousEnd.setMidnight( false);
        previousEnd.set( Calendar.DAY_OF_MONTH, 1);
        previousEnd.add( Calendar.DAY_OF_MONTH, -1);
		
        // The end of the period is DateEnd when that is set. Otherwise it is the last day of the
        // invoice month: an invoice of the 10th of January goes to the 1st of January, then the
        // 1st of February, then the 31st of January.
        if( ! invoice.getValue( "DateEnd").isNull()) {
            thisEnd = invoice.dateValue( "DateEnd");
        } else {
            thisEnd = new DateTime( invoiceDate);
            thisEnd.set( Calendar.DAY_OF_MONTH, 1);
            thisEnd.add( Calendar.MONTH, 1);
            thisEnd.add( Calendar.DAY_OF_MONTH, -1);
        }
		
        // A period that ended before the last day of the previous month is tagged "1", except in
        // storno mode, which keeps "9".
        if( mode != 2 && thisEnd.compare( previousEnd) < 0) {
            processingTag = "1";
        }
		
        // read config for ILV interface
        ILVModule module =
            (ILVModule)Server.getServer().getModule( ILVModule.MODULE_NAME);

        Document config =
            ((DocumentBasedILVConfig)module.getConfig()).getDocument();
		
        // The employee-side OE number, cost center, index and text come from the configuration.
        // Without a configuration they stay empty strings.
        if( config != null) {
            oeNumber = config.stringValue("OENumber");
            costCenter = config.stringValue( "CostCenter");
            index = config.stringValue("DefaultIndex");
            text = config.stringValue("DefaultText");
        }
		
        // getting customer part of the given invoice
        // get login of the current user
        Projectile projectile = application.getComponentOfType( Projectile.class);
        Document user = projectile.getUser();
		
        // The login stays empty when there is no current user or the user has no login.
        if( user != null && ! user.getValue( "Login").isNull()) {
            loginEmployee = user.stringValue( "Login");
        }
		
        // Each customer field is taken from the project only when the project has the value and it
        // is not null; otherwise it stays empty.
        if( project.hasValue( "OrganisationsUnit") && 
                ! project.getValue( "OrganisationsUnit").isNull()) {
            oeNumberCustomer = project.stringValue( "OrganisationsUnit");
        }
		
        if( project.hasValue( "CostCenterCustomer") && 
                ! project.getValue( "CostCenterCustomer").isNull()) {
            costCenterCustomer = project.stringValue( "CostCenterCustomer");
        }
		
        if( project.hasValue( "ForwardingAddress") && 
                ! project.getValue( "ForwardingAddress").isNull()) {
            forwardAddressCustomer = project.stringValue( "ForwardingAddress");
        }
		
        // initialize actual time
        DateTime today = application.getLocalTime().now();
        // Today's time is passed to ILVUtils.getManDays for every line.
        today.setMidnight( false);
		
        // handling all work duration data for invoice
        CollectionDocument invoiceLines = invUtil.getLines();
        for( int l = 0; l < invoiceLines.getDocumentCount(); l++) {
            Document invoiceLine = invoiceLines.getDocument( l);
            // Lines for which getManDays returns null produce no record.
            Double manDays = ILVUtils.getManDays( invoiceLine, today, project);

            if( manDays != null) {
                // if there is a manDays entry, create a .scn file line

                // for all modes other than initial negate the values
                if( mode != 0) {
                    // Modes 1 and 2 write negated man-days, so 2.5 becomes -2.5. The negated value
                    // is also what gets added when the record is merged below.
                    manDays = new Double( -1.0 * manDays.doubleValue());
                }

                String effortKey = ILVUtils.getEffortKey( invoiceLine);

                // create ILV B01 record object for this entry
                ILV_B01 record = new ILV_B01( previousEnd, thisEnd, processingTag,
                                            oeNumber,
                                            costCenter,
                                            loginEmployee,
                                            effortKey,
                                            oeNumberCustomer,
                                            costCenterCustomer,
                                            forwardAddressCustomer,
                                            manDays.doubleValue(),
                                            index,
                                            text);

                // The grouping key leaves out the ult date and both OE numbers. When keys collide,
                // the first record's values for those fields are kept and only its quantity grows.
                SimpleCompoundComparable sck = getGroupKey( record);
                if( ! groupingMap.containsKey( sck)) {
                    groupingMap.put( sck, record);
                } else {
                    // same effort key already there -> add manDays value
                    ILV_B01 temp = groupingMap.get( sck);
                    temp.addQuantity( manDays.doubleValue());
                }
            }
        }
		
        // now write to .scn file
        writeILV_Data_B01( application, groupingMap);
    }	
	
    // routine for writing the ILV B01 data to .scn file
    public static void writeILV_Data_B01( Application application,
                                            SortedMap<SimpleCompoundComparable, ILV_B01> records) {
		
        // build path to scn file from fullname and path name constants
        String pathName = Fullname.fullname(".") + File.separator +
                                ILVUtils.PATH_NAME;
		
        // create path if not there
        new File( pathName).mkdirs();
		
        // trying to read existing scn file
        String fileName = pathName + File.separator + ILVUtils.FILE_NAME_B01;
		
        try {
            File file = new File( fileName);
            // Every line of the existing file is parsed and merged into the caller's map, so the
            // rewrite below keeps old data. Lines that parseLine rejects are not carried into the
            // rewritten file. Old records get the index and text of the current configuration.
            if( file.exists()) {
                FileReader fileReader = new FileReader( fileName);
                if( fileReader != null) {
                    BufferedReader in = new BufferedReader(fileReader);
                    if(in != null) {
                        String line = "";
		
                        // now read data from the existing file
                        while ((line = in.readLine()) != null) {
                            ILV_B01 record = ILV_B01.parseLine( application, line.trim());
                            if( record != null) {
                                SimpleCompoundComparable sck = getGroupKey( record);
                                if( ! records.containsKey( sck)) {
                                    records.put( sck, record);
                                } else {
                                    // same effort key already there -> add manDays value
                                    ILV_B01 temp = records.get( sck);
                                    temp.addQuantity( record.getQuantity());
                                }
                            }
                        }
                    }
                }
                fileReader.close();
            } else {
                // A missing file is created empty, so the reading step finds nothing to merge.
                file.createNewFile();
            }
        } catch( FileNotFoundException ex) {
        } catch( IOException ex) {
            // After a read error the write below still runs, using only the records gathered up to
            // that point.
            application.log( ex);
        }
		
        // now open the scn file - including old data
        try {
            // FileOutputStream without the append flag truncates the file. The merged map is then
            // written whole, one toString line per entry in the map's key order, each ending in
            // "\n" and in the platform default charset.
            Writer out = new OutputStreamWriter( new FileOutputStream(fileName));
            // write all the data
            Iterator<SimpleCompoundComparable> iterator = records.keySet().iterator();
            while( iterator.hasNext()) {
                ILV_B01 record = records.get( iterator.next());
                out.write( record.toString() + "\n");
            }
            out.close();
		
        } catch( IOException ex) {
            application.handleException( ex);
        } 
		
		
        // make sure the scn02 file exists
        fileName = pathName + File.separator + ILVUtils.FILE_NAME_B02;
		
        try {
            File file = new File( fileName);
            if( ! file.exists()) {
                file.createNewFile();
            }
        } catch( FileNotFoundException ex) {
        } catch( IOException ex) {
            application.log( ex);
        }
		
        // now open the scn02 file
        try {
            // The B02 file is likewise truncated and rebuilt from the same map in the same order,
            // so its lines correspond one to one with the B01 lines. This happens even when
            // writing the B01 file failed.
            Writer out = new OutputStreamWriter( new FileOutputStream(fileName));
            // write all the data
            Iterator<SimpleCompoundComparable> iterator = records.keySet().iterator();
            while( iterator.hasNext()) {
                ILV_B01 record = records.get( iterator.next());
                out.write( record.toString02() + "\n");
            }
            out.close();
		
        } catch( IOException ex) {
            application.handleException( ex);
        } 
    }
	

    // get group key out of B01 record
    public static SimpleCompoundComparable getGroupKey( ILV_B01 record) {
        // GROUP_KEY_MAX must be at least 6, because six slots are filled. Each text part is
        // trimmed and then formatted to its field width, so a value sliced from a padded file line
        // and the same value built fresh go through the same normalizing.
        String[] keys = new String[GROUP_KEY_MAX];
        // Only the reference date goes into the key. Records that differ only in their ult date
        // therefore merge.
        keys[0] = record.getRefDate().getDateString().trim();
        keys[1] = record.getProcessingTag().trim();
        keys[2] = ILVUtils.formatString( record.getEffortKey().trim(), ILV_B01.LENGTH_EFFORT_KEY);
        keys[3] = ILVUtils.formatString( record.getLogin().trim(), ILV_B01.LENGTH_LOGIN);
        keys[4] = ILVUtils.formatString( record.getCostCenterCustomer().trim(), ILV_B01.LENGTH_COST_CENTER);
        keys[5] = ILVUtils.formatString( record.getForwardAddress().trim(), ILV_B01.LENGTH_FORWARD);

        return new SimpleCompoundComparable( keys[0], keys[1],keys[2],
                                                keys[3], keys[4],keys[5]);
    }


    // creating output string for file
    @Override
    public String toString() {

        String result = "";

        String fill1 = "";
        // A single-digit month or day gets ILVUtils.FLOAT_FILL in front so that each keeps its
        // two-character slot. Year, month and day are concatenated as numbers.
        if( this.ultMonth <= 9) {fill1 = ILVUtils.FLOAT_FILL;}

        String fill2 = "";
        if( this.ultDay <= 9) {fill2 = ILVUtils.FLOAT_FILL;}

        String fill3 = "";
        if( this.refMonth <= 9) {fill3 = ILVUtils.FLOAT_FILL;}

        String fill4 = "";
        if( this.refDay <= 9) {fill4 = ILVUtils.FLOAT_FILL;}
	
        // write fields in file
        result += "" + this.ultYear + fill1 + this.ultMonth + fill2 + this.ultDay;
        result += "" + this.refYear + fill3 + this.refMonth + fill4 + this.refDay;
        result += "" + this.processingTag;
        result += ILVUtils.formatString( this.oeNumber, ILV_B01.LENGTH_OEN);
        result += ILVUtils.formatString( this.costCenter, ILV_B01.LENGTH_COST_CENTER);
        result += ILVUtils.formatString( this.loginEmployee, ILV_B01.LENGTH_LOGIN);
        result += ILVUtils.formatString( this.effortKey, ILV_B01.LENGTH_EFFORT_KEY);
        result += ILVUtils.formatString( this.oeNumberCustomer, ILV_B01.LENGTH_OEN);
        result += ILVUtils.formatString( this.costCenterCustomer, ILV_B01.LENGTH_COST_CENTER);
        result += ILVUtils.formatString( this.forwardAddressCustomer, ILV_B01.LENGTH_FORWARD);

        // The sign is derived again here because addQuantity and setQuantity change quantity
        // without touching it.
        if( this.quantity < 0) {
            this.sign = "-";
        } else {
            this.sign = "+";
        }

        // The amount is formatted by ILVUtils.formatAmount and followed by the one-character sign.
        // parseLine reads those 15 characters back and divides them by 1000.
        result += ILVUtils.formatAmount( this.quantity) + "" + this.sign;

        return result;
    }

    // creating output string for file
    public String toString02() {

        // The B02 layout shares the B01 layout's dates, tag, employee fields and customer fields.
        // It leaves out the effort key, the amount and the sign, and adds the index and text
        // instead.
        String result = "";

        String fill1 = "";
        if( this.ultMonth <= 9) {fill1 = ILVUtils.FLOAT_FILL;}

        String fill2 = "";
        if( this.ultDay <= 9) {fill2 = ILVUtils.FLOAT_FILL;}

        String fill3 = "";
        if( this.refMonth <= 9) {fill3 = ILVUtils.FLOAT_FILL;}

        String fill4 = "";
        if( this.refDay <= 9) {fill4 = ILVUtils.FLOAT_FILL;}

        // write fields in file
        result += "" + this.ultYear + fill1 + this.ultMonth + fill2 + this.ultDay;
        result += "" + this.refYear + fill3 + this.refMonth + fill4 + this.refDay;
        result += "" + this.processingTag;
        result += ILVUtils.formatString( this.oeNumber, ILV_B01.LENGTH_OEN);
        result += ILVUtils.formatString( this.costCenter, ILV_B01.LENGTH_COST_CENTER);
        result += ILVUtils.formatString( this.loginEmployee, ILV_B01.LENGTH_LOGIN);
        result += ILVUtils.formatString( this.oeNumberCustomer, ILV_B01.LENGTH_OEN);
        result += ILVUtils.formatString( this.costCenterCustomer, ILV_B01.LENGTH_COST_CENTER);
        result += ILVUtils.formatString( this.forwardAddressCustomer, ILV_B01.LENGTH_FORWARD);
        // The index is padded to LENGTH_INDEX. The trimmed text follows with no fixed width, so
        // B02 lines can differ in length.
        result += ILVUtils.formatString( this.index, ILV_B01.LENGTH_INDEX);
        result += this.text.trim();

        return result;
    }

}
