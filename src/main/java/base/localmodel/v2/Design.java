/*
 * Collects one design's devices, connectors, splices, wires, nets and multicores in sets that
 * callers fill through the live references the getters return. XMLWriter reads these sets back to
 * write the design. Name, revision and short description are kept as attributes.
 */
package base.localmodel.v2;

import com.mentor.chs.api.IXDesign;

import java.util.HashSet;
import java.util.Set;

public class Design extends UIDObject {
    /**
     * PinList hashes and compares by name and class, so adding a second pin list of the same kind
     * and name leaves the set unchanged.
     */
    private Set<PinList> devices = new HashSet<PinList>(), connectors = new HashSet<PinList>(), splices = new HashSet<PinList>();
    private Set<Connection> wires = new HashSet<Connection>(), nets= new HashSet<Connection>();
    private Set<Multicore> multicores = new HashSet<Multicore>();
    private String folderPath = "";

    public Design(String name) {
        // Defaults the revision to "A" and the description to empty.
        this(name, "A", "");
    }

    public Design(String name, String revision, String description){
        this.addAttribute("Name", name);
        this.addAttribute("Revision", revision);
        this.addAttribute("ShortDescription", description);
    }

    public Design(IXDesign design) {
        super(design);
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public Set<PinList> getDevices() {
        return devices;
    }

    public Set<PinList> getConnectors() {
        return connectors;
    }

    public Set<PinList> getSplices() {
        return splices;
    }

    public Set<Multicore> getMulticores() {
        return multicores;
    }

    public Set<Connection> getWires() {
        return wires;
    }

    public Set<Connection> getNets() {
        return nets;
    }
}
