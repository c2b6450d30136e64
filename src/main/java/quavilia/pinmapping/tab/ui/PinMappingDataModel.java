/*
 * Bundles the inputs one pin-mapping view works on: a component descriptor, its device, ICD and
 * library device, a signal column name, an associated ICD name and a parent AWT frame. The object
 * is built once through the constructor and read back through getters.
 */
package quavilia.pinmapping.tab.ui;

import com.mentor.chs.api.ans.IXObjectDescriptor;

import java.awt.Frame;

import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.ICD;
import quavilia.pinmapping.tab.model.LibraryDevice;

public class PinMappingDataModel {
    private final IXObjectDescriptor componentDescriptor;
    private final Device device;
    private final ICD icd;
    private final LibraryDevice libraryDevice;
    private final String signalCol;
    private final String associatedIcd;
    private final Frame capitalFrame;

    /**
     * Stores each argument exactly as given, nulls included, with no validation; every field is
     * final, so these references never change after construction.
     */
    public PinMappingDataModel(IXObjectDescriptor componentDescriptor, Device device, ICD icd, LibraryDevice libraryDevice, String signalCol, String associatedIcd, Frame capitalFrame) {
        this.componentDescriptor = componentDescriptor;
        this.device = device;
        this.icd = icd;
        this.libraryDevice = libraryDevice;
        this.signalCol = signalCol;
        this.associatedIcd = associatedIcd;
        this.capitalFrame = capitalFrame;
    }

    public IXObjectDescriptor getComponentDescriptor() {
        return componentDescriptor;
    }

    public Device getDevice() {
        return device;
    }

    public ICD getIcd() {
        return icd;
    }

    public LibraryDevice getLibraryDevice() {
        return libraryDevice;
    }

    public String getSignalCol() {
        return signalCol;
    }

    public String getAssociatedIcd() {
        return associatedIcd;
    }

    public Frame getCapitalFrame() {
        return capitalFrame;
    }
}
