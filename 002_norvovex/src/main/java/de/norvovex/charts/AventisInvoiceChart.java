/*
 * Builds a semicolon-separated CSV file of packages and prices per month for the sub-projects of
 * selected customers within a date range, then shows a link to download it. The constructor runs
 * three steps in a fixed order. prepareData queries item sheets and groups them by parent project
 * and sub-project. createHeader opens the output writer and records in colTable which year-month
 * each month column holds. createFile writes one row per sub-project, a totals line per parent
 * project and a final grand total line. Column sums pass from fillTotalTable into totalsTable and
 * from writeTotals into grandTotalTable, and all writing goes through the shared writer out, which
 * createFile closes at the end.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The whole report is produced as a side effect of construction; the instance holds no result to
 * read afterwards.
 */
public class AventisInvoiceChart
{
  public  AventisInvoiceChart(Application application,DateTime start,DateTime end,ValueList customers)
  {
    this.application = application;
    // Copies are taken because createHeader advances the passed start object month by month, so
    // createFile receives the range as it was passed in.
    DateTime savedStart = new DateTime(start);
    DateTime savedEnd = new DateTime(end);
    this.customers = customers;
    projectile = application.getComponentOfType(Projectile.class);
    // The order matters: prepareData must read start before createHeader moves it forward, and
    // createHeader must run before createFile because it opens out and fills colTable, which
    // writeFileData reads.
    prepareData(start,end);
    createHeader(start,end);
    createFile(savedStart,savedEnd);
  }
  
  /**
   * Fills itemSheets with the item sheets dated from start to end whose project belongs to one of
   * the given customers, keyed first by parent project and then by sub-project.
   */
  private void prepareData(DateTime start,DateTime end)
  {
    Query q = new Query();
    q.setAccessControl(false);
    q.setSpecialProperty("SQL_LoadAll",new Value(true));
    q.setDocumentType("ItemSheet");
    // Joins each item sheet to its Project so that the Project.Customer conditions added below can
    // apply.
    q.add(Query.exp("ItemSheet.Project","->","Project"));
    q.add(Query.exp("ItemSheet.Date",">=",new Value(start)));
    q.add(Query.exp("ItemSheet.Date","<=",new Value(end)));
    Vector customerLinks = new Vector();
    // Only entries whose Category is exactly "Customer" are kept. A lookup failure is passed to
    // handleException and that entry is skipped.
    for (int i = 0;i<customers.size();i++)
    {
      Value customerValue = customers.get(i);
      DocumentLink customerLink = customerValue.documentLinkValue();
      try
      {
        Document customer = application.getDocument(customerLink);
        String category = customer.stringValue("Category");
        if (category != null && category.equals("Customer"))
        {
          if (category.equals("Customer"))
          {
            customerLinks.addElement(customerLink);
          }
        }
      }
      catch (DatastoreException ex)
      {
        application.handleException(ex);
      }
      catch (AccessException ex)
      {
        application.handleException(ex);
      }
    }
    // With no qualifying customer the map is left empty, so createFile writes just the header and
    // an empty grand total line.
    if (customerLinks == null || customerLinks.size() == 0)
    {
      itemSheets = new Hashtable();
      return;
    }
    // Builds one condition on Project.Customer per kept customer link and adds them to the query
    // as a single combined expression.
    QueryExpression[] expressions = new QueryExpression[customerLinks.size()];
    for (int i = 0;i<customerLinks.size();i++)
    {
      expressions[i] = new QueryExpression("Project.Customer",(byte)0,new Value((DocumentLink)customerLinks.elementAt(i)));
    }
    QueryExpression expression = new QueryExpression(false,expressions);
    q.addQueryExpression(expression);
    CollectionDocument allItemSheets = application.performQuery(q);
    // Item sheets whose project has no ParentProject are not recorded, so only sub-projects of a
    // parent appear in the report.
    itemSheets = new Hashtable();
    Document itemSheet;
    for (int i=0;i<allItemSheets.getDocumentCount();i++)
    {
      itemSheet = allItemSheets.getDocument(i);
      DocumentLink projectLink = itemSheet.documentLinkValue("Project");
      projectLink.setAccessControl(false);
      Document project;
      try
      {
        project = application.getDocument(projectLink);
        if (project.documentLinkValue("ParentProject") != null)
        {
          DocumentLink parentLink = project.documentLinkValue("ParentProject");
          parentLink.setAccessControl(false);
          application.getDocument(parentLink);
          // The nested tables are created on first use, so every parent key present has at least
          // one sub-project with at least one sheet.
          Hashtable subProjects = (Hashtable)itemSheets.get(parentLink);
          if (subProjects == null)
          {
            subProjects = new Hashtable();
            itemSheets.put(parentLink,subProjects);
          }
          Vector sheetsForSubProject = (Vector)subProjects.get(projectLink);
          if (sheetsForSubProject == null)
          {
            sheetsForSubProject = new Vector();
            subProjects.put(projectLink,sheetsForSubProject);
          }
          sheetsForSubProject.addElement(itemSheet);
        }
      }
      catch(DatastoreException ex)
      {
        // If the project cannot be loaded, the error is passed to handleException and this item
        // sheet is left out.
        application.handleException(ex);
      }
      catch (AccessException ex)
      {
        application.handleException(ex);
      }
    }
  }
  
