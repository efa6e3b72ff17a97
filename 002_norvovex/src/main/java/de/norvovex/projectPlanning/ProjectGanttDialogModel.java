/*
 * Dialog model for a project's Gantt chart, backed by the project document. The constructor marks
 * rows for entities that were already changed, and the chart's date range comes from the top
 * project's planning begin and end dates. save pushes the changed rows, the calculated flag and
 * the top project back into the MainView. The comparator, chart columns and config link are plain
 * fields without defaults, so they stay null until set.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.BaseException;

import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.impl.DocumentBasedGanttDialogModel;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.gantt.row.UnknownEntityGanttRow;
import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ProjectGanttDialogModel extends DocumentBasedGanttDialogModel {

	private Project topProject;

	private MainView mainView;

	private boolean wasCalculated = false;

	private Comparator<Entity> comparator;
	private List<GanttColumn> columns;
	private DocumentLink config;

	public ProjectGanttDialogModel( Document document, GanttConfiguration defaults,
		Project topProject, Set<Entity> alreadyChangedEntities, MainView mainView, boolean wasCalculated ) {

		super( document, defaults );

		this.topProject = topProject;
		this.mainView = mainView;
		this.wasCalculated = wasCalculated;

		// Entities that the helper cannot map to a known row type come back as
		// UnknownEntityGanttRow and are skipped rather than marked.
		for ( Entity entity : alreadyChangedEntities ) {
			GanttRow ganttRow = GanttHelper.createGanttRow( document.getApplication(), entity );
			if ( !( ganttRow instanceof UnknownEntityGanttRow ) ) {
				markChanged( ganttRow );
			}
		}
	}

	@Override
	public Date getMaxEnd() {
		return topProject.getProjectEndDatePlanning();
	}

	@Override
	public Date getMinStart() {
		return topProject.getProjectBeginDatePlanning();
	}

	@Override
	public void save() throws BaseException {

		// Without a MainView, save does nothing at all, not even the budget update.
		if ( mainView != null ) {
			mainView.setWasCalculated( wasCalculated );
			mainView.setTopProject( topProject );
			for ( GanttRow row : getChangedRows() ) {
				// Each changed row is cast to EntityBasedGanttRow; rows marked in the constructor
				// already exclude unknown entities.
				mainView.setChanged( ( (EntityBasedGanttRow)row ).getEntity() );
			}

			// Apply the project dates to all budgets of the project
			for ( Budget budget : topProject.findAllBudgets() ) {
				budget.applyProjectDates();
			}
		}
	}

	@Override
	public Employee getEmployee() {
		return null;
	}

	@Override
	public Comparator<Entity> getComparator() {
		return comparator;
	}

	@Override
	public void setComparator( Comparator<Entity> comparator ) {
		this.comparator = comparator;
	}

	@Override
	public List<GanttColumn> getChartColumns() {
		return columns;
	}

	@Override
	public void setChartColumns( List<GanttColumn> columns ) {
		this.columns = columns;
	}

	@Override
	public DocumentLink getConfig() {
		return config;
	}

	@Override
	public void setConfig( DocumentLink config ) {
		this.config = config;
	}

}
