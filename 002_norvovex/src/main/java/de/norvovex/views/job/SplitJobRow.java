/*
 * A row view whose drop-down options list employees with two extra percentage columns when its
 * SplitJob reports getUseCapacity. Each value comes from a provider bound to the split job's job.
 * The provider asks the CapacityCache supplied by the split job, using the job's planning dates,
 * so each employee is computed once per cache for that job.
 */
package de.norvovex.views.job;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

public class SplitJobRow extends View {
	
	/**
	 * Supplies the capacity switch, the job and the cache; it is read on every getDropDownOptions
	 * call, so a change to its switch takes effect on the next call.
	 */
	private SplitJob splitJob;
	
	
	private class SplitJobCapacityProvider {
		
		private Document job;
		private CapacityCache capacityCache;
		
		
		public SplitJobCapacityProvider( Document job, CapacityCache capacityCache ) {
			this.job = job;
			this.capacityCache = capacityCache;
		}
		
		
		/**
		 * Passes the job twice: its BeginDatePlanning and EndDatePlanning give the range, and the
		 * job itself is the excludeJob argument, so all rows of one job share cache keys per
		 * employee.
		 */
		public CapacityCache.Capacity getCapacity( Document employee ) {
			return capacityCache.getCapacity(employee, job.dateTimeValue("BeginDatePlanning"), job.dateTimeValue("EndDatePlanning"), job );
		}
		
	}
	
	
	private class CapacityDropDownOptions extends DefaultDropDownOptions {
		
		private SplitJobCapacityProvider provider;
		
		
		public CapacityDropDownOptions( View view, SplitJobCapacityProvider provider ) {
			super( view, "Employee" );
			this.provider = provider;
		}
		
		
		@Override
		public List<Column> getAdditionalColumns() {
			// cols is inherited; filling it only when null keeps the two capacity columns from
			// being appended again on later calls.
			if (cols == null) {
				cols = super.getAdditionalColumns();
				cols.add( new Column("Capacity", application.getCaption("SplitJob", "Capacity")) );
				cols.add( new Column("EstimatedCapacity", application.getCaption("SplitJob", "EstimatedCapacity")) );
			}
			return cols;
		}
		
		
		@Override
		public LocalizeableObject getDisplayValue(Document row, String column) {

			// The double is concatenated unformatted, so a capacity of 50.0 shows as "50.0%"; both
			// columns call the provider, and the cache answers the second call without
			// recomputing.
			if ( column.equals("Capacity") ) {
				return Loc.name( provider.getCapacity(row).capacity + "%" );
			} else if ( column.equals("EstimatedCapacity") ) {
				return Loc.name( provider.getCapacity(row).estimated + "%" );
			} else {
				return super.getDisplayValue(row, column);
			}
			
		}
		
	}
	
	
	public SplitJobRow( Document row, SplitJob splitJob ) {
		super( row );
		this.splitJob = splitJob;
	}
	
	
	@Override
	public DropDownOptions getDropDownOptions( String name ) {
		
		// In this branch the name argument is ignored, and a new options object, always built with
		// "Employee", is created per call.
		if (splitJob.getUseCapacity()) {
			return new CapacityDropDownOptions( this, 
					                            new SplitJobCapacityProvider( splitJob.getJob(),
					                    		                              splitJob.getCapacityCache() ) );
		} else {
			return super.getDropDownOptions( name );
		}
		
	}
	

}
