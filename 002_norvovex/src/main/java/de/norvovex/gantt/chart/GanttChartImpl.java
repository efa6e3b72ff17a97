/*
 * Renders a Gantt chart as an image from the rows and configuration it holds. Legend columns are
 * laid out from left to right and their widths summed. A time scale fills the header band to their
 * right, and a TimeLines area below it gets one line per visible row, with dependency links,
 * tracked periods and extra markers. Each draw also rebuilds a map from line number to row, which
 * getRow reads afterwards. If the critical path is to be shown, setCriticalPathPlan must be called
 * before draw, because the free buffer column reads that plan.
 */
package de.norvovex.gantt.chart;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.ImageMap;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.MultiplexGanttRow;
import de.norvovex.gantt.impl.AbstractGantt;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.gantt.row.JobGanttRow;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Gantt chart (Projectile specific implementation)
 */
public class GanttChartImpl extends AbstractGantt implements GanttChart {
    
    /**
     * Working-day bounds of 9:00 to 17:00. getTime uses them to turn a PersonDayTime into a real
     * time, and they are also passed to the time scale and the time lines, so all three agree on
     * where a day's work begins and ends.
     */
    private Time morning = new Time( 9, 0 );
    private Time evening = new Time( 17, 0 );
    
    /**
     * Stays null until setCriticalPathPlan is called. draw only reads it when the critical path
     * column is enabled.
     */
    private CriticalPathPlan criticalPath;
    

