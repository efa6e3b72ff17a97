/*
 * Builds a fixed-width line layout from a document template and writes collected documents to a
 * file, one formatted line each. The constructor turns each template field into a column according
 * to its type code and properties. addDataItem then queues documents, and saveFile appends them in
 * the order they were added. The columns must therefore exist before any document is formatted.
 */
package de.norvovex.modules.exportDaedalus.fixedFormat;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.datastore.text.fixed.AbstractColumn;
import com.cyteto.v20.datastore.text.fixed.DateColumn;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.datastore.text.fixed.TextColumn;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.modules.export.ExportException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class FixedDedalusRecord
 */
public class FixedDedalusRecord extends FixedFormatRecord {

	/**
	 * Class OptionalDateColumn
	 */
	public class OptionalDateColumn extends DateColumn {

		/**
		 * @see com.cyteto.v20.datastore.text.fixed.DateColumn#DateColumn(String, String, String)
		 */
		public OptionalDateColumn( String field, String pattern, String dateFormat ) {
		
			super( field, pattern, dateFormat );
		
		}

		/**
		 * @see com.cyteto.v20.datastore.text.fixed.DateColumn#formatImpl(Value)
		 */
		public String formatImpl( Value value ) {

			// A null value becomes an empty string instead of reaching the base class's date
			// formatting, so an optional date leaves its column blank.
			if ( J.isNull( value ) ) {

				return "";

			} else {

				return super.formatImpl( value );

			}

		}

	}

	/**
	 * Number column whose output holds only digits and an optional leading minus, so the fraction
	 * digits of the number format decide the implied scale.
	 */
	public class DecimalPointLessNumberColumn extends NumberColumn {

		public DecimalPointLessNumberColumn ( String field, NumberFormat numberFormat ) {
			super( field, numberFormat );
		}

		public DecimalPointLessNumberColumn( String field, String pattern ) {
			super( field, pattern );
		}

		/**
		 * @see com.cyteto.v20.datastore.text.fixed.AbstractColumn#format(Value)
		 */
		public String format( Value value ) throws TextFormatException {

			// Strips every non-digit from the formatted number, so decimal and grouping separators
			// vanish and the scale is implied; e.g. "1.234,50" becomes "123450". A negative number
			// keeps its minus sign in front of the digits, e.g. "-123450".
			String digits = super.format( value ).replaceAll( "\\D+", "" );
			// The null check comes first so doubleValue is never called on a null value.
			return !J.isNull( value ) && value.doubleValue() < 0 ? "-" + digits : digits;

		}

	}

	/**
	 * Documents queued for export, written by saveFile in insertion order.
	 */
	List<Document> data = new ArrayList<Document>();

	/**
	 * Fields are walked in template order, so column order follows field order. A field yields no
	 * column when SkipExport is true or its type code matches none of the branches below.
	 */
	public FixedDedalusRecord( DocumentTemplate template ) {

		for ( int i = 0; i < template.size(); i++ ) {

			DocumentField field = template.getField( i );

			AbstractColumn column = null;

			if ( !field.getProperty( "SkipExport", new Value( false ) ).booleanValue() ) {

				String fieldName = field.getName();

				// field type codes: 0 text, 4 and 5 date, 2 number
				if ( field.getType() == 0 ) {

					// Persistent text fields, the default when IsPersistent is absent, export the
					// document value and accept any text.
					if ( field.getProperty( "IsPersistent", new Value( true ) ).booleanValue() ) {

						column = new TextColumn(
							fieldName,
							".*" );

					} else {

						Integer size = field.getSize();

						if ( size == null || size.intValue() == 0 ) {

							size = 1;

						}

						// Non-persistent text fields export as a constant run of spaces as wide as
						// the field; e.g. size 5 gives "     ". A null or zero size yields one
						// space.
						String fillUp = String.format( "%" + size.intValue() + "s", " " );

						column = new FixedColumn( fieldName, fillUp );

					}

				} else if ( field.getType() == 4 || field.getType() == 5 ) {

					// ExportFormat defaults to ddMMyyyy, whose length of 8 becomes the column
					// width. The column's input pattern is eight digits.
					String format = field.getProperty( "ExportFormat", new Value( "ddMMyyyy" ) ).stringValue();

					column = new OptionalDateColumn( fieldName, "\\d{8}", format );
					column.fix( format.length() );

				} else if ( field.getType() == 2 || field.getType() == 2 ) {

					// Without an ExportFormat property the number pattern is "#,##".
					DecimalFormat numberFormat= new DecimalFormat( field.getProperty( "ExportFormat", new Value( "#,##" ) ).stringValue() );

					column = new DecimalPointLessNumberColumn( fieldName, numberFormat );

				}

				// The field size is applied after any type-specific width, so a date field with a
				// size has fix called twice.
				Integer size = field.getSize();

				if ( size != null && column != null ) {

					column.fix( size );

				}

			}

			if ( column != null ) {

				// Every created column is marked with opt before it is appended to the record's
				// layout.
				column.opt();

				add( column );

			}

		}

	}

	public void addDataItem( Document dataItem ) {
	
		// Items are never removed here, so calling saveFile a second time writes the same
		// documents again.
		this.data.add( dataItem );
	
	}

	/**
	 * Write data items to file
	 */
	public void saveFile( File file ) throws ExportException{

		try {
			// The file is opened in append mode, so existing content is kept and new lines go at
			// the end. Text is encoded as ISO-8859-15.
			Writer out = new OutputStreamWriter( new FileOutputStream( file, true ), "ISO-8859-15");
			
			Iterator i = data.iterator();
			
			while ( i.hasNext() ) {
				
				Document dataItem = (Document) i.next();
				
				// Each document becomes one line through the inherited format, ended by a single
				// "\n" on every platform.
				out.write( format( dataItem ) + "\n" );
				
			}
		
			out.close();
		
		} catch (UnsupportedEncodingException e) {
			
			// Encoding, file-opening, formatting and write failures are each wrapped in
			// ExportException.
			throw new ExportException(e);
			
		} catch (FileNotFoundException e) {
			
			throw new ExportException(e);
			
		} catch (TextFormatException e) {
		
			throw new ExportException(e);
			
		} catch (IOException e) {
			
			throw new ExportException(e);
			
		}
		
	}

}
