/*
 * Reads and writes a table in which every cell text is localized through the Constants: column
 * names, yes/no, units, separator, quote and decimal sign. format writes the header from COLUMNS
 * and then one line per record, filling task columns from task totals for jobs and Ressource
 * columns from the record itself. parse maps header names to positions, requires Id, Name and
 * Level, and then reads line by line. A line with a level starts a task whose type Row.init
 * decides. Lines without a level are assignments of the last job task and replace the records that
 * task produced itself. split and quote are inverse to each other, and Row does the lookups by key
 * and parses dates and numbers with unit text.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The MS Project exchange file: a table separated by ";" whose first line names the columns in the
 * language of the Constants, one line per record. Writes the records of an export and reads such a
 * file, or the table MppImport writes from an .mpp file, back into records.
 */
public class Format implements MSProjectDefinitions {

    /** Column keys of the Constants, in the order they are written. */
    private static final String[] COLUMNS = { "Id", "Name", "Start", "End", "Work", "TrackedWork",
            "RemainingWork", "Collective", "Milestone", "Level", "RessourceNames", "Predecessors",
            "Duration", "Share", "Completion", "TimeToCompletion", "UpdatedTimeToCompletion",
            "CurrentStart", "CurrentEnd", "SortIndex", "Constraint", "Text1", "RessourceId",
            "RessourceName", "RessourceKey", "RessourceStart", "RessourceEnd", "RessourceWork",
            "RessourceTrackedWork", "RessourceRemainingWork", "RessourceCurrentStart",
            "RessourceCurrentEnd", "RessourceCompletion", "RessourceTimeToCompletion",
            "RessourceUpdatedTimeToCompletion" };

    /**
     * Used both for writing and for non-lenient reading of dates.
     */
    private static final String DATE_PATTERN = "dd.MM.yy";

    /** Files are read and written as ISO-8859-1, as MppImport writes them. */
    private static final String ENCODING = "8859_1";

    /**
     * Supplies the Constants, which hold the labels, separator, quote and decimal sign, and the
     * config's multi-value separator for resource names.
     */
    private MSProject msProject;

    public Format( MSProject msProject ) {
        this.msProject = msProject;
    }

