/*
 * Signals export failures, built either from a message localized under the ExportModule key or by
 * wrapping another exception.
 */
package de.norvovex.modules.export;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class ExportException extends BaseException
{
    /**
     * Konstruktor
     */
    public ExportException(String message)
    {
    	super (new LocalizedString ("ExportModule", message));
    }
    
    /**
     * Konstruktor
     */
    public ExportException(Exception exception)
    {super (exception);
    }
    
    
}
