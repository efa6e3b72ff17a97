/*
 * Builds datastore query expressions that select records whose begin/end interval overlaps a given
 * period, with open-ended variants when only one bound is given. It also turns a query result into
 * a list of document links, keeping only documents with at least a given access level.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

public class QueryUtils {

		public static QueryExpression getIntervalQuery(DateTime start, DateTime end, String beginField, String endField) {
			return(getIntervalQuery(start, end, beginField, endField, true));
		}
		
		/**
		 * With both bounds, three pairs of conditions are nested into one expression. p1 matches a
		 * record that spans start, p2 one that spans end, and p3 one lying inside start to end.
		 * The inclusive flag picks non-strict or strict comparisons for all of them.
		 */
		public static QueryExpression getIntervalQuery(DateTime start, DateTime end, String beginField, String endField, boolean inclusive) {
			QueryExpression expression = null;
			String greaterToken = (inclusive?">=":">");
			String lowerToken = (inclusive?"<=":"<");
			
			if (start != null && end != null) {
				
				QueryExpression[] p1 = new QueryExpression[2];
				p1[0] = Query.exp(endField, greaterToken, new Value(start));
				p1[1] = Query.exp(beginField, lowerToken, new Value(start));

				QueryExpression[] p2 = new QueryExpression[2];
				p2[0] = Query.exp(endField, greaterToken, new Value(end));
				p2[1] = Query.exp(beginField, lowerToken, new Value(end));

				QueryExpression[] p3 = new QueryExpression[2];
				p3[0] = Query.exp(endField, lowerToken, new Value(end));
				p3[1] = Query.exp(beginField, greaterToken, new Value(start));

				
				QueryExpression[] pm = new QueryExpression[3];
				pm[0] = new QueryExpression(true, p1);
				pm[1] = new QueryExpression(true, p2);
				pm[2] = new QueryExpression(true, p3);

				expression = new QueryExpression(false, pm);
				
			} else if(start != null) {
				// With only a start, records ending on or after it are selected; their begin date
				// is not checked.
				expression = Query.exp(endField, greaterToken, new Value(start));
			} 
			else if (end != null) {
				QueryExpression exp[] = new QueryExpression[2];
				exp[0] = Query.exp(beginField, lowerToken, new Value(end));
				exp[1] = Query.exp(endField, lowerToken, new Value(end));
				expression = new QueryExpression(false, exp);
			}
			
			// Null when both bounds are null.
			return expression;
		}
		
		 /**
		  * Matches records that begin inside the period, end inside it, or enclose it completely.
		  * When hasDateAndTime is set, end is moved one day later and compared strictly, so every
		  * time on the last day counts. Example: with end on day 31, the test becomes "before day
		  * 32".
		  */
		 public static QueryExpression getIntervalQuery2(boolean hasDateAndTime,
                 PureDate start, PureDate end, String startField, String endField){

			 if (hasDateAndTime && end != null)
				 end = end.addDays(1);
			 
			 if ( J.notNull(start) & J.notNull(end) ) {
				 
				 return  Query.or(
						 Query.and(Query.exp(startField,">=",new Value(start)),
								Query.exp(startField,(hasDateAndTime?"<":"<="),
										new Value(end))),
						 Query.and(Query.exp(endField,">=",new Value(start)),
								 Query.exp(endField,(hasDateAndTime?"<":"<="),
										 new Value(end))),
								 Query.and(Query.exp(startField,"<",new Value(start)),
										 Query.exp(endField,">",new Value(end))));
			 }
			 
			 // With only a start, records ending on or after it match.
			 if (J.notNull(start)){					
				 return Query.exp(endField,">=", new Value(start));
			 }	
			 
			 if	( J.notNull(end) ) {
				 return Query.exp(startField,(hasDateAndTime?"<":"<="), new Value(end));
			 }
			 
			 // No bound gives null, so callers must handle a missing condition.
			 return null;
	 }

	 /**
	  * A null query yields an empty list. Otherwise each result document whose access is at least
	  * lowestAccess is added as a document link, in result order.
	  */
	 public static  ValueList getRestrictedResultForQuery(Application app, Query query, byte lowestAccess) {
		 ValueList result = new ValueList();
		 if(query != null) {
			 CollectionDocument queryResult = app.performQuery(query);
			 for (int i =0; i<queryResult.getDocumentCount(); i++){
				 Document d = queryResult.getDocument(i);
				 if (d.getAccess()>=lowestAccess)
					 result.add(d.createDocumentLink());
			 }
		 }
		 return result;
	 }
}
