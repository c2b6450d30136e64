/*
 * Pin list kind; XMLWriter writes a connector mated to one as inline.
 */
package base.localmodel.v2;

public class Connector extends PinList {
    public Connector(String name) {
        super(name);
    }
}
