/*
 * Splits a UTF-8 text stream into rows of named cells. readStream counts the lines to skip and
 * drops blank lines. It takes the column names from the first remaining line unless setNames gave
 * them, then turns each following line into an ordered map of name to value. split handles quotes
 * and the separator within one line, so a quoted cell cannot run over a line break.
 */
package de.norvovex.importer.reader;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a character separated table. The first skipLines lines are passed over; the next line
 * names the columns unless the names are set. Column names keep letters and digits, every other
 * character becomes '_' (e.g. "Int. Code" is read as "Int__Code"). Quoted cells may hold the
 * separator; an empty cell is read as an empty value.
 */
public class CsvReader extends StreamReader {

  /**
   * Number of physical lines passed over at the start; blank lines count as well.
   */
  private int skipLines;
  private char separator;
  /**
   * Column names set in advance; while this is null, the first data line is read as the header.
   */
  private String[] names;

  public CsvReader() {
    this( 0 );
  }

  public CsvReader( int skipLines ) {
    this( skipLines, ';' );
  }

  public CsvReader( int skipLines, char separator ) {
    this.skipLines = skipLines;
    this.separator = separator;
  }

  public void setNames( String[] names ) {
    this.names = names;
  }

  public List<Map<String, Value>> readStream( InputStream stream ) throws ImportException {
    if( stream == null ) {
      throw new ImportException( "no stream to import from" );
    }
    List<Map<String, Value>> table = new ArrayList<Map<String, Value>>();
    try {
      BufferedReader in = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) );
      try {
        String[] columns = names;
        String line;
        int lineNumber = 0;
        while( ( line = in.readLine() ) != null ) {
          // The counter rises before the blank check, so with skipLines 1 the first line is
          // skipped even when it is empty.
          if( lineNumber++ < skipLines ) continue;
          if( line.trim().length() == 0 ) continue;
          List<String> cells = split( line );
          if( columns == null ) {
            columns = new String[cells.size()];
            for( int i = 0; i < columns.length; i++ ) {
              // Every character other than an ASCII letter or digit becomes '_', so "Int. Code"
              // becomes "Int__Code".
              columns[i] = cells.get( i ).trim().replaceAll( "[^A-Za-z0-9]", "_" );
            }
            continue;
          }
          Map<String, Value> row = new LinkedHashMap<String, Value>();
          for( int i = 0; i < columns.length; i++ ) {
            // A short line is padded with empty cells; cells beyond the number of columns are
            // dropped.
            String cell = i < cells.size() ? cells.get( i ).trim() : "";
            // An empty cell becomes an empty string-typed Value rather than a Value holding "".
            row.put( columns[i], cell.length() == 0 ? new Value( Value.TYPE_STRING ) : new Value( cell ) );
          }
          table.add( row );
        }
      } finally {
        // Closing in finally releases the stream even when reading fails; an IOException is
        // rethrown as ImportException.
        in.close();
      }
    } catch( IOException e ) {
      throw new ImportException( e );
    }
    return table;
  }

  private List<String> split( String line ) {
    List<String> cells = new ArrayList<String>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for( int i = 0; i < line.length(); i++ ) {
      char c = line.charAt( i );
      if( c == '"' ) {
        // Inside quotes a doubled quote stands for one literal quote, so "a""b" yields a"b; any
        // other quote only toggles quoting and is not kept.
        if( quoted && i + 1 < line.length() && line.charAt( i + 1 ) == '"' ) {
          cell.append( c );
          i++;
        } else {
          quoted = !quoted;
        }
      } else if( c == separator && !quoted ) {
        cells.add( cell.toString() );
        cell.setLength( 0 );
      } else {
        cell.append( c );
      }
    }
    // The last cell is added after the loop, so "a;" yields the two cells "a" and "".
    cells.add( cell.toString() );
    return cells;
  }

}
