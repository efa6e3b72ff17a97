/*
 * Holds a link reference between plannings as an integer id plus an optional two-letter suffix,
 * and converts it to and from text. The first letter marks whether the source is linked at its
 * beginning or its end, the second does the same for the target. Both letters are localized
 * captions from the translator, so parsing and formatting must use a translator that gives the
 * same captions.
 */
package de.norvovex.projectPlanning.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.NumberUtils;

import java.text.ParseException;

public class LinkString {
    private static final String CAPTION_CATEGORY = "ProjectPlanning";

    private Translator translator;
    /**
     * Localized marker characters for beginning and end, filled by formatChar in both
     * constructors.
     */
    private char B;
    private char E;

    private Integer id;

    private boolean sourceIsB;
    private boolean targetIsB;
    private boolean hasType;

    public LinkString(Integer id, boolean hasType, boolean sourceIsB, boolean targetIsB, Translator translator) {
        setId(id);
        setHasType(hasType);
        setSourceIsB(sourceIsB);
        setTargetIsB(targetIsB);

        this.translator = translator;

        // The translator field must be set before these calls, because formatChar reads it.
        B = formatChar(true);
        E = formatChar(false);
    }


    public LinkString(String text,
                      Translator translator)
            throws ParseException
    {
        this.translator = translator;

        B = formatChar(true);
        E = formatChar(false);

        // The suffix is assumed to be present until a check below fails.
        hasType = true;

        text = text.toUpperCase();
        int len = text.length();
        char c1, c2;

        // Text of two characters or fewer is read as a plain id with no suffix.
        if ( len > 2 )
        {
            c1 = text.charAt( len - 2 );
            c2 = text.charAt( len - 1 );

            if ( c1 == B )
            {
                sourceIsB = true;
            }
            else if ( c1 == E )
            {
                sourceIsB = false;
            }
            else
            {
                hasType = false;
            }

            // The suffix counts only if both of the last two characters are markers; otherwise
            // hasType ends up false and the text is parsed whole.
            if ( hasType && c2 == B )
            {
                targetIsB = true;
            }
            else if ( c2 == E )
            {
                targetIsB = false;
            }
            else
            {
                hasType = false;
            }
        }
        else
        {
            hasType = false;
        }

        if ( hasType )
        {
            // Only after a valid suffix is found are the two marker characters removed; what
            // remains must parse as an integer or the parse throws ParseException.
            text = text.substring( 0,
                                   len - 2 );
        }
        
        Number number = NumberUtils.parseInt( text );
        setId( new Integer(  number.intValue() ) );
    }


    public Integer getId()
    {
        return id;
    }


    public void setId( Integer id )
    {
        this.id = id;
    }


    public boolean getSourceIsB()
    {
        return sourceIsB;
    }


    public void setSourceIsB( boolean sourceIsB )
    {
        this.sourceIsB = sourceIsB;
    }


    public boolean getTargetIsB()
    {
        return targetIsB;
    }


    public void setTargetIsB( boolean targetIsB )
    {
        this.targetIsB = targetIsB;
    }


    public String format()
    {
        String result = NumberUtils.formatInt( id );

        if ( hasType )
        {
            // The empty string forces string concatenation, so the two chars are not added as
            // numbers. Example: id 12 with source at the beginning and target at the end gives
            // "12" + B + E.
            result = result + "" + ( sourceIsB ? B : E ) + ( targetIsB ? B : E );
        }

        return result;
    }

    /**
     * Get static caption for char.
     * Example of usage:
     * <pre>
     * char b = formatChar( true );
     * char e = formatChar( false );
     * </pre>
     * 
     * @param bOrE true = get caption for B, false = get caption for E
     * @return static caption
     */
    private char formatChar(boolean bOrE)
    {
        String caption = translator.getCaption(CAPTION_CATEGORY, (bOrE ? "B" : "E"));

        // A missing or empty caption is logged and falls back to the literal letter, so formatting
        // and parsing keep working without translations.
        if (caption == null || caption.length() == 0) {
            BsmLogger.logger.error("No caption found for '" + bOrE + "' in category " + CAPTION_CATEGORY);
            return bOrE ? 'B' : 'E';
        }

        return caption.charAt(0);
    }

    /**
     * toString method, uses format()
     * 
     * @see #format()
     */
    public String toString()
    {
        return format();
    }


    public boolean getHasType()
    {
        return hasType;
    }


    public void setHasType( boolean hasType )
    {
        this.hasType = hasType;
    }


    public String getOrderString()
    {
        // The order name follows the flags even when hasType is false, in which case both default
        // to false and give "EndEnd" unless set.
        if ( sourceIsB && targetIsB )
        {
            return "StartStart";
        }
        else if ( sourceIsB && !targetIsB )
        {
            return "StartEnd";
        }
        else if ( !sourceIsB && targetIsB )
        {
            return "EndStart";
        }
        else
        {
            return "EndEnd";
        }
    }


    public boolean equals( Object o )
    {
        LinkString other = (LinkString)o;

        // Links are equal when ids match and both have no suffix, or both have a suffix with the
        // same source and target flags.
        if ( !other.id.equals( id ) )
        {
            return false;
        }

        if ( hasType != other.hasType )
        {
            return false;
        }

        if ( hasType )
        {
            return other.sourceIsB == sourceIsB && other.targetIsB == targetIsB;
        }
        else
        {
            return true;
        }
    }


    public int hashCode()
    {
        // The hash comes from the formatted text, which holds the id, the suffix flag and the
        // letters, so equal links give the same hash.
        return format().hashCode();
    }

}