  /**
   * Writes one row per sub-project in sorted order, a totals line after each parent project and
   * the grand totals, then closes the file and shows the download link.
   */
  private void createFile(DateTime start,DateTime end)
  {
    //first lets sort projects alphabetically
    ValueList projects = new ValueListImpl(application);
    Enumeration projectNames = itemSheets.keys();
    while (projectNames.hasMoreElements())
    {
      DocumentLink project = (DocumentLink)projectNames.nextElement();
      // Links are wrapped as Values so the ValueList can be ordered with the comparator from
      // Sorting on the Project field.
      projects.add(new Value(project),(byte)1);
    }
    Sorting projectSorting = new Sorting(application);
    projectSorting.sort("Project",true);
    projects.sort(projectSorting.getComparator(application));
    for (int j=0;j<projects.size();j++)
    {
      boolean writeTotals = false;
      Document topProject = projects.get(j).documentLinkValue().getDocument();
      String topProjectDesc = topProject.stringValue("Description");
      // totalsTable is reset for every parent project, so each totals line sums only that
      // project's own sub-project rows.
      totalsTable = new Hashtable();
      // first holds the project code and description cells that start every row of this parent
      // project.
      StringBuffer first = new StringBuffer();
      first.append(StringUtils.encode(topProject.stringValue("Project"),"\"",true) + SEPERATOR);
      first.append(StringUtils.encode(topProjectDesc,"\"",true) + SEPERATOR);
      // This lookup finds a table because the keys sorted above come from itemSheets itself.
      Hashtable subProjectTable = (Hashtable)itemSheets.get(new DocumentLink(topProject));
      //sort subprojects alphabetically
      ValueList subProjects = new ValueListImpl(application);
      Enumeration subProjectNames = subProjectTable.keys();
      while (subProjectNames.hasMoreElements())
      {
        DocumentLink subProject = (DocumentLink)subProjectNames.nextElement();
        subProjects.add(new Value(subProject),(byte)1);
      }
      Sorting subProjectSorting = new Sorting(application);
      subProjectSorting.sort("Description",true);
      subProjects.sort(subProjectSorting.getComparator(application));
      for (int n=0;n<subProjects.size();n++)
      {
        Document subproject = subProjects.get(n).documentLinkValue().getDocument();
        // Each sub-project row starts from a fresh copy of the shared prefix, so cells from one
        // row never leak into the next.
        StringBuffer second = new StringBuffer(first.toString());
        second.append(StringUtils.encode(subproject.stringValue("Category3"),"\"",true) + SEPERATOR);
        second.append(StringUtils.encode(subproject.stringValue("Category4"),"\"",true) + SEPERATOR);
        String subProjectName =  subproject.stringValue("Description");
        second.append(StringUtils.encode(subProjectName,"\"",true) + SEPERATOR);
        Value subProjectStatus = subproject.getValue("Active");
        ProjectWorkflowConfig projectWorkflowConfig =
          application.getComponentOfType(ProjectWorkflowConfig.class);
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        // The completion cell reads "Completed" when the Active value is one of the workflow's
        // closed states; otherwise it is left empty.
        if (closedStates.contains(subProjectStatus))
        {
          second.append(StringUtils.encode("Completed","\"",true) + SEPERATOR);
        }
        else
        {
          second.append(SEPERATOR);
        }
        // Set as soon as one sub-project row is written, so a parent project gets a totals line
        // only if it has rows.
        writeTotals = true;
        Hashtable itemsheetTable = new Hashtable();
        // This local list shadows the field of the same name and holds only this sub-project's
        // sheets.
        Vector itemSheets = (Vector)subProjectTable.get(new DocumentLink(subproject));
        for (int m=0;m<itemSheets.size();m++)
        {
          Document itemsheet = (Document)itemSheets.elementAt(m);
          //create table with months and associated itemsheets
          DateTime itemsheetDate = itemsheet.dateValue("Date");
          // the month is zero based
          int month = itemsheetDate.get(Calendar.MONTH) + 1;
          int year = itemsheetDate.get(Calendar.YEAR);
          // The key is year followed by the month without padding, e.g. March 2024 gives "20243"
          // and December gives "202412"; createHeader builds keys the same way, so the lookups
          // match.
          String key = String.valueOf(year) + String.valueOf(month);
          if (itemsheetTable.get(key) == null)
          {
            Vector itemSheetVector = new Vector();
            itemSheetVector.addElement(itemsheet);
            itemsheetTable.put(key,itemSheetVector);
          }
          else
          {
            Vector itemSheetVector = (Vector)itemsheetTable.get(key);
            itemSheetVector.addElement(itemsheet);
          }                                           
        }
        writeFileData(second,itemsheetTable);
      }
      if (writeTotals)
      {
        // Blank lines set each totals line apart from the rows around it.
        out.println("");
        writeTotals(topProjectDesc,totalsTable);
        out.println("");
      }
    }  
    // The grand totals come after all projects. The writer is closed right after, so nothing may
    // write to out later.
    out.println("");
    writeGrandTotals();
    out.flush();
    out.close();
    // The user folder name is derived the same way as in createHeader, so the link points to the
    // file that was just written.
    String userName = application.getComponentOfType(Projectile.class).
      getUser().stringValue("Employee");
    if (userName.indexOf(" ") > -1)
    {
      userName = userName.replace(' ','_');
    }
    userName = StringUtils.purifyFileName(userName);
    String printFileName = "";
    printFileName = Fullname.fullname(".") + "/charts/" + userName + "/NorthwindInvoiceChart.csv";
    // The download path is wrapped in an anchor that opens in a new window and is shown in a newly
    // created view.
    String path = FileServlet.getChartDownloadPath((WebBasedApplication)application,"NorthwindInvoiceChart.csv");
    String link = " <a href=\"" + path + "\" target=\"_new\">" + application.getCaption("Printable Version") + 
      "</a>";
    View temp = application.getViewManager().createView();
    ViewComponent component = temp.createViewComponent((byte)14,"printable",0,0,1,1);
    ((HtmlComponent) component).setRawHTML(link);
    application.showView(temp);    
  }
  
