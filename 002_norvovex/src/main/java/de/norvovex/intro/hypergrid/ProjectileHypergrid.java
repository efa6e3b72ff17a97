/*
 * Builds a tree of hypergrid pages for the intro screen and hands its root page to the hypergrid
 * configuration that created this object. The constructor takes the application and the
 * configuration from the scripting context and then calls start at once. start creates every page
 * first, sets the root, and then fills each page in turn with page links, arrow images, a label,
 * input fields and actions. setupCallCenter and setupProductManagement fill two of those pages and
 * are called from start only after their modules are found. Which entries appear depends on the
 * application's modules, templates and top menu entries, and on which document types
 * HypergridUtils.creatable accepts, so both the layout and the shades change from one installation
 * to another.
 */
package de.norvovex.intro.hypergrid;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey;
import com.cyteto.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridAction;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridImage;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridInput;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridLabel;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageImpl;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageLink;
import com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetStarter;
import de.norvovex.intro.access.ProjectileHypergridAcl;
import de.norvovex.intro.actions.AllOffers;
import de.norvovex.intro.actions.AllOpenPayments;
import de.norvovex.intro.actions.Chart;
import de.norvovex.intro.actions.FindOpenOutgoingPayments;
import de.norvovex.intro.actions.MyOffers;
import de.norvovex.intro.actions.MyOpenPayments;
import de.norvovex.intro.actions.TimeTracker;
import de.norvovex.modules.appointments.GeneralAction;
import de.norvovex.modules.callCenter.SearchCustomerCallsAction;
import de.norvovex.modules.callCenter.SearchCustomerIssuesAction;
import de.norvovex.modules.callCenter.SearchIssueByIdAction;
import de.norvovex.modules.callCenter.TextSearchAction;
import de.norvovex.modules.consulting.TrackNormalizedAssessableTimeViewStarter;
import de.norvovex.modules.enterTravelsDialog.EnterDriveDataSingleEmployeeViewStarter;
import de.norvovex.modules.enterTravelsDialog.EnterDriveDataViewStarter;
import de.norvovex.modules.enterTravelsDialog.EnterTravelDataSingleEmployeeViewStarter;
import de.norvovex.modules.enterTravelsDialog.EnterTravelDataViewStarter;
import de.norvovex.modules.productManagement.EnterTicketsViewStarter;
import de.norvovex.modules.productManagement.SearchTicketByIdAction;
import de.norvovex.modules.productManagement.ViewTicketsViewStarter;
import de.norvovex.projectCreation.access.ProjectCreationAcl;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking.progress.Starter;
import de.norvovex.util.EmployeeChart_TimeAccounts_Starter;
import de.norvovex.util.EmployeeTimeAccounts_BookingViewStarter;
import de.norvovex.util.TimeTrackerRestriction_ViewStarter;
import de.norvovex.util.TrackAssessableTimeViewStarter;
import de.norvovex.util.TrackEmployeePresencesViewStarter;
import de.norvovex.util.TrackSingleEmployeePresencesViewStarter;

import java.awt.Color;

/**
 * An instance keeps no state beyond the application, the configuration and five base colours. All
 * the building happens while the constructor runs, so creating an instance builds the whole page
 * tree exactly once.
 */
public class ProjectileHypergrid {

  /**
   * Queried for modules, templates and top menu entries, and passed to HypergridUtils whenever a
   * query action is built or a document type is checked for creatability.
   */
  private Application application;
  /**
   * Receives the root page in start. It comes from a cast of the context source, so it is set
   * before start runs.
   */
  private SimpleHypergridConfig config;

  /**
   * Each base colour is the int from Value's conversion of a colour string, passed to
   * java.awt.Color(int), which takes red, green and blue from the low 24 bits and makes the colour
   * opaque. Each page section starts from one base colour and then steps it brighter or darker
   * after each entry, so neighbouring buttons differ only in shade.
   */
  private Color colorPrePhase = new Color( new Value("#FF9920").intValue() );
  private Color colorPM = new Color( new Value("#F7FF2D").intValue() );
  /**
   * Used for the add-on link on the root page and as the starting colour of the add-on, risk,
   * attendance, call centre and change management pages.
   */
  private Color colorAddOns = new Color( new Value("#CDFFCE").intValue() );
  /**
   * Shared by the tall idea management link on the root page and the idea page, so the two match.
   */
  private Color colorIdea = new Color( new Value("#FF799F").intValue() );
  /**
   * Used only for the post evaluation label at the bottom of the root page.
   */
  private Color colorPostPhase = new Color( new Value("#BEE0FF").intValue() );

  /**
   * The cast throws ClassCastException when the context source is not a SimpleHypergridConfig.
   * Because start runs inside the constructor, any exception raised while building the pages also
   * aborts construction.
   */
  public ProjectileHypergrid( ContextParameters context ) throws ApplicationException {

    this.application = context.getApplication();
    this.config = (SimpleHypergridConfig)context.getSource();
    start();
  }


