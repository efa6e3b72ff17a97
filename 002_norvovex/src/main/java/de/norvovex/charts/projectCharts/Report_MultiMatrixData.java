/*
 * Holds everything a multi matrix report needs to render: the two axis dimensions with their
 * sorted category sets, the flags for sum lines in each direction, the list of result value types,
 * and a sparse map of cell values. Cells are written with setResult and read with getResult. Both
 * key on the same triple of x category, y category and result value type, so the caller must use
 * equal category objects and type strings on both sides. The remaining flags are layout options
 * carried along with the data.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Data backing the multi matrix report.
 *
 */
public class Report_MultiMatrixData {
    
    // Headers

    private String xAxisDimension;
    /**
     * Kept as a SortedSet, so the categories come back in sorted order whenever they are iterated;
     * the raw type leaves the element type to whoever fills it.
     */
    private SortedSet xAxisCategories;
    private String yAxisDimension;
    private SortedSet yAxisCategories;
    
    /**
     * The sum flags for each axis all start false until a setter turns them on.
     */
    private boolean showSumX;
    private boolean showSumXTotal;
    private boolean showSumXPercent;
    
    private boolean showSumY;
    private boolean showSumYTotal;
    private boolean showSumYPercent;
    
    /**
     * A cell is found only when the resultValueType passed to getResult equals the one used in
     * setResult, so entries here must match those strings for lookups over this list to hit.
     */
    private List resultValueTypes;
    
    public String getXAxisDimension() {
        return xAxisDimension;
    }
    public void setXAxisDimension( String xAxisDimension ) {
        this.xAxisDimension = xAxisDimension;
    }
    public SortedSet getXAxisCategories() {
        return xAxisCategories;
    }
    public void setXAxisCategories( SortedSet xAxisCategories ) {
        this.xAxisCategories = xAxisCategories;
    }
    public String getYAxisDimension() {
        return yAxisDimension;
    }
    public void setYAxisDimension( String yAxisDimension ) {
        this.yAxisDimension = yAxisDimension;
    }
    public SortedSet getYAxisCategories() {
        return yAxisCategories;
    }
    public void setYAxisCategories( SortedSet yAxisCategories ) {
        this.yAxisCategories = yAxisCategories;
    }
    
    public boolean getShowSumX() {
        return showSumX;
    }
    public void setShowSumX( boolean showSumX ) {
        this.showSumX = showSumX;
    }
    public boolean getShowSumXTotal() {
        return showSumXTotal;
    }
    public void setShowSumXTotal( boolean showSumXTotal ) {
        this.showSumXTotal = showSumXTotal;
    }
    public boolean getShowSumXPercent() {
        return showSumXPercent;
    }
    public void setShowSumXPercent( boolean showSumXPercent ) {
        this.showSumXPercent = showSumXPercent;
    }
    public boolean getShowSumY() {
        return showSumY;
    }
    public void setShowSumY( boolean showSumY ) {
        this.showSumY = showSumY;
    }
    public boolean getShowSumYTotal() {
        return showSumYTotal;
    }
    public void setShowSumYTotal( boolean showSumYTotal ) {
        this.showSumYTotal = showSumYTotal;
    }
    public boolean getShowSumYPercent() {
        return showSumYPercent;
    }
    public void setShowSumYPercent( boolean showSumYPercent ) {
        this.showSumYPercent = showSumYPercent;
    }

    public List getResultValueTypes() {
        return resultValueTypes;
    }
    public void setResultValueTypes( List resultValueTypes ) {
        this.resultValueTypes = resultValueTypes;
    }
    
    
    // Cells
    
    /** Map<SimpleCompoundKey,Double> */
    private Map matrix = new HashMap();
    
    /**
     * Builds a fresh SimpleCompoundKey for each lookup, so finding a cell relies on that key's
     * equality over its three parts; a cell that was never set yields null rather than zero, e.g.
     * asking for ("A","B","Hours") before setting it returns null.
     */
    public Double getResult( Object xCategory, Object yCategory, String resultValueType ) {
        return (Double)matrix.get( new SimpleCompoundKey( xCategory, yCategory, resultValueType ) );
    }
    /**
     * Storing the same triple twice replaces the earlier value; storing a null result gives a cell
     * that getResult cannot tell apart from one that was never set.
     */
    public void setResult( Object xCategory, Object yCategory, String resultValueType, Double result ) {
        matrix.put( new SimpleCompoundKey( xCategory, yCategory, resultValueType ), result );
    }
    
    
    // Custom properties
    
    private boolean resultTypesAsColumns;
    /**
     * These options have no effect inside this class; all start false.
     */
    private boolean hideEmptyColumns;
    private boolean hideEmptyLines;
    
    public boolean getResultTypesAsColumns() {
        return resultTypesAsColumns;
    }
    public void setResultTypesAsColumns( boolean resultTypesAsColumns ) {
        this.resultTypesAsColumns = resultTypesAsColumns;
    }
    public boolean getHideEmptyColumns() {
        return hideEmptyColumns;
    }
    public void setHideEmptyColumns( boolean hideEmptyColumns ) {
        this.hideEmptyColumns = hideEmptyColumns;
    }
    public boolean getHideEmptyLines() {
        return hideEmptyLines;
    }
    public void setHideEmptyLines( boolean hideEmptyLines ) {
        this.hideEmptyLines = hideEmptyLines;
    }
    
}
