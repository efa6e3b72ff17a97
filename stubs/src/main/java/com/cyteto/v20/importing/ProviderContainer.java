// Stand-in for the platform's container of import file readers: Excel files (.xls) and text files with
// separated values (.csv, .txt; ";" or "," or tab). Written from the application's callers.
package com.cyteto.v20.importing;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProviderContainer implements ServerComponent
{
   public void reload()
   {
   }

   /** The reader of the file, or null when its type cannot be imported. */
   public RowDataProvider getProvider( File file ) throws FileNotFoundException, IOException
   {
      if ( !file.isFile() )
         throw new FileNotFoundException( file.getPath() );
      String name = file.getName().toLowerCase();
      if ( name.endsWith( ".xls" ) )
         return new ExcelProvider( file );
      if ( name.endsWith( ".csv" ) || name.endsWith( ".txt" ) )
         return new TextProvider( file );
      return null;
   }

   private static Value value( String text, byte type )
   {
      if ( text == null || text.trim().length() == 0 )
         return new Value( type );
      if ( type == Value.TYPE_DOUBLE )
      {
         try
         {
            return new Value( Double.parseDouble( text.trim().replace( ',', '.' ) ) );
         }
         catch ( NumberFormatException ex )
         {
            return new Value( type );
         }
      }
      return new Value( text );
   }

   /** Rows given as lists of cell texts. */
   private abstract static class ListProvider implements RowDataProvider
   {
      private List<List<String>> rows = Collections.emptyList();
      private int next;

      protected abstract List<List<String>> readTable( String tableName ) throws IOException;

      public void loadTable( String tableName, int firstRow )
      {
         try
         {
            rows = readTable( tableName );
         }
         catch( IOException ex )
         {
            throw new java.io.UncheckedIOException( ex );
         }
         next = firstRow;
      }

      public boolean hasMore()
      {
         return next < rows.size();
      }

      public RowData next()
      {
         final List<String> cells = rows.get( next++ );
         return new RowData()
         {
            public Value get( int column, byte type )
            {
               return value( column < cells.size() ? cells.get( column ) : null, type );
            }
         };
      }
   }

   private static class ExcelProvider extends ListProvider
   {
      private final Workbook workbook;

      ExcelProvider( File file ) throws IOException
      {
         InputStream in = new FileInputStream( file );
         try
         {
            workbook = new HSSFWorkbook( in );
         }
         finally
         {
            in.close();
         }
      }

      public List<String> getTablesNames()
      {
         List<String> names = new ArrayList<String>();
         for ( int i = 0; i < workbook.getNumberOfSheets(); i++ )
            names.add( workbook.getSheetName( i ) );
         return names;
      }

      protected List<List<String>> readTable( String tableName )
      {
         List<List<String>> rows = new ArrayList<List<String>>();
         Sheet sheet = workbook.getSheet( tableName );
         if ( sheet == null )
            return rows;
         DataFormatter formatter = new DataFormatter();
         for ( int r = 0; r <= sheet.getLastRowNum(); r++ )
         {
            Row row = sheet.getRow( r );
            List<String> cells = new ArrayList<String>();
            for ( int c = 0; row != null && c < row.getLastCellNum(); c++ )
            {
               Cell cell = row.getCell( c );
               cells.add( cell == null ? null : cell.getCellTypeEnum() == CellType.NUMERIC
                  ? String.valueOf( cell.getNumericCellValue() ) : formatter.formatCellValue( cell ) );
            }
            rows.add( cells );
         }
         return rows;
      }
   }

   private static class TextProvider extends ListProvider
   {
      private final File file;

      TextProvider( File file )
      {
         this.file = file;
      }

      public List<String> getTablesNames()
      {
         return Collections.singletonList( file.getName() );
      }

      protected List<List<String>> readTable( String tableName ) throws IOException
      {
         List<List<String>> rows = new ArrayList<List<String>>();
         for ( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) )
         {
            String separator = line.contains( ";" ) ? ";" : line.contains( "\t" ) ? "\t" : ",";
            List<String> cells = new ArrayList<String>();
            for ( String cell : line.split( separator, -1 ) )
               cells.add( cell.trim() );
            rows.add( cells );
         }
         return rows;
      }
   }
}
