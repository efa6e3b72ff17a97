/*
 * Memoizes pairs of planned and estimated capacity for an employee. getCapacity keys each pair on
 * the employee's document link, the start and end times and the excluded job's link. Only on a
 * miss does it wrap the employee in an Employee and compute both values; nothing in the class
 * removes entries.
 */
package de.norvovex.views.job;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.project.Employee;

import java.util.HashMap;
import java.util.Map;

public class CapacityCache {
	
	public class Capacity {
		
		public double capacity;
		public double estimated;
		
	}
	
	private Map<SimpleCompoundKey,Capacity> capacities = new HashMap<SimpleCompoundKey,Capacity>();

	
	public Capacity getCapacity( Document employee, DateTime start, DateTime end, Document excludeJob  ) {
		
		// excludeJob is dereferenced to build the key, so it must not be null.
		SimpleCompoundKey key = new SimpleCompoundKey( employee.createDocumentLink(), start, end, excludeJob.createDocumentLink() );
		Capacity capacity = capacities.get( key );
		if (capacity == null) {
			Employee emp = new Employee( employee );
			capacity = new Capacity();
			capacity.capacity = emp.getCapacity(start, end, false, excludeJob);
			capacity.estimated = emp.getEstimatedCapacity( start, end, excludeJob);
			capacities.put( key, capacity );
		}
		return capacity;
		
	}
	
	

}