    /**
     * Writes the header and one line per record. Jobs sharing an id are one task with several
     * resources: their task columns hold the totals of the task, the Ressource columns the
     * record's own values.
     */
    public void format( Records records, PrintWriter out ) {
        Constants constants = msProject.getConstants();
        String separator = constants.get( ";" );
        // A single cache is passed to every getTotal call of this run.
        Hashtable cache = new Hashtable();

        StringBuffer line = new StringBuffer();
        for ( int c = 0; c < COLUMNS.length; c++ ) {
            // The header comes from COLUMNS, so the values list below must be filled in exactly
            // that order, 35 columns each.
            line.append( c == 0 ? "" : separator ).append( constants.get( COLUMNS[c] ) );
        }
        out.println( line );

        for ( int i = 0; i < records.size(); i++ ) {
            Record record = records.get( i );
            // The task-wide record for the id, or the record itself when it has no id or no total
            // exists. Completion and current dates are taken from it.
            Record total = record.getId() == null ? null : records.getTotalRecord( record.getId() );
            if ( total == null ) {
                total = record;
            }
            boolean job = record.isJob();
            // A milestone's end is written as its start, and parse drops a milestone's end again.
            DateTime end = record.isMilestone() ? record.getStart() : record.getEnd();

            List values = new ArrayList();
            values.add( record.getId() );
            values.add( record.getName() );
            // Jobs write the totals of their task in the task columns, while projects and
            // milestones write their own values.
            values.add( formatDate( job ? record.getTotalStart( cache, records ) : record.getStart() ) );
            values.add( formatDate( job ? record.getTotalEnd( cache, records ) : end ) );
            values.add( formatHours( job ? record.getTotalWork( cache, records ) : record.getWork() ) );
            values.add( formatHours( job ? record.getTotalTrackedWork( cache, records ) : record.getTrackedWork() ) );
            values.add( formatHours( job ? record.getTotalRemainingWork( cache, records ) : record.getRemainingWork() ) );
            values.add( constants.get( record.isProject() ? Constants.YES : Constants.NO ) );
            values.add( constants.get( record.isMilestone() ? Constants.YES : Constants.NO ) );
            values.add( String.valueOf( record.getLevel() ) );
            // Resource names use the config's multi-value separator, so they stay in one cell and
            // parse can split them apart again. Non-jobs leave the cell empty.
            values.add( job ? join( record.getTotalRessourceNames( cache, records, msProject ),
                    msProject.getConfig().getMultiValueSeparator() ) : "" );
            // Predecessors are joined with the column separator itself, so quote wraps the cell in
            // quotes and Row.predecessors splits it again.
            values.add( join( record.getPredecessors(), separator ) );
            // Only a duration of exactly 1 takes the Day label; 0 or 2.5 take Days, for example
            // "2,5 " plus the Days caption when the decimal sign is a comma.
            values.add( formatNumber( record.getDuration() ) + " "
                    + constants.get( record.getDuration() == 1 ? "Day" : "Days" ) );
            values.add( formatNumber( record.getShare() ) + "%" );
            values.add( formatNumber( total.getCompletion() ) );
            values.add( formatNumber( total.getTimeToCompletion() ) );
            values.add( formatNumber( total.getUpdatedTimeToCompletion() ) );
            values.add( formatDate( total.getCurrentStart() ) );
            values.add( formatDate( total.getCurrentEnd() ) );
            values.add( record.getSortIndex() );
            values.add( record.getConstraint() );
            values.add( record.getText1() );
            // The Ressource columns are null for non-jobs, and quote turns null into an empty
            // cell.
            values.add( job ? record.getRessourceId() : null );
            values.add( job ? record.getRessourceName() : null );
            values.add( job ? record.getRessourceKey() : null );
            values.add( job ? formatDate( record.getStart() ) : null );
            values.add( job ? formatDate( record.getEnd() ) : null );
            values.add( job ? formatHours( record.getWork() ) : null );
            values.add( job ? formatHours( record.getTrackedWork() ) : null );
            values.add( job ? formatHours( record.getRemainingWork() ) : null );
            values.add( job ? formatDate( record.getCurrentStart() ) : null );
            values.add( job ? formatDate( record.getCurrentEnd() ) : null );
            values.add( job ? formatNumber( record.getCompletion() ) : null );
            values.add( job ? formatNumber( record.getTimeToCompletion() ) : null );
            values.add( job ? formatNumber( record.getUpdatedTimeToCompletion() ) : null );

            line = new StringBuffer();
            for ( int c = 0; c < values.size(); c++ ) {
                // Every value is a String or null, so the cast holds.
                line.append( c == 0 ? "" : separator ).append( quote( (String) values.get( c ), separator ) );
            }
            out.println( line );
        }
        // Only flushes; the caller owns the writer and closes it.
        out.flush();
    }