  /**
   * The local variables c, g, x and y are shared by every section of this method. Each section
   * resets them at its start, so moving a section without its reset lines would carry over the
   * previous section's colour and position.
   */
  private void start() {

    // All pages are created here, whether or not their module exists. A page whose link is skipped
    // further down is still filled in some cases, but no link in this class points to it.
    GridPage pageRoot = new GridPageImpl( new LocalizedString( "Intro", "Project Management and process optimization" ) );
    GridPage pageAddOn = new GridPageImpl( new LocalizedString( "Intro", "Add-on modules" ) );
    GridPage pageCRM = new GridPageImpl( new LocalizedString( "Intro", "Customer Relationship Management" ) );
    GridPage pageChange = new GridPageImpl( new LocalizedString( "Intro", "Change Management" ) );
    GridPage pageOffer = new GridPageImpl( new LocalizedString( "Intro", "Offer management" ) );
    GridPage pageIdea = new GridPageImpl( new LocalizedString( "Intro", "Idea management" ) );
    GridPage pageBilling = new GridPageImpl( new LocalizedString( "Intro", "Billing and money flows" ) );
    GridPage pageOffers = new GridPageImpl( new LocalizedString( "Intro", "Offers" ) );
    GridPage pageInvoices = new GridPageImpl( new LocalizedString( "Intro", "Invoices" ) );
    GridPage pagePayments = new GridPageImpl( new LocalizedString( "Intro", "Incoming Payments" ) );
    GridPage pageOutgoingPayments = new GridPageImpl( new LocalizedString( "Intro", "Outgoing payments" ) );
    GridPage pageRisk = new GridPageImpl( new LocalizedString( "Intro", "Risk management" ) );
    GridPage pageAttendance = new GridPageImpl( new LocalizedString( "Intro", "Attendance and vacation accounting" ) );
    GridPage pageFinePlanning = new GridPageImpl( new LocalizedString( "Intro", "Fine planning (Resources, Dates)" ) );
    GridPage pageExecution = new GridPageImpl( new LocalizedString( "Intro", "Tracking and Estimation" ) );
    GridPage pageTimeTracking = new GridPageImpl( new LocalizedString( "Intro", "Time tracking" ) );
    GridPage pageCostTracking = new GridPageImpl( new LocalizedString( "Intro", "Cost tracking" ) );
    GridPage pageEstimation = new GridPageImpl( new LocalizedString( "Intro", "Estimations and evaluations" ) );
    GridPage pageOtherTracking = new GridPageImpl( new LocalizedString( "Intro", "Other tracking" ) );
    GridPage pageDetailledTracking = new GridPageImpl( new LocalizedString( "Intro", "Detailled tracking" ) );
    GridPage pageQuickTracking = new GridPageImpl( new LocalizedString( "Intro", "Quick tracking" ) );
    GridPage pageControlling = new GridPageImpl( new LocalizedString( "Intro", "Controlling (Evaluation, Charts)" ) );
    GridPage pageCallCenter = new GridPageImpl( new LocalizedString( "CallCenter", "CallCenter" ) );

    // The root page object is handed over before any element is added. Every addElement call below
    // adds to that same object.
    config.setRoot( pageRoot );

    Color c;

    Geometry g;

    c = colorAddOns;
    // Throughout this class the first two Geometry arguments span columns and rows, and the last
    // two give the column and row. The 5-wide and 3-high cells further down line up with their
    // neighbours only under that reading. The result of the two newLine calls is used only for
    // this element and is not stored back in g.
    g = new Geometry( 1, 1, 0, -2 );
    pageRoot.addElement(
      g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Add-on modules" ), pageAddOn )
    );
    c = HypergridUtils.brighter(c, 30);

    // The main chain runs down column 4 from row 0. CRM is at row 0, an arrow at 1, project
    // planning at 2, an arrow at 3, offer management at 4 and an arrow at 5. The 5-wide fine
    // planning cell then sits at column 2, row 6, so it covers columns 2 to 6.
    int x = 4;
    int y = 0;


    // After each pre-phase step the colour is brightened by 30. CRM, project planning and offer
    // management therefore show the same colour in successively lighter shades.
    c = colorPrePhase;
    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Customer Relationship Management" ), pageCRM )
    );
    c = HypergridUtils.brighter(c, 30);

    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridImage( "arrow_down_60.gif" )
    );

    // This action is given as a "java:" class string rather than an Action object. It is keyed by
    // ProjectCreationAcl.CREATE_PROJECT instead of a key named after its caption.
    String script =
      "java:de.norvovex.projectCreation.ProjectCreationViewStarter";

    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridAction(
        c,
        new LocalizedString( "Intro", "Project planning (Structure, Time, Cost)" ),
        script,
        ProjectCreationAcl.CREATE_PROJECT
      )
    );
    c = HypergridUtils.brighter(c, 30);

    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridImage( "arrow_down_60.gif" )
    );

    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Offer management" ), pageOffer )
    );
    c = HypergridUtils.brighter(c, 30);

    pageRoot.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridImage( "arrow_down_60.gif" )
    );

    // The y++ inside this Geometry leaves y at 7, which is the row the three fan-out arrows below
    // use.
    pageRoot.addElement(
      new Geometry( 5, 1, 2, y++ ),
      new GridPageLink( colorPM, new LocalizedString( "Intro", "Fine planning (Resources, Dates)" ), pageFinePlanning )
    );

    // Three arrow and link pairs follow: the arrow goes at row y and the link at row y + 1. The
    // x++ inside the link's Geometry and the x++ after it together move two columns. The pairs
    // land at columns 2, 4 and 6, matching the width of the fine planning cell above, and x ends
    // at 7.
    x = 2;
    pageRoot.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y + 1 ),
      new GridPageLink( colorPM, new LocalizedString( "Intro", "Tracking and Estimation" ), pageExecution )
    );
    x++;

    pageRoot.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y + 1 ),
      new GridPageLink( colorPM, new LocalizedString( "Intro", "Controlling (Evaluation, Charts)" ), pageControlling )
    );
    x++;

    pageRoot.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y + 1 ),
      new GridPageLink( colorPM, new LocalizedString( "Intro", "Billing and money flows" ), pageBilling )

    );
    // x goes from 7 back to 2, and y moves to row 9, just below the three links at row 8.
    x -= 5;
    y += 2;

    // The x++ inside each Geometry and the x++ after it again step two columns. This puts down
    // arrows at columns 2, 4 and 6 of row 9 and leaves x at 8.
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    x++;
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    x++;
    pageRoot.addElement(
      new Geometry( 1, 1, x++, y ),
      new GridImage( "arrow_down_60.gif" )
    );
    // Together with the next line, x ends at 2 and y at 10. The 5-wide post evaluation label
    // therefore spans columns 2 to 6 under all three arrows.
    x++;
    x -= 6;
    y++;

    // A GridLabel carries no action, so the bottom of the diagram can only be read, not clicked.
    pageRoot.addElement(
      new Geometry( 5, 1, x, y ),
      new GridLabel( colorPostPhase, new LocalizedString( "Intro", "Post evaluation" ) )
    );

    // The right-hand side uses left-pointing arrows at column 6, rows 0 and 2. They sit beside the
    // idea cell and level with the CRM and project planning rows.
    x = 6;
    y = 0;

    pageRoot.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_left_60.gif" )
    );
    y += 2;
    pageRoot.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_left_60.gif" )
    );
    // Row 0 is restored so that the 3-high idea cell at column 7 covers rows 0 to 2, next to both
    // arrows.
    y -= 2;
    x++;
    pageRoot.addElement(
      new Geometry( 1, 3, x, y ),
      new GridPageLink( colorIdea, new LocalizedString( "Intro", "Idea management" ), pageIdea )
    );

    //
    // add-on modules
    //

    x = 0;
    // On the add-on page each present module adds one entry in column 0, and y advances twice,
    // once inside the Geometry and once after it. Entries land on rows 0, 2, 4 and so on. A
    // missing module leaves no gap because y only moves inside its block.
    y = 0;

    // The colour darkens by 10 only when an entry is actually added. An entry's shade therefore
    // depends on how many entries came before it.
    c = colorAddOns;

    // Knowledge management is given as a "pico:" component string and keyed by a menu entry. It
    // appears only when the module lookup returns a module.
    if( application.getModule( "InfoMarket" ) != null) {
      pageAddOn.addElement(
        new Geometry( 1, 1, x, y++ ),
        new GridAction(
          c,
          new LocalizedString( "Intro", "Knowledge Management" ),
          "pico: com.cyteto.v20.infomarket.component.InfoMarketViewComponent",
          new MenuEntryKey( "InfoMarket" )
        )
      );

      c = HypergridUtils.darker(c, 10);
      y++;
    }

    // The call centre page is filled only here, after its link is added. setupCallCenter repeats
    // the same module check itself.
    if( application.getModule( "CallCenter" ) != null) {

      pageAddOn.addElement(
        new Geometry( 1, 1, x, y++ ),
        new GridPageLink( c, new LocalizedString( "CallCenter", "CallCenter" ), pageCallCenter )
      );

      c = HypergridUtils.darker(c, 10);
      y++;

      setupCallCenter( pageCallCenter );
    }

    // When ProductManagement is absent, pageChange gets neither a link nor any content.
    if( application.getModule( "ProductManagement" ) != null) {

      pageAddOn.addElement(
        new Geometry( 1, 1, x, y++ ),
        new GridPageLink( c, new LocalizedString( "Intro", "Change Management" ), pageChange )
      );

      c = HypergridUtils.darker(c, 10);
      y++;

      setupProductManagement( pageChange );
    }

    // The risk link depends on the "Situation" template. The risk page itself is filled further
    // down whether or not this link is added.
    if( application.hasTemplate( "Situation" ) ) {
      pageAddOn.addElement(
        new Geometry( 1, 1, x, y++ ),
        new GridPageLink( c, new LocalizedString( "Intro", "Risk management" ), pageRisk )
      );
      c = HypergridUtils.darker(c, 10);
      y++;
    }

    // The attendance link depends on a top menu entry with exactly this name. As with risk, the
    // attendance page is filled below in every case.
    if( application.hasTopMenuEntry( "Arbeitszeitverwaltung" ) ) {
      pageAddOn.addElement(
        new Geometry( 1, 1, x, y++ ),
        new GridPageLink( c, new LocalizedString( "Intro", "Attendance and vacation accounting" ), pageAttendance )
      );
      c = HypergridUtils.darker(c, 10);
      y++;
    }

    //
    // crm
    //

    g = new Geometry( 1, 1, 0, -1 );

    // The CRM page is a single column. Each entry stores g = g.newLine().newLine() and then
    // brightens by 20. The start row of -1, rather than the -2 used on most pages, shifts the
    // whole column by one row relative to them.
    c = colorPrePhase;
    // The same LocalizedString is used as the visible caption and as the input to namedKey, so a
    // caption change also changes the key. The query selects Action documents whose Employee is
    // $user and whose Checked is 0.
    LocalizedString caption = new LocalizedString( "Intro", "My actions" );
    pageCRM.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Action : ( ( Employee = $user ) AND ( Checked = 0 ) )"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.brighter(c, 20);

    // Without the Appointments module, the contacts overview directly follows my actions and takes
    // the shade that my dates would otherwise have had.
    if( application.getModule( "Appointments" ) != null ) {

      // The query selects time entries whose Users contain $user and whose Date is at least
      // $today.
      caption = new LocalizedString( "Intro", "My dates" );
      pageCRM.addElement( 
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createIdqlAction(
            application,
            "TimeEntry : ( ( Users CONTAINS $user ) AND ( Date >= $today ) )"
          ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.brighter(c, 20);

      // This page passes GeneralAction as a "java:" string. The fine planning page passes the same
      // class wrapped in SimpleAction. Both are keyed by ToolEntryKey "Appointments".
      caption = new LocalizedString( "Menu", "Appointments" );
      pageCRM.addElement( 
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          "java:de.norvovex.modules.appointments.GeneralAction",
          new ToolEntryKey( "Appointments" )
        )
      );
      c = HypergridUtils.brighter(c, 20);
    }

    // The query selects Customer documents in category "Customer" and sorts them by Customer1.
    caption = new LocalizedString( "Intro", "Contacts overview" );
    pageCRM.addElement( 
      g = g.newLine().newLine(),
      new GridAction(
        c, 
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Customer : ( Category = \"Customer\" ) SORT Customer1"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.brighter(c, 20);

    // The new contact entry is shown only when Customer documents are creatable. Otherwise the
    // chart entry below moves up one slot and takes this shade.
    if( HypergridUtils.creatable( application, "Customer" ) ) {

      caption = new LocalizedString( "Intro", "New contact" );
      pageCRM.addElement( 
        g = g.newLine().newLine(),
        new GridAction(
          c, 
          caption,
          HypergridUtils.createNewDocumentAction( "Customer" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.brighter(c, 20);
    }

    caption = new LocalizedString( "Document", "ContactChart" );
    // The Chart object serves as the action and also provides the access key. Only the caption is
    // taken from the "Document" bundle here.
    Chart chart = new Chart( "ContactChart", "ContactChart" );
    pageCRM.addElement( 
      g = g.newLine().newLine(),
      new GridAction( c, caption, chart, chart.getAccessKey() )
    );
    c = HypergridUtils.brighter(c, 20);




    //
    // offers
    //

    g = new Geometry( 1, 1, 0, -2 );

    // pageOffer, reached from the root chain, is a different page from pageOffers, reached from
    // the billing page. The query selects offer headers with status "Offer Included" that link to
    // a project whose ProjectManagers contain $user.
    c = colorPrePhase;
    // Unlike the other entries, this key is built directly as a NamedHypergridKey from the
    // caption's message and the caption, instead of through HypergridUtils.namedKey.
    caption = new LocalizedString( "Intro", "My offers" );
    pageOffer.addElement( 
      g = g.newLine().newLine(), 
      new GridAction(
        c, 
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "OfferHeader : ( ( OfferStatus = \"Offer Included\" ) AND"
          + " ( ( Project -> Project )"
          + " AND ( Project.ProjectManagers CONTAINS $user ) ) )"
        ),
        new NamedHypergridKey( caption.getMessage() , caption )
      ) 
    );
    c = HypergridUtils.brighter(c, 20);

    // This query uses the same status filter as my offers but drops the project and manager
    // conditions.
    caption = new LocalizedString( "Intro", "All valid offers" );
    pageOffer.addElement( 
      g = g.newLine().newLine(), 
      new GridAction(
        c, 
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "OfferHeader : OfferStatus = \"Offer Included\""
        ),
        HypergridUtils.namedKey( caption )
      ) 
    );
    c = HypergridUtils.brighter(c, 20);

    if( HypergridUtils.creatable( application, "OfferHeader" ) ) {

      caption = new LocalizedString( "Intro", "New offer" );
      pageOffer.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "OfferHeader" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.brighter(c, 20);
    }

    // This entry creates an AssessmentChart document, the same document type used by the
    // assessment chart entries on the billing, cost tracking and controlling pages.
    if( HypergridUtils.creatable( application, "AssessmentChart" ) ) {

      caption = new LocalizedString( "Intro", "Offer charts" );
      pageOffer.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "AssessmentChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.brighter(c, 20);
    }


    //
    // ideas
    //

    g = new Geometry( 1, 1, 0, -2 );

    // The idea page steps brighter by 25 per entry, starting from colorIdea.
    c = colorIdea;
    caption = new LocalizedString( "Intro", "My ideas" );
    pageIdea.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "ProjectIdea : Creator = $user"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.brighter(c, 25);

    caption = new LocalizedString( "Intro", "All open ideas" );
    pageIdea.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
            application,
            "ProjectIdea : IdeaState = \"OPEN\""
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.brighter(c, 25);

    // The query names the ProjectIdea type and puts no condition after the colon. The risk page
    // uses the same form.
    caption = new LocalizedString( "Intro", "All ideas" );
    pageIdea.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "ProjectIdea :"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.brighter(c, 25);

    if( HypergridUtils.creatable( application, "ProjectIdea" ) ) {

      caption = new LocalizedString( "Intro", "New idea" );
      pageIdea.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "ProjectIdea" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.brighter(c, 25);
    }



    // The billing page places a chain in column 0. Offers is at row 0, an arrow at 1, invoices at
    // 2, an arrow at 3 and incoming payments at 4, with the colour darkening by 20 at each link.
    c = colorPM;

    x = 0;
    y = 0;
    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Offers" ), pageOffers )
    );
    c = HypergridUtils.darker(c, 20);

    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridImage( "arrow_down_60.gif" )
    );
    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Invoices" ), pageInvoices )
    );
    c = HypergridUtils.darker(c, 20);

    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridImage( "arrow_down_60.gif" )
    );

    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Incoming Payments" ), pagePayments )
    );
    c = HypergridUtils.darker(c, 20);

    // Skipping row 5 puts outgoing payments at row 6 with no arrow above it, separate from the
    // chain.
    y++;

    pageBilling.addElement(
      new Geometry( 1, 1, x, y++ ),
      new GridPageLink( c, new LocalizedString( "Intro", "Outgoing payments" ), pageOutgoingPayments )
    );
    c = HypergridUtils.darker(c, 20);

    // Right-pointing arrows go at column 1, rows 0, 2 and 4, beside offers, invoices and incoming
    // payments. They are placed even when the assessment chart cell is not added.
    x = 1;
    y = 0;

    pageBilling.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_right_60.gif" )
    );
    y += 2;

    pageBilling.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_right_60.gif" )
    );
    y += 2;

    pageBilling.addElement(
      new Geometry( 1, 1, x, y ),
      new GridImage( "arrow_right_60.gif" )
    );
    y += 2;

    if( HypergridUtils.creatable( application, "AssessmentChart" ) ) {

      caption = new LocalizedString( "Intro", "Assessment charts" );
      // This cell is 1 column wide and 7 rows high, at column 2 and row 0. It covers rows 0 to 6,
      // alongside every entry in column 0 including outgoing payments.
      pageBilling.addElement(
        new Geometry( 1, 7, 2, 0 ),
        new GridAction(
          colorPM,
          caption,
          HypergridUtils.createNewDocumentAction( "AssessmentChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
    }

    //
    // offers
    //

    c = colorPM;
    // Here g starts at row -1, and each entry uses one newLine before the element and one after.
    // This spreads entries across alternate rows in the same way as a double newLine, but splits
    // the two advances around the element.
    g = new Geometry( 1, 1, 0, -1 );

    caption = new LocalizedString( "Intro", "My offers" );
    // This GridAction form takes the Action before the caption, the reverse of the query-based
    // entries.
    pageOffers.addElement(
      g = g.newLine(),
      new GridAction( c, new MyOffers(), caption, HypergridUtils.namedKey( caption ) )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);

    caption = new LocalizedString( "Intro", "All offers" );
    pageOffers.addElement(
      g = g.newLine(),
      new GridAction( c, new AllOffers(), caption, HypergridUtils.namedKey( caption ) )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);


    // The chart variable is reused. Each Chart instance here also supplies its own caption and
    // access key.
    chart = new Chart( "AssessmentChart", "PerformFaktura" );
    pageOffers.addElement(
      g = g.newLine(),
      new GridAction( c, chart, chart.getCaption(), chart.getAccessKey() )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);

    chart = new Chart( "AssessmentChart", "PerformFakturaDetail" );
    pageOffers.addElement(
      g = g.newLine(),
      new GridAction( c, chart, chart.getCaption(), chart.getAccessKey() )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);



    //
    // invoices
    //

    c = colorPM;
    // Both invoice entries depend on creatability. If neither document type is creatable, the
    // billing page still links to an empty invoices page.
    g = new Geometry( 1, 1, 0, -1 );

    if( HypergridUtils.creatable( application, "InvoiceHeader" ) ) {

      caption = new LocalizedString( "Intro", "New invoice" );
      pageInvoices.addElement(
        g = g.newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "InvoiceHeader" ),
          HypergridUtils.namedKey( caption )
        )
      );
      g = g.newLine();
      c = HypergridUtils.darker(c, 20);

    }

    if( HypergridUtils.creatable( application, "Contract" ) ) {

      caption = new LocalizedString( "Intro", "New contract (periodic invoice)" );
      pageInvoices.addElement(
        g = g.newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "Contract" ),
          HypergridUtils.namedKey( caption )
        )
      );
      g = g.newLine();
      c = HypergridUtils.darker(c, 20);

    }



    //
    // payments
    //


    c = colorPM;
    // The payments page follows the offers page pattern: newLine before and after each entry, and
    // darker by 20.
    g = new Geometry( 1, 1, 0, -1 );

    caption = new LocalizedString( "Intro", "My open payments" );
    pagePayments.addElement(
      g = g.newLine(),
      new GridAction( c, new MyOpenPayments(), caption, HypergridUtils.namedKey( caption ) )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);

    caption = new LocalizedString( "Intro", "All open payments" );
    pagePayments.addElement(
      g = g.newLine(),
      new GridAction( c, new AllOpenPayments(), caption, HypergridUtils.namedKey( caption ) )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);


    // Another Chart is built with the same two arguments as the one on the outgoing payments page.
    // Each page gets its own instance.
    chart = new Chart( "AssessmentChart", "PerformAccountPayment" );
    pagePayments.addElement(
      g = g.newLine(),
      new GridAction( c, chart, chart.getCaption(), chart.getAccessKey() )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);


    //
    // pageRisk
    //

    c = colorAddOns;
    // The risk page starts from colorAddOns and darkens by 20. It is filled even when the
    // "Situation" template is missing.
    g = new Geometry( 1, 1, 0, -2 );

    // This query uses the type-only form, with nothing after the colon.
    caption = new LocalizedString( "Intro", "All risks" );
    pageRisk.addElement(
       g = g.newLine().newLine(),
       new GridAction(
         c,
         caption,
         HypergridUtils.createIdqlAction(
           application,
           "Situation :"
         ),
         HypergridUtils.namedKey( caption )
       )
    );
    c = HypergridUtils.darker(c, 20);

    if( HypergridUtils.creatable( application, "SituationIndicator" ) ) {

      caption = new LocalizedString( "Intro", "Create risk indicator" );
      pageRisk.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "SituationIndicator" ),
          HypergridUtils.namedKey( caption )
        )
      );

      c = HypergridUtils.darker(c, 20);
    }




    //
    // attendance
    //


    c = colorAddOns;
    // The query selects employees with Active set to 1 and Status "Fixed", sorted by Name and then
    // FirstName.
    g = new Geometry( 1, 1, 0, -2 );

    caption = new LocalizedString( "Intro", "Show employees" );
    pageAttendance.addElement(
       g = g.newLine().newLine(),
       new GridAction(
         c,
         caption,
         HypergridUtils.createIdqlAction(
           application,
           "Employee : ( ( Active = 1 ) AND ( Status = \"Fixed\" ) )"
             + " SORT Name , FirstName"
         ),
         HypergridUtils.namedKey( caption )
       )
    );
    c = HypergridUtils.darker(c, 20);

    if( HypergridUtils.creatable( application, "EmployeeChart" ) ) {

      caption = new LocalizedString( "Intro", "Employee charts" );
      pageAttendance.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "EmployeeChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 20);
    }

    // The caption comes from the "Application" bundle, and the key is the menu entry string as
    // written, not a key derived from the caption.
    caption = new LocalizedString( "Application", "Show time accounts" );
    pageAttendance.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EmployeeChart_TimeAccounts_Starter.class ),
        new MenuEntryKey( "Konten Anzeigen" )
      )
    );
    // From this entry on the page darkens by 10 instead of 20.
    c = HypergridUtils.darker(c, 10);

    caption = new LocalizedString( "Application", "Book time accounts" );
    pageAttendance.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EmployeeTimeAccounts_BookingViewStarter.class ),
        new MenuEntryKey( "Konten Buchen" )
      )
    );
    c = HypergridUtils.darker(c, 10);

    // The same lock action class and menu key appear again on the time tracking page. Changing one
    // entry without the other makes the two pages disagree.
    pageAttendance.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new LocalizedString( "Intro", "Lock time tracking" ),
        new SimpleAction( TimeTrackerRestriction_ViewStarter.class ),
        new MenuEntryKey( "Zeiterfassung sperren" )
      )
    );
    c = HypergridUtils.darker(c, 10);


    //
    // fine planning
    //

    c = colorPM;
    // The fine planning page darkens by 20 per entry and starts its column at row -2.
    g = new Geometry( 1, 1, 0, -2 );

    // This page tests the module with hasModule. Elsewhere the class compares getModule with null.
    if( application.hasModule( "DetailBudget" ) ) {

      // This entry is keyed by a document action of the Project type instead of a menu entry or
      // caption key.
      caption = new LocalizedString( "Budget", "Detailled Budget Matrix" );
      pageFinePlanning.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          new SimpleAction( BudgetMatrixDialog.class ),
          new DocumentActionKey( "Project", "CreateDetailBudget" )
        )
      );

      c = HypergridUtils.darker(c, 20);
    }

    // The query selects projects whose ParentProject equals the empty string, whose
    // ProjectManagers contain $user and whose Active is "Passive" or "Open", sorted by Customer.
    // The estimation page repeats this exact text, so both copies must change together.
    caption = new LocalizedString( "Intro", "Show my projects" );
    pageFinePlanning.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Project : ( ( ParentProject = \"\" )"
            + " AND ( ProjectManagers CONTAINS $user )"
            + " AND ( ( Active = \"Passive\" ) OR ( Active = \"Open\" ) ) )"
            + " SORT Customer"
        ),
        HypergridUtils.namedKey( caption )
      )
    );

    c = HypergridUtils.darker(c, 20);

    // This query matches the one before it except for the project manager condition.
    caption = new LocalizedString( "Intro", "Show projects" );
    pageFinePlanning.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Project : ( ( ParentProject = \"\" )"
            + " AND ( ( Active = \"Passive\" ) OR ( Active = \"Open\" ) ) )"
            + " SORT Customer"
        ),
        HypergridUtils.namedKey( caption )
      )
    );

    c = HypergridUtils.darker(c, 20);

    // The appointments action appears here as SimpleAction(GeneralAction.class), next to the
    // "java:" string form used on the CRM page.
    if( application.getModule( "Appointments" ) != null ) {

      caption = new LocalizedString( "Menu", "Appointments" );
      pageFinePlanning.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          new SimpleAction( GeneralAction.class ),
          new ToolEntryKey( "Appointments" )
        )
      );
      c = HypergridUtils.darker(c, 20);

    }

    if( HypergridUtils.creatable( application, "CapacityChart" ) ) {

      caption = new LocalizedString( "Intro", "Capacity charts" );
      pageFinePlanning.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "CapacityChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 20);
    }



    //
    // tracking and estimation
    //

    c = colorPM;
    // The execution page holds only links to three sub-pages, darkening by 13 after each.
    g = new Geometry( 1, 1, 0, -2 );

    pageExecution.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Time tracking"), pageTimeTracking ) 
    );
    c = HypergridUtils.darker(c, 13);

    pageExecution.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Cost tracking"), pageCostTracking ) 
    );
    c = HypergridUtils.darker(c, 13);

    pageExecution.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Estimations and evaluations"), pageEstimation ) 
    );
    c = HypergridUtils.darker(c, 13);




    // 
    // time tracking
    //

    c = colorPM;
    // Each time tracker entry takes its caption from an ACL constant's description and uses that
    // constant as the key. The byte passed to TimeTracker is paired with a specific constant, so
    // changing one without the other mismatches the label and the action.
    g = new Geometry( 1, 1, 0, -2 );

    pageTimeTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new TimeTracker((byte)22),
        ProjectileHypergridAcl.TIME_TRACKER_TODAY.getDescription(),
        ProjectileHypergridAcl.TIME_TRACKER_TODAY
      )
    );
    c = HypergridUtils.darker(c, 13);

    pageTimeTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new TimeTracker((byte)5 ),
        ProjectileHypergridAcl.TIME_TRACKER_THIS_WEEK.getDescription(),
        ProjectileHypergridAcl.TIME_TRACKER_THIS_WEEK
      )
    );
    c = HypergridUtils.darker(c, 13);

    pageTimeTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new TimeTracker((byte)10),
        ProjectileHypergridAcl.TIME_TRACKER_LAST_WEEK.getDescription(),
        ProjectileHypergridAcl.TIME_TRACKER_LAST_WEEK
      )
    );
    c = HypergridUtils.darker(c, 13);

    // The link to the other tracking page sits between the actions and takes the next shade in the
    // sequence.
    pageTimeTracking.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Other tracking"), pageOtherTracking ) 
    );
    c = HypergridUtils.darker(c, 13);

    pageTimeTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new LocalizedString( "Intro", "Lock time tracking" ),
        new SimpleAction( TimeTrackerRestriction_ViewStarter.class ),
        new MenuEntryKey( "Zeiterfassung sperren" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    if( HypergridUtils.creatable( application, "EmployeeChart" ) ) {

      caption = new LocalizedString( "Intro", "Employee charts" );
      pageTimeTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "EmployeeChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }




    // 
    // other tracking
    //

    c = colorPM;
    // The other tracking page has four unconditional entries. Each starts a view class through
    // SimpleAction and is keyed by a menu entry string as written.
    g = new Geometry( 1, 1, 0, -2 );

    caption = new LocalizedString( "Intro", "Track assessable times" );
    pageOtherTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( TrackAssessableTimeViewStarter.class ),
        new MenuEntryKey( "Fakturierbare Zeiten" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Track absences" );
    pageOtherTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( TrackEmployeePresencesViewStarter.class ),
        new MenuEntryKey( "Abwesenheitserfassung" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Track absences for employees" );
    pageOtherTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( TrackSingleEmployeePresencesViewStarter.class ),
        new MenuEntryKey( "Abwesenheitserfassung2" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Track normalized times" );
    pageOtherTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( TrackNormalizedAssessableTimeViewStarter.class ),
        new MenuEntryKey( "Normierte Zeiten" )
      )
    );
    c = HypergridUtils.darker(c, 13);



    // 
    // cost tracking
    //

    c = colorPM;
    // The cost tracking page links to the detailed and quick tracking pages, then adds an optional
    // assessment chart entry.
    g = new Geometry( 1, 1, 0, -2 );

    pageCostTracking.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Detailled tracking"), pageDetailledTracking ) 
    );
    c = HypergridUtils.darker(c, 13);

    pageCostTracking.addElement(
      g = g.newLine().newLine(),
      new GridPageLink( c, new LocalizedString( "Intro", "Quick tracking"), pageQuickTracking ) 
    );
    c = HypergridUtils.darker(c, 13);

    if( HypergridUtils.creatable( application, "AssessmentChart" ) ) {

      caption = new LocalizedString( "Intro", "Assessment charts" );
      pageCostTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "AssessmentChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      
      c = HypergridUtils.brighter(c, 20);
    }



    // 
    // detailled tracking
    //

    c = colorPM;
    // The detailed tracking page has six entries, each shown only when its document type is
    // creatable. The colour darkens only for the entries actually added.
    g = new Geometry( 1, 1, 0, -2 );

    if( HypergridUtils.creatable( application, "Receipt" ) ) {

      caption = new LocalizedString( "Document", "Receipt" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "Receipt" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }
    
    if( HypergridUtils.creatable( application, "Drive" ) ) {

      caption = new LocalizedString( "Document", "Drive" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "Drive" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }
    
    if( HypergridUtils.creatable( application, "Travel" ) ) {

      caption = new LocalizedString( "Document", "Travel" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "Travel" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }
    
    if( HypergridUtils.creatable( application, "ItemSheet" ) ) {
      caption = new LocalizedString( "Document", "ItemSheet" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "ItemSheet" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }
    
    if( HypergridUtils.creatable( application, "ForeignInvoice" ) ) {
      caption = new LocalizedString( "Document", "ForeignInvoice" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "ForeignInvoice" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }

    if( HypergridUtils.creatable( application, "PeriodCosts" ) ) {
      caption = new LocalizedString( "Document", "PeriodCosts" );
      pageDetailledTracking.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "PeriodCosts" ),
          HypergridUtils.namedKey( caption )
        )
      );
    
      c = HypergridUtils.darker(c, 13);
    }



    //
    // quick tracking
    //

    c = colorPM;
    // The quick tracking page has five unconditional entries that start entry views through
    // SimpleAction. Captions come from the "Document", "Intro" and "Menu" bundles.
    g = new Geometry( 1, 1, 0, -2 );

    caption = new LocalizedString( "Document", "Drives" );
    pageQuickTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EnterDriveDataViewStarter.class ),
        new MenuEntryKey( "Fahrtenerfassung" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Drives for employee" );
    pageQuickTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EnterDriveDataSingleEmployeeViewStarter.class ),
        new MenuEntryKey( "Fahrtenerfassung2" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Document", "Travels" );
    pageQuickTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EnterTravelDataViewStarter.class ),
        new MenuEntryKey( "Reiseerfassung" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Travels for employee" );
    pageQuickTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EnterTravelDataSingleEmployeeViewStarter.class ),
        new MenuEntryKey( "Reiseerfassung2" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Menu", "Travel Expenses" );
    pageQuickTracking.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( MonthlyTravelCostSheetStarter.class ),
        new MenuEntryKey( "Travel Expenses" )
      )
    );
    c = HypergridUtils.darker(c, 13);





    //
    // estimation
    //

    c = colorPM;
    // The estimation page repeats the today time tracker pairing from the time tracking page and
    // the my projects query from fine planning.
    g = new Geometry( 1, 1, 0, -2 );

    pageEstimation.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        new TimeTracker((byte)22),
        ProjectileHypergridAcl.TIME_TRACKER_TODAY.getDescription(),
        ProjectileHypergridAcl.TIME_TRACKER_TODAY
      )
    );

    c = HypergridUtils.darker(c, 13);

    // Starter is the progress view starter imported from the tracking package. It is keyed by the
    // "Progress" menu entry.
    caption = new LocalizedString( "Menu", "Progress" );
    pageEstimation.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( Starter.class ),
        new MenuEntryKey( "Progress" )
      )
    );
    c = HypergridUtils.darker(c, 13);

    caption = new LocalizedString( "Intro", "Show my projects" );
    pageEstimation.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Project : ( ( ParentProject = \"\" )"
            + " AND ( ProjectManagers CONTAINS $user )"
            + " AND ( ( Active = \"Passive\" ) OR ( Active = \"Open\" ) ) )"
            + " SORT Customer"
        ),
        HypergridUtils.namedKey( caption )
      )
    );

    c = HypergridUtils.darker(c, 13);

    if( HypergridUtils.creatable( application, "ProjectChart" ) ) {

      caption = new LocalizedString( "Document", "ProjectChart" );
      pageEstimation.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "ProjectChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }



    //
    // controlling
    //

    c = colorPM;
    // The controlling page has five chart entries, each depending on whether its document type is
    // creatable. Their captions come from the "Document" bundle, except for the earned value
    // entry.
    g = new Geometry( 1, 1, 0, -2 );

    if( HypergridUtils.creatable( application, "ProjectChart" ) ) {

      caption = new LocalizedString( "Document", "ProjectChart" );
      pageControlling.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "ProjectChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }

    if( HypergridUtils.creatable( application, "GanttChart" ) ) {

      caption = new LocalizedString( "Document", "GanttChart" );
      pageControlling.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "GanttChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }

    if( HypergridUtils.creatable( application, "EarnedValue" ) ) {

      caption = new LocalizedString( "Intro", "Earned value analysis" );
      pageControlling.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "EarnedValue" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }


    if( HypergridUtils.creatable( application, "EmployeeChart" ) ) {

      caption = new LocalizedString( "Document", "EmployeeChart" );
      pageControlling.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "EmployeeChart" ),
          HypergridUtils.namedKey( caption )
        )
      );
      c = HypergridUtils.darker(c, 13);
    }

    if( HypergridUtils.creatable( application, "AssessmentChart" ) ) {

      caption = new LocalizedString( "Document", "AssessmentChart" );
      pageControlling.addElement(
        g = g.newLine().newLine(),
        new GridAction(
          c,
          caption,
          HypergridUtils.createNewDocumentAction( "AssessmentChart" ),
          HypergridUtils.namedKey( caption )
        )
      );

      c = HypergridUtils.darker(c, 13);
    }



    //
    // pageOutgoingPayments
    //


    c = colorPM;
    // The outgoing payments page uses the newLine before and after pattern and darkens by 20.
    g = new Geometry( 1, 1, 0, -1 );

    caption = new LocalizedString( "Intro", "All open outgoing payments" );
    pageOutgoingPayments.addElement(
      g = g.newLine(),
      new GridAction(
        c,
        new FindOpenOutgoingPayments(),
        caption,
        HypergridUtils.namedKey( caption )
      )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);

    chart = new Chart( "AssessmentChart", "PerformAccountPayment" );
    pageOutgoingPayments.addElement(
      g = g.newLine(),
      new GridAction( c, chart, chart.getCaption(), chart.getAccessKey() )
    );
    g = g.newLine();
    c = HypergridUtils.darker(c, 20);
  }


  private void setupCallCenter( GridPage page ) {

    // start already checks this module before calling. The check here keeps the method usable on
    // its own.
    if( application.getModule( "CallCenter" ) == null ) {
      return;
    }

    Color c;
    Geometry g;

    c = colorAddOns;
    g = new Geometry( 1, 1, 0, -1 );

    // When Call documents are not creatable, g does not move here, so latest calls takes row 1 and
    // every later column 0 entry moves up by two rows.
    if( HypergridUtils.creatable( application, "Call" ) ) {

      LocalizedString caption = new LocalizedString( "CallCenter", "New call" );
      page.addElement(
        g = g.move( 0, 2 ),
        new GridAction( 
          colorPM,
          caption,
          HypergridUtils.createNewDocumentAction( "Call" ),
          HypergridUtils.namedKey( caption )
        )
      );
    }

    LocalizedString caption = new LocalizedString( "CallCenter", "Latest calls" );
    String name = "CallCenter_LatestCalls";
    String idql = "Call: CallType != \"TodoList\" AND ( State != \"Closed\" OR State = \"\" ) SORT Date DESC";

    Action action = HypergridUtils.createIdqlAction( application, idql );

    page.addElement(
      g = g.move( 0, 2 ), 
      new GridAction( c, caption, action, HypergridUtils.namedKey( caption ) )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "Issues today" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State != \"Closed\" AND Deadline >= $today AND Deadline <= $today"
            + " AND Call -> Call AND Call.CallType != \"TodoList\""
            + " SORT State , Priority , Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    // This query matches the open issues query below but adds Responsible = $user.
    caption = new LocalizedString( "CallCenter", "My issues" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State != \"Closed\" AND Responsible = $user"
            + " AND Call -> Call AND Call.CallType != \"TodoList\""
            + " SORT State , Priority , Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "Open issues" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State != \"Closed\""
            + " AND Call -> Call AND Call.CallType != \"TodoList\""
            + " SORT State , Priority , Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "Issues overdue" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State != \"Closed\" AND Deadline < $today SORT State , Priority , Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    // The second column starts at column 1, row -1, with a fresh geometry.
    g = new Geometry( 1, 1, 1, -1 );

    name = "CallCenter_TextSearch";
    caption = new LocalizedString( "CallCenter", "Text search" );
    // This cell is 2 columns wide at row 1, covering columns 1 and 2. It is built from g's
    // coordinates without changing g.
    page.addElement( 
      new Geometry( 2, 1, g.getX(), g.getY() + 2 ),
      new GridInput( colorPM, caption, name, new TextSearchAction(),
          HypergridUtils.namedKey( caption ) )
    );


    // Moving g to row 1 without adding anything keeps the next entry from overlapping the text
    // search. The next move then lands on row 3.
    g = g.move( 0, 2 );

    // The name string is given both to the input element and to the search action's constructor.
    // Changing one call without the other leaves them with different names.
    name = "CallCenter_IssueById";
    caption = new LocalizedString( "CallCenter", "Issues by Id" );
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridInput(
        c,
        caption,
        name,
        new SearchIssueByIdAction( name, caption ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    name = "CallCenter_IssuesForCustomer";
    caption = new LocalizedString( "CallCenter", "Issues for customer" );
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridInput(
        c,
        caption,
        name,
        new SearchCustomerIssuesAction( name, caption ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    name = "CallCenter_CallsForCustomer";
    caption = new LocalizedString( "CallCenter", "Calls for customer" );
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridInput(
        c,
        caption,
        name,
        new SearchCustomerCallsAction( name, caption ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "My todo's" );
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State != \"Closed\" AND Responsible = $user"
            + " AND Call -> Call AND Call.CallType = \"TodoList\""
            + " SORT State , Priority , Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "My todo lists" );
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Call: State != \"Closed\" AND HandledBy = $user AND Call.CallType = \"TodoList\" SORT Date"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    // Column 2 starts at row 1, so its first move lands on row 3. This leaves row 1 to the second
    // half of the wide text search cell.
    g = new Geometry( 1, 1, 2, 1 );

    caption = new LocalizedString( "CallCenter", "Closed issues" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Issue: State = \"Closed\" SORT Deadline DESC , Name"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "CallCenter", "Closed calls" );
    page.addElement(
      g = g.move( 0, 2 ),
      new GridAction(
        c,
        caption,
        HypergridUtils.createIdqlAction(
          application,
          "Call: State = \"Closed\" SORT Date DESC"
        ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );
  }


  /**
   * Fills the change management page in one column, starting from colorAddOns. Plain entries step
   * darker by 30 and the ticket search input by 10.
   */
  private void setupProductManagement( GridPage page ) {

    Geometry g;
    Color c;

    //
    // product management
    //

    g = new Geometry( 1, 1, 0, -2 );

    c = colorAddOns;

    LocalizedString caption = new LocalizedString( "Menu", "Overview" );
    page.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( ViewTicketsViewStarter.class ),
        new MenuEntryKey( "Overview" )
      )
    );
    c = HypergridUtils.darker(c, 30);

    String name = "ProductManagement_TicketById";
    caption = new LocalizedString( "ProductManagement", "Find tickets" );
    // This entry advances with move(0, 2), while the entries around it use newLine().newLine().
    page.addElement(
      g = g.move( 0, 2 ), 
      new GridInput(
        c,
        caption,
        name,
        new SearchTicketByIdAction( name, caption ),
        HypergridUtils.namedKey( caption )
      )
    );
    c = HypergridUtils.darker( c, 10 );

    caption = new LocalizedString( "Menu", "Quick Edit" );
    page.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( EnterTicketsViewStarter.class ),
        new MenuEntryKey( "Quick Edit" )
      )
    );
    c = HypergridUtils.darker(c, 30);

    // script listing all top level modules
    final String script =
      "query = factory.newQuery();query.setType( \"ModuleHead\" );"
      + "query.add( query.exp( \"Parent\", \"=\", factory.newValue( \"\" ) ) );"
      + "application.show( application.perform( query ) );";

    // The script uses factory and application without declaring them, so both names must be
    // supplied by whatever runs the script. It queries ModuleHead documents whose Parent equals
    // the value built from an empty string and shows the result through application.show.
    caption = new LocalizedString( "Menu", "TopModules" );
    page.addElement(
      g = g.newLine().newLine(),
      new GridAction(
        c,
        caption,
        new SimpleAction( script ),
        new MenuEntryKey( "TopModules" )
      )
    );
    c = HypergridUtils.darker(c, 30);
  }
}
