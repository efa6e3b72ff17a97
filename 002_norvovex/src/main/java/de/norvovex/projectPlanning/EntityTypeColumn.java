/*
 * Marks plan view columns that show entity types; declares nothing more.
 */
package de.norvovex.projectPlanning;

public interface EntityTypeColumn extends PlanViewColumn {
    
}
