/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package de.norvovex.modules.datev;

    public class DatevBewegungsdatenDatei
    {
        
        
        
        
    }
