/*
 * Reads timesheet rows from one or more spreadsheet workbooks and turns them into raw entries,
 * which the base class then maps to timesheet entries. Callers add input streams and define column
 * offsets before reading. Each offset counts from firstColumn, and -1 leaves that field unset. For
 * each stream, the named worksheet (or the first one) is read row by row over the effective row
 * range, giving one raw entry per row. The worksheet name, row bounds and column offsets apply to
 * every stream alike.
 */
package de.norvovex.modules.timesheet.provider;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.poi.XlsUtils;

import de.norvovex.modules.timesheet.TimesheetEntryFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SimpleXlsProvider extends AbstractProvider {

	
	public SimpleXlsProvider( Application application, 
			TimesheetEntryFactory timesheetEntryFactory ) {
		super( application, timesheetEntryFactory );
	}

	
	/**
	 * When null, the first sheet of each workbook is read; otherwise a workbook without a sheet of
	 * this name makes the read fail.
	 */
	private String worksheetName;
	
	/**
	 * Every column field below holds an offset from firstColumn. -1 means the column is not
	 * defined, and readRawEntries then never calls the matching setter, so that field of the raw
	 * entry keeps its default.
	 */
	private int processingColumn = -1;
	private int dateColumn = -1;
	private int startColumn = -1; 
	private int endColumn = -1;
	private int durationColumn = -1; 
	private int nameColumn = -1;
	private int employeeColumn = -1; 
	private int firstNameColumn = -1; 
	private int lastNameColumn = -1; 
	private int isJobColumn = -1; 
	private int isPresenceColumn = -1; 
	private int noteColumn = -1;
	private int locationColumn = -1;
	/**
	 * Used only when it is greater than the sheet's own first row number.
	 */
	private int firstRow = 0;
	private int firstColumn = 0;
	/**
	 * Limits the range only when it is greater than firstRow and less than the sheet's last row
	 * number. For example, firstRow 2, lastRow 10 and sheet last row 50 read rows 2 to 10, while
	 * lastRow 1 reads rows 2 to 50.
	 */
	private int lastRow = -1;
	
	/**
	 * Streams are read in the order they were added, and their entries are appended one after
	 * another into a single array.
	 */
	private List<InputStream> inputStreams = new ArrayList<InputStream>();
	
	
	public String getWorksheetName() {
		return worksheetName;
	}
	


	public void setWorksheetName( String worksheetName ) {
		this.worksheetName = worksheetName;
	}
	

	
	public void defineProcessing( int column ) {
		this.processingColumn = column;
	}
	
	public void defineDate( int column ) {
		this.dateColumn = column;
	}
	
	public void defineStart( int column ) {
		this.startColumn = column;
	}
	
	public void defineEnd( int column ) {
		this.endColumn = column;
	}
	
	public void defineDuration( int column ) {
		this.durationColumn = column;
	}
	
	public void defineName( int column ) {
		this.nameColumn = column;
	}
	
	public void defineEmployee( int column ) {
		this.employeeColumn = column;
	}
	
	public void defineFirstName( int column ) {
		this.firstNameColumn = column;
	}
	
	public void defineLastName( int column ) {
		this.lastNameColumn = column;
	}
	
	public void defineIsJob( int column ) {
		this.isJobColumn = column;
	}
	
	public void defineIsPresence( int column ) {
		this.isPresenceColumn = column;
	}
	
	public void defineNote( int column ) {
		this.noteColumn = column;
	}

	public void defineLocation( int column ) {
		this.locationColumn = column;
	}
	
	public int getFirstRow() {
		return firstRow;
	}
	


	public void setFirstRow( int firstRow ) {
		this.firstRow = firstRow;
	}
	

	
	public int getFirstColumn() {
		return firstColumn;
	}
	


	public void setFirstColumn( int firstColumn ) {
		this.firstColumn = firstColumn;
	}
	

	
	public int getLastRow() {
		return lastRow;
	}
	


	public void setLastRow( int lastRow ) {
		this.lastRow = lastRow;
	}
	

	
	public void addInputStream( InputStream inputStream ) {
		this.inputStreams.add( inputStream );
	}
	
	
	
	/**
	 * Reads one raw entry per row of the worksheet of each input stream.
	 */
	@Override
	public RawEntry[] readRawEntries() 
			throws Exception {
		
		List<RawEntry> result = new ArrayList<RawEntry>();
		
		for ( int i = 0; i < inputStreams.size(); i++ ) {
			
			InputStream inputStream = inputStreams.get( i );
			// The workbook format is detected from the content of the stream.
			Workbook workbook = WorkbookFactory.create( inputStream );
			Sheet sheet = null;
			if ( worksheetName != null ) {
				sheet = workbook.getSheet( worksheetName );
			}
			else {
				sheet = workbook.getSheetAt( 0 );
			}
			
			if ( sheet == null ) {
				throw new BaseException( new LocalizedString( 
						"Timesheet", 
						"Cannot find worksheet '$0'", worksheetName ) );
			}
			
			int start = sheet.getFirstRowNum();
			if ( this.firstRow > start ) {
				start = this.firstRow;
			}
			int end = sheet.getLastRowNum();
			if ( this.lastRow > this.firstRow && this.lastRow < end ) {
				end = this.lastRow;
			}
			
			// The end row is inclusive.
			for ( int rowNumber = start; rowNumber <= end; rowNumber++ ) {
				
				// An entry is added even for a missing row, with none of its fields set. The base
				// class then flags it, for example with status 23 for the missing date.
				RawEntry entry = new RawEntry();
				
				Row row = sheet.getRow( rowNumber );

				if ( row != null ) {

					if ( this.processingColumn != -1 ) {
						entry.setProcessing( getValue( row, this.processingColumn ) );
					}

					if ( this.dateColumn != -1 ) {
						entry.setDate( getDateValue( row, this.dateColumn ) );
					}

					if ( this.startColumn != -1 ) {
						// Start and end go through the date-aware string conversion. The base
						// class keeps only the text after the first space, so a full date-time
						// still yields the time.
						entry.setStart( getDateValue( row, this.startColumn ) );
					}

					if ( this.endColumn != -1 ) {
						entry.setEnd( getDateValue( row, this.endColumn ) );
					}

					if ( this.durationColumn != -1 ) {
						// When the cell is missing, the duration becomes 0.0 rather than null. The
						// base class then treats the row as having a duration, even if start or
						// end is missing.
						entry.setDuration( new Double( getNumberValue( row, durationColumn ) ) );
					}

					if ( this.nameColumn != -1 ) {
						entry.setName( getValue( row, this.nameColumn ) );
					}

					if ( this.employeeColumn != -1 ) {
						entry.setEmployee( getValue( row, this.employeeColumn ) );
					}

					if ( this.firstNameColumn != -1 ) {
						entry.setFirstName( getValue( row, this.firstNameColumn ) );
					}

					if ( this.lastNameColumn != -1 ) {
						entry.setLastName( getValue( row, this.lastNameColumn ) );
					}

					if ( this.isJobColumn != -1 ) {
						entry.setIsJob( getValue( row, this.isJobColumn ) );
					}

					if ( this.isPresenceColumn != -1 ) {
						entry.setIsPresence( getValue( row, this.isPresenceColumn ) );
					}

					if ( this.noteColumn != -1 ) {
						entry.setNote( getValue( row, this.noteColumn ) );
					}

					if ( this.locationColumn != -1 ) {
						entry.setLocation( getValue( row, this.locationColumn ) );
					}

				}
				
				result.add( entry );
				
			}
			
		}
		
		return result.toArray( new RawEntry[result.size()] );
		
	}
	
	
	
	private String getValue( Row row, int columnOffset ) {
		// The offset is added to firstColumn. For example, firstColumn 2 and offset 3 read cell
		// index 5.
		Cell cell = row.getCell( (short)(this.firstColumn + columnOffset) );
		if ( cell == null ) return null;
		return XlsUtils.getStringValue( cell );
	}
	
	
	
	private String getDateValue( Row row, int columnOffset ) {
		Cell cell = row.getCell( (short)(this.firstColumn + columnOffset) );
		if ( cell == null ) return null;
		return XlsUtils.getStringValue( cell, true );
	}
	
	
	
	private double getNumberValue( Row row, int columnOffset ) {
		Cell cell = row.getCell( (short)(this.firstColumn + columnOffset) );
		// A missing cell counts as 0.
		if ( cell == null ) return 0;
		return XlsUtils.getNumberValue( cell );
	}
	

}
