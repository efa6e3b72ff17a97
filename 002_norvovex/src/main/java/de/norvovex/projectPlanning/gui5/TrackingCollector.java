/*
 * collect builds a TIME_BIT query with optional inclusive date bounds and, for at most five jobs,
 * an OR of job conditions. The datastore passes each result to a TimeBitIterator, which adds its
 * Time to per-job, per-date totals held in a Trackings object. The iterator checks the job list
 * itself, so the totals come out the same whether or not the query filtered by job.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***************************************************************************************
 * Gathers the TimeBits (Date >= start AND <= end) of the given Jobs
 * by filtering them via query.
 * 
 * It sums up the times per Job and date, separating booked TimeBits
 * from the others.
 * 
 * Return the result as Trackings object
 */
public class TrackingCollector {

	
	public class Trackings {
		
		/**
		 * Both maps go from job id to date to summed time. A getter returns null for a job with no
		 * entries of that kind.
		 */
		private Map<String, Map<DateTime, Double>> jobTimes = new HashMap<String, Map<DateTime, Double>>();
		private Map<String, Map<DateTime, Double>> bookedTimes = new HashMap<String, Map<DateTime, Double>>();
		
		public Map<DateTime, Double> getTimes(String key) {
			return(jobTimes.get(key));
		}
		
		public void setTimes(String key, Map<DateTime, Double> times){
			jobTimes.put(key, times);
		}
		
		public Map<DateTime, Double> getBookedTimes(String key){
			return(bookedTimes.get(key));
		}
		
		public void setBookedTimes(String key, Map<DateTime, Double> times){
			bookedTimes.put(key, times);
		}
		
		public Set<String> getBookedJobs(){
			return(bookedTimes.keySet());
		}
	}
	
	
	
	private class TimeBitIterator implements QueryIterator {

		Trackings result = new Trackings();
		List<String> jobIds;
		boolean bookedTime;
		
		public TimeBitIterator(List<String> jobs, boolean bookedTime) {
			jobIds = jobs;
			this.bookedTime = bookedTime;
		}

		/* (non-Javadoc)
		 * @see com.cyteto.v20.datastore.QueryIterator#iterate(com.cyteto.v20.document.Document, boolean)
		 */
		@Override
		public boolean iterate(Document document, boolean withAcl) {
			// The job id is the first key of the TimeBit's Job link; it is compared against the
			// given ids.
			String job = document.documentLinkValue("Job").getKey(0);
			
			/* match the search condition */
			if(jobIds.contains(job)){
				
				DateTime date = document.dateValue("Date");
				double time = document.doubleValue("Time");
				Map<DateTime, Double> map;
				Double t;
				
				/* it's a booked TimeBit */
				if(bookedTime && document.booleanValue("BookedTime")){
					map = result.getBookedTimes(job);
					if(map == null){
						map = new HashMap<DateTime, Double>();
						result.setBookedTimes(job, map);
					}
				}
				
				/* any other TimeBit */
				else{
					map = result.getTimes(job);
					if(map == null){
						map = new HashMap<DateTime, Double>();
						result.setTimes(job, map);
					}
				}
				
				// Totals add up per date: TimeBits of 1.5 and 2.0 for the same job and date give
				// 3.5.
				t = map.get(date);
				if(t == null)
					t = 0.0;
				
				t += time;
				map.put(date, t);
			}
			
			return true;
		}
		
	}
	
	
	
	public Trackings collect(List<String> jobIds, DateTime from, DateTime to, Application application){
		
		// Decides once whether BookedTime is read and loaded at all.
		boolean bookedTime = application.getTemplate(DocumentType.TIME_BIT).hasValue("BookedTime");
		
		Query q = Query.create(false, DocumentType.TIME_BIT);
		
		if(from != null){
			q.add("Date", ">=", new Value(from));
		}
		
		if(to != null){
			q.add("Date", "<=", new Value(to));
		}
		
		int jsz = jobIds.size();
		
		/* filter by job in the query only if there are a few jobs */
		if(jsz <= 5){
			
			QueryExpression[] expressions = new QueryExpression[jsz];
			
			for(int i=0; i<jsz; i++){
				// Each condition compares Job with a link built from the job id.
				expressions[i] = Query.exp("Job", "=", new Value(new DocumentLink("Default", "Job", new Value(jobIds.get(i)))));
			}
			
			q.add(Query.or(expressions));
		}

		// The fields loaded here are the ones iterate reads.
		SQLDatastore.earlyLoad(q, "Job");
		SQLDatastore.earlyLoad(q, "Date");
		SQLDatastore.earlyLoad(q, "Time");
		
		if(bookedTime)
			SQLDatastore.earlyLoad(q, "BookedTime");
		
		TimeBitIterator iter = new TimeBitIterator(jobIds, bookedTime);
		
		application.getDefaultDatastore().query(q, iter);
		
		return(iter.result);
	}
}
