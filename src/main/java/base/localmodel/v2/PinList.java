/*
 * Named, ordered list of pins with an optional mate pin list; the subclasses only mark the kind.
 * XMLWriter pairs each pin with the mate's pin of the same name.
 */
package base.localmodel.v2;

import com.mentor.chs.api.IXAbstractPinList;

import java.util.ArrayList;
import java.util.List;

public class PinList extends UIDObject{
    private List<Pin> pins = new ArrayList<Pin>();
    private PinList mate;

    public PinList(String name){
        this.setName(name);
    }

    public PinList(IXAbstractPinList pl){
        super(pl);
        this.setName(pl.getAttribute("Name"));
    }
    
    public void setPartNumber(String partNumber){
        this.addAttribute("PartNumber", partNumber);
    }
    
    public PinList getMate(){
        return this.mate;
    }
    
    public void setMate(PinList mate){
        this.mate = mate;
    }
    
    public List<Pin> getPins(){
        return this.pins;
    }
    
    public Pin addPin(String name){
        Pin pin = new Pin(name, this);
        // The new pin is only a probe: Pin.equals matches on name and owner name, so calling
        // addPin("3") twice returns the first Pin and the list keeps one entry.
        if (pins.contains(pin)){
            return pins.get(pins.indexOf(pin));
        }
        else
            pins.add(pin);
        
        return pin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a Device J1 and a Connector J1 are unequal even though
        // their hashes match.
        if (o == null || getClass() != o.getClass()) return false;

        PinList pinList = (PinList) o;

        if (!getName().equals(pinList.getName())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.getName().hashCode();
    }
}