    /**
     * Reads a file written by format or by MppImport. A summary task gives a project record, a
     * milestone a milestone record, any other task one job record per resource (from the Ressource
     * columns, from the assignment lines without a level that follow the task, or else from its
     * resource names), all with the task's id. Throws ParseException naming the line for a missing
     * column, a level, number or date that can't be read.
     */
    public Records parse( File file, Application application ) throws IOException, ParseException {
        Constants constants = msProject.getConstants();
        String separator = constants.get( ";" );
        Records records = new Records();
        // The file is decoded with ENCODING, the same encoding the exchange files are written in.
        BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), ENCODING ) );
        try {
            String headerLine = in.readLine();
            if ( headerLine == null ) {
                // The file needs at least a header line.
                throw new ParseException( "Empty file " + file.getName(), 0 );
            }
            Hashtable columns = new Hashtable();
            List header = split( headerLine, separator );
            for ( int c = 0; c < header.size(); c++ ) {
                // Header names are trimmed. If a name appears twice, the later column wins because
                // Hashtable.put replaces the position.
                columns.put( ( (String) header.get( c ) ).trim(), new Integer( c ) );
            }
            String[] required = { "Id", "Name", "Level" };
            for ( int r = 0; r < required.length; r++ ) {
                // Required columns are looked up by their translated names, which is why the
                // header must be in the Constants' language.
                if ( !columns.containsKey( constants.get( required[r] ) ) ) {
                    throw new ParseException( "Missing column " + constants.get( required[r] ), 0 );
                }
            }
            // A RessourceName column, as format writes it, means each job line carries its own
            // resource. Without it, resources come from assignment lines or from RessourceNames.
            boolean ressourceColumns = columns.containsKey( constants.get( "RessourceName" ) );

            Row task = null;
            int taskStart = 0;
            // task is the last line with a level, taskStart is the record count before its
            // records, and fromAssignments says whether those records were already replaced by
            // assignment lines.
            boolean fromAssignments = false;
            String text;
            // Starts at 1 for the header and counts blank lines too, so the numbers in errors
            // match the file's lines.
            int lineNumber = 1;
            while ( ( text = in.readLine() ) != null ) {
                lineNumber++;
                if ( text.trim().length() == 0 ) {
                    continue;
                }
                Row row = new Row( split( text, separator ), columns, constants, lineNumber );
                if ( isEmpty( row.get( "Level" ) ) ) {
                    // an assignment line of the task above (MppImport): one job per assignment
                    if ( task == null || task.type != JOB ) {
                        // Assignment lines before any task or below a project or milestone are
                        // ignored.
                        continue;
                    }
                    if ( !fromAssignments ) {
                        // The first assignment line removes the records the task line itself added
                        // from taskStart on; later lines only append. For example, a task with
                        // names A and B first gives two records, and its first assignment line
                        // replaces both with one.
                        while ( records.size() > taskStart ) {
                            records.remove( records.size() - 1 );
                        }
                        fromAssignments = true;
                    }
                    // Id, type, level and the other task data come from the task row, while the
                    // resource values come from the assignment row: its Name is the resource name
                    // and its SortIndex becomes the resource id.
                    Record record = task.toRecord( row.get( "Name" ), row.get( "RessourceKey" ),
                            row.date( "Start" ), row.date( "End" ), row.hours( "Work" ),
                            row.hours( "TrackedWork" ), row.hours( "RemainingWork" ),
                            row.number( "Share" ) );
                    record.setRessourceId( row.get( "SortIndex" ) );
                    records.add( record );
                    continue;
                }
                task = row;
                task.init();
                taskStart = records.size();
                fromAssignments = false;
                // Projects and milestones give one record without a resource.
                if ( task.type != JOB ) {
                    records.add( task.toRecord( null, null, task.date( "Start" ), task.date( "End" ),
                            task.hours( "Work" ), task.hours( "TrackedWork" ),
                            task.hours( "RemainingWork" ), task.number( "Share" ) ) );
                } else if ( ressourceColumns ) {
                    // Each Ressource column falls back to the task column when empty, for example
                    // RessourceStart to Start.
                    Record record = task.toRecord( task.get( "RessourceName" ), task.get( "RessourceKey" ),
                            task.date( "RessourceStart", "Start" ), task.date( "RessourceEnd", "End" ),
                            task.hours( "RessourceWork", "Work" ),
                            task.hours( "RessourceTrackedWork", "TrackedWork" ),
                            task.hours( "RessourceRemainingWork", "RemainingWork" ),
                            task.number( "Share" ) );
                    record.setRessourceId( task.get( "RessourceId" ) );
                    records.add( record );
                } else {
                    // No names give one null entry, so a job without a resource still yields one
                    // record.
                    List names = split( task.get( "RessourceNames" ) == null ? "" : task.get( "RessourceNames" ),
                            msProject.getConfig().getMultiValueSeparator() );
                    if ( names.isEmpty() ) {
                        names.add( null );
                    }
                    for ( int n = 0; n < names.size(); n++ ) {
                        String name = (String) names.get( n );
                        // A single name keeps the Share column; several names share evenly by
                        // default, 4 names giving 25 each.
                        double share = names.size() == 1 ? task.number( "Share" ) : 100.0 / names.size();
                        // "Name[50%]" carries the share of the resource
                        if ( name != null && name.indexOf( '[' ) > 0 && name.endsWith( "%]" ) ) {
                            share = task.parseNumber( name.substring( name.indexOf( '[' ) + 1, name.length() - 2 ) );
                            name = name.substring( 0, name.indexOf( '[' ) );
                        }
                        // Work is scaled by the share only for several names. With Work 10 and
                        // names "A[60%]" and "B[40%]", A gets 6 and B gets 4; a single "A[60%]"
                        // keeps all 10 but share 60.
                        double part = names.size() == 1 ? 1.0 : share / 100.0;
                        records.add( task.toRecord( name, null, task.date( "Start" ), task.date( "End" ),
                                task.hours( "Work" ) * part, task.hours( "TrackedWork" ) * part,
                                task.hours( "RemainingWork" ) * part, share ) );
                    }
                }
            }
        } finally {
            // Closing in finally releases the file also when a ParseException is thrown.
            in.close();
        }
        return records;
    }

    /** The values joined by the separator, or "" for none. */
    private static String join( Vector values, String separator ) {
        StringBuffer result = new StringBuffer();
        // null gives "", like an empty list.
        for ( int i = 0; values != null && i < values.size(); i++ ) {
            result.append( i == 0 ? "" : separator ).append( values.get( i ) );
        }
        return result.toString();
    }

    /** A value holding the separator or a quote is quoted, inner quotes doubled. */
    private String quote( String value, String separator ) {
        // Missing values become empty cells, which Row.get reads back as null.
        if ( value == null ) {
            return "";
        }
        String quote = msProject.getConstants().get( "\"" );
        if ( value.indexOf( separator ) < 0 && value.indexOf( quote ) < 0 ) {
            return value;
        }
        // With a double quote as the quote string, a;b becomes "a;b" and say "hi" becomes "say
        // ""hi""", which split turns back into the original.
        return quote + value.replace( quote, quote + quote ) + quote;
    }

    /** Splits a line at the separator outside quotes; quotes are removed, doubled ones kept once. */
    private List split( String line, String separator ) {
        String quote = msProject.getConstants().get( "\"" );
        List result = new ArrayList();
        // A blank line gives no cells at all instead of one empty cell.
        if ( line.trim().length() == 0 ) {
            return result;
        }
        StringBuffer value = new StringBuffer();
        boolean quoted = false;
        int i = 0;
        while ( i < line.length() ) {
            if ( line.startsWith( quote, i ) ) {
                // Inside quotes a doubled quote is one literal quote, while a single quote toggles
                // the quoted state and is dropped.
                if ( quoted && line.startsWith( quote, i + quote.length() ) ) {
                    value.append( quote );
                    i += 2 * quote.length();
                    continue;
                }
                quoted = !quoted;
                i += quote.length();
            } else if ( !quoted && line.startsWith( separator, i ) ) {
                result.add( value.toString() );
                value = new StringBuffer();
                i += separator.length();
            } else {
                value.append( line.charAt( i ) );
                i++;
            }
        }
        // The last cell is added after the loop, so "a;" gives "a" and an empty cell.
        result.add( value.toString() );
        return result;
    }

    private static boolean isEmpty( String value ) {
        return value == null || value.trim().length() == 0;
    }

    private String formatDate( DateTime date ) {
        return date == null ? "" : new SimpleDateFormat( DATE_PATTERN ).format( date.getTime() );
    }

    private String formatHours( double hours ) {
        return formatNumber( hours ) + " " + msProject.getConstants().get( "Hours" );
    }

    private String formatNumber( Double number ) {
        return number == null ? "" : formatNumber( number.doubleValue() );
    }

    private String formatNumber( double number ) {
        // Root symbols with the Constants' decimal sign, no grouping and at most five decimals.
        // 7.5 becomes "7,5" with a comma decimal, and 1/3 becomes "0,33333".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.ROOT );
        symbols.setDecimalSeparator( msProject.getConstants().get( "." ).charAt( 0 ) );
        return new DecimalFormat( "0.#####", symbols ).format( number );
    }

    /** One line of the file, read by column keys of the Constants. */
    private class Row {
        private List values;
        private Hashtable columns;
        private Constants constants;
        private int lineNumber;
        /**
         * JOB unless init finds Collective or Milestone. Assignment rows never call init, but
         * their records are built from the task row.
         */
        private byte type = JOB;

        Row( List values, Hashtable columns, Constants constants, int lineNumber ) {
            this.values = values;
            this.columns = columns;
            this.constants = constants;
            this.lineNumber = lineNumber;
        }

        /** Decides the type of a task line. */
        void init() {
            // Collective is tested first, so a line marked as both becomes a project. The test
            // ignores case and surrounding blanks.
            if ( constants.get( Constants.YES ).equalsIgnoreCase( trim( get( "Collective" ) ) ) ) {
                type = PROJECT;
            } else if ( constants.get( Constants.YES ).equalsIgnoreCase( trim( get( "Milestone" ) ) ) ) {
                type = MILESTONE;
            }
        }

        /** The value of the column, null for a column the file lacks or an empty one. */
        String get( String key ) {
            // The key is translated to the header name. A column the file lacks, or a line with
            // fewer cells than the header, gives null.
            Integer column = (Integer) columns.get( constants.get( key ) );
            if ( column == null || column.intValue() >= values.size() ) {
                return null;
            }
            String value = ( (String) values.get( column.intValue() ) ).trim();
            return value.length() == 0 ? null : value;
        }

        private String trim( String value ) {
            return value == null ? "" : value.trim();
        }

        DateTime date( String key, String fallbackKey ) throws ParseException {
            // The fallback is used when the first column is absent or empty.
            return get( key ) != null ? date( key ) : date( fallbackKey );
        }

        /** "dd.MM.yy" (also with a four-digit year); empty, "NV" or "NA" give null. */
        DateTime date( String key ) throws ParseException {
            String value = get( key );
            if ( value == null || value.equalsIgnoreCase( "NV" ) || value.equalsIgnoreCase( "NA" ) ) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERN );
            // Non-lenient parsing rejects impossible dates such as "32.01.24" instead of rolling
            // them over.
            format.setLenient( false );
            try {
                return new DateTime( format.parse( value ) );
            } catch ( ParseException ex ) {
                throw new ParseException( "Line " + lineNumber + ": no date in " + constants.get( key )
                        + " '" + value + "'", lineNumber );
            }
        }

        double hours( String key, String fallbackKey ) throws ParseException {
            return get( key ) != null ? hours( key ) : hours( fallbackKey );
        }

        /**
         * Same as number, since the unit text after the number is ignored.
         */
        double hours( String key ) throws ParseException {
            return number( key );
        }

        /** A number with or without unit ("7,5 Std.", "2 Tage", "50%"); weeks count 5 days. */
        double number( String key ) throws ParseException {
            String value = get( key );
            if ( value == null ) {
                // A missing or empty cell counts as 0.
                return 0.0;
            }
            try {
                double number = parseNumber( value );
                // A value containing the Week text is taken as weeks of 5 days, so 2 weeks give
                // 10.
                if ( value.indexOf( constants.get( "Week" ) ) >= 0 ) {
                    number *= 5;
                }
                return number;
            } catch ( ParseException ex ) {
                throw new ParseException( "Line " + lineNumber + ": no number in " + constants.get( key )
                        + " '" + value + "'", lineNumber );
            }
        }

        double parseNumber( String value ) throws ParseException {
            String decimal = constants.get( "." );
            // The group separator is whichever of "." and "," is not the decimal sign, and group
            // separators are dropped before parsing.
            String group = decimal.equals( "," ) ? "." : ",";
            StringBuffer number = new StringBuffer();
            int end = 0;
            // the number stands at the start, the unit after it
            while ( end < value.length() && ( Character.isDigit( value.charAt( end ) )
                    || value.startsWith( decimal, end ) || value.startsWith( group, end )
                    || ( end == 0 && value.charAt( end ) == '-' ) ) ) {
                end++;
            }
            String digits = value.substring( 0, end );
            // A value without leading digits, such as "abc" or "-", is rejected; number adds the
            // line and column to the message.
            if ( digits.length() == 0 || digits.equals( "-" ) ) {
                throw new ParseException( value, 0 );
            }
            // a unit ending in "." ("Std.") must not be taken for a separator
            digits = digits.replace( group, "" ).replace( decimal, "." );
            try {
                return Double.parseDouble( digits );
            } catch ( NumberFormatException ex ) {
                throw new ParseException( value, 0 );
            }
        }

        /** Predecessor ids with their type suffix, or null for none. */
        Vector predecessors() {
            String value = get( "Predecessors" );
            if ( value == null ) {
                return null;
            }
            Vector result = new Vector();
            // Predecessors are split by the column separator, as format joins them.
            List parts = split( value, constants.get( ";" ) );
            for ( int i = 0; i < parts.size(); i++ ) {
                String part = ( (String) parts.get( i ) ).trim();
                if ( part.length() > 0 ) {
                    result.add( part );
                }
            }
            return result.isEmpty() ? null : result;
        }

        Record toRecord( String ressourceName, String ressourceKey, DateTime start, DateTime end,
                double work, double trackedWork, double remainingWork, double share ) throws ParseException {
            int level;
            try {
                // Task lines always have a level, since lines without one are taken as
                // assignments; a level that is not an integer stops the whole parse.
                level = Integer.parseInt( get( "Level" ) );
            } catch ( NumberFormatException ex ) {
                throw new ParseException( "Line " + lineNumber + ": no level in " + constants.get( "Level" )
                        + " '" + get( "Level" ) + "'", lineNumber );
            }
            // Assignment and resource records take the task row's id, name, level, duration,
            // completion and dates.
            Record record = new Record( null, get( "Id" ), type, get( "Name" ), start,
                    type == MILESTONE ? null : end, work, trackedWork, remainingWork,
                    number( "Duration" ), share, ressourceName, ressourceKey, level,
                    optional( "Completion" ), optional( "TimeToCompletion" ),
                    optional( "UpdatedTimeToCompletion" ), date( "CurrentStart" ), date( "CurrentEnd" ),
                    get( "SortIndex" ), get( "Constraint" ), get( "Text1" ) );
            record.setPredecessors( predecessors() );
            return record;
        }

        private Double optional( String key ) throws ParseException {
            // An empty cell stays null instead of 0, so format writes it back as an empty cell.
            return get( key ) == null ? null : new Double( number( key ) );
        }
    }
}
