/*
 * Access rule for "ProjectReportDialog" documents that walks each linked report right. A right
 * counts when its "Status" equals the dialog's status, ignoring case, and one of its "Group"
 * entries resolves to a group containing the current user; the right's "AccessRights" code is then
 * taken. The largest code found is returned, so several matching rights combine to the highest
 * one. The user name is read once at construction, while the user, groups and rights are looked up
 * on every call. Other document types get 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;

import de.norvovex.projectile.Projectile;

import java.util.Set;

/**
 * Grants access to project report dialogs. The highest access right of all report rights
 * matching the dialog status and one of the user's groups is returned.
 *
 */
public class ProjectReportAccess implements AccessRule {

  private static final long serialVersionUID = 1L;

  /**
   * The current employee.
   */
  private String employee;

  /**
   * The links to the report rights.
   */
  private ValueList projectReportRights;

  /**
   * Constructor.
   * 
   * @param application The application.
   * @param projectReportRights The links to the report rights.
   */
  public ProjectReportAccess( Application application, ValueList projectReportRights ) {

    this.projectReportRights = projectReportRights;

    Projectile projectile = application.getComponentOfType( Projectile.class );
    this.employee = projectile.getUser().stringValue( "Employee" );
  }

  @Override
  public byte evaluate( Document document ) {

    String type = document.getType();

    if( type.equals( "ProjectReportDialog" ) ) {

      // Stays 0 when the dialog has no status, no right matches or the user is unknown.
      byte maxRight = 0;

      if( document.hasValue( "Status" ) && !document.getValue( "Status" ).isNull() ) {

        Application application = document.getApplication();
        AccessManager accessManager = application.getAccessManager();
        String clientId = application.getClientId();
        // Null when no user has this name; the check in the inner loop then grants nothing.
        User user = accessManager.getUserByName( clientId, this.employee );

        for( int i = 0; i < this.projectReportRights.size(); i++ ) {

          DocumentLink rightLink = this.projectReportRights.get( i ).documentLinkValue();
          try {

            Document right = application.getDocument( rightLink );

            // A right without a status keeps the empty string, which only matches a dialog whose
            // status is empty.
            String status = "";
            if( right.hasValue( "Status" ) && !right.getValue( "Status" ).isNull() ) {
              status = right.stringValue( "Status" );
            }

            Group group = null;

            if( right.hasValue( "Group" ) && !right.getValue( "Group" ).isNull() ) {

              ValueList groups = right.collectionValue( "Group" );

              for( int j = 0; j < groups.size(); j++ ) {
                DocumentLink groupLink = groups.get( j ).documentLinkValue();
                groupLink.setAccessControl( false );
                try {
                  // The group's first key is parsed as an integer id; a link that cannot be found
                  // is skipped by the catch below, while a non-numeric key throws out of evaluate.
                  String key = Links.getFirstKey( application, groupLink );
                  group = accessManager.getGroupById( clientId, new Integer( key ) );

                  if( document.stringValue( "Status" ).equalsIgnoreCase( status ) ) {

                    if( group != null ) {

                      Set<Integer> users = group.getUsers();
                      if( user != null && users.contains( user.getId() ) && right.hasValue( "AccessRights" ) && !right.getValue( "AccessRights" ).isNull()  ) {

                        byte accessRight = AccessManager.getAccessCode( right.stringValue( "AccessRights" ) );
                        // If two matching rights give codes 1 and 3, maxRight ends at 3 whatever
                        // their order.
                        maxRight = accessRight > maxRight ? accessRight : maxRight;
                      }
                    }
                  }
                } catch( DataNotFoundException ex ) {
                  // NOP
                }
              }
            }

          } catch( AccessException ex ) {
            // An access or datastore failure while reading a right is logged, and the loop moves
            // on to the next right.
            application.log( ex );
          } catch( DatastoreException ex ) {
            application.log( ex );
          }
        }
      }
      return maxRight;
    }

    return 0;
  }
}
