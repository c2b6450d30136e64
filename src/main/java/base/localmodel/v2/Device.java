/*
 * Pin list kind; equality keeps it apart from other kinds with the same name.
 */
package base.localmodel.v2;

public class Device extends PinList {
    public Device(String name) {
        super(name);
    }
}
