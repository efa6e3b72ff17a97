/*
 * One yes-or-no test that implementations apply to each entity.
 */
package de.norvovex.pmkernel;

public interface GanttRelevantEntities {

	public boolean isRelevant( Entity entity );
}
