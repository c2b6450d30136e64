/*
 * Strips pin mapping data from components: for each selected component, execute removes every
 * property whose name starts with "[PIN_SIGNAL_MAP]" and leaves all other properties in place.
 * isAvailable enables the action only while at least one component is selected. The action is
 * declared writable and is offered through the plugin invocation trigger.
 */
package quavilia.pinmapping.actions;

import base.BaseAction;

import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.util.Collection;
import java.util.Iterator;

public class ResetComponentPinsAction extends BaseAction
        implements IXPlatformArchitectureDesignAction {
    public ResetComponentPinsAction() {
        super("Reset Component Pins", "Removes all pin mapping properties from the selected component", "1.41");
    }
    public boolean execute(IXApplicationContext applicationContext) {
        Iterator<IXComponent> componentIterator = applicationContext.getSelectedObjects(IXComponent.class).iterator();

        while(componentIterator.hasNext()) {
            IXComponent component = componentIterator.next();
            Iterator<IXValue> propertyIterator = component.getProperties().iterator();

            while(propertyIterator.hasNext()) {
                IXValue property = propertyIterator.next();
                // The prefix marks a pin mapping property and the net name follows it, so one
                // component can hold several such properties; every matching one is removed.
                if (property.getName().startsWith("[PIN_SIGNAL_MAP]")) {
                    component.getAttributeSetter().removeProperty(property.getName());
                }
            }
        }

        // Returns true whether or not anything was removed.
        return true;
    }

    public boolean isAvailable(IXApplicationContext context) {

        Collection<?> selectedComponents = context.getSelectedObjects(IXComponent.class);
        return !selectedComponents.isEmpty();


    }

    public IXAction.Trigger[] getTriggers() {
        return new IXAction.Trigger[] {IXAction.Trigger.InvokeFromPlugin};
    }

    public boolean isReadOnly() {
        return false;
    }
}
