/*
 * Abstract base for holiday models; it declares no members.
 */
package de.norvovex.pmkernel.model;

public abstract class HolidayModel {

}
