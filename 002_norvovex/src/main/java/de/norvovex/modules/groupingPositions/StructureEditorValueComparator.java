/*
 * Orders document-link values for the structure editor. Nulls come first, then blocks before
 * grouping positions before lines, then entries are ordered by caption. The type rank applies only
 * when the two types differ. Equal types, or two types outside the three given, fall through to
 * the caption comparison.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.util.Comparator;

public class StructureEditorValueComparator implements Comparator<Value> {

    private Translator translator;

    private String blockType, groupingType, lineType;

    public StructureEditorValueComparator(Translator translator, String blockType, String groupingType, String lineType) {
        this.translator = translator;
        this.blockType = blockType;
        this.groupingType = groupingType;
        this.lineType = lineType;
    }

    @Override
    public int compare(Value value1, Value value2) {

        // Two nulls compare equal, and a single null sorts before any non-null value.
        if (value1.isNull()) {
            if (value2.isNull()) {
                return 0;
            } else {
                return -1;
            }
        } else if (value2.isNull()) {
            return 1;
        }

        DocumentLink link1 = value1.documentLinkValue();
        DocumentLink link2 = value2.documentLinkValue();
        if (link1.equals(link2)) {
            return 0;
        }

        String type1 = link1.getType();
        String type2 = link2.getType();

        if (!type1.equals(type2)) {

            // Each pair of checks tests value1 first. A block sorts ahead of every other type,
            // grouping positions ahead of lines and unknown types, and lines ahead of unknown
            // types.
            if (type1.equals(blockType)) {
                return -1;
            }
            if (type2.equals(blockType)) {
                return 1;
            }

            if (type1.equals(groupingType)) {
                return -1;
            }
            if (type2.equals(groupingType)) {
                return 1;
            }

            if (type1.equals(lineType)) {
                return -1;
            }
            if (type2.equals(lineType)) {
                return 1;
            }

        }

        // Uses a caption already carried by the link when there is one, and asks the translator
        // only otherwise.
        String caption1 = link1.checkCaption();
        if( caption1 == null ) {
            caption1 = translator.getCaption( link1, false );
        }

        String caption2 = link2.checkCaption();
        if( caption2 == null ) {
            caption2 = translator.getCaption( link2, false );
        }

        return StringUtils.compare(caption1, caption2, true, true, true, true, null);

    }

}
