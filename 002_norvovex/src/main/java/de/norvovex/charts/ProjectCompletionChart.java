package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

public class ProjectCompletionChart
      extends AbstractProjectileChart {
   
   protected static final int MIN_XY = 40, // minimum x and y
                              MARGIN = 110,
                              ALIGN = 4; // offset of the state symbols
   protected int width;

   protected Vector symbolsVector;
   protected DateTime startDate,
                      endDate;
   protected ImageMaker imageMaker;
   protected NiceColors niceColors;
   protected String filename;
   
   protected Vector projectsVector,
                    projectStatesVector,
                    jobsVector,
                    jobStatesVector;
  
   class StateEntry {
      
      public String projectName;
      public DateTime reportDate;
      public double completion;
      
      StateEntry( String name, DateTime rpDate, double completion ) {
         projectName = name;
         reportDate = rpDate;
         this.completion = completion;
      }
      
   }

   public ProjectCompletionChart() {
   }

   public ProjectCompletionChart( Application application ) {
      super( application, "ProjectCompletionChart" );

      projectsVector = new Vector();
      projectStatesVector = new Vector();
      jobsVector = new Vector();
      jobStatesVector = new Vector();

      symbolsVector = makeSymbols();
      startDate = null;
      endDate = null;
      imageMaker = new ImageMaker();
      niceColors = new NiceColors();

   }
   
   @Override
   public boolean evaluate( Document parameters, ChartResult result ) {

      ChartInputDataFilter filter = new ChartInputDataFilter(
            application,
            new MTA_Filter(application),
            application.fullname( "./config/charts/ProjectChart.xml" ) );

      Map<String,CollectionDocument> inputData = filter.getSourceData( parameters );

      SpreadSheet sheet = this.spreadSheet;
      sheet.setWorksheetProperty( "BORDER", "1" );

      CollectionDocument projects = inputData.get( "Project" );
      if (projects == null) {
         Query query = new Query();
         query.setDocumentType( "Project" );
         projects = application.performQuery( query );
      }

      Projectile projectile = application.getComponentOfType(
            Projectile.class );
      // Only top-level projects are stored, because fetchData recurses into sub-projects itself.
      // Storing both would chart the sub-projects twice.
      projects = projectile.getTopProjects( projects );

      // Row i of column 0 holds the link of one top-level project. createImage reads these links
      // back from column 0.
      for (int i=0; i<projects.getDocumentCount(); i++) {
         sheet.set( 0, i, new Cell( projects.getDocumentLink( i ).
               toString() ) );
      }

      return true;

   }
   
   @Override
   public void format( DocumentWriter output ) {
      
      spreadSheet.selectWorksheet( "default" );
      Text title = new Text( getTitle() );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );
      
      String filename = ChartUtils.getDefaultImageFileName( parameters() );
      setImage( createImage( filename ) );
      
      Image image = new Image( filename );
      output.add( image );
      ChartUtils.addDefaultParameterInfo( this, output );
      
   }
   
   /**
    *
    * @param filename the file name
    */
   public File createImage( String filename ) {

      // from the parameters get the width and the heightt ;
      // - the width is the height of the diagramm
      // - the height is the height of the string the font-hight
      int width = parameters().intValue( "Width" ),
            rowHeight = 2 * parameters().intValue("LineHeight"),
            textHeight = parameters().intValue( "LineHeight" );

      // get a sheet for start
      SpreadSheet sheet = this.spreadSheet;
      // initialise the vector for states (projects and jobs)
      projectsVector = new Vector();
      // All collections are rebuilt on every render, so a reused chart instance does not keep
      // series from an earlier image.
      projectStatesVector = new Vector();
      jobsVector = new Vector();
      jobStatesVector = new Vector();
      symbolsVector = makeSymbols();
      startDate = null;
      endDate = null;
      this.filename = filename;

      // to know if there is data with which can be worked
      boolean haveData = false;

      // mind the width
      this.width = width;

      // for all entrys at the first page of the sheet
      for (int i = 0; i <= sheet.getMaxY(); i++) {

         // An unparsable link in a cell is skipped silently, and the remaining rows are still
         // processed.
         try {

            // get the cell of this entry
            Cell cell = sheet.get( 0, i );
            if (cell != null) {

               // get the string with the link of the project
               String link = cell.getString();

               // put it in DocumentLink format
               DocumentLink projectLink = new DocumentLink(
                     link );

               // get the project out of the link

               Document project = null;

               try {

                  project = application.
                        getDocument( projectLink );

               } catch (AccessException ex) {

                  // An unreadable project is reported and skipped; the other rows still render.
                  application.handleException( ex );
                  continue;

               } catch (DatastoreException ex) {

                  application.handleException( ex );
                  continue;

               }

               // extract the data from the project if possible
               if (fetchData( project ) == true) {
                  // to know there is data for the diagram
                  haveData = true;
               }

            }

         } catch (MalformedDocumentLinkException ex) {
         }

      }

      // now draw the diagramm if there is data of the project
      if (haveData == true) {

         // Only reached when fetchData found at least one state, so startDate and endDate are
         // non-null here.
         drawDiagram( textHeight );

      } else {

         // if we have no data we draw a logo "no data"
         ImageMaker maker = new ImageMaker();
         // The fallback image is three text lines high and shows only the "no data" caption.
         maker.createImage( width, 3 * textHeight, filename );
         maker.setColor( Color.black );
         maker.drawString(
               application.getCaption(
               "Chart",
               "NoImageData" ),
               0, 2 * textHeight );

         try {

            maker.save();

         } catch (IOException ex) {

            application.log( ex );

         }

      }

      return new File( filename );

   }

   /**
    * extract the states of the project and of the jobs it has,
    * then recurse into the sub-projects
    *
    * @param project
    * @return true if we have data
    */
   public boolean fetchData( Document project ) {

      // to know if we have data for the diagramm
      // we have to look for the first data first
      boolean thereIsData = false;

      // from all states of the project
      ValueList states = project.collectionValue("States");
      Vector statesVector = new Vector();
      for (int i = 0; i < states.size(); i++) {

         // get the link of the state
         DocumentLink stateLink = states.get(
               i ).documentLinkValue();

         // get the document out of the link
         Document state = null;
         try {

            state = application.getDocument( stateLink );

         } catch (AccessException ex) {

            // A state that cannot be loaded is skipped and does not count as data.
            application.handleException( ex );
            continue;

         } catch (DatastoreException ex) {

            application.handleException( ex );
            continue;

         }

         // we have data so switch on the flag
         thereIsData = true;

         // extract from this summery the interesting data

         String projectName = application.
               getCaption(
               state.documentLinkValue( "Project" ),
               false );

         DateTime reportDateTime = state.dateTimeValue(
               "ReportDate" );

         double completion = state.doubleValue( "State" );

         // save begin and end date for the diagram
         if ((startDate == null) || (startDate.
               compare( reportDateTime ) ==
               1)) {
            startDate = reportDateTime;
         }

         if ((endDate == null) || (endDate.
               compare( reportDateTime ) == -1)) {
            endDate = reportDateTime;
         }

         // now save the entry in the vector
         StateEntry stateEntry = new StateEntry(
               projectName,
               reportDateTime,
               completion );
         statesVector.addElement( stateEntry );

      }

      // get log of states only if we have one
      if (states.size() > 0) {
         // memorize the project
         projectsVector.addElement( project );

         // save the vector with dates and completion of the project
         projectStatesVector.addElement( statesVector );
      }

      // now we have to get the jobs of this project and save
      // their completion states
      Project projectUtil = new Project( project );

      
      // An empty collection is created to hold the jobs returned by getJobs; the second argument
      // of add is passed as false.
      CollectionDocument jobs = new CollectionDocument( application, " " );
      jobs.add( projectUtil.getJobs(false, true), false );
      
      // go threw all jobs
      for (int jobIndex = 0; jobIndex < jobs.
            getDocumentCount(); jobIndex++) {

         Document job = jobs.getDocument( jobIndex );

         // next step: search for the estimations of this job
         // and extract the state of the job

         Query ttQuery = new Query();
         ttQuery.setDocumentType(
               DocumentType.
               ESTIMATION );

         // Operator codes 0 and 4 are the datastore's comparison codes. This query selects
         // estimations of this job whose State matches the 0.0 condition, sorted by Date so that
         // each job's line runs forward in time.
         QueryExpression queryExpression = new QueryExpression(
               "Job", (byte) 0, new Value( job.
               createDocumentLink() ) );
         ttQuery.addQueryExpression( queryExpression );

         QueryExpression queryExpression2 = new QueryExpression(
               "State", (byte) 4, new Value( 0.0 ) );
         ttQuery.addQueryExpression( queryExpression2 );

         Sorting sorting = new Sorting( application );
         sorting.sort( "Date", true );
         ttQuery.setSorting( sorting );

         CollectionDocument trackings = application.
               performQuery( ttQuery );

         // check is there really a track
         if (trackings.getDocumentCount() > 0) {

            // Vector for all timetracks
            statesVector = new Vector();

            thereIsData = true;

            // go threw all tracking documents

            for (int trackIndex = 0; trackIndex < trackings
                  .getDocumentCount(); trackIndex++) {

               Document track = trackings.getDocument(
                     trackIndex );

               // extract the state of the jobs

               String jobName = track.stringValue( "Job" );

               DateTime reportDateTime = track.dateTimeValue(
                     "Date" );

               double completion = track.doubleValue(
                     "State" );

               // save begin and end date for the diagram
               if ((startDate == null) || (startDate.
                     compare( reportDateTime ) ==
                     1)) {
                  startDate = reportDateTime;
               }

               if ((endDate == null) || (endDate.
                     compare( reportDateTime ) ==
                     -1)) {
                  endDate = reportDateTime;
               }

               // now save the entry in the vector

               StateEntry stateEntry = new StateEntry(
                     jobName,
                     reportDateTime,
                     completion );
               statesVector.addElement( stateEntry );

            }

            // memorize the job
            jobsVector.addElement( job );

            // save the vector with dates and completion of the jobs
            jobStatesVector.addElement( statesVector );

         }

      }

      // we have to go recursive threw all sub-projects so we
      // can get all data for all projects 

      CollectionDocument subProjects = projectUtil
            .getSubprojects(
            true );

      // Recursion descends the sub-project tree. A sub-project reached twice would be charted
      // twice.
      for (int i = 0; i < subProjects.getDocumentCount(); i++) {

         Document subProject = subProjects.getDocument( i );

         // The recursive call runs even when thereIsData is already true, because each
         // sub-project's own data must still be collected.
         if (fetchData( subProject ) == true) {
            // yeah, we have a projectState log so
            // we can draw a diagram
            thereIsData = true;
         }

      }

      return thereIsData;

   }

   /**
    * Draw the diagramm
    *
    *   |
    *100+----------------
    *   |               |
    *   |               |
    *   |               |
    *   |               |
    *   |               |
    *   |               |
    *   |               |
    *   |          ********
    *  0+----+----+----+--+*
    *  0  days           dayX
    *
    * content: start, height: project-states graphic points, position x the completion of the project "0-100%"
    *               * end, height: job-states completion "0-100%"
    * job graphic state points (small triangle etc.)
    *
    * @param fontHeight the value for the legend and information fonts
    */
   public void drawDiagram( int fontHeight ) {

      // make image, paint the background and make the coordinatelines
      imageMaker.createImage( width+MARGIN,width+MARGIN,
            filename );
      imageMaker.setColor(Color.white);
      imageMaker.fillRect( 0,0,width+MARGIN,width+MARGIN );
      
      Color backGround = new Color( 230,230,230 );
      
      int[] xGon = new int[ 4 ];
      int[] yGon = new int[ 4 ];
      int intGon = 4;
      xGon[0] = MIN_XY; xGon[1] = width; xGon[2] = width; xGon[3] = MIN_XY;
      yGon[0] = MIN_XY; yGon[1] = MIN_XY; yGon[2] = width; yGon[3] = width;
      imageMaker.setColor( backGround );
      imageMaker.fillPolygon( xGon,yGon,intGon );
      
      imageMaker.setColor( Color.black );

      //
      // axes
      // x

     imageMaker.drawLine( MIN_XY,MIN_XY,width,MIN_XY);
      // y, coordinates for 0%-100%
     imageMaker.drawLine( MIN_XY,MIN_XY,MIN_XY,width );
      // x beacon
     imageMaker.drawLine( MIN_XY,width,width,width );
      // y beacon
     imageMaker.drawLine( width,MIN_XY,width,width );
      //
      //doublierung zur besseren Sichtbarkeit
      //

     imageMaker.drawLine( MIN_XY,MIN_XY-1,width,MIN_XY-1 );
     imageMaker.drawLine( MIN_XY-1,MIN_XY,MIN_XY-1,width );
     imageMaker.drawLine( MIN_XY,width-1,width,width-1 );
     imageMaker.drawLine( width-1,MIN_XY,width-1,width );
      

      //
      // te be stored start and end date
      //
      imageMaker.setColor( Color.black );
      
      imageMaker.drawString( formatDDMM( startDate ),
            18,
            25);
     imageMaker.drawString( formatDDMM( startDate ),
            18,
            width + 25);
     imageMaker.drawString( formatDDMM( endDate ),
            timeToPixel( endDate ) - 15,
            width + 25 );

      imageMaker.drawString( application.
            getCaption( "Chart", "X_AXIS" ) + " - >",
            width,
            10 );
      
      //
      // trail of months beacon
      //
      DateTime firstOfMonth = new DateTime( startDate.getTime() );
      
      firstOfMonth.add( Calendar.MONTH,1 );
      firstOfMonth.set( Calendar.DAY_OF_MONTH,1 );
      
      int yearStart = firstOfMonth.get( Calendar.YEAR );
      
      // A marker exactly on endDate is not drawn, because that position already carries the
      // end-date label.
      while (firstOfMonth.compare( endDate ) < 0) {
       //
       // zeichne die Marker für Monate
       //
       imageMaker.setColor( Color.gray );

       int k = timeToPixel( firstOfMonth );

       imageMaker.drawLine( k,MIN_XY,k,width);

       // 2 lines over the width for the month
       imageMaker.drawLine( k-1,MIN_XY,k-1,width );

       imageMaker.setColor( Color.black );
       int yearNow = firstOfMonth.get( Calendar.YEAR );
       // The year is shown only on the first marker of a new year; other markers show day and
       // month only.
       if (yearNow > yearStart) {
         imageMaker.drawString( formatDDMMYYYY( firstOfMonth ),k -
                                15, 25 );
         imageMaker.drawString( formatDDMMYYYY( firstOfMonth ),k -
                                15, width + 25 );
       }
       else {
         imageMaker.drawString( formatDDMM( firstOfMonth ),k -
                                15, 25 );
         imageMaker.drawString( formatDDMM( firstOfMonth ),k -
                                15, width + 25 );
       }
       yearStart = yearNow;
       firstOfMonth.add( Calendar.MONTH,1 );
       firstOfMonth.set( Calendar.DAY_OF_MONTH,1 );

      }
      //
      //beacon in the acc to get 10% steps   |
      //
      for (int step = 1; step < 10; step++) {
       
       // Draws nine rules from 10% to 90%; the 0% and 100% lines are the frame itself.
       int rulePoint = percentToPixel( 10*step);
       imageMaker.drawLine(MIN_XY,rulePoint,width,rulePoint);
       // The label y uses the same mirroring as the data points, plus 5 so the text sits roughly
       // on the rule.
       imageMaker.drawString(
             new Value( 10*step ).stringValue() + "%",0, width -rulePoint + MIN_XY + 5 );
       // double everything
       imageMaker.drawString(
             new Value( 10*step ).stringValue() + "%", width + 10, width -rulePoint + MIN_XY + 5 );
      }
      
      //
      // beacon caption for y acc (in Miter)
      //
      imageMaker.setColor( Color.black );
      imageMaker.drawString( "^",0, MIN_XY+ width  - 10 );
      imageMaker.drawString( "|",0, MIN_XY+ width );
      imageMaker.drawString( application.
            getCaption( "Chart", "Y_AXIS_PERCENT" ) ,
            0,
            width + 60 );

      imageMaker.drawString( application.
            getCaption( "Chart", "X_AXIS" ) + " - >",
            width,
            width + 60 );

      //
      // printout the data
      //
      int xCoordinateStart = 0,
          yCoordinateStart = 0,
          xCoordinateEnd,
          yCoordinateEnd,
          xCoordinate,
          yCoordinate;
      
      Vector statesVector;

      // draw a comments part into the diagram
      putLegend( fontHeight );

      // go threw all projects to find the logs
      for (int projectIndex = 0; projectIndex < projectsVector.
            size(); projectIndex++) {

         statesVector = (Vector)projectStatesVector.elementAt(
               projectIndex );

         // go threw all entrys for this project
         for (int stateIndex = 0; stateIndex < statesVector.
               size(); stateIndex++) {

            StateEntry currentState = (StateEntry)
                  statesVector.elementAt(
                  stateIndex );

            // draw the state symbol for this project
            xCoordinate = timeToPixel( currentState.reportDate ) ;
            // Screen y grows downward, so the value is mirrored: 0% gives width and 100% gives
            // MIN_XY.
            yCoordinate = width - percentToPixel(currentState.completion) + MIN_XY;

           // The symbol is a 10x10 polygon whose origin is its top-left corner; shifting by ALIGN
           // roughly centres it on the data point.
           putState( projectIndex,xCoordinate-ALIGN,yCoordinate-ALIGN );

           xCoordinateEnd = timeToPixel( currentState.reportDate );
           yCoordinateEnd = width - percentToPixel(currentState.completion ) + MIN_XY;

           // The first entry of each series starts its own line, so the previous series is not
           // joined to this one. The first drawLine for each series is therefore a zero-length
           // line.
           if (stateIndex == 0) {              
              xCoordinateStart = xCoordinate;
              yCoordinateStart = yCoordinate;              
           }

           // do a line from start to the new point
           imageMaker.drawLine( xCoordinateStart,yCoordinateStart,xCoordinateEnd,yCoordinateEnd);
           // add more lines for a better resolution
           imageMaker.drawLine( xCoordinateStart,yCoordinateStart+1,xCoordinateEnd,yCoordinateEnd+1);

           // Each later entry is connected from the point before it, in the order the entries were
           // stored.
           xCoordinateStart = xCoordinateEnd;
           yCoordinateStart = yCoordinateEnd;

         }

      }

      // go threw all jobs to find the logs
      for (int jobIndex = 0; jobIndex < jobsVector.size(); jobIndex++) {

         statesVector = (Vector)
               jobStatesVector.elementAt( jobIndex );

         // go threw all entrys for this job
         for (int stateIndex = 0; stateIndex < statesVector.
               size(); stateIndex++) {

            StateEntry currentState = (StateEntry)
                  statesVector.elementAt(
                  stateIndex );

            // draw the state symbol for this job
            xCoordinate = timeToPixel( currentState.reportDate ) ;
            yCoordinate = width - percentToPixel(currentState.completion ) + MIN_XY;

           // Job symbols and colours follow after those of all projects, so the indices stay
           // unique across the legend and the plot, up to the six-symbol wrap in putState.
           putState( projectsVector.size() + jobIndex,
                           xCoordinate - ALIGN,
                           yCoordinate - ALIGN );

            xCoordinateEnd = timeToPixel( currentState.reportDate );
            yCoordinateEnd = width - percentToPixel(currentState.completion  ) + MIN_XY;

            // A new job series starts here and must not connect to the last point of the previous
            // series.
            if (stateIndex == 0) {
              xCoordinateStart = xCoordinate;
              yCoordinateStart = yCoordinate;
            }

            // do a line from start to the new point
            imageMaker.drawLine( xCoordinateStart,
                   yCoordinateStart,
                   xCoordinateEnd,
                   yCoordinateEnd);
            // add more lines for a better resolution
            imageMaker.drawLine( xCoordinateStart,
                   yCoordinateStart + 1,
                   xCoordinateEnd,
                   yCoordinateEnd + 1);

            xCoordinateStart = xCoordinateEnd;
            yCoordinateStart = yCoordinateEnd;

         }

      }

      // now save the image

      if (filename != null) {

         try {

            imageMaker.save();

         } catch (IOException ex) {

            application.log( ex );

         }

      }

   }
   
   /**
    * Write a legend with the projects and jobs
    *
    * @param fontHeight the hight of the strings
    */
   void putLegend( int fontHeight ) {

      // set the values 1rst:
      // size of the font and the margin
      int fontSize = fontHeight;
      int fontMargin = 10;
      //
      // box for the legend
      //
      int xStart = width -MARGIN-MIN_XY;
      int yStart = MARGIN-10;
      // Each legend row takes fontSize + fontMargin pixels, with projects first and then jobs, in
      // the same index order that putState uses.
      int yMax = yStart + (fontSize + fontMargin) * (projectsVector.
            size() + jobsVector.size());
      // a char is assumed to be 7 pixels wide
      int xMax = xStart + application.getCaption(
            "Chart",
            "PROJECT_LEGEND" ).length() *  7;

      // compute xMax (the maximum caption lenght of the projects)
      for (int projectIndex = 0; projectIndex < projectsVector.
            size(); projectIndex++) {

         Document project = (Document)projectsVector.
               elementAt( projectIndex );

         String name = application.getCaption(
               "Chart", "Project" ) + " " + project.getDisplayName(false);

         int len = xStart + (name.length() * 7);
         if (len > xMax) {
            xMax = len;
         }

      }
      // compute xMax (the maximum caption lenght of the jobs)
      for (int jobIndex = 0; jobIndex < jobsVector.size(); jobIndex++) {
         
         Document job = (Document)jobsVector.elementAt(
               jobIndex );
         String name = job.getDisplayName();

         int len = xStart + (name.length() * 7);
         if (len > xMax) {
            xMax = len;
         }

      }

      // paint the background
      int[] xGon = new int[ 4 ];
      int[] yGon = new int[ 4 ];
      int intGon = 4;
      // The white background reaches 20 pixels left of the symbols and 50 above the first row, so
      // that the caption drawn at yStart - 25 is covered too.
      xGon[0] = xStart-(10)*2; xGon[1] = xMax; xGon[2] = xMax; xGon[3] = xStart-(10)*2;
      yGon[0] = yStart-(10)*5; yGon[1] = yStart-(10)*5; yGon[2] = yMax; yGon[3] = yMax;
      imageMaker.setColor(Color.white);
      imageMaker.fillPolygon( xGon,yGon,intGon );
      imageMaker.setColor( Color.black );
      
      // draw the caption above the box
      imageMaker.drawString(
            application.getCaption(
            "Chart", "PROJECT_LEGEND" ), xStart, yStart - 25  );

      // draw the caption and the symbol for the project
      for (int projectIndex = 0; projectIndex < projectsVector.
            size(); projectIndex++) {

         Document project = (Document)projectsVector.
               elementAt( projectIndex );

         String name = application.getCaption(
               "Chart", "Project" ) + " " + project.getDisplayName(false);

         int yNow = yStart + (fontSize + fontMargin) *  projectIndex;

         // draw the symbol
         putState( projectIndex,xStart,yNow- fontMargin);
         // draw text
         imageMaker.drawString( name + "  ", xStart + 20, yNow );

      }

      // draw the caption and the symbol for the jobs
      for (int jobIndex = 0; jobIndex < jobsVector.size(); jobIndex++) {

         Document job = (Document)jobsVector.elementAt(
               jobIndex );
         String name = job.getDisplayName();

         int yNow = yStart + (fontSize + fontMargin) *  ( jobIndex + projectsVector.
               size());

         // draw the currentState symbol
         putState( jobIndex + projectsVector.size(), xStart,yNow- fontMargin);
         // draw text
         imageMaker.drawString( name + "  ", xStart + 20, yNow );

      }

   }

   /**
    * Draws one of the graphic symbols, chosen by the index
    *
    * @param index the index of the grafic symbol (only 6 difference symbols are possible)
    * @param xCoordiante the x pixel-coordinate
    * @param yCoordiante the y pixel-coordinate
    */
   void putState( int index, int xCoordiante, int yCoordiante ) {

      // at first we read the symbol
      // the symbol is stored as an x array, a y array
      // and an integer with the number of points

      int nPoints = ((Integer)
            symbolsVector.elementAt( (index % 6) *
            3 + 2) ).intValue();

      int[] xArr = new int[ nPoints ];
      int[] yArr = new int[ nPoints ];

      // read the x array
      Integer[] xIntegerArr = 
            (Integer[]) symbolsVector.elementAt( (index % 6) * 3 );
      Integer[] yIntegerArr =
            (Integer[]) symbolsVector.elementAt( (index % 6) * 3 + 1 );

      for (int j = 0; j < nPoints; j++) {
         xArr[j] = xIntegerArr[j].intValue() +xCoordiante;
         yArr[j] = yIntegerArr[j].intValue() + yCoordiante;
      }

      // The colour is chosen by the same index as the shape, so the legend entry and the plot
      // points of a series match.
      imageMaker.setColor( NiceColors.getColor( index ) );
      // make the polygon only
      imageMaker.fillPolygon( xArr,yArr,nPoints );

   }

   /**
    * convert startDate, endDate and the time to a pixel-location
    */
   protected int timeToPixel(DateTime date) {
      
      // Maps a date linearly onto [MIN_XY, width]: startDate lands on MIN_XY and endDate on width.
      // Example: width 440, a 40-day span and a date 10 days in gives 40 + 400*10/40 = 140. Both
      // startDate and endDate must already be set by fetchData, or this dereferences null.
      long totalTimeSpan = endDate.getTime().getTime() -
            startDate.getTime().getTime();
      long dateTimeSpan = date.getTime().getTime() -
            startDate.getTime().getTime();
      
      double pixelPerMSec = 0;

      // With a single report date, or all dates equal, the span is zero; every point then sits at
      // MIN_XY instead of dividing by zero.
      if ( totalTimeSpan != 0 )
         pixelPerMSec = (double)(width - MIN_XY) / (double)totalTimeSpan;

      int result = MIN_XY + (int) Value.round( pixelPerMSec * dateTimeSpan,
            0 );
   
      return result;
      
   }

   /**
    * convert completion to a pixel-location
    */
   protected int percentToPixel( double completion ) {
      
      // Maps 0..100 percent onto MIN_XY..width. Example: width 440 and 25% give 40 + 400*0.25 =
      // 140. Callers flip the result with width - p + MIN_XY so that 100% is drawn at the top.
      int result = MIN_XY + (int) Value.round( (width - MIN_XY) * (completion/100),
            0 );
      
      return result;
   }

   /**
    * Returns the font metrics for a font of desired size in pixels. The
    * font name is read from the system properties.
    *
    * @param fontHeight the font height in pixels
    * @return the fontmetric with the right font height
    */
   protected FontMetrics createFontForHeight( int fontHeight ) {

      // try to read the desired font name from the system properties
      String fontName =
            System.getProperty( "DefaultGraphicsFont" );
      if (fontName == null) {
         fontName = "Dialog";
      }

      Font font = new Font(
            fontName, Font.PLAIN, fontHeight );
      // Shrinks the font one point at a time until its line height fits into fontHeight. If no
      // size from fontHeight down to 1 fits, the method returns null.
      for (int size = fontHeight; size > 0; size--) {

         FontMetrics fontMetrics =
               Toolkit.getDefaultToolkit().getFontMetrics( font );
         if (fontMetrics.getHeight() <= fontHeight) {
            return fontMetrics;
         }

         font = new Font( font.getName(), Font.PLAIN, size - 1 );

      }

      return null;

   }

   /**
    * Create a Vector with the symbols for the lines in the diagram.
    * Each symbol takes three entries: the x coordinates, the
    * y coordinates (both relative to 0) and the number of points
    * of the symbol
    *
    * @return the Vector of symbol coordinates
    */
   protected Vector makeSymbols() {
      
      Vector symbols = new Vector();
      Integer[] xWerte = new Integer[4];
      Integer[] yWerte = new Integer[4];
      Integer nPoints = new Integer(4);
      //
      // square 0,0 - 10,0- 10,10 -0,10
      //
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 10 );
      xWerte[3] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      yWerte[3] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      //
      // diamond 5,0 - 10,5- 5,10 - 0,5
      //
      xWerte = new Integer[4];
      yWerte = new Integer[4];
      xWerte[0] = new Integer( 5 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 5 );
      xWerte[3] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 5 );
      yWerte[2] = new Integer( 10 );
      yWerte[3] = new Integer( 5 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      //
      // triangle up 5,0 - 10,10 - 0,10
      //
      xWerte = new Integer[3];
      yWerte = new Integer[3];
      nPoints = new Integer(3);
      xWerte[0] = new Integer( 5 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 10 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      //
      // triangle down 0,0 - 10,0 - 5,10
      //
      xWerte = new Integer[3];
      yWerte = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 5 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      ///
      // triangle left 0,5 - 10,0 - 10,10
      //
      xWerte = new Integer[3];
      yWerte = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 10 );
      yWerte[0] = new Integer( 5 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      //
      // triangle right 0,0 - 10,5 - 0,10
      //
      xWerte = new Integer[3];
      yWerte = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 5 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );

      return symbols;

   }

   /**
    * Converts the date to an dd.MM format String
    */
   protected String formatDDMM( DateTime date ) {
      
      String result = "";
      int day,
      month;

      day = date.get( Calendar.DAY_OF_MONTH );
      month = date.get( Calendar.MONTH );

      // Month fields are zero-based, hence the +1. Example: 5 March formats as "05.03.".
      result = StringUtils.writeDigits(day,2) + "." + StringUtils.writeDigits(month +
           1,2) + ".";

      return result;
   }

   /**
    * Converts the date to an dd.MM.yyyy format String
    */
   protected String formatDDMMYYYY( DateTime date ) {

      String result = "";
      int day,
          month,
          year;

      day = date.get( Calendar.DAY_OF_MONTH );
      month = date.get( Calendar.MONTH );
      year = date.get( Calendar.YEAR );

      result = StringUtils.writeDigits( day,2 ) + "." +
               StringUtils.writeDigits( month + 1,2 ) + "." +
               StringUtils.writeDigits( year,4 );

      return result;
   }

   @Override
   public void registerChart() {
      // The chart is registered under "ProjectChart", the same name as the filter configuration
      // file used in evaluate.
      ChartRegistry.registerChart( "ProjectChart",
                                "PerformCompletionChart",
                                this.getClass() );
   }

}
