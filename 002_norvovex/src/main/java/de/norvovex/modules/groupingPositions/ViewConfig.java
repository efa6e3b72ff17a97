/*
 * Builds an ordered, name-keyed column map for the structure editor from a configuration document.
 * That document's Columns collection links to one column-spec document per field. Each spec
 * supplies a field name, a caption, a hidden flag, an overall editable flag and an editable flag
 * for each structure level.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewConfig {

        public class Column {

            String field;
            String caption;
            public boolean hidden;
            /**
             * Defaults for the field-name constructor: a column built from a name alone is not
             * hidden and is editable at every level.
             */
            public boolean editable = true;
            boolean editableHead = true;
            boolean editableBlock = true;
            boolean editableGroupingPosition = true;
            boolean editableLine = true;

            private Column(String field) {
                this.field = field;
            }

            /**
             * Every flag is read from the spec document here, replacing the true defaults declared
             * above.
             */
            public Column(Document columnSpec) {
                this.field = columnSpec.stringValue( "Field" );
                this.caption = columnSpec.stringValue( "Caption" );
                this.hidden = columnSpec.booleanValue( "Hidden" );
                this.editable = columnSpec.booleanValue( "Editable" );
                this.editableHead = columnSpec.booleanValue( "EditableHead" );
                this.editableBlock = columnSpec.booleanValue( "EditableBlock" );
                this.editableGroupingPosition = columnSpec.booleanValue( "EditableGroupingPosition" );
                this.editableLine = columnSpec.booleanValue( "EditableLine" );
            }
        }

        private Document configDocument;
        /**
         * LinkedHashMap keeps insertion order: PositionNumber first, then the specs in the order
         * of the Columns collection. Putting an existing field name again replaces its column but
         * keeps its original position.
         */
        private Map<String,Column> columns = new LinkedHashMap<>();

        public ViewConfig(Document configDocument) {
            setConfigDocument( configDocument );
        }

        public Document getConfigDocument() {
            return configDocument;
        }

        public void setConfigDocument( Document configDocument) {
            this.configDocument = configDocument;
            Application app = configDocument.getApplication();
            columns.put( "PositionNumber", new Column("PositionNumber") );
            Collection<Value> columnSpecs = configDocument.collectionValue( "Columns" );
            // A spec that fails to load is logged and skipped, so the remaining columns are still
            // added.
            for( Value columnSpec : columnSpecs ) {
                try {
                    Document columnSpecDoc =
                            app.getDocument( columnSpec.documentLinkValue() );
                    columns.put(columnSpecDoc.stringValue( "Field" ),
                            new Column( columnSpecDoc )
                    );
                } catch( Exception e ) {
                    app.log( e, "could not load column config '" + columnSpec + "'" );
                }
            }
        }

        public Map<String,Column> getColumns() {
            return columns;
        }

        public Column getColumn(String name) {
            return columns.get( name );
        }

    }
