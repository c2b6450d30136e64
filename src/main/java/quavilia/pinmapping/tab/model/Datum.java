package quavilia.pinmapping.tab.model;

import com.mentor.chs.api.XRelatedEntityType;

/**
 * A datum of a comment symbol: its name, the UID it has in the symbol's SVG, and the kind of
 * entity it stands for.
 */
public class Datum {

    private String name;
    private String id;
    private XRelatedEntityType type;

    public Datum(String n, String i, XRelatedEntityType t) {
        name = n;
        id = i;
        type = t;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public XRelatedEntityType getType() {
        return type;
    }
}
