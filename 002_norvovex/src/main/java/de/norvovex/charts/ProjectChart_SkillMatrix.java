/*
 * Empty class placeholder with no fields or methods.
 */
package de.norvovex.charts;

public class ProjectChart_SkillMatrix {
}
