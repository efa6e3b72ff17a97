/*
 * Carries the outcome of an absence application back to the caller: a success flag that starts
 * true, a message, a workflow flag, an optional fileset and a log of entries.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DownloadableFileset;

public class AbsenceApplicationReply 
{
    public boolean ok = true;
    
    public LocalizeableObject message; 

    private MemoryLog log;

    public boolean workflow;
    
    public DownloadableFileset fileset;

    public void log (LogLevel level, LocalizedString message)
    {
        getLog(true).log( level, message );
    }
    
    public void log (LogLevel level, Throwable ex)
    {
        getLog(true).log( level, ex );
    }
    
    public MemoryLog getLog()
    {
        return getLog( false );
    }
    
    /**
     * The log is created lazily on the first write; getLog() passes false, so it returns null
     * until something has been logged.
     */
    public MemoryLog getLog (boolean create)
    {
        if ( log == null && create )
        {
            log = new MemoryLog();
        }
    
        return log;
    }
    
}