    /**
     * Builds the whole image in a fixed order. First come the legend columns, each starting where
     * the previous one ended. Then the displayed period is found from the row dates, and the scale
     * and time lines are drawn to the right of legendWidth. Legend lines and time lines both count
     * visible rows from 1, so row n of the legend lines up with time line n. When startDate or
     * endDate is null, it is derived from the rows.
     */
    @Override
    public Image draw( Projectile projectile,
            Date startDate, Date endDate,
            int w, int fontHeight,
            List<GanttColumn> columns,
            ImageMap imageMap, LocalTime localTime ) {
        
        // The factor is 1.0, so the row height equals the font height, truncated to int. For
        // example, fontHeight 12 gives lineHeight 12.
        int lineHeight = (int)( 1.0 * fontHeight );
        
        // Cleared first so that getRow only answers for rows placed by this draw.
        rowsByLine.clear();
        
        
        // A system property can override the font. "Dialog" is a logical font that Java always
        // provides.
        String fontName = System.getProperty( "DefaultGraphicsFont" );
        if( fontName==null ) {
            fontName = "Dialog";
        }
        // The result may be null, so the font is only set on the maker when metrics were found.
        FontMetrics fontMetrics = GraphicsUtils.findFont( fontName, fontHeight, 0 );
        
        
        // Determine image height (at least 4 rows):
        int rowsCount = 0;
        // Only visible rows take space, so rowsCount drives both the image height and the legend
        // heights.
        for( GanttRow row : rows ) {
            if( isVisible( row ) )
                rowsCount++;
        }
        // The rows take rowsCount lines, and a 4*fontHeight band is added for the headers. For
        // example, 10 visible rows at fontHeight 12 give 120 + 48 + 1 = 169 pixels.
        int h = rowsCount * lineHeight + 4*fontHeight + 1;
        
        ImageMaker maker = new ImageMaker();
        maker.createImage( w, h );
        maker.setColor( Color.black );
        if( fontMetrics!=null )
            maker.setFont( fontMetrics.getFont() );
        
        // Running x offset. Every legend starts here and adds its width, and the time scale and
        // time lines start at the final value.
        int legendWidth = 0;
        int line = 1;
        
        boolean showHeaders = false;
        
        if( columns!=null ) {
            showHeaders = true;
            for( GanttColumn column : columns ) {
                // Each legend is built on the shared maker and imageMap, so the entries it adds
                // are tied to their rows through the last argument.
                TimeLegend legend = new TimeLegend( maker, legendWidth, 3*fontHeight, fontHeight + rowsCount * fontHeight, imageMap );
                line = 1;
                // An explicit caption wins. Otherwise the column name is localized.
                String caption = 
                    column.getCaption()!=null ?
                        column.getCaption().toString( translator )
                            : Loc.name( column.getName()
                        ).toString( translator );
                legend.add( line++, caption, Color.BLACK, 1, Color.LIGHT_GRAY, null );
                for( GanttRow row : rows ) {
                    if( isVisible( row ) ) {
                        String columnName = column.getName();
                        // The "Status" column shows the row's state text on the row's state color.
                        // A null state leaves the text null but still fills the line, so the
                        // following rows keep their positions.
                        if( columnName.equals( "Status" ) ) {
                            LocalizedString state = row.getState();
                            legend.add(
                                line++, 
                                state!=null ? state.toString( translator ) : null, 
                                Color.BLACK, 0, row.getStateColor(), row );
                            
                        } else {
                            // Any other column looks up the row's localized value by the column
                            // name.
                            legend.add( line++, row.getLocalizedValue( columnName ), Color.BLACK, 0, null, row );
                        }
                    }
                }
                // The legend is measured after all lines are added, because its width depends on
                // the longest text.
                int width = legend.calculateWidth();
                // Example: two columns measuring 80 and 200, where the second has maxWidth 120,
                // give legendWidth 80 + 120 = 200.
                if( column.getMaxWidth()>0 ) {
                    // The column's maximum width limits the legend width
                    legendWidth+=Math.min( column.getMaxWidth(), width );
                    
                } else {
                    legendWidth+=width;
                }
                legend.draw();
            }
            
        } else {
            // Without columns there is one caption legend at the full 4*fontHeight offset. Bold
            // rows are drawn with style 1 and the rest with style 0.
            TimeLegend legend = new TimeLegend( maker, 0, 4*fontHeight, rowsCount * fontHeight, imageMap );
            line = 1;
            for( GanttRow row : rows ) {
                if( isVisible( row ) )
                    legend.add( line++, row.getCaption( false ), Color.BLACK, row.getBold() ? 1 : 0, null, row );
            }
            legendWidth+=legend.calculateWidth();
            legend.draw();
            
            // The optional state legend is placed right after the caption legend, at the
            // accumulated legendWidth.
            if( configuration.getShowStates() ) {
                legend = new TimeLegend( maker, legendWidth, 4*fontHeight, rowsCount * fontHeight, imageMap );
                line = 1;
                for( GanttRow row : rows ) {
                    if( isVisible( row ) ) {
                        LocalizedString state = row.getState();
                        legend.add(
                            line++, 
                            state!=null ? state.toString( translator ) : null, 
                            Color.BLACK, 0, row.getStateColor(), row );
                    }
                }
                legendWidth+=legend.calculateWidth();
                legend.draw();
            }
        }
        
        
        // Adds a free buffer legend after all others. It uses the header layout only when columns
        // were given, so its lines match the other legends.
        if( configuration.getShowCriticalPath() ) {
            
            line = 1;
            TimeLegend legend;
            
            if( showHeaders ) {
                legend = new TimeLegend( maker, legendWidth, 3*fontHeight, fontHeight + rowsCount * fontHeight, imageMap );
                String caption = translator.getCaption( "Chart", "Free Buffer" );
                legend.add( line++, caption, Color.BLACK, 1, Color.LIGHT_GRAY, null );
                
            } else {
                legend = new TimeLegend( maker, legendWidth, 4*fontHeight, rowsCount * fontHeight, imageMap );
            }
            
            // Read once here because it decides whether a process row stands for its worst job.
            boolean jobsAreShown = configuration.getShowJobs();
            for( GanttRow row : rows ) {
                if( isVisible( row ) ) {
                    String caption = null;
                    Color color = null;
                    
                    // Find job to compute free buffer for in case
                    // we have a process:
                    if( row instanceof JobGanttRow ) {
                        // Only JobGanttRow rows get a value. Any other row gets a null caption but
                        // still takes its line.
                        Entity entity = ((JobGanttRow)row).getEntity();
                        Job job = null;
                        // When job rows are hidden, a process row shows the buffer of its most
                        // critical job.
                        if( entity.getEntityType()==EntityType.PROCESS
                                && !jobsAreShown ) {
                            // Find the job with the smallest buffer:
                            double minFreeBuffer = 0;
                            for( Job _job : ((de.norvovex.pmkernel.Process)entity).getJobs() ) {
                                double freeBuffer = criticalPath.getFreeBufferTime( _job );
                                if( job==null || freeBuffer<minFreeBuffer ) {
                                    job = _job;
                                    minFreeBuffer = freeBuffer;
                                }
                            }
                        } else if( entity.getEntityType()==EntityType.JOB ) {
                            job = (Job)entity;
                        }
                        // A process without jobs leaves job null, and its line stays empty.
                        if( job!=null ) {
                            double freeBuffer =
                                criticalPath.getFreeBufferTime( job );
                            // The buffer is printed with 2 decimals. A buffer of zero or less is
                            // colored red.
                            caption = StringUtils.printPrecision( freeBuffer, 2 );
                            if( freeBuffer<=0 ) {
                                color = Color.RED;
                            }
                        }
                    }
                    
                    legend.add( line++, caption, Color.BLACK, 0, color, row );
                }
            }
            // The width is added after drawing, like the other legends, so the time area starts to
            // its right.
            legendWidth+=legend.calculateWidth();
            legend.draw();
        }
        
        // Determine maximum period
        // displayed on the time axis:
        PersonDayTime minTime = null;
        PersonDayTime maxTime = null;
        // Holds tracked ranges keyed by two kinds of object: the row itself for process and job
        // rows, and the owning Project, whose entry is widened to cover all tracked ranges of its
        // processes and jobs.
        StrictMap<Object,Range<PersonDayTime>> trackedPeriodsCache = new StrictHashMap<Object,Range<PersonDayTime>>();
        for( int i=0; i<rows.size(); i++ ) {
            GanttRow row = rows.get( i );
            if( isVisible( row ) ) {
                PersonDayTime start = row.getStart();
                PersonDayTime end = row.getEnd();
                PersonDayTime trackedStart = null;
                PersonDayTime trackedEnd = null;
                // Tracked dates count only if tracking is shown and the row itself shows a
                // secondary line.
                if( configuration.getShowTracked() ) {
                    if( row.getShowSecondaryLine() ) {
                        trackedStart = row.getStartSecondary();
                        trackedEnd = row.getEndSecondary();
                    }
                }
                
                if( row instanceof EntityBasedGanttRow ) {
                    Entity entity = ((EntityBasedGanttRow)row).getEntity();
                    if(
                            // FIXME: Show tracked on milestone line
                            (   entity.getEntityType()==EntityType.PROCESS ||
                                entity.getEntityType()==EntityType.JOB )
                            && configuration.getShowTracked() ) {
                        
                        // A range is only stored when both tracked ends exist, so rows with half a
                        // tracked period get no cache entry.
                        if( trackedStart!=null && trackedEnd!=null ) {
                            // Add line:
                            trackedPeriodsCache.put(
                                row,
                                new SimpleRange<PersonDayTime>( trackedStart, true, trackedEnd, true ) );
                            
                            // Add to project:
                            Project project = null;
                            // A row here is either a process or a job, so the project comes from
                            // whichever of the two it is.
                            if( entity.getEntityType()==EntityType.PROCESS ) {
                                project = ((de.norvovex.pmkernel.Process)entity).getProject();
                            } else {
                                project = ((Job)entity).getProject();
                            }
                            if( project!=null ) {
                                // The first tracked range of a project is stored as it is, and
                                // later ones widen it.
                                if( !trackedPeriodsCache.containsKey( project ) ) {
                                    trackedPeriodsCache.put(
                                        project,
                                        new SimpleRange<PersonDayTime>( trackedStart, true, trackedEnd, true ) );
                                    
                                } else {
                                    // For example, a stored [3rd, 5th] merged with [2nd, 4th]
                                    // becomes [2nd, 5th]. Each bound is replaced only when the new
                                    // value lies outside it.
                                    Range<PersonDayTime> trackedPeriod = trackedPeriodsCache.get( project );
                                    if( trackedStart!=null )
                                        if( trackedStart.before( trackedPeriod.getLowValue() ) )
                                            trackedPeriod=new SimpleRange<PersonDayTime>( trackedStart, true, trackedPeriod.getHighValue(), true );
                                        
                                    if( trackedEnd!=null )
                                        if( trackedPeriod.getHighValue().before( trackedEnd ) )
                                            trackedPeriod=new SimpleRange<PersonDayTime>( trackedPeriod.getLowValue(), true, trackedEnd, true );
                                        
                                    trackedPeriodsCache.put( project, trackedPeriod );
                                }
                            }
                        }
                    }
                }
                
                // Extend the displayed period:
                minTime = ComparableUtils.getMin( minTime, start, trackedStart );
                // The min and max run over the planned dates and the tracked dates, so the axis
                // covers both bars.
                maxTime = ComparableUtils.getMax( maxTime, end, trackedEnd );
            }
        }
        
        // An open start or end falls back to the extreme row date, or to the current time if no
        // visible row supplied one.
        if( startDate==null )
            startDate = minTime==null ? new DateTime().getTime() : minTime.getDay();
        if( endDate==null )
            endDate = maxTime==null ? new DateTime().getTime() : maxTime.getDay();
        
        DateTime startDateTime = new DateTime( startDate );
        DateTime endDateTime = new DateTime( endDate );
        // The end is moved one calendar day further so that the last day is covered. For example,
        // an end on the 5th gives an axis that runs to the 6th.
        endDateTime.add( Calendar.DATE, 1 );
        // Shared by every process and job line of this draw, and limited to the displayed period.
        GanttCache cache = new GanttCache( startDateTime, endDateTime );
        
        EntityCache entityCache = projectile.getComputationCache().getEntityCache();
        
        // Header scale at x = legendWidth, y = 0, spanning the rest of the width and the
        // 4*fontHeight header band.
        new TimeScale(
            translator,
            maker,
            startDateTime,
            endDateTime,
            legendWidth, 0, w-legendWidth, 4*fontHeight, 
            morning, evening );
            
        // The chart area below the header uses the same period and working-day bounds as the
        // scale, so bars line up with the dates above them.
        TimeLines lines = new TimeLines(
            maker, startDateTime, endDateTime, 
            legendWidth, 4*fontHeight, w-legendWidth, h-4*fontHeight, 
            configuration.getShowDates(),
            morning, evening );
            
        // The extra text is the employee captions set on process, job and milestone entries below.
        lines.setShowExtraText( configuration.getShowEmployees() );
        
        lines.setShowInteractiveHandles( showInteractiveHandles );
        lines.setDateCoordinateMode( (byte)1 );
        // Uses the visible row count, matching the 1-based line numbers passed below.
        lines.setLinesCount( rowsCount );
        
        
        // Local time:
        
        lines.addMarkerLine( localTime.now(), Color.RED );
        
        
        // Add time lines, symbols and project timings:
        
        Set<ProjectTiming> timingsDisplayed = new HashSet<ProjectTiming>();
        
        // line counts visible rows from 0. Entries get 1+line to match the 1-based legend
        // numbering.
        line = 0;
        for( int i=0; i<rows.size(); i++ ) {
            GanttRow row = rows.get( i );
            
            // Stored before the visibility check. A hidden row is written under the current key,
            // and the next row, which keeps the same line, replaces it.
            rowsByLine.put( line, row );
            
            if( !isVisible( row ) )
                continue;
                
            // The row id is the key of this row's entries. Links name their other end by the
            // EntityAddress string of the related entity.
            String lineKey = row.getId();
            
            DateTime start = getTime( row.getStart() );
            DateTime end = getTime( row.getEnd() );
            
            DateTime trackedStart = null;
            DateTime trackedEnd = null;
            
            // Only process and job rows with both tracked ends have an entry. For every other row
            // the tracked times stay null.
            Range<PersonDayTime> trackStartEnd =
                trackedPeriodsCache.get( row );
            if( trackStartEnd!=null ) {
                trackedStart = getTime( trackStartEnd.getLowValue() );
                trackedEnd = getTime( trackStartEnd.getHighValue() );
            }
            
            if( configuration.getShowPlanned() ) {
                
                // Stay null unless links are enabled and the row type supplies timings, so the
                // link loops below can skip them.
                EntityList in = null;
                EntityList out = null;
                
                if( row instanceof EntityBasedGanttRow ) {
                    Entity entity = ((EntityBasedGanttRow)row).getEntity();
                    if( entity.getEntityType()==EntityType.PROJECT ) {
                        // The project row is still counted and numbered when showProjects is off.
                        // Only its bar is left out.
                        if( configuration.getShowProjects() )
                            lines.add( new TimeLines.Line( lineKey, 1+line, start, end, row.getColor(), 3, row.getColor(), row ) );
                        
                    } else if( entity.getEntityType()==EntityType.PROCESS ) {
                        if( configuration.getShowProcesses() ) {
                            
                            // The process is passed on, together with the shared cache and the
                            // display period.
                            ProcessTimeLine processLine = new ProcessTimeLine(
                                projectile,
                                cache,
                                (de.norvovex.pmkernel.Process)entity, 
                                lineKey, 
                                1+line, start, end, 
                                row.getColor(),
                                0,
                                TimeLines.getStripedPaint( row.getColor() ), 
                                startDateTime, endDateTime, row );
                            processLine.setShowAbsences( configuration.getShowAbsences() );
                            // For process rows the breaks come from the row. Job lines below take
                            // them from the job itself.
                            for( Iterator<Range<PersonDayTime>> i2 = row.getBreaks().iterator(); i2.hasNext(); ) {
                                Range<PersonDayTime> br = i2.next();
                                processLine.addBreak( br );
                            }
                            
                            if( configuration.getShowEmployees() ) {
                                // Collects the employee caption of each job of the process and
                                // joins them with ", " as the line's extra text.
                                List<String> entityNames = new ArrayList<String>();
                                EntityList jobs = ((de.norvovex.pmkernel.Process)entity).getJobs();
                                for( int j=0; j<jobs.size(); j++ ) {
                                    entityNames.add( ((Job)jobs.getEntity( j )).getEmployee().getCaption( false ) );
                                }
                                processLine.setExtraText( CollectionUtils.toString( entityNames, ", " ) );
                            }
                            
                            lines.add( processLine );
                            
                            if( configuration.getShowLinks() ) {
                                in = ((de.norvovex.pmkernel.Process)entity).getIncomingTimings( entityCache );
                                out = ((de.norvovex.pmkernel.Process)entity).getOutgoingTimings( entityCache );
                            }
                        }
                    } else if( entity.getEntityType()==EntityType.JOB ) {
                        if( configuration.getShowJobs() ) {
                            
                            JobTimeLine jobLine = new JobTimeLine(
                                projectile,
                                cache,
                                (Job)entity,
                                lineKey, 
                                1+line, start, end, 
                                row.getColor(),
                                0,
                                TimeLines.getStripedPaint( row.getColor() ), 
                                startDateTime, endDateTime, row );
                            jobLine.setShowAbsences( configuration.getShowAbsences() );
                            for( Iterator<Range<PersonDayTime>> i2 = ((Job)entity).getBreaks().iterator(); i2.hasNext(); ) {
                                Range<PersonDayTime> br = i2.next();
                                jobLine.addBreak( br );
                            }
                            
                            if( configuration.getShowEmployees() )
                                jobLine.setExtraText( ((Job)entity).getEmployee().getCaption( false ) );
                            
                            lines.add( jobLine );
                            
                            // A job row uses its process's timings. Jobs of the same process
                            // therefore share them, and through timingsDisplayed only the first
                            // such row draws each link.
                            if( configuration.getShowLinks() ) {
                                in = ((Job)entity).getProcess().getIncomingTimings( entityCache );
                                out = ((Job)entity).getProcess().getOutgoingTimings( entityCache );
                            }
                        }
                    } else if( entity.getEntityType()==EntityType.MILESTONE ) {
                        if( configuration.getShowMilestones() ) {
                            // A milestone is a single symbol at its start time, not a bar.
                            TimeLines.Symbol sym = new TimeLines.Symbol( lineKey, 1+line, start, row.getColor(), 10, row );
                            if( configuration.getShowEmployees() )
                                sym.setExtraText( ((Milestone)entity).getEmployee().getCaption( false ) );
                            lines.add( sym );
                            
                            if( configuration.getShowLinks() ) {
                                in = ((Milestone)entity).getIncomingTimings( entityCache );
                                out = ((Milestone)entity).getOutgoingTimings( entityCache );
                            }
                        }
                    }
                    
                    // A timing is both outgoing for its source and incoming for its target.
                    // timingsDisplayed makes sure each one is added once, whichever row reaches it
                    // first.
                    if( configuration.getShowLinks() ) {
                        for( int j=0; in!=null && j<in.size(); j++ ) {
                            ProjectTiming timing = (ProjectTiming)in.getEntity( j );
                            if( !timingsDisplayed.contains( timing ) ) {
                                timingsDisplayed.add( timing );
                                Entity src = timing.getSource();
                                String srcLineKey = new EntityAddress( src ).toString();
                                // The order string chooses the link code. An order outside the
                                // four known values adds no link but is still marked as displayed.
                                String type = timing.getProjectOrder();
                                if( type.equals( "EndStart" ) )
                                    lines.add( new TimeLines.Link( srcLineKey, lineKey, 23 ) );
                                else if( type.equals( "EndEnd" ) )
                                    lines.add( new TimeLines.Link( srcLineKey, lineKey, 24 ) );
                                else if( type.equals( "StartStart" ) )
                                    lines.add( new TimeLines.Link( srcLineKey, lineKey, 21 ) );
                                else if( type.equals( "StartEnd" ) )
                                    lines.add( new TimeLines.Link( srcLineKey, lineKey, 22 ) );
                                
                                // When job rows are visible, a link from a process is also drawn
                                // from each of its jobs to this row, using each job's own address
                                // as the key.
                                if( src.getEntityType()==EntityType.PROCESS
                                        && configuration.getShowJobs() ) {
                                    
                                    EntityList jobs = ((de.norvovex.pmkernel.Process)src).getJobs();
                                    for( int k=0; k<jobs.size(); k++ ) {
                                        Job job = (Job)jobs.getEntity( k );
                                        srcLineKey = new EntityAddress( job ).toString();
                                        if( type.equals( "EndStart" ) )
                                            lines.add( new TimeLines.Link( srcLineKey, lineKey, 23 ) );
                                        else if( type.equals( "EndEnd" ) )
                                            lines.add( new TimeLines.Link( srcLineKey, lineKey, 24 ) );
                                        else if( type.equals( "StartStart" ) )
                                            lines.add( new TimeLines.Link( srcLineKey, lineKey, 21 ) );
                                        else if( type.equals( "StartEnd" ) )
                                            lines.add( new TimeLines.Link( srcLineKey, lineKey, 22 ) );
                                    }
                                }
                            }
                        }
                        // This mirrors the incoming loop with the ends swapped. This row is the
                        // source, and the target, or each job of a target process, is the other
                        // end.
                        for( int j=0; out!=null && j<out.size(); j++ ) {
                            ProjectTiming timing = (ProjectTiming)out.getEntity( j );
                            if( !timingsDisplayed.contains( timing ) ) {
                                timingsDisplayed.add( timing );
                                Entity tgt = timing.getTarget();
                                String tgtLineKey = new EntityAddress( tgt ).toString();
                                String type = timing.getProjectOrder();
                                if( type.equals( "EndStart" ) )
                                    lines.add( new TimeLines.Link( lineKey, tgtLineKey, 23 ) );
                                else if( type.equals( "EndEnd" ) )
                                    lines.add( new TimeLines.Link( lineKey, tgtLineKey, 24 ) );
                                else if( type.equals( "StartStart" ) )
                                    lines.add( new TimeLines.Link( lineKey, tgtLineKey, 21 ) );
                                else if( type.equals( "StartEnd" ) )
                                    lines.add( new TimeLines.Link( lineKey, tgtLineKey, 22 ) );
                                
                                if( tgt.getEntityType()==EntityType.PROCESS
                                        && configuration.getShowJobs() ) {
                                    
                                    EntityList jobs = ((de.norvovex.pmkernel.Process)tgt).getJobs();
                                    for( int k=0; k<jobs.size(); k++ ) {
                                        Job job = (Job)jobs.getEntity( k );
                                        tgtLineKey = new EntityAddress( job ).toString();
                                        if( type.equals( "EndStart" ) )
                                            lines.add( new TimeLines.Link( lineKey, tgtLineKey, 23 ) );
                                        else if( type.equals( "EndEnd" ) )
                                            lines.add( new TimeLines.Link( lineKey, tgtLineKey, 24 ) );
                                        else if( type.equals( "StartStart" ) )
                                            lines.add( new TimeLines.Link( lineKey, tgtLineKey, 21 ) );
                                        else if( type.equals( "StartEnd" ) )
                                            lines.add( new TimeLines.Link( lineKey, tgtLineKey, 22 ) );
                                    }
                                }
                            }
                        }
                    }
                    
                } else if( row instanceof MultiplexGanttRow ) {
                    // Every part of a multiplex row is drawn on the same line. Its key is suffixed
                    // with the part id so the keys stay distinct, and the outer row is kept as the
                    // click target.
                    Iterator<GanttRow> i2 = ( (MultiplexGanttRow)row ).iterator();
                    while( i2.hasNext() ) {
                        GanttRow row2 = i2.next();
                        start = getTime( row2.getStart() );
                        end = getTime( row2.getEnd() );
                        lines.add( new TimeLines.Line( lineKey + "_" + row2.getId(), 1+line, start, end, row2.getColor(), 0, row2.getColor(), row ) );
                    }
                    
                } else {
                    // Any other row is a plain bar with style 0 in its own color.
                    lines.add( new TimeLines.Line( lineKey, 1+line, start, end, row.getColor(), 0, row.getColor(), row ) );
                }
            }
            
            // The tracked bar shares the row's key and line but uses style 1 and the secondary
            // color. Its times come from the cache built earlier.
            if( configuration.getShowTracked() ) {
                if( row.getShowSecondaryLine() )
                    lines.add( new TimeLines.Line( lineKey, 1+line, trackedStart, trackedEnd, row.getSecondaryColor(), 1, row.getSecondaryColor(), row ) );
                if( row.getShowExtraMarkers() ) {
                    List<PersonDayTime> extraMarkers = row.getExtraMarkers();
                    for( int j=0; extraMarkers!=null && j<extraMarkers.size(); j++ ) {
                        PersonDayTime extraTime = extraMarkers.get( j );
                        // The last marker gets a different symbol
                        int symbol = ( j==(extraMarkers.size()-1) ) ? 11 : 12;
                        TimeLines.Symbol sym = new TimeLines.Symbol( lineKey, 1+line, getTime( extraTime ), row.getExtraMarkerColor(), symbol, null );
                        lines.add( sym );
                    }
                }
            }
            
            // Only reached for visible rows, because hidden rows leave the loop at the continue
            // above.
            line++;
        }
        
        // Everything is added first and drawn in a single call at the end, with the same imageMap
        // the legends used.
        lines.draw( imageMap );
        
        return maker.getImage();
    }
    
