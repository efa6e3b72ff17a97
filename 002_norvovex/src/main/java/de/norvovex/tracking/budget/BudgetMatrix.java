/*
 * Presents detail budget target times as an editable grid for a matrix view, with each axis being
 * the sorted set of budget categories of a chosen type. reload fetches the budgets between start
 * and end for one project, or for every project of a portfolio. It rebuilds both category sets and
 * adds each budget's target time to every cell whose x and y categories the budget belongs to. set
 * records edits and flags them as changed. save writes the flagged cells back, creating a budget
 * where a cell had none and deleting the extra budgets merged into a cell. Coordinates are
 * positions in the sorted category sets and stay meaningful only until the next reload.
 */
package de.norvovex.tracking.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.matrix.MatrixDataModel;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.budget.BudgetUtils;
import de.norvovex.pmkernel.budget.DetailBudgetProvider;
import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class BudgetMatrix implements MatrixDataModel {

    private List projects;
    private BudgetCategoryType xType;
    private BudgetCategoryType yType;
    /**
     * A cell's x or y is the index of its category in this set's iteration order; getX, getY and
     * getCategory all scan it linearly.
     */
    private SortedSet xCategories = new TreeSet();
    private SortedSet yCategories = new TreeSet();
    private Date start;
    private Date end;
    private Application application;
    /**
     * Maps key(x, y) to a MatrixCell; entries exist only where a budget or a non-null edit created
     * one, plus keys kept from earlier loads.
     */
    private Map matrix = new HashMap();
    private Portfolio portfolio;
    private Project project;
    /**
     * Set by an effective edit and cleared by save and reload; save does nothing while it is
     * false.
     */
    private boolean changed = false;
    private EntityFactory entityFactory;

    public BudgetMatrix(
            Application application,
            EntityFactory entityFactory,
            Portfolio portfolio,
            Date start,
            Date end,
            BudgetCategoryType xType,
            BudgetCategoryType yType) {

        this(application, entityFactory, portfolio, null, start, end, xType, yType);

    }

    public BudgetMatrix(
            Application application,
            EntityFactory entityFactory,
            Project project,
            Date start,
            Date end,
            BudgetCategoryType xType,
            BudgetCategoryType yType) {

        this(application, entityFactory, null, project, start, end, xType, yType);

    }

    /**
     * Both public constructors pass null for either portfolio or project. getProjects and
     * createBudget read them with that rule.
     */
    private BudgetMatrix(
            Application application,
            EntityFactory entityFactory,
            Portfolio portfolio,
            Project project,
            Date start,
            Date end,
            BudgetCategoryType xType,
            BudgetCategoryType yType) {
        this.application = application;
        this.entityFactory = entityFactory;
        this.portfolio = portfolio;
        this.project = project;
        this.start = start;
        this.end = end;
        this.xType = xType;
        this.yType = yType;
        // Either axis being TIME_PERIOD is rejected before reload, so no budget query runs.
        if (xType == BudgetCategoryType.TIME_PERIOD || yType == BudgetCategoryType.TIME_PERIOD) {
            throw new RuntimeException("Time period is not supported as axis");
        }
        reload();
    }


    @Override
    public int getXCount() {
        return xCategories.size();
    }


    @Override
    public int getYCount() {
        return yCategories.size();
    }


    /**
     * Every position counts as present, because get supplies a default Value for cells without an
     * entry.
     */
    @Override
    public boolean has(int x, int y) {
        return true;
    }


    @Override
    public Value get(int x, int y) {
        MatrixCell cell = (MatrixCell) matrix.get(key(x, y));
        if (cell == null) {
            // An empty position yields a fresh double-typed Value; no cell is created.
            return new Value(Value.TYPE_DOUBLE);
        } else {
            return cell.getValue();
        }
    }


    @Override
    public void set(int x, int y, Value value) {
        // On an empty position a null value is ignored, and any other value creates a flagged cell
        // with no budget, which save later turns into a new budget. On an existing cell only an
        // unequal value flags it, so setting 5.0 twice flags it once.
        Object key = key(x, y);
        MatrixCell cell = (MatrixCell) matrix.get(key);
        if (cell == null) {
            if (!value.isNull()) {
                cell = new MatrixCell(null, value);
                changed = true;
                cell.setChanged(true);
                matrix.put(key, cell);
            }
        } else {
            if (!cell.getValue().equals(value)) {
                changed = true;
                cell.setValue(value);
                cell.setChanged(true);
            }
        }
    }


    /**
     * Visits every grid position and persists only the flagged cells. Keys with coordinates
     * outside the grid, such as -1, are never visited.
     */
    public void save() throws ApplicationException, DatastoreException {
        if (changed) {
            for (int x = 0; x < getXCount(); x++) {
                for (int y = 0; y < getYCount(); y++) {
                    MatrixCell cell = (MatrixCell) matrix.get(key(x, y));
                    if (cell != null && cell.getChanged()) {
                        DetailBudget budget = cell.getDetailBudget();
                        if (null == budget) {
                            budget = createBudget(getXCategory(x),
                                    getYCategory(y));
                            cell.setDetailBudget(budget);
                        }
                        // The edited total replaces the primary budget's target, and
                        // clearDetailBudgets then deletes the cell's other budgets. For example, a
                        // cell summing A=3 and B=2 that is edited to 7 leaves A at 7 and removes
                        // B.
                        budget.setTargetTime(cell.getValue().doubleValue());
                        budget.save();
                        cell.setChanged(false);
                        cell.clearDetailBudgets();
                    }
                }
            }
            changed = false;
        }
    }


    /**
     * Existing keys are kept but reset to zero cells without a budget or a changed flag, so
     * positions the new query no longer reaches read 0.0, not stale sums.
     */
    public void reload() {
        Iterator i = matrix.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            matrix.put(key, new MatrixCell(null, new Value(0.0)));
        }
        List budgetsInvolved = DetailBudgetProvider.findBudgets(application,
                start, end, getProjects(), null, null, null);
        // The category sets are rebuilt before any coordinates are computed, so getX and getY
        // below index the new sets.
        xCategories = BudgetUtils.getAxisCategories(application, xType);
        yCategories = BudgetUtils.getAxisCategories(application, yType);
        i = budgetsInvolved.iterator();
        while (i.hasNext()) {
            DetailBudget budget = (DetailBudget) i.next();
            // A budget may fall into several categories per axis. Its target time is added to
            // every x/y pair, so one budget can count in several cells.
            List relevantXCategories = BudgetCategory.getCategories(application, budget, xType, xCategories);
            List relevantYCategories = BudgetCategory.getCategories(application, budget, yType, yCategories);
            Iterator xIterator = relevantXCategories.iterator();
            while (xIterator.hasNext()) {
                AxisCategory xCategory = (AxisCategory) xIterator.next();
                Iterator yIterator = relevantYCategories.iterator();
                while (yIterator.hasNext()) {
                    AxisCategory yCategory = (AxisCategory) yIterator.next();
                    // getX or getY returns -1 for a category absent from its set, which gives a
                    // key outside the grid.
                    Object key = key(getX(xCategory), getY(yCategory));
                    if (matrix.containsKey(key)) {
                        MatrixCell cell = (MatrixCell) matrix.get(key);
                        Value value = new Value(cell.getValue().doubleValue()
                                + budget.getTargetTime());
                        cell.setValue(value);
                        // The first budget in a cell becomes its primary. A later budget with a
                        // different ID is only listed, which marks it for deletion on save. The
                        // same ID again re-sets the primary, and the budget's target is still
                        // added once more.
                        if (cell.getDetailBudget() != null && !cell.getDetailBudget().getId().equals(budget.getId())) {
                            cell.addDetailBudget(budget);
                        } else {
                            cell.setDetailBudget(budget);
                        }
                    } else {
                        // A new cell starts with this budget as its primary and its target time as
                        // the value.
                        matrix.put(key, new MatrixCell(budget, new Value(
                                budget.getTargetTime())));
                    }
                }
            }
        }
        changed = false;
    }


    /**
     * Returns the category's index in xCategories by linear scan, or -1 when it is absent.
     */
    private int getX(AxisCategory category) {
        int x = 0;
        Iterator i = xCategories.iterator();
        while (i.hasNext()) {
            AxisCategory currentCategory = (AxisCategory) i.next();
            if (category.equals(currentCategory)) {
                return x;
            }
            x++;
        }
        return -1;
    }


    private int getY(AxisCategory category) {
        int y = 0;
        Iterator i = yCategories.iterator();
        while (i.hasNext()) {
            AxisCategory currentCategory = (AxisCategory) i.next();
            if (category.equals(currentCategory)) {
                return y;
            }
            y++;
        }
        return -1;
    }


    @Override
    public String getXAxisCaption() {
        return application.getCaption("Document", xType.getName());
    }


    @Override
    public String getYAxisCaption() {
        return application.getCaption("Document", yType.getName());
    }


    @Override
    public String getXCaption(int x) {
        return getXCategory(x).getCaption();
    }


    @Override
    public String getYCaption(int y) {
        return getYCategory(y).getCaption();
    }

    private AxisCategory getXCategory(int x) {
        return getCategory(x, xCategories);
    }

    private AxisCategory getYCategory(int y) {
        return getCategory(y, yCategories);
    }

    /**
     * Walks the set to the given position and returns its category, or null when coordinate is
     * negative or past the end.
     */
    private AxisCategory getCategory(int coordinate, SortedSet categories) {
        int current = 0;
        Iterator i = categories.iterator();
        while (i.hasNext()) {
            AxisCategory category = (AxisCategory) i.next();
            if (current == coordinate) {
                return category;
            }
            current++;
        }
        return null;
    }

    /**
     * Holds a cell's value, its primary budget, which save writes to, and every budget summed into
     * it. changed marks an edit that has not been saved yet.
     */
    private class MatrixCell {

        private DetailBudget detailBudget;
        private List detailBudgets;
        private Value value;

        public MatrixCell(DetailBudget detailBudget, Value value) {
            detailBudgets = new ArrayList();
            setDetailBudget(detailBudget);
            setValue(value);
        }

        public DetailBudget getDetailBudget() {
            return detailBudget;
        }

        /**
         * Also appends the budget to the list, so for a cell built by reload the primary sits at
         * index 0.
         */
        public void setDetailBudget(DetailBudget detailBudget) {
            this.detailBudget = detailBudget;
            addDetailBudget(detailBudget);
        }

        public void addDetailBudget(DetailBudget detailBudget) {
            if (detailBudget != null && !detailBudgets.contains(detailBudget)) {
                detailBudgets.add(detailBudget);
            }
        }

        /**
         * Skips index 0 and any entry with the primary's ID, and deletes the rest from the list
         * and the datastore. Collecting them first keeps the removals from shifting indices
         * mid-loop. A cell created by set holds only its new budget, so nothing is deleted.
         */
        public void clearDetailBudgets() throws ApplicationException, DatastoreException {
            List deleteList = new ArrayList();
            for (int i = 0; i < detailBudgets.size(); i++) {
                if (i > 0) {
                    DetailBudget detailBudget = (DetailBudget) detailBudgets.get(i);
                    if (!detailBudget.getId().equals(this.detailBudget.getId())) {
                        deleteList.add(detailBudget);
                    }
                }
            }
            for (int d = 0; d < deleteList.size(); d++) {
                DetailBudget detailBudget = (DetailBudget) deleteList.get(d);
                detailBudgets.remove(detailBudget);
                detailBudget.remove();
            }
        }

        public Value getValue() {
            return value;
        }

        public void setValue(Value value) {
            this.value = value;
        }

        private boolean changed = false;

        public boolean getChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

    }


    /**
     * Builds an unsaved budget for the owning portfolio or project, with one of them null, over
     * start to end. It tags the budget with both axis category keys; save sets its target and
     * persists it.
     */
    private DetailBudget createBudget(AxisCategory xCategory,
                                      AxisCategory yCategory) {
        DetailBudget budget = (DetailBudget) entityFactory
                .create(EntityType.DETAIL_BUDGET);
        budget.setPortfolio(portfolio);
        budget.setProject(project);
        budget.setBegin(start);
        budget.setEnd(end);
        BudgetUtils.setCategory(budget, xType, xCategory.getKey());
        BudgetUtils.setCategory(budget, yType, yCategory.getKey());
        return budget;
    }

    /**
     * Collects the documents of the single project, or of every portfolio project, for the budget
     * query. Each project is cast to ProjectDocument.
     */
    private CollectionDocument getProjects() {
        CollectionDocument projects = new CollectionDocumentImpl(application);
        if (project != null) {
            projects.addDocument(((ProjectDocument) project).getDocument());
        } else {
            Iterator i = portfolio.getProjects().iterator();
            while (i.hasNext()) {
                projects.addDocument(((ProjectDocument) i.next()).getDocument());
            }
        }
        return projects;
    }

    /**
     * get, set, save and reload all build their map keys here from the boxed coordinates.
     */
    private Object key(int x, int y) {
        return new SimpleCompoundKey(new Integer(x), new Integer(y));
    }

}
