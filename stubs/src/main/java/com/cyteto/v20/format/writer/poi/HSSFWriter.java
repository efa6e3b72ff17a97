// Stand-in for the platform's Excel writer com.cyteto.v20.format.writer.poi.HSSFWriter (the
// platform is not available here): writes an .xls workbook with Apache POI.
package com.cyteto.v20.format.writer.poi;

import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * One sheet: each table row a sheet row (number cells as numbers), each text a row of its own.
 */
public class HSSFWriter extends IOWriter {

   public HSSFWriter( OutputStream out ) {
      super( out );
   }

   /**
    * @param unused a layout option of the platform writer without effect here
    */
   public HSSFWriter( OutputStream out, boolean unused ) {
      super( out );
   }

   protected void render( List<Object> content, OutputStream out ) throws IOException {
      HSSFWorkbook workbook = new HSSFWorkbook();
      HSSFSheet sheet = workbook.createSheet( "Sheet1" );
      HSSFCellStyle bold = workbook.createCellStyle();
      HSSFFont boldFont = workbook.createFont();
      boldFont.setBold( true );
      bold.setFont( boldFont );
      int r = 0;
      for( Object part : content ) {
         if( part instanceof TableContent ) {
            for( List<SimpleCell> row : ((TableContent) part).rows ) {
               HSSFRow sheetRow = sheet.createRow( r++ );
               int c = 0;
               for( SimpleCell cell : row ) {
                  HSSFCell sheetCell = sheetRow.createCell( c );
                  if( cell.getNumber() != null ) {
                     sheetCell.setCellValue( cell.getNumber().doubleValue() );
                  }
                  else {
                     sheetCell.setCellValue( cell.getTokenString() );
                  }
                  if( cell.isBold() ) {
                     sheetCell.setCellStyle( bold );
                  }
                  c += cell.getColSpan();
               }
            }
         }
         else if( part instanceof Text ) {
            sheet.createRow( r++ ).createCell( 0 ).setCellValue( ((Text) part).getTokenString() );
         }
      }
      workbook.write( out );
   }

}
