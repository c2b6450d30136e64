package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Representation of a conductor on a device pin: its net name, wire colour, carrier (the cable
 * or the net itself), cable part number, type ("S" single or "C" in a carrier) and the signals its
 * carrier carries.
 */
public class Conductor {

    private String name;
    private String color;
    private String carrier;
    private String partNumber;
    private String type;
    private ArrayList<String> carriedSignals;

    public Conductor(String n, String c, String car, String pn, String t) {
        name = n;
        color = c;
        carrier = car;
        partNumber = pn;
        type = t;
        carriedSignals = new ArrayList<String>();
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String car) {
        carrier = car;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String pn) {
        partNumber = pn;
    }

    public String getType() {
        return type;
    }

    public void setType(String t) {
        type = t;
    }

    public void addCarriedSignal(String signal) {
        carriedSignals.add(signal);
    }

    public ArrayList<String> getCarriedSignals() {
        return carriedSignals;
    }
}