    /**
     * A null day maps to null. Otherwise the day is turned into a real time within the 9:00 to
     * 17:00 bounds.
     */
    private DateTime getTime( PersonDayTime day ) {
        if( day==null )
            return null;
        else
            return new DateTime( day.createRealTime( morning, evening ) );
    }
    
    /**
     * Display interactive handles
     */
    private boolean showInteractiveHandles = false;
    
    @Override
    public boolean getShowInteractiveHandles() {
        return showInteractiveHandles;
    }
    
    @Override
    public void setShowInteractiveHandles( boolean showInteractiveHandles ) {
        // Read during draw, so a change only affects images drawn afterwards.
        this.showInteractiveHandles = showInteractiveHandles;
    }
    
    
    /**
     * Keys are 0-based line numbers, one less than the line numbers given to the time lines. Only
     * the last draw fills this map.
     */
    private Map<Integer,GanttRow> rowsByLine = new HashMap<Integer,GanttRow>();
    
    @Override
    public GanttRow getRow( int line ) {
        // Returns null for any line the last draw did not store.
        return rowsByLine.get( new Integer( line ) );
    }
    
    
    /**
     * Hides process, job and milestone rows whose kind is switched off. Project rows and rows not
     * based on an entity always count as visible, even when their bar is not drawn.
     */
    public boolean isVisible( GanttRow row ) {
        
        if( row instanceof EntityBasedGanttRow ) {
            Entity entity = ((EntityBasedGanttRow)row).getEntity();
            if( ( entity.getEntityType()==EntityType.PROCESS && !configuration.getShowProcesses() )
                    || ( entity.getEntityType()==EntityType.JOB && !configuration.getShowJobs() )
                    || ( entity.getEntityType()==EntityType.MILESTONE && !configuration.getShowMilestones() ) ) {
                
                return false;   
            }
        }
        
        return true;
    }

    
    @Override
    public void sort( Comparator<GanttRow> comparator ) {
        // Sorts the row list in place. The new order takes effect in the next draw, and rowsByLine
        // keeps the old mapping until then.
        Collections.sort( rows, comparator );
    }


    
    /**
     * Must be set before draw whenever the critical path column is enabled.
     */
    public void setCriticalPathPlan( CriticalPathPlan criticalPath ) {
        this.criticalPath = criticalPath;
    }
    
}
