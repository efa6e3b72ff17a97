// Stand-in for the platform's com.cyteto.v20.util.poi.XlsUtils (the platform is not available
// here): reads the value of a spreadsheet cell through Apache POI.
package com.cyteto.v20.util.poi;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

public class XlsUtils {

   private XlsUtils() {
   }

   /**
    * The cell's value as text: a text as it is, a whole number without decimals, a truth value as
    * true/false; null for an empty cell.
    */
   public static String getStringValue( Cell cell ) {
      return getStringValue( cell, false );
   }

   /**
    * As getStringValue(cell); where dates is set, a date or time cell gives the text the sheet
    * shows for it (its own number format).
    */
   public static String getStringValue( Cell cell, boolean dates ) {
      CellType type = cell.getCellTypeEnum();
      if( type == CellType.FORMULA ) {
         type = cell.getCachedFormulaResultTypeEnum();
      }
      switch( type ) {
         case STRING:
            String text = cell.getStringCellValue();
            return text.isEmpty() ? null : text;
         case NUMERIC:
            if( dates && DateUtil.isCellDateFormatted( cell ) ) {
               return new DataFormatter().formatCellValue( cell );
            }
            double number = cell.getNumericCellValue();
            return number == Math.rint( number ) && !Double.isInfinite( number ) ? String.valueOf( (long) number )
               : String.valueOf( number );
         case BOOLEAN:
            return String.valueOf( cell.getBooleanCellValue() );
         default:
            return null;
      }
   }

   /**
    * The cell's number: a number cell's value, a text cell's text read as a number; 0 for an empty
    * cell.
    */
   public static double getNumberValue( Cell cell ) {
      CellType type = cell.getCellTypeEnum();
      if( type == CellType.FORMULA ) {
         type = cell.getCachedFormulaResultTypeEnum();
      }
      if( type == CellType.NUMERIC ) {
         return cell.getNumericCellValue();
      }
      if( type == CellType.STRING && !cell.getStringCellValue().trim().isEmpty() ) {
         return Double.parseDouble( cell.getStringCellValue().trim().replace( ',', '.' ) );
      }
      return 0;
   }

}
