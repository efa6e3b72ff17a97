/*
 * Accumulates hours for one client and job. It keeps a running total plus the parts that fall
 * before, inside and after the request's date range; iterate adds every time bit to the total and
 * classifies it against the request's dates.
 */
package de.norvovex.consolidator;

import com.cyteto.v20.util.DateTime;

public class TrackedTime {

	private double total;
	private double inside;
	private double after;
	private double before;


	private void addTotal( double time ) {
		total += time;
	}


	private void addBefore( double time ) {
		before += time;
	}


	private void addInside( double time ) {
		inside += time;
	}


	private void addAfter( double time ) {
		after += time;
	}


	public double getTotal() {
		return total;
	}


	public double getInside() {
		return inside;
	}


	public double getBefore() {
		return before;
	}


	public double getAfter() {
		return after;
	}


	public void iterate( TrackedTimeRequest request, DateTime date, double time ) {
		addTotal( time );
		DateTime date1 = request.getDate1();
		DateTime date2 = request.getDate2();

		// Example with a range of day 3 to day 7: day 2 counts as before, days 3 to 7 as inside
		// and day 8 as after. With only date1 set, only that exact day is inside; with neither
		// bound, only the total grows.
		if( date1 != null ) {
			int compare1 = date.compare( date1 );

			if( compare1 < 0 ) {
				addBefore( time );
			}
			if( date2 != null ) {
				int compare2 = date.compare( date2 );
				if( compare2 <= 0 ) {
					if( compare1 >= 0 ) {
						addInside( time );
					}
				}
				else {
					addAfter( time );
				}
			}
			else {
				if( compare1 == 0 ) {
					addInside( time );
				}
				else if( compare1 > 0 ) {
					addAfter( time );
				}
			}
		}
		else if( date2 != null ) {
			int compare2 = date.compare( date2 );
			if( compare2 < 0 ) {
				addBefore( time );
			}
			else if( compare2 == 0 ) {
				addInside( time );
			}
			else {
				addAfter( time );
			}
		}
	}


	@Override
	public String toString() {
		return "t:" + total + " " + before + "<" + inside + ">" + after;
	}
}
