package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Wraps a schematic symbol SVG snippet.
 * The SVG markup and associated datums are stored so they can be rendered later.
 */
public class LibrarySymbol {

    /**
     * String that defines the graphics elements of the symbol
     */
    private String svg;

    /**
     * Collection of datums
     */
    ArrayList<Datum> datums;

    /**
     * The SVG text is stored as given. datums is package-private, so classes in this package can
     * edit it without addDatum.
     */
    public LibrarySymbol(String s) {
        svg = s;
        datums = new ArrayList<Datum>();
    }

    public void setSVG(String s) {
        svg = s;
    }

    public String getSVG() {
        return svg;
    }

    public void addDatum(Datum d) {
        datums.add(d);
    }

    public ArrayList<Datum> getDatums() {
        return datums;
    }
}
