/*
 * Turns a text of working times into WorkingTimeBit entries, and a note text into a list of lines.
 * Times are split at ';' or ','. A token containing '-' is parsed as a start-end period, and any
 * other token as a number of hours. Notes may first be extended by a linked further note, then
 * have doubled backslashes reduced, and are finally split at line breaks.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.project.ExtendedNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class WorkingTimes {

	public static List<WorkingTimeBit>  parseTimes( String times ) {

		List<WorkingTimeBit> periods = new ArrayList<WorkingTimeBit>();

		try {

			if( times != null ) {

				// Both ';' and ',' separate entries, so "8:00-12:00; 13:00-17:00" gives two
				// tokens, each trimmed before use.
				StringTokenizer tokenizer = new StringTokenizer( times.trim(), ";," );

				while( tokenizer.hasMoreTokens() ) {

					String token = tokenizer.nextToken().trim();

					if( token.indexOf( "-" ) != -1 ) {

						TimePeriod period = TimePeriod.parse( token, null );

						// When TimePeriod.parse returns null, the token is skipped without any log
						// entry.
						if( period != null ) {

							Time start = new Time( period.getStart() );
							Time end   = new Time( period.getEnd() );

							/*
							 * 24:00 is really useful for displaying timeline bars
							 */

							if( period.getHours() > 0 && end.getHours() == 0 && end.getMinutes() == 0 && end.getSeconds() == 0 ) {

								// Only an end of exactly 00:00:00 on a period with a positive hour
								// count is moved, so 22:00-00:00 ends at 24:00.
								end = new Time( 24, 0, 0, 0 );
							}

							periods.add(
									new WorkingTimeBit(
											start,
											end ) );
						}

					} else {

						// A non-numeric token throws here and the catch below logs it. Bits added
						// before that token stay in the returned list.
						Double hours = new Double( token );

						// Hours are cut to whole minutes, truncated toward zero: "1.5" gives 90
						// minutes and "0.01" gives 0.
						periods.add( new WorkingTimeBit( (int) (hours * 60.0) / 60.0 ) );
					}
				}
			}

		} catch( Exception ex ) {

			String message = "Warning: could not parse \"" + times + "\": times ignored";

			BsmLogger.logger.fatal(
					message,
					new ApplicationException(
							ex,
							new LocalizedString( "Error", message ) ) );
		}

		// Never null: null input gives an empty list, and a failure gives the entries parsed so
		// far.
		return periods;
	}

	public static List<String>  parseNotes( String note, DocumentLink furtherNote, Application application ) {

		// The further note is only merged when a link is given. Whatever ExtendedNote returns
		// still passes through the null check below.
		if( furtherNote != null ) {

			note = ExtendedNote.getNote( note, application, furtherNote, "FurtherNote" );
		}

		if( note == null ) {

			note = "";
		}

		/*
		 * Um evtl. vorhandene, doppelte \\ zu entfernen
		 */

		note = StringUtils.change( "\\\\", "\\", note );

		try {

			return DataTokenizer.tokenize( note, "\n" );

		} catch( Exception ex ) { }

		// Any tokenizer failure is swallowed and gives an immutable empty list.
		return Collections.emptyList();
	}
}
