package de.norvovex.modules.datev;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import com.cyteto.v20.thirdparty.datev.kne.KneDataFile;
import com.cyteto.v20.thirdparty.datev.kne.KneSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

    /**
     * Shared helpers of the DATEV export: whether DATEV is in use, fill characters, date formats
     * with the DATEV letters (TT day, MM month, JJJJ/JJ year), amounts in cents, the accounts, cost
     * center and texts of a booking, and the export files.
     */
    public class DatevUtils {

        /** Grouping modes of invoice lines (config DatevGrouping). */
        public static final byte GROUPING_NONE = 0;
        public static final byte GROUPING_ACCOUNT = 1;
        public static final byte GROUPING_COST_EMP = 2;
        public static final byte GROUPING_BOTH_EMP = 3;
        public static final byte GROUPING_BOTH_PRO = 4;
        public static final byte GROUPING_POSITION = 5;
        public static final byte GROUPING_POSITION_CS = 6;

        /** Size of one block of an OBE data file; the file is filled up to whole blocks. */
        public static final int BLOCK_GROESSE = 256;

        /** Length of the general ledger accounts; set from the config when a file is written. */
        public static int KONTEN_LAENGE = 4;

        /** Debit (Soll) and credit (Haben) markers of a booking. */
        public static final String MARKER_DEBIT = "S";
        public static final String MARKER_CREBIT = "H";


        /**
         * Whether the DATEV export is in use: a DATEV configuration is registered and its feature
         * is switched on.
         */
        public static boolean useDatev( Projectile projectile ) {
            if ( projectile == null ) {
                return false;
            }
            DatevConfig config = projectile.getDatevConfig();
            return config != null && config.getUseFeature();
        }

        /**
         * Whether the document goes to DATEV: DATEV is in use and the document is not marked to
         * skip the export (DatevExport.SKIP_DATEV_EXPORT_FIELD_NAME).
         */
        public static boolean useDatev( Projectile projectile, Document document ) {
            if ( !useDatev( projectile ) || document == null ) {
                return false;
            }
            // The skip flag counts only when it is present and true. An absent flag exports the
            // document.
            return !( document.hasValue( DatevExport.SKIP_DATEV_EXPORT_FIELD_NAME )
                      && document.booleanValue( DatevExport.SKIP_DATEV_EXPORT_FIELD_NAME ) );
        }

        /** count blanks; "" for a count of 0 or less. */
        public static String returnFills( int count ) {
            return returnFills( " ", count );
        }

        /** The fill text count times; "" for a count of 0 or less. */
        public static String returnFills( String fill, int count ) {
            StringBuilder result = new StringBuilder();
            for ( int i = 0; i < count; i++ ) {
                result.append( fill );
            }
            return result.toString();
        }

        /**
         * The date in the DATEV pattern: TT day, MM month, JJJJ four-digit and JJ two-digit year,
         * other characters as they are; "" for no date. E.g. 5 March 2024 with "TTMMJJ" gives
         * "050324".
         */
        public static String formatDate( DateTime date, String pattern ) {
            if ( date == null || date.isNull() ) {
                return "";
            }
            // MM needs no mapping because SimpleDateFormat also reads it as month. JJJJ goes
            // before JJ, so a four-digit year is never split.
            String javaPattern = pattern.replace( "TT", "dd" ).replace( "JJJJ", "yyyy" ).replace( "JJ", "yy" );
            // SimpleDateFormat is not thread-safe, so each call gets a new instance in the default
            // time zone.
            return new SimpleDateFormat( javaPattern ).format( date.getTime() );
        }

        /**
         * The text with umlauts and sharp s written out (ä gives ae) and without the characters
         * that delimit DATEV fields (quotes and semicolons); with onlyLettersAndDigits, every
         * other character but letters, digits and blanks is dropped too. null gives "".
         */
        public static String cleanString( String text, boolean onlyLettersAndDigits ) {
            if ( text == null ) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for ( char c : text.toCharArray() ) {
                switch ( c ) {
                    case 'ä': result.append( "ae" ); break;
                    case 'ö': result.append( "oe" ); break;
                    case 'ü': result.append( "ue" ); break;
                    case 'Ä': result.append( "Ae" ); break;
                    case 'Ö': result.append( "Oe" ); break;
                    case 'Ü': result.append( "Ue" ); break;
                    case 'ß': result.append( "ss" ); break;
                    // Quotes and semicolons would end a DATEV text field early, so they are
                    // dropped even when onlyLettersAndDigits is false. For example, Müller; "GmbH"
                    // gives "Mueller GmbH".
                    case '"':
                    case ';':
                        break;
                    default:
                        // isLetterOrDigit is Unicode-aware, so accented letters such as é survive
                        // even in the strict mode.
                        if ( !onlyLettersAndDigits || Character.isLetterOrDigit( c ) || c == ' ' ) {
                            result.append( c );
                        }
                }
            }
            return result.toString();
        }

        /** Only the digits of the text, e.g. "RE-2024/17" gives "202417"; null gives "". */
        public static String removeAllNonNumerals( String text ) {
            if ( text == null ) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for ( char c : text.toCharArray() ) {
                if ( c >= '0' && c <= '9' ) {
                    result.append( c );
                }
            }
            return result.toString();
        }

        /**
         * The statement number (Abrechnungsnummer) of a new data file: the day of the year as
         * four digits and the two-digit year, e.g. 5 February 2024 gives "003624".
         */
        public static String createStatementNumber() {
            Calendar now = Calendar.getInstance();
            // Day of year and year come from the default time zone, so the number can change
            // around midnight and New Year.
            return String.format( "%04d%02d", now.get( Calendar.DAY_OF_YEAR ), now.get( Calendar.YEAR ) % 100 );
        }

        /**
         * The amount of the booking in cents: exportAmount when given, else the document's total
         * (InvoiceTotal, else the gross AmountTotal of a receipt or credit, else Amount, else
         * AmountExternal); negative for a cancellation.
         */
        public static int betragBestimmen( Document document, boolean cancel, Double exportAmount ) {
            double amount;
            if ( exportAmount != null ) {
                amount = exportAmount.doubleValue();
            } else if ( document.hasValue( "InvoiceTotal" ) ) {
                amount = document.doubleValue( "InvoiceTotal" );
            } else if ( document.hasValue( "AmountTotal" ) ) {
                amount = document.doubleValue( "AmountTotal" );
            } else if ( document.hasValue( "Amount" ) ) {
                amount = document.doubleValue( "Amount" );
            } else {
                amount = document.doubleValue( "AmountExternal" );
            }
            // Rounding rather than truncating matters here. 19.99 * 100 is 1998.9999999999998 in
            // double, so a plain cast would give 1998 and rounding gives 1999. The int holds at
            // most 21,474,836.47 in either direction.
            int cents = (int) Math.round( amount * 100 );
            // The cancellation sign is applied after rounding, so a booking and its cancellation
            // always differ only in sign.
            return cancel ? -cents : cents;
        }

        /**
         * The period cost of a period cost position (PeriodCost), read without access control;
         * null when it has none or it cannot be read.
         */
        public static Document getPeriodCost( Application application, Document position ) {
            // An absent field and a present but null field both mean no period cost.
            if ( !position.hasValue( "PeriodCost" ) || position.getValue( "PeriodCost" ).isNull() ) {
                return null;
            }
            DocumentLink link = position.documentLinkValue( "PeriodCost" );
            link.setAccessControl( false );
            try {
                return application.getDocument( link );
            } catch ( Exception ex ) {
                application.log( ex );
                return null;
            }
        }

        /**
         * The cost center of the booking: the document's CostCenter, else that of its project;
         * "" when neither has one. A cost center link that cannot be read throws.
         */
        public static String kostenstellenHolen( Document document ) throws CostCenterException {
            Application application = document.getApplication();
            Document holder = document;
            // The project is consulted only when the document itself has no cost center. If the
            // project cannot be read, follow gives null and the result is "".
            if ( !hasLink( holder, "CostCenter" ) && hasLink( document, "Project" ) ) {
                holder = follow( application, document, "Project" );
            }
            if ( holder == null || !holder.hasValue( "CostCenter" ) || holder.getValue( "CostCenter" ).isNull() ) {
                return "";
            }
            Value costCenter = holder.getValue( "CostCenter" );
            // A plain value is used as it stands. Only a link is resolved to the key of its
            // target, and a missing target aborts with CostCenterException instead of an empty
            // cost center.
            if ( costCenter.getType() != Value.TYPE_DOCUMENT_LINK ) {
                return costCenter.stringValue();
            }
            try {
                return Links.getFirstKey( application, costCenter.documentLinkValue() );
            } catch ( DataNotFoundException ex ) {
                throw new CostCenterException( ex );
            }
        }

        /**
         * The accounts of the booking { counter account, account, additional key }. The account
         * is the cost account (DatevCostAccount of the Cost) of costs or the revenue account of
         * the value added tax (EarningsAccount, else AutomaticAccount); the counter account is the
         * document's own CounterAccount (of a receipt, drive or travel), else the number of the
         * customer or supplier, else of the employee as creditor (Debtor or Creditor, else
         * CustomerNumber). For a cancellation both change places. A missing account is null.
         */
        public static String[] kontenHolen( Application application, Projectile projectile, Document document,
                                            boolean cancel ) {
            String account = null;
            String counterAccount = null;
            String type = document.getType();
            // Invoices and credits are revenue. This decides below whether the partner's Debtor or
            // Creditor number is used.
            boolean revenue = type.startsWith( "InvoiceHeader" ) || type.equals( "Credit" );
            if ( hasLink( document, "Cost" ) ) {
                Document cost = follow( application, document, "Cost" );
                if ( cost != null && cost.hasValue( "DatevCostAccount" ) && !cost.getValue( "DatevCostAccount" ).isNull() ) {
                    account = cost.stringValue( "DatevCostAccount" );
                }
            }
            // Precedence is the cost's DATEV account, then the document's EarningsAccount, then
            // that of its value added tax. A link that cannot be resolved yields null and lets the
            // next source apply.
            if ( account == null && document.hasValue( "EarningsAccount" ) && !document.getValue( "EarningsAccount" ).isNull() ) {
                account = keyOf( application, document.getValue( "EarningsAccount" ) );
            }
            if ( account == null && hasLink( document, "ValueAddedTax" ) ) {
                Document vat = follow( application, document, "ValueAddedTax" );
                if ( vat != null && vat.hasValue( "EarningsAccount" ) && !vat.getValue( "EarningsAccount" ).isNull() ) {
                    account = keyOf( application, vat.getValue( "EarningsAccount" ) );
                } else if ( vat != null && vat.hasValue( "AutomaticAccount" ) && !vat.getValue( "AutomaticAccount" ).isNull() ) {
                    account = vat.stringValue( "AutomaticAccount" );
                }
            }
            if ( document.hasValue( "CounterAccount" ) && !document.getValue( "CounterAccount" ).isNull() ) {
                counterAccount = keyOf( application, document.getValue( "CounterAccount" ) );
            }
            Document partner = null;
            // Customer wins over Supplier, and Supplier over Employee. A link that cannot be read
            // falls through to the next field.
            for ( String field : new String[] { "Customer", "Supplier", "Employee" } ) {
                if ( partner == null && hasLink( document, field ) ) {
                    partner = follow( application, document, field );
                }
            }
            if ( partner != null && counterAccount == null ) {
                String partnerField = revenue ? "Debtor" : "Creditor";
                if ( partner.hasValue( partnerField ) && !partner.getValue( partnerField ).isNull() ) {
                    counterAccount = partner.stringValue( partnerField );
                } else if ( partner.hasValue( "CustomerNumber" ) && !partner.getValue( "CustomerNumber" ).isNull() ) {
                    counterAccount = partner.stringValue( "CustomerNumber" );
                }
            }
            // A cancellation returns the same accounts with swapped places. The third entry is
            // always "".
            if ( cancel ) {
                return new String[] { account, counterAccount, "" };
            }
            return new String[] { counterAccount, account, "" };
        }

        /**
         * The texts of the booking { booking text, document field 1, document field 2 }, each
         * behind its OBE field marker: the booking text (marker 0x1E) is the cleaned description
         * of at most 30 characters, document field 1 (marker 0xBD) the document key, document
         * field 2 (marker 0xBE) the due date; the customizing of the config may replace the first
         * two.
         */
        public static String[] getBookingTexts( Application application, Document document, Document config,
                                                String documentKey, boolean useOBE ) {
            String description = document.hasValue( "Description" ) ? document.stringValue( "Description" ) : "";
            description = cleanString( description, false );
            // The text is cut to 30 characters before the marker is added, so the field holds at
            // most 31 characters.
            if ( description.length() > 30 ) {
                description = description.substring( 0, 30 );
            }
            String buchungsText = (char) 30 + description;
            String belegFeld1 = (char) 189 + ( documentKey == null ? "" : documentKey.trim() );
            String dueDate = getDueDate( document );
            // Without a due date, document field 2 is empty, with no marker either.
            String belegFeld2 = dueDate.isEmpty() ? "" : (char) 190 + dueDate;
            if ( config != null ) {
                String[] texts = CustomizingTexts.textCustomizing( application, config, document, buchungsText, belegFeld1 );
                buchungsText = texts[0];
                // A null customized document field 1 becomes "" without a marker, not the default
                // key.
                belegFeld1 = texts[1] == null ? "" : texts[1];
            }
            return new String[] { buchungsText, belegFeld1, belegFeld2 };
        }

        /** The due date of the document (DueDate, else PaymentDate) as TTMMJJ; "" when it has none. */
        public static String getDueDate( Document document ) {
            for ( String field : new String[] { "DueDate", "PaymentDate" } ) {
                if ( document.hasValue( field ) && !document.getValue( field ).isNull() ) {
                    return formatDate( document.dateTimeValue( field ), "TTMMJJ" );
                }
            }
            return "";
        }

        /**
         * The value of the field for this client: the document's own value, else that of its
         * customer; null when neither holds one.
         */
        public static Value getFieldValueClient( Document document, String field ) {
            if ( document.hasValue( field ) && !document.getValue( field ).isNull() ) {
                return document.getValue( field );
            }
            if ( hasLink( document, "Customer" ) ) {
                Document customer = follow( document.getApplication(), document, "Customer" );
                if ( customer != null && customer.hasValue( field ) && !customer.getValue( field ).isNull() ) {
                    return customer.getValue( field );
                }
            }
            return null;
        }

        /**
         * All files below the export directory of the DATEV customization (ExportDirectory, else
         * ./data/datev); none when there is no such directory.
         */
        public static File[] getExportFiles( Application application, Projectile projectile ) {
            String path = "./data/datev";
            Document config = projectile.getCustomization( "Datev" );
            if ( config != null && config.hasValue( "ExportDirectory" ) && !config.getValue( "ExportDirectory" ).isNull() ) {
                path = config.stringValue( "ExportDirectory" );
            }
            List<File> files = new ArrayList<File>();
            collectFiles( new File( application.fullname( path ) ), files );
            return files.toArray( new File[ files.size() ] );
        }

        private static void collectFiles( File directory, List<File> files ) {
            // listFiles gives null for a path that is missing, not a directory or unreadable. Any
            // of these counts as no files.
            File[] children = directory.listFiles();
            if ( children == null ) {
                return;
            }
            for ( File child : children ) {
                if ( child.isDirectory() ) {
                    collectFiles( child, files );
                } else {
                    files.add( child );
                }
            }
        }

        /**
         * With the CSV export switched on (getExportToCSV), appends the booking as one line to
         * datev.csv in the CSV export path for travels (Travel, Drive, Receipt) or for invoices
         * (all others): date, account, counter account, amount, cost center, employee, document
         * type. A new file starts with the column titles. Failures are logged.
         */
        public static void writeToCSV( Application application, DatevExportRecord record, DatevConfig config,
                                       Document document ) {
            if ( !config.getExportToCSV() ) {
                return;
            }
            String type = document.getType();
            // Receipts count as travel documents and go to the travel CSV path.
            boolean travel = type.equals( "Travel" ) || type.equals( "Drive" ) || type.equals( "Receipt" );
            String path = travel ? config.getExportPathTravelCSV( document, record )
                                 : config.getExportPathInvoiceCSV( document, record );
            Document employee = record.getEmployee();
            // Columns are not quoted. Only the employee name is cleaned of ';', so an account or
            // cost center containing ';' would shift the columns. The decimal comma of amount()
            // does not clash with the ';' separator.
            String line = formatDate( record.getReceiptDate(), "TT.MM.JJJJ" ) + ";" + text( record.getAccount() ) + ";"
                          + text( record.getCombinedCounterAccount() ) + ";" + amount( record.getAmount() ) + ";"
                          + text( record.getCostCenter() ) + ";"
                          + ( employee == null ? "" : cleanString( employee.getDisplayName( false ), false ) ) + ";" + type;
            append( application, new File( application.fullname( path ), "datev.csv" ),
                    "Date;Account;CounterAccount;Amount;CostCenter;Employee;Type", line );
        }

        /**
         * Appends the booking to the DATEV booking batch (EXTF_Buchungsstapel.csv in the export
         * path). A new file starts with the format header of the config (version, category, format
         * name and version, consultant and client, business year, account length, description) and
         * the column titles; each booking gives amount, debit/credit mark, account, counter account,
         * receipt date (TTMM), document key, booking text and cost center. Failures are logged.
         */
        public static void createBScsv( Application application, DatevExportRecord record, DatevConfig config,
                                        Document document ) {
            String path = config.getExportPath( document, record );
            // The creation time goes into the header with milliseconds, as 17 digits.
            String created = new SimpleDateFormat( "yyyyMMddHHmmssSSS" ).format( new java.util.Date() );
            String header = "\"EXTF\";" + config.getVersionNumber() + ";" + config.getDataCategory() + ";\""
                            + text( config.getFormatName() ) + "\";" + config.getFormatVersion() + ";" + created + ";;\""
                            + text( config.getOrigin() ) + "\";;;" + config.getConsultantNumber() + ";"
                            + config.getClientNumber() + ";" + text( config.getBusinessYearBeginn() ) + ";"
                            + config.getAccountLength() + ";;;\"" + text( config.getDescription() ) + "\";\""
                            + text( config.getShort() ) + "\";" + config.getBookingType() + ";"
                            + config.getAccountingPurpose() + "\r\n"
                            + "Umsatz;Soll/Haben-Kennzeichen;Konto;Gegenkonto;Belegdatum;Belegfeld 1;Buchungstext;KOST1";
            double value = record.getAmount();
            Document exported = record.getExportDocument() == null ? document : record.getExportDocument();
            // The cleaned description serves as both document field 1 and booking text. Without a
            // Description, both are "".
            String key = exported.hasValue( "Description" ) ? cleanString( exported.stringValue( "Description" ), false ) : "";
            // The amount is always positive, and its sign moves into the mark. For example, -12.5
            // gives "12,50;H".
            String line = amount( Math.abs( value ) ) + ";" + ( value < 0 ? MARKER_CREBIT : MARKER_DEBIT ) + ";"
                          + text( record.getAccount() ) + ";" + text( record.getCombinedCounterAccount() ) + ";"
                          + formatDate( record.getReceiptDate(), "TTMM" ) + ";\"" + key + "\";\"" + key + "\";\""
                          + text( record.getCostCenter() ) + "\"";
            append( application, new File( application.fullname( path ), "EXTF_Buchungsstapel.csv" ), header, line );
        }

        /**
         * Adds a new data file to the KNE set for the bookings of this export; the account length
         * of the config holds for its accounts (KONTEN_LAENGE).
         */
        public static KneDataFile addDataFile( KneSet kneSet, DatevConfig config ) {
            // KONTEN_LAENGE is static and shared by all exports. A length of 0 or less keeps the
            // previous value, and it must be set before addTransaction pads accounts.
            if ( config.getAccountLength() > 0 ) {
                KONTEN_LAENGE = config.getAccountLength();
            }
            return kneSet.addDataFile();
        }

        /**
         * Adds the booking to the data file as one record: amount in cents with its sign, debit or
         * credit mark, account, counter account (each filled up with leading zeros to
         * KONTEN_LAENGE), receipt date (TTMM), cost center and the booking document's type.
         */
        public static void addTransaction( Projectile projectile, KneDataFile dataFile, DatevExportRecord record ) {
            long cents = Math.round( record.getAmount() * 100 );
            String account = text( record.getAccount() );
            String counterAccount = text( record.getCombinedCounterAccount() );
            Document exported = record.getExportDocument();
            // Accounts are zero-padded to KONTEN_LAENGE but never cut. With a length of 4, "120"
            // gives "0120", and "12345" stays "12345". The sign is always explicit, so -12.5 gives
            // "-1250;H".
            dataFile.add( ( cents < 0 ? "-" : "+" ) + Math.abs( cents ) + ";" + ( cents < 0 ? MARKER_CREBIT : MARKER_DEBIT ) + ";"
                          + returnFills( "0", KONTEN_LAENGE - account.length() ) + account + ";"
                          + returnFills( "0", KONTEN_LAENGE - counterAccount.length() ) + counterAccount + ";"
                          + formatDate( record.getReceiptDate(), "TTMM" ) + ";" + text( record.getCostCenter() ) + ";"
                          + ( exported == null ? "" : exported.getType() ) );
        }

        private static String text( String text ) {
            return text == null ? "" : text;
        }

        /** The amount with two decimals and a decimal comma, e.g. 1234.5 gives "1234,50". */
        private static String amount( double amount ) {
            return String.format( java.util.Locale.GERMANY, "%.2f", amount );
        }

        private static void append( Application application, File file, String header, String line ) {
            // This is checked before opening, because the append-mode stream creates the file.
            // Otherwise the header would never be written.
            boolean isNew = !file.exists();
            file.getParentFile().mkdirs();
            // Latin-1 encoding with CRLF line ends. Characters outside Latin-1 are written as '?'.
            // A failed write is only logged, so a partly written line can remain.
            try ( Writer writer = new OutputStreamWriter( new FileOutputStream( file, true ), StandardCharsets.ISO_8859_1 ) ) {
                if ( isNew ) {
                    writer.write( header + "\r\n" );
                }
                writer.write( line + "\r\n" );
            } catch ( IOException ex ) {
                application.log( ex );
            }
        }

        private static boolean hasLink( Document document, String field ) {
            return document.hasValue( field ) && !document.getValue( field ).isNull();
        }

        private static Document follow( Application application, Document document, String field ) {
            try {
                // Every failure while following the link is logged and gives null. Callers treat
                // that like an empty link.
                return document.followLink( field, false );
            } catch ( Exception ex ) {
                application.log( ex );
                return null;
            }
        }

        private static String keyOf( Application application, Value value ) {
            if ( value.getType() != Value.TYPE_DOCUMENT_LINK ) {
                return value.stringValue();
            }
            try {
                // Only a link is resolved to its target's first key. A missing target is logged
                // and gives null, which callers treat as no account.
                return Links.getFirstKey( application, value.documentLinkValue() );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
                return null;
            }
        }

    }
