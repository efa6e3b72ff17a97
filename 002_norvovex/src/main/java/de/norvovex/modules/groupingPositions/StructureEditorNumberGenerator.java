/*
 * Assigns hierarchical position numbers to structure documents from counters that the caller
 * advances. updateNumber only formats: it reads the current block letter, position and
 * sub-position and writes PositionNumber. The caller decides when to call the next and reset
 * methods as it walks the tree. Lines and grouping positions are numbered according to their
 * parent's type, and blocks get a single letter.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.views.NumberGenerator;

public class StructureEditorNumberGenerator implements NumberGenerator {

    /**
     * The counters start at 1 and the block letter at 'A'. Nothing here wraps or clamps them; the
     * range checks happen in updateNumber.
     */
    private int positionNumber, subPositionNumber;
    private char blockNumber;
    private String headerType;
    private String blockType;
    private String groupingPositionType;
    private String lineType;

    public StructureEditorNumberGenerator(String headerType, String blockType, String groupingPositionType, String lineType) {
        this.positionNumber = 1;
        this.subPositionNumber = 1;
        this.blockNumber = 'A';
        this.headerType = headerType;
        this.blockType = blockType;
        this.groupingPositionType = groupingPositionType;
        this.lineType = lineType;
    }

    public void reset() {
        this.positionNumber = 1;
        this.subPositionNumber = 1;
        this.blockNumber = 'A';
    }

    public void resetPositionNumber() {
        this.positionNumber = 1;
    }

    public void resetSubPositionNumber() {
        this.subPositionNumber = 1;
    }

    public void nextPositionNumber() {
        this.positionNumber++;
    }

    public void nextSubPositionNumber() {
        this.subPositionNumber++;
    }

    public void nextBlockNumber()  {
        this.blockNumber++;
    }

    /**
     * Nothing is written when a document matches no branch or a counter is out of range. Position
     * and sub-position must stay below 100, and the block letter at or below 'Z'. For lines and
     * grouping positions the parent must be non-null, because its type is read. Example: block
     * 'C', position 7 and sub-position 12 under a grouping position give "C07.12".
     */
    public void updateNumber(Document doc, Document parent) {


        // check if document is of lineType
        if (doc.getType().equals(lineType) ) {

            // check if the parent is the header -> no block and no grouping position
            if(parent.getType().equals(headerType) && positionNumber < 100) {

                // 01, 02, 03, ...
                String nr = ( positionNumber < 10 ? "0" : "" ) + positionNumber;
                doc.setValue( "PositionNumber", nr );

            } else if(parent.getType().equals(blockType) && positionNumber < 100) {

                // A01, A02, A03, ...
                String nr = ( positionNumber < 10 ? "0" : "" ) + positionNumber;
                // A char plus a String concatenates, so block 'B' with "05" becomes "B05".
                doc.setValue( "PositionNumber", blockNumber + nr );

            } else if(parent.getType().equals(groupingPositionType) && positionNumber < 100 && subPositionNumber < 100) {

                // A01.01, A01.02, A01.03, ...
                String nr = ( positionNumber < 10 ? "0" : "" ) + positionNumber;
                // The dot is part of the padding choice: sub-position 3 gives ".03" and 12 gives
                // ".12".
                String subNr = ( subPositionNumber < 10 ? ".0" : "." ) + subPositionNumber;
                doc.setValue( "PositionNumber", blockNumber + nr + subNr );

            }

        } else if(doc.getType().equals(blockType) && blockNumber <= 'Z') {

            // A, B, C, D, ...
            doc.setValue( "PositionNumber", "" + blockNumber );

        } else if(doc.getType().equals(groupingPositionType)) {

            // check if the parent is the header -> no block
            if(parent.getType().equals(headerType) && positionNumber < 100) {

                // 01, 02, 03, ...
                String nr = ( positionNumber < 10 ? "0" : "" ) + positionNumber;
                doc.setValue( "PositionNumber", nr );

            } else if(parent.getType().equals(blockType) && positionNumber < 100) {

                // A01, A02, A03, ...
                String nr = ( positionNumber < 10 ? "0" : "" ) + positionNumber;
                doc.setValue( "PositionNumber", blockNumber + nr );

            }

        }

    }

}
