/*
 * Builds a tabular time-entry report. evaluate reads the Start/End dates and the Branch, Products
 * and Status parameters, plus the Employee and Customer selections from a ChartInputDataFilter. It
 * then loads TimeEntry documents either with one direct query or by resolving customers to
 * contacts to time entries. fillReportDocuments flattens each entry into a "TimeEntries" line with
 * user, contact and customer details, and the lines are rendered with a stored or default report
 * definition. The constructor creates the line template that evaluate depends on. The no-argument
 * constructor leaves the application field null, and evaluate needs it.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class Report_TimeEntries extends AbstractReportBasedChart {
  private static final String chartDocumentType = "TimeEntries";
  private Application application;
  /**
   * Overwritten from the Start and End parameters on every evaluate call; either may be null, and
   * then that bound is left off the time-entry queries.
   */
  private DateTime begin, end;
  // ***************************************************************************
  // * Konstruktoren
  // ***************************************************************************
  public Report_TimeEntries() {}

  public Report_TimeEntries(Application application) {
    super(application, "Report_TimeEntries");
    this.application=application;

    // Called after the field is set; a template that already exists is kept, so building several
    // instances defines it only once.
    createSessionTemplates(application);





  }
  /**
   *
   * Arbeitsweise:
   * <ol>
   *    <li>Empfangsdokument auf für alle Filter gültige Parameter prüfen</li>
   *    <li>Queries ausführen (empfangene Filterparameter in das Query einbauen,
   *        anpassen an die angeforderte Sortierung in den Subelementen)</li>
   *    <li>Datenmodelle, die in die Reportengine gegeben werden sollen,
   *        füllen.</li>
   *    <li>Beschreibung der Ausgabe auslesen</li>
   *    <li>Parameter aus den Filtern holen und die Ausgabe damit anpassen
   *        (Ausgabeformat, Rahmenbedingungen, Sortierreihenfolge, etc.)</li>
   *    <li>Ausgabe generieren, Rückgabedokument (CollectionDocument ?)
   *        mit Statistiken füllen, Fertigmeldung</li>
   * </ol>
   */
  public boolean evaluate(Document parameters, ChartResult result) {
    // The Projectile component supplies bulkLoad and getQueryPackages, which the filtered path
    // uses to query by lists of document links.
    Projectile projectile=application.getComponentOfType(Projectile.class);
    ChartInputDataFilter filter=new ChartInputDataFilter(application, new ProjectStructureChartFilter(
      application), application.fullname("./config/charts/Empty.xml"));
    // The map may lack the "Employee" or "Customer" entries, which is why both are defaulted to
    // empty collections below.
    Map data=filter.getSourceData(parameters);
    CollectionDocument timeEntries=new CollectionDocumentImpl(application);

    begin=parameters.dateValue("Start");
    end=parameters.dateValue("End");

    // Filter erstellen
    ValueList branch=parameters.collectionValue("Branch");
    ValueList products=parameters.collectionValue("Products");
    ValueList status=parameters.collectionValue("Status");

    CollectionDocument employees=(CollectionDocument)data.get("Employee");
    if(employees==null)
      employees=new CollectionDocumentImpl(application);
    CollectionDocument customers=(CollectionDocument)data.get("Customer");
    if(customers==null)
      customers=new CollectionDocumentImpl(application);

    // The direct query is used only when no attribute filter and no employee or customer selection
    // is present; any one of them switches to the contact-based path.
    if((branch.size() < 1) && (products.size() < 1) && (status.size() < 1) && (employees
        .getDocumentCount() < 1) && (customers.getDocumentCount() < 1)) {
      // Query ohne Unterabfragen
      Query q=new Query();
      q.setDocumentType("TimeEntry");
      // Only this path requires a non-empty Contact; the filtered path restricts by contact links
      // instead.
      q.add(Query.exp("Contact", "!=", new Value("")));

      // Together with the DateEnd bound, an entry must lie wholly inside the range: one starting
      // before begin or ending after end is dropped.
      if(begin != null)
        q.add(Query.exp("Date", ">=", new Value(begin)));
      if(end != null)
        q.add(Query.exp("DateEnd", "<=", new Value(end)));

      q.sort("Date", true);

      // Access control is not disabled here, unlike the customer, contact and time-entry queries
      // of the filtered path.
      timeEntries=application.performQuery(q);
    } else {
      // Branch, Products oder Status überprüfen
      if((branch.size() > 0) || (products.size() > 0) || (status.size() > 0)) {

        Query customerQuery=new Query();
        customerQuery.setAccessControl(false);
        customerQuery.setDocumentType("Customer");

        // Queryexpressions fuer Branch aufbauen
        int branchSize=branch.size();

        if(branchSize > 0) {
          // Each attribute's values go into their own grouped expression, and the three groups are
          // added to the query separately; Branch is compared with "=", while Products and Status
          // use "contains".
          QueryExpression[] qes1=new QueryExpression[branchSize];
          for(int i=0; i < branchSize; i++) {
            qes1[i]=Query.exp("Branch", "=", branch.get(i));
          }
          customerQuery.addQueryExpression(new QueryExpression(false, qes1));
        }

        // Queryexpressions fuer Products aufbauen
        int productsSize=products.size();
        if(productsSize > 0) {
          QueryExpression[] qes1=new QueryExpression[productsSize];
          for(int i=0; i < productsSize; i++) {
            qes1[i]=Query.exp("Products", "contains", products.get(i));
          }
          customerQuery.addQueryExpression(new QueryExpression(false, qes1));
        }

        // Queryexpressions fuer Status aufbauen
        int statusSize=status.size();
        if(statusSize > 0) {
          QueryExpression[] qes1=new QueryExpression[statusSize];
          for(int i=0; i < statusSize; i++) {
            qes1[i]=Query.exp("Status", "contains", status.get(i));
          }
          customerQuery.addQueryExpression(new QueryExpression(false, qes1));
        }
        // The query result is added to the customers already selected in the filter data rather
        // than replacing them.
        customers.add(application.performQuery(customerQuery), false, (byte)1);
      }

      // Customers become links because getQueryPackages matches the contacts' Customer field
      // against link values.
      Vector customerLinks=new Vector();
      for(int i=0; i < customers.getDocumentCount(); i++) {
        customerLinks.addElement(new DocumentLink(customers.getDocument(i)));
      }

      // Kontakte auslesen
      Query contactQuery=new Query();
      contactQuery.setDocumentType("Contact");
      contactQuery.setAccessControl(false);
      CollectionDocument contacts=projectile.bulkLoad(contactQuery, projectile
        .getQueryPackages("Customer", "=", customerLinks));

      Vector contactLinks=new Vector();
      for(int i=0; i < contacts.getDocumentCount(); i++) {
        contactLinks.addElement(new DocumentLink(contacts.getDocument(i)));
      }

      // Query für TimeEntries, welche die oben ermittelten Kontakte
      // referenzieren, erstellen
      Query timeEntryQuery=new Query();
      timeEntryQuery.setDocumentType("TimeEntry");
      timeEntryQuery.setAccessControl(false);

      // Same date bounds as the direct query, but without the non-empty Contact condition.
      if(begin != null)
        timeEntryQuery.add(Query.exp("Date", ">=", new Value(begin)));

      if(end != null)
        timeEntryQuery.add(Query.exp("DateEnd", "<=", new Value(end)));

      int employeesSize=employees.getCollection().size();

      // Entries must match the selected employees through their Users collection; with no
      // employees selected, this condition is omitted.
      if(employeesSize > 0) {
        QueryExpression[] qes1=new QueryExpression[employeesSize];
        for(int i=0; i < employeesSize; i++) {
          qes1[i]=Query.exp("Users", "contains", employees.getCollection()
            .get(i));
        }
        timeEntryQuery.addQueryExpression(new QueryExpression(false, qes1));
      }

      timeEntryQuery.sort("Date", true);

      // With no contact links the time-entry query runs without a contact restriction only when no
      // customer filter was given; a filter that matched no customers or contacts yields an empty
      // result.
      if(contactLinks.size() > 0)
        timeEntries=projectile.bulkLoad(timeEntryQuery, projectile
          .getQueryPackages("Contact", "=", contactLinks));
      else if((branch.size() < 1) && (products.size() < 1) && (status.size() < 1) && (customers
          .getDocumentCount() < 1))
        timeEntries=application.performQuery(timeEntryQuery);

    }

    // If no query ran, timeEntries is still the empty collection created above, so the "No data
    // found" branch below is taken.
    CollectionDocument reportData=fillReportDocuments(timeEntries);

    // Reportdefinition
    Document reportDefinitionDocument=null;
    try {
      // The definition is looked up as the Report keyed "TimeEntries" in Reports. A missing one is
      // logged, and an access denial is ignored; both fall back to the default definition built
      // next.
      DocumentLink defiLink=new DocumentLink("Reports", "Report", new Value(
        "TimeEntries"));
      defiLink.setAccessControl(false);
      reportDefinitionDocument=application.getDocument(defiLink);
    } catch(DataNotFoundException ex) {
      application.log(ex.toString()); }
    catch(AccessException ex) {}

    BasicReportDefinition reportDefinition=new BasicReportDefinition(
      "TimeEntries", application);
    if(reportDefinitionDocument != null)
      reportDefinition=new BasicReportDefinition(reportDefinitionDocument);

    // CollectionDocument geht nun direkt an createReport weiter
    if(reportData.getDocumentCount() > 0) {
      // Every line comes from application.create("TimeEntries"), so the first line's template
      // stands for all of them; a template is built from that line only when it has none.
      Document line=reportData.getDocument(0);
      DocumentTemplate template=line.getTemplate();
      if(template == null)
        template=createChartTemplate(line);
      reportDefinition.setTemplate(template);
      // Sortierung
      sort(parameters, reportData);
      OutputFormat format=OutputFormat.DEFAULT;
      try {
        // An unknown Display name throws ClassNotFoundException and falls back to DEFAULT; CHART
        // is also mapped to DEFAULT because this class produces a report, not a chart.
        if(parameters.getValue("Display").isNull() == false) {
          format=OutputFormat.forName(parameters.stringValue("Display"));
          if(format == OutputFormat.CHART)
            format=OutputFormat.DEFAULT;
        }
      } catch(ClassNotFoundException ex) {
        application.log(ex);
        format=OutputFormat.DEFAULT;
      }
      // The first returned directory is taken as the output directory.
      String[] fileNames=application.getDownloadableDirectories("./charts",
        "$charts", true);
      String outputDirectory=fileNames[0];
      String urlBase=null;
      // Links are based on the servlet URL when running as a servlet, otherwise on the
      // ApplicationURL property; appending "" makes the property a String even when it is null.
      if(application instanceof ServletApplication)
        urlBase=((ServletApplication)application).getServletURL();
      else urlBase=application.getSystemProperty("ApplicationURL") + "";
      try {
        Report report=Report.createReport(reportDefinition, reportData, format,
          urlBase, parameters);
        // Parameterinfo in den Report-Footer einfügen
        TokenStream parameterInfo=new TokenStream();
        ChartUtils.createDefaultParameterInfo(this).format(application,
          parameterInfo);
        Block tempBlock=report.getReportFooter();
        if(tempBlock != null) {
          TokenStream tempStream=tempBlock.evaluate(null);
          tempStream.flush(parameterInfo);
        }
        report.setReportFooter(parameterInfo);
        // Only successful generation adds files. Each failure below is logged and marks the result
        // invalid with its message, yet evaluate still returns true. Only an empty data set
        // returns false.
        result.addFiles(report.generate(outputDirectory));
      } catch(ParseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      } catch(ApplicationException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      } catch(IOException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      } catch(BaseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
    } else {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System", "No data found"));
      return false;
    }

    return true;
  }
  /**
   * Produces one line per time entry, in input order. Date and Status are copied, the user names
   * are joined, and the Contact and then its Customer are resolved for the remaining fields. A
   * line is added even when those lookups fail, with the dependent fields left unset.
   */
  protected CollectionDocument fillReportDocuments(
      CollectionDocument timeEntries) {
    CollectionDocument result=new CollectionDocumentImpl(application);
    for(int teIndex=0; teIndex < timeEntries.getDocumentCount(); teIndex++) {
      Document timeEntryDoc=timeEntries.getDocument(teIndex);
      Document line=application.create("TimeEntries");
      line.setValue("TimeEntry", new Value(new DocumentLink(timeEntryDoc)));
      line.setValue("Date", timeEntryDoc.getValue("Date"));
      if(timeEntryDoc.hasValue("Status"))
        line.setValue("Status", timeEntryDoc.getValue("Status"));

      // Users auslesen:
      ValueList users=timeEntryDoc.collectionValue("Users");
      // Names are joined with ", ": for a first user with FirstName "A" and Name "B" and a second
      // with only Name "C", this gives "A B,  C", because the Name part always carries a leading
      // space.
      String userNames="";
      for(int userIndex=0; userIndex < users.size(); userIndex++) {
        DocumentLink userLink=users.get(userIndex).documentLinkValue();
        Document userDoc=null;
        // With access control off, only an AccessException is skipped silently; other datastore
        // errors go to handleException. In both cases that user contributes no name.
        userLink.setAccessControl(false);
        try {
          userDoc=application.getDocument(userLink);
        } catch(AccessException e) {}
        catch(DatastoreException e) {
          application.handleException(e);
        }
        if(userDoc != null) {
          String userName="";
          if(userDoc.hasValue("FirstName") && userDoc.getValue("FirstName")
              .isNull() == false)
            userName+=userDoc.stringValue("FirstName");
          if(userDoc.hasValue("Name") && userDoc.getValue("Name").isNull() == false)
            userName+=" " + userDoc.stringValue("Name");
          if(userIndex < 1)
            userNames=userName;
          else userNames+=( ", " + userName);
        }
      }
      line.setValue("Users", userNames);
      // Without a Contact link, the Contact, Department, Function, Product, Customer and Branch
      // fields stay unset.
      DocumentLink contactLink=timeEntryDoc.documentLinkValue("Contact");
      if(contactLink != null) {
        line.setValue("Contact", timeEntryDoc.getValue("Contact"));
        // Contact auslesen
          Document contactDoc=null;
          contactLink.setAccessControl(false);
          try {
            contactDoc=application.getDocument(contactLink);
          } catch(DataNotFoundException ex) {
            application.log(ex.toString()); }
          catch(AccessException ex) {}
          if(contactDoc != null) {
            // Copied as stored, even when the contact's values are null.
            line.setValue("Department", contactDoc.getValue("Department"));
            line.setValue("Function", contactDoc.getValue("Function"));
            DocumentLink customerLink=contactDoc.documentLinkValue("Customer");
            if(customerLink != null) {
              Document customerDoc=null;
              customerLink.setAccessControl(false);
              try {
                customerDoc=application.getDocument(customerLink);
              } catch(DataNotFoundException ex) {
                application.log(ex.toString()); }
              catch(AccessException ex) {}
              if(customerDoc != null) {
                String product="";
                // The entry's own Products are used; the customer's list is taken only when the
                // entry has the field but it is empty. For example, an empty entry list with
                // customer products X and Y yields "X, Y". Without the field, Product stays "".
                if(timeEntryDoc.hasValue("Products")) {
                  ValueList prods=timeEntryDoc.collectionValue("Products");
                  if(prods.size() < 1)
                    prods=customerDoc.collectionValue("Products");

                  for(int productIndex=0; productIndex < prods.size(); productIndex++) {
                    if(productIndex == 0)
                      product=prods.get(productIndex).stringValue();
                    else product=product + ", " +
                        prods.get(productIndex).stringValue();
                  }
                }
                line.setValue("Product", new Value(product));
                // Customer is stored as a link, matching the DOCUMENT_LINK field of the session
                // template.
                line.setValue("Customer", new Value(customerLink));
                line.setValue("Branch", customerDoc.getValue("Branch"));
              }
            }
          }
      }
      result.addDocument(line);
    }
    return result;
  }
  // ***************************************************************************
  // * Träge Methoden
  // ***************************************************************************
  public void registerChart() {
    // Registered under the same name passed to the superclass constructor.
    ChartRegistry.registerChart("SalesChart", "Report_TimeEntries", getClass());
  }
  public byte getType() {
    return 2;
  }
  public String getTemplateName() {
    // The same document type that createSessionTemplates defines and fillReportDocuments creates
    // lines of.
    return "TimeEntries";
  }
  /**
   * Returns the TimeEntries template as the only report sample.
   */
  public com.cyteto.v20.document.template.DocumentTemplate[] createReportSamples() {
    com.cyteto.v20.document.template.DocumentTemplate[] samples
        =new com.cyteto.v20.document.template.DocumentTemplate[1];

    // This is the template the constructor created through createSessionTemplates if it did not
    // exist.
    samples[0]=application.getTemplate("TimeEntries");

    return samples;
  }
  /**
   * This chart is a designeable report.
   */
  public boolean isDesigneableReport() {
    return true;
  }
  /**
   * Creates the session template for the TimeEntries report lines.
   */
  public void createSessionTemplates(Application application) {
    // The template is defined only while none named TimeEntries exists.
    if(application.getTemplate("TimeEntries") == null) {
      try {
        DocumentHelper dh=new DocumentHelper();
        dh.put("DocumentType=TimeEntries");
        // Name is the only key field; fillReportDocuments never sets it, and the remaining fields
        // match what it fills in.
        dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
        dh
          .put("FieldName=TimeEntry IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=TimeEntry Size=50 Descriptive=0");
        dh.put("FieldName=Date IsKey=0 Type=DATE Size=0 Descriptive=0");
        // Status is a collection because it is copied unchanged from the time entry; Users is a
        // single string because the names are joined.
        dh.put("FieldName=Status IsKey=0 Type=COLLECTION Size=0 Descriptive=0");
        dh.put("FieldName=Users IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Product IsKey=0 Type=STRING Size=50 Descriptive=0");
        dh
          .put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Size=50 Descriptive=0");
        dh.put("FieldName=Department IsKey=0 Type=STRING Size=50 Descriptive=0");
        dh.put("FieldName=Function IsKey=0 Type=STRING Size=50 Descriptive=0");
        dh
          .put("FieldName=Contact IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Contact Size=50 Descriptive=0");
        dh.put("FieldName=Branch IsKey=0 Type=STRING Size=50 Descriptive=0");
        Document template=dh.getDocument(application);

        // The template is registered as a session template under "Default". A
        // DuplicateValueException is logged, and no template is added.
        Templates.addSessionTemplate(application, "Default",
          createChartTemplate(template));
      } catch(DuplicateValueException ex) {
        application.log(ex);
      }
    }
  }
  /**
   * This chart has no global templates.
   */
  public void createGlobalTemplates() {}
}
