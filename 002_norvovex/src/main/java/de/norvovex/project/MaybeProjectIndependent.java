package de.norvovex.project;

/**
 * Marks a project dependant whose document may stand without a project: an empty Project link
 * then gives no project instead of an error.
 */
public interface MaybeProjectIndependent {

}
