/*
 * Formats double values as numbers in the German style with a fixed count of fraction digits, and
 * parses user input back into a double value; blank or unreadable input yields an empty double
 * value.
 */
package de.norvovex.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Column format of numbers with a fixed count of fraction digits (two unless given).
 */
public class DoubleFormat implements ValueFormat {

	private final int digits;

	public DoubleFormat() {
		this( 2 );
	}

	public DoubleFormat( int digits ) {
		this.digits = digits;
	}

	/**
	 * Builds a fresh formatter on each call, so no formatter state is shared between calls. With
	 * digits 2 the value 1234.5 formats as "1.234,50".
	 */
	private NumberFormat numberFormat() {
		NumberFormat format = NumberFormat.getNumberInstance( Locale.GERMANY );
		format.setMinimumFractionDigits( digits );
		format.setMaximumFractionDigits( digits );
		return format;
	}

	public String format( Translator translator, Value value ) {
		return value == null || value.isNull() ? "" : numberFormat().format( value.doubleValue() );
	}

	public Value parse( Translator translator, String userInput, int rowIndex ) {
		if( userInput == null || userInput.trim().length() == 0 ) {
			return new Value( Value.TYPE_DOUBLE );
		}
		try {
			// The parse reads from the start of the text and ignores anything after the number, so
			// "12abc" gives 12.
			return new Value( numberFormat().parse( userInput.trim() ).doubleValue() );
		} catch( ParseException ex ) {
			// Unreadable input gives the same empty value as blank input.
			return new Value( Value.TYPE_DOUBLE );
		}
	}

}
