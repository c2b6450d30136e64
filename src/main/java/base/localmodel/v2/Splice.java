/*
 * Pin list kind that compares unequal to a device or connector of the same name.
 */
package base.localmodel.v2;

public class Splice extends PinList {
    public Splice(String name) {
        super(name);
    }
}