  /**
   * Writes one sub-project row: the prefix cells, price per package, then the packages and price
   * for each month column in colTable order, with quarter and running-sum cells inserted where the
   * header has them.
   */
  private void writeFileData(StringBuffer second,Hashtable itemsheetTable)
  {
    //now write itemsheet Data to File
    boolean hasPricePerPackage = false;
    double pricePerPackage = 0;
    double quarterPackages = 0;
    double quarterPrice = 0;
    double sumPackages = 0;
    double sumPrice = 0;
    // col numbers the data cells after the seven fixed columns, starting at 0. It is the same
    // index used by totalsTable and by the header's column order.
    int col = 0;
    StringBuffer third = new StringBuffer(second.toString());
    // A placeholder is written because the price per package is known only after the first month
    // with data has been summed.
    third.append(StringUtils.encode("PricePerPackage","\"",true) + SEPERATOR);
    for (int i = 0;i<colTable.size();i++)
    {
      String key = (String)colTable.get(new Integer(i+1)); 
      // substring(4) drops a four-digit year, so "202412" yields "12".
      String month = key.substring(4);
      
      Vector itemsheetVector = (Vector)itemsheetTable.get(key);
      double packages = 0;
      double price = 0;
      // A month without sheets still gets two empty cells and adds zero to the totals, so every
      // row has the same columns and totals indices stay aligned.
      if (itemsheetVector == null)
      {
        third.append(SEPERATOR);
        fillTotalTable(col,new Double(0));
        col++;
        third.append(SEPERATOR);
        fillTotalTable(col,new Double(0));
        col++;
      }
      else
      {
        for (int j=0;j<itemsheetVector.size();j++)
        {
          Document itemsheet = (Document)itemsheetVector.elementAt(j);
          packages += itemsheet.floatValue("Number");
          price += itemsheet.floatValue("AmountTotal");
        }
        // Only the first month with sheets sets the price per package; e.g. 10 packages for 1234.5
        // give 123.45.
        if (hasPricePerPackage == false)
        {
          pricePerPackage = Value.round(price/packages,2);
          hasPricePerPackage = true;
        }
        third.append(StringUtils.encode(String.valueOf(packages),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(packages));
        col++;
        third.append(StringUtils.encode(String.valueOf(price),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(price));
        col++;
      }
      // The quarter sums restart after each quarter's cells are written. sumPackages and sumPrice
      // never restart within a row, so the YTD cells hold the sum since the first month of the
      // range.
      quarterPackages += packages;
      quarterPrice += price;
      sumPackages += packages;
      sumPrice += price;
      // March closes the first quarter with two cells; June, September and December add the
      // quarter pair and the running-sum pair. For Feb to Jul 2024 this yields Feb 0-1, Mar 2-3,
      // Q1 4-5, Apr 6-7, May 8-9, Jun 10-11, Q2 12-13, YTD 14-15, Jul 16-17.
      if (month.equals("3")) //end of quarter enter totals
      {
        third.append(StringUtils.encode(String.valueOf(quarterPackages),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(quarterPackages));
        col++;
        third.append(StringUtils.encode(String.valueOf(quarterPrice),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(quarterPrice));
        col++;
        quarterPackages = 0;
        quarterPrice = 0;
      }
      else if (month.equals("6") || month.equals("9") || month.equals("12"))
      {
        third.append(StringUtils.encode(String.valueOf(quarterPackages),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(quarterPackages));
        col++;
        third.append(StringUtils.encode(String.valueOf(quarterPrice),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(quarterPrice));
        col++;
        third.append(StringUtils.encode(String.valueOf(sumPackages),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(sumPackages));
        col++;
        third.append(StringUtils.encode(String.valueOf(sumPrice),"\"",true) + SEPERATOR);
        fillTotalTable(col,new Double(sumPrice));
        col++;
        quarterPackages = 0;
        quarterPrice = 0;
      }
    }
    // replace the placeholder with the price per package of the first month with data
    int index = third.toString().indexOf("PricePerPackage");
    // 15 is the length of "PricePerPackage"; the first occurrence in the row is replaced.
    third.replace(index,index+15,String.valueOf(pricePerPackage));
    out.println(third.toString());
    out.flush();
  }
  
  /**
   * Adds a cell value into the running total for that column of the current parent project,
   * storing it directly the first time the column is seen.
   */
  private void fillTotalTable(int col,Double price)
  {
    Integer colNum = new Integer(col);
    if (totalsTable.get(colNum) == null)
    {
      totalsTable.put(colNum,price);
    }
    else
    {
      Double totalPrice = (Double)totalsTable.get(colNum);
      totalPrice = new Double(totalPrice.doubleValue() + price.doubleValue());
      totalsTable.put(colNum,totalPrice);
    }
  }
  
  /**
   * The seven leading cells line up with the seven fixed header columns, with the label in the
   * second. Columns are read from 0 to size minus 1, which are contiguous because col counts up
   * from 0.
   */
  private void writeTotals(String topProjectDesc,Hashtable totalsTable)
  {
    StringBuffer totals = new StringBuffer();
    totals.append(SEPERATOR);
    totals.append(StringUtils.encode("Total " + topProjectDesc,"\"",true)+SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    for (int i=0;i<totalsTable.size();i++)
    {
      Integer colNum = new Integer(i);
      Double totalPrice = (Double)totalsTable.get(colNum);
      // A zero total is written as an empty cell but is still added to the grand totals below.
      if (totalPrice.doubleValue() != 0.0)
      {
        totals.append(StringUtils.encode(String.valueOf(totalPrice.toString()),"\"",true) + SEPERATOR);
      }
      else
      {
        totals.append(SEPERATOR);
      }
      //fill Grand Totals
      if (grandTotalTable.get(colNum) == null)
      {
        grandTotalTable.put(colNum,totalPrice);
      }
      else
      {
        Double grandTotal = (Double)grandTotalTable.get(colNum);
        grandTotal = new Double(grandTotal.doubleValue() + totalPrice.doubleValue());
        grandTotalTable.put(colNum,grandTotal);
      }
    }
    out.println(totals);
    out.flush();
  }
  
  /**
   * Writes the last line with the label in the fifth of the seven fixed cells. With no rows
   * written, grandTotalTable is empty and only the fixed cells appear.
   */
  private void writeGrandTotals()
  {
    StringBuffer totals = new StringBuffer();
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(StringUtils.encode("Grand Total ","\"",true)+SEPERATOR);
    totals.append(SEPERATOR);
    totals.append(SEPERATOR);
    for (int i=0;i<grandTotalTable.size();i++)
    {
      Integer colNum = new Integer(i);      
      Double totalPrice = (Double)grandTotalTable.get(colNum);
      if (totalPrice.doubleValue() != 0.0)
      {
        totals.append(StringUtils.encode(String.valueOf(totalPrice.toString()),"\"",true) + SEPERATOR);
      }
      else
      {
        totals.append(SEPERATOR);
      }
    }
    out.println(totals);
    out.flush();
  }
  
  /**
   * Opens the user's CSV file, writes the header line and fills colTable with one entry per month
   * of the range.
   */
  private void createHeader(DateTime start,DateTime end)
  {
    // newStart is the caller's object itself, not a copy, so stepping it changes start; the
    // constructor keeps its own copy for that reason.
    DateTime newStart = start;
    DateTime newEnd = end;
    String userName = application.getComponentOfType(Projectile.class).
      getUser().stringValue("Employee");
    if (userName.indexOf(" ") > -1)
    {
      userName = userName.replace(' ','_');
    }
    userName = StringUtils.purifyFileName(userName);
    // Each user gets a folder under charts named after the employee, with spaces turned into
    // underscores and the name passed through purifyFileName.
    String pathName = Fullname.fullname(".") + File.separatorChar + "charts" + 
      File.separatorChar + userName;
    (new File(pathName)).mkdirs();
    String filename = "NorthwindInvoiceChart.csv";    
    try
    {
      // FileWriter replaces any earlier file of that name. On an IOException the error is only
      // printed, and out stays unset.
      out = new PrintWriter( new BufferedWriter( new FileWriter(
        pathName + File.separatorChar + filename) ) );
    }
    catch (IOException e)
    {
      System.out.println(e);
    }
    // These seven fixed columns come before the month columns in every row and totals line.
    String header = StringUtils.encode("Northwind project code","\"",true) + SEPERATOR +
      StringUtils.encode("Study","\"",true) + SEPERATOR + StringUtils.encode("Northwind Work centre","\"",true)
      + SEPERATOR + StringUtils.encode("Northwind Cost Category","\"",true) + SEPERATOR +
      StringUtils.encode("Name of work package or service","\"",true) + SEPERATOR +
      StringUtils.encode("Completion Status","\"",true) + SEPERATOR + 
      StringUtils.encode("Price per Package","\"",true)+SEPERATOR;
    // colNo starts at 1 because writeFileData looks up colTable with i+1. Days are ignored in the
    // loop below: start 15 Nov 2023 and end 10 Feb 2024 compare 24286 to 24289 and give four
    // months, Nov to Feb.
    int colNo = 1;  
    // Walks the range one month at a time, starting at start's month, and stops once start's month
    // is past end's month.
    while (newStart.get(Calendar.YEAR) * 12 + newStart.get(Calendar.MONTH) <= newEnd.get(Calendar.YEAR) * 12 + newEnd.get(Calendar.MONTH))
    {
      // the month is zero based
      int month = newStart.get(Calendar.MONTH) + 1;
      int year = newStart.get(Calendar.YEAR);
      String key = String.valueOf(year) + String.valueOf(month);
      String mon = "";
      if (month == 1)
      {
        mon = "Jan";
      }
      else if (month == 2)
      {
        mon = "Feb";
      }
      else if (month == 3)
      {
        mon = "March";
      }
      else if (month == 4)
      {
        mon = "April";
      }
      else if (month == 5)
      {
        mon = "May";
      }
      else if (month == 6)
      {
        mon = "June";
      }
      else if (month == 7)
      {
        mon = "July";
      }
      else if (month == 8)
      {
        mon = "Aug";
      }
      else if (month == 9)
      {
        mon = "Sept";
      }
      else if (month == 10)
      {
        mon = "Oct";
      }
      else if (month == 11)
      {
        mon = "Nov";
      }
      else if (month == 12)
      {
        mon = "Dec";
      } 
      header += StringUtils.encode("Packages " + mon + " " + 
      String.valueOf(year),"\"",true) + SEPERATOR;
      //fill the columns used for each month and year
      colTable.put(new Integer(colNo),key);
      colNo++;
      header += StringUtils.encode("Price " + mon + " " + 
        String.valueOf(year),"\"",true) + SEPERATOR;
      // The quarter headers follow the same months and the same cell counts that writeFileData
      // uses, so header and data columns line up.
      if (month == 3)
      {
        header += StringUtils.encode("Packages  Quarter I","\"",true) + SEPERATOR + 
          StringUtils.encode("Price  Quarter I","\"",true) + SEPERATOR;
      }    
      if (month == 6)
      {
        header += StringUtils.encode("Packages  Quarter II","\"",true) + SEPERATOR + 
          StringUtils.encode("Price  Quarter II","\"",true) + SEPERATOR + 
          StringUtils.encode("Packages YTD Q2","\"",true) + SEPERATOR+ 
          StringUtils.encode("Price  YTD Q2","\"",true) + SEPERATOR;
      }
      if (month == 9)
      {
        header += StringUtils.encode("Packages  Quarter III","\"",true) + SEPERATOR + 
          StringUtils.encode("Price  Quarter III","\"",true) + SEPERATOR + 
          StringUtils.encode("Packages YTD Q3","\"",true) + SEPERATOR+ 
          StringUtils.encode("Price  YTD Q3","\"",true) + SEPERATOR;
      }
      if (month == 12)
      {
        header += StringUtils.encode("Packages  Quarter IV","\"",true) + SEPERATOR + 
          StringUtils.encode("Price  Quarter IV","\"",true) + SEPERATOR + 
          StringUtils.encode("Packages YTD Q4","\"",true) + SEPERATOR+ 
          StringUtils.encode("Price  YTD Q4","\"",true) + SEPERATOR;
      }
      // This steps one month forward.
      newStart.add(Calendar.MONTH,1);
    }
    out.println(header);
    out.flush();
  }
  
  private Application        application;
  
  /**
   * Opened in createHeader, written by every output method and closed at the end of createFile.
   */
  private PrintWriter out;
  private DateTime start;
  private DateTime end;
  private ValueList customers;
  /**
   * Cell delimiter; every cell, empty or not, is followed by one.
   */
  private String SEPERATOR = ";";
  /**
   * Maps a data column index to the running Double sum for the current parent project.
   */
  private Hashtable totalsTable;
  /**
   * Maps a 1-based month column number to its year-month key, e.g. 1 to "20242".
   */
  private Hashtable colTable = new Hashtable();
  /**
   * Maps a data column index to the sum over all parent projects' totals lines.
   */
  private Hashtable grandTotalTable = new Hashtable();
  /**
   * Parent project link mapped to a Hashtable of sub-project link to a Vector of item sheet
   * documents.
   */
  private Hashtable itemSheets;
    Projectile projectile;

}
