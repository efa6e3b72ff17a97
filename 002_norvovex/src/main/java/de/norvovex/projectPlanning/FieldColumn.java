package de.norvovex.projectPlanning;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ViewComponent;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.column.PlanningColumns;

/**
 * A plan view column bound to a field of an entity's document, with reading, writing and locking
 * rules.
 */
public interface FieldColumn extends PlanViewColumn {
    
    String getField();
    String getLocalizedValue( Entity entity, PlanningColumns planningColumns );
    Value getValue( Entity entity, PlanningColumns planningColumns );
    void tuneComponent( ViewComponent component, Document document );
    
    
    /**
     * Persists a field value of an entity. Must not throw an exception if the
     * user has no write access.
     */
    void setValue(
        DocumentEntityFactory factory,
        Entity entity,
        Value value,
        PlanningColumns planningColumns );
    
    
    /**
     * Persists a field value of an entity.
     * @param factory   the document entity factory
     */
    void setValue(
        DocumentEntityFactory factory,
        Entity entity,
        Value value,
        PlanningColumns planningColumns,
        boolean ignoreErrors );
    
    
    /**
     * Returns a new value for this field (i.e. a value of the correct
     * {@link de.norvovex.projectile.ValueType}). It
     * can be a dummy, i.e. the field might not exist.
     */
    Value newValue();
    
    
    /**
     * Returns <code>true</code>, if the field is recognized as read only
     * depending on the element type.
     *
     * @return
     *      <code>true</code>, if the field is read only
     */
    boolean isReadOnly( Entity element, boolean rowEdit );
    
    
    /**
     * Forces the column read only regardless of entity type.
     */
    void setReadOnly( boolean b );
    
    /**
     * The version and binder flags also affect whether a cell is locked, not only the entity and
     * row edit mode.
     */
    boolean getLocked(
        Entity entity,
        boolean rowEdit,
        byte version,
        boolean binder );
    
    
    /**
     * Display width in text columns, as set for example to 10 for the default number column.
     */
    int getTextColumns();
    void setTextColumns( int i );
    
    
    /**
     * Must return null, if the column is not associated with a document
     * field.
     */
    String getFieldName();
}
