package de.norvovex.util.eloexport;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * An index entry of an exported invoice (name and value, like a Variable): written as an element
 * "index" with the attribute "name" and the value as its child.
 */
@XStreamAlias("index")
class Index extends Variable {

    /**
     * Name and value are kept as by Variable; only the XML element name differs.
     */
    Index(final String name, final String value) {
        super(name, value);
    }

}
