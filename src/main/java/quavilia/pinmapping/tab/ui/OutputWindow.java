/*
 * Wraps a plugin output printer so callers can print lines and build HTML-style markup. When built
 * with a tab name, println writes to that tab of an IXOutputWindow; otherwise it writes to the
 * plain printer.
 */
package quavilia.pinmapping.tab.ui;

import com.mentor.chs.plugin.IXOutputPrinter;
import com.mentor.chs.plugin.IXOutputWindow;

public class OutputWindow {

    private IXOutputPrinter printer;
    private String tab = null;

    public OutputWindow(IXOutputWindow window, String tabName)
    {
        printer = window;
        tab     = tabName;
    }

    public OutputWindow(IXOutputPrinter window)
    {
        printer = window;
    }

    public void println(String message)
    {
        // A non-null tab means the two-argument constructor ran, so the cast always succeeds.
        if(null != tab)
            ((IXOutputWindow) printer).println(tab, message);
        else
            printer.println(message);
    }

    public String color(String sColor, String sText)
    {
        return "<font color="+sColor+ ">"+sText+"</font>";
    }

    public String bold(String sText)
    {
        return bold(true)  + sText + bold(false);
    }

    public String bold(boolean bEnable)
    {
        return bEnable ? "<b>" : "</b>";
    }

    public String italic(String sText)
    {
        return italic(true) + sText + italic(false);
    }

    public String italic(boolean bEnable)
    {
        return bEnable ? "<i>" : "</i>";
    }

    /**
     * With the single-argument constructor, this cast only succeeds if the printer passed in was
     * itself an IXOutputWindow.
     */
    public IXOutputWindow getOutputWindow()
    {
        return (IXOutputWindow) printer;
    }

    public String getTab()
    {
        return tab;
    }
}
