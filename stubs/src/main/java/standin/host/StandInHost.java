/* Stand-in for the host CAD program (not the real host): a plain program that loads the plug-ins
 * and lets them run as the host would, on a design read from a data file. */
package standin.host;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXLibrary;
import com.mentor.chs.api.IXNet;
import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXOptionExpressionParser;
import com.mentor.chs.api.IXOptionExpressionValidator;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.ans.IXObjectDescriptor;
import com.mentor.chs.api.ans.IXObjectDescriptorService;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.event.IXSelectionChangeEvent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.IXPlatformPlugin;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.constraint.IXAttributesResult;
import com.mentor.chs.plugin.constraint.IXFootprintConstraint;
import com.mentor.chs.plugin.constraint.IXFootprintResult;
import com.mentor.chs.plugin.constraint.define.IXDevicePinSpecificationConstraint;
import com.mentor.chs.plugin.designtab.IXIntegratorDesignTabPanel;
import com.mentor.chs.plugin.drc.IXDRCViolationReporter;
import com.mentor.chs.plugin.drc.IXDRCheck;
import com.mentor.chs.plugin.event.IXDesignChangeListener;
import com.mentor.chs.plugin.event.IXDesignModificationListener;
import com.mentor.chs.plugin.event.IXSelectionChangeListener;
import com.mentor.chs.plugin.event.IXWindowChangeListener;
import com.mentor.chs.plugin.output.IXOutputTabPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Creates one instance of each plug-in class, gives the listeners the context, and sends every
 * selection change, design modification and window change to those same instances. Every
 * output-window line and every attribute or property change is also printed on stdout.
 */
public class StandInHost implements IXApplicationContext {

	/** The plug-in classes the host loads, as a plug-in list would name them. */
	public static final String[] PLUGINS = {"quavilia.action.LoginAction", "quavilia.action.QuaviLiaAction",
			"quavilia.action.DestructiveQuaviLiaAction", "quavilia.action.UpdateAssignedICD", "quavilia.action.QuaviLiaBulkAction",
			"quavilia.action.BulkICDOverwrite", "quavilia.action.PreviewICDAction", "quavilia.action.PreviewGeneratedComponentAction",
			"quavilia.action.AssignICDToComponentAction", "quavilia.action.AssignICDFromTableAction", "quavilia.action.AutoAssignICDAction",
			"quavilia.action.UnassignICDAction", "quavilia.action.CompareICDs", "quavilia.action.ImportICDsAsSystemDesignAction",
			"quavilia.tab.ICDBrowserTab", "quavilia.drc.CheckRedundantAssignmentDRC", "quavilia.constraints.FootprintFromICDConstraint",
			"quavilia.constraints.SetDevicePinNameFromICDConstraint", "quavilia.pinmapping.tab.PinMappingAction",
			"quavilia.pinmapping.actions.SaveDetailsAction", "quavilia.pinmapping.actions.ResetComponentPinsAction",
			"quavilia.pinmapping.constraints.GeneratePinsFromComponentDetailsConstraint", "quavilia.pinmapping.drc.UnmappedPinsDRC"};
	private static final String PREFIX = "plugin:Java//";

	public final HostModel model;
	public final Map<String, Object> plugins = new LinkedHashMap<>();
	private final String applicationRoot;
	private final Output output = new Output();
	private final Set<IXObject> selection = new LinkedHashSet<>();
	private JFrame frame;
	private JList<IXObject> objectList;
	private final JTabbedPane outputTabs = new JTabbedPane();
	private final JTextArea outputText = new JTextArea(8, 80);
	private boolean selecting;
	public javax.swing.JPanel designTab;

	public StandInHost(File designFile, File icdStore, String applicationRoot) throws Exception {
		// The host starts the JavaFX toolkit before any plug-in runs.
		try {
			javafx.application.Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started before
		}
		javafx.application.Platform.setImplicitExit(false);
		this.applicationRoot = applicationRoot;
		model = new HostModel(designFile, icdStore);
		model.onChange = (object, change) -> {
			output.println("Design", change);
			for (Object plugin : plugins.values()) {
				if (plugin instanceof IXDesignModificationListener) {
					((IXDesignModificationListener) plugin).designModified(this, null);
				}
			}
		};
		for (String name : PLUGINS) {
			plugins.put(name, Class.forName(name).getDeclaredConstructor().newInstance());
		}
		// The design tab opens with a platform architecture or integrator design.
		Object tab = plugins.get("quavilia.tab.ICDBrowserTab");
		if (model.design instanceof IXPlatformArchitectureDesign || model.design instanceof IXIntegratorDesign) {
			designTab = ((IXIntegratorDesignTabPanel) tab).initialize(this);
		}
		for (Object plugin : plugins.values()) {
			if (plugin instanceof IXApplicationContextListener) {
				((IXApplicationContextListener) plugin).setApplicationContext(this);
			}
		}
		for (Object plugin : plugins.values()) {
			if (plugin instanceof IXDesignChangeListener) {
				((IXDesignChangeListener) plugin).designChanged(this, null);
			}
		}
	}

	// ---- the window ----

	public void showWindow() {
		frame = new JFrame("Stand-in host: " + model.design.getAttribute("Name"));
		objectList = new JList<>(new DefaultListModel<>());
		reloadObjectList();
		objectList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !selecting) {
				select(objectList.getSelectedValuesList());
			}
		});
		JTabbedPane designTabs = new JTabbedPane();
		if (designTab != null) {
			designTabs.addTab("ICD Management", designTab);
		} else {
			designTabs.addTab("Design", new JLabel(String.valueOf(model.design)));
		}
		outputText.setEditable(false);
		outputTabs.addTab("Output", new JScrollPane(outputText));
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(objectList), designTabs);
		top.setDividerLocation(260);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, outputTabs);
		main.setResizeWeight(0.65);
		frame.getContentPane().add(main, BorderLayout.CENTER);
		frame.setJMenuBar(menus());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1400, 900);
		frame.setVisible(true);
		for (Object plugin : plugins.values()) {
			if (plugin instanceof IXWindowChangeListener) {
				((IXWindowChangeListener) plugin).windowChanged(this, null);
			}
		}
	}

	private void reloadObjectList() {
		DefaultListModel<IXObject> list = (DefaultListModel<IXObject>) objectList.getModel();
		selecting = true;
		list.clear();
		model.objects.stream().filter(o -> o != model.design && o != model.project).forEach(list::addElement);
		model.icds().forEach(list::addElement);
		objectList.setSelectedIndices(selection.stream().mapToInt(list::indexOf).filter(i -> i >= 0).toArray());
		selecting = false;
	}

	private JMenuBar menus() {
		JMenuBar bar = new JMenuBar();
		JMenu actions = new JMenu("Actions");
		actions.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				actions.removeAll();
				for (Object plugin : plugins.values()) {
					if (plugin instanceof IXAction && ((IXAction) plugin).isAvailable(StandInHost.this)) {
						JMenuItem item = new JMenuItem(((IXAction) plugin).getName());
						item.addActionListener(a -> runAction((IXAction) plugin));
						actions.add(item);
					}
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(actions);
		bar.add(menu("Checks", "Run Checks", this::runChecks));
		bar.add(menu("Constraints", "Run Constraints", this::runConstraints));
		bar.add(menu("ICD Library", "Reload", this::reloadObjectList));
		return bar;
	}

	private static JMenu menu(String name, String item, Runnable command) {
		JMenu menu = new JMenu(name);
		JMenuItem menuItem = new JMenuItem(item);
		menuItem.addActionListener(a -> command.run());
		menu.add(menuItem);
		return menu;
	}

	// ---- what the host does for the user ----

	public void select(List<? extends IXObject> objects) {
		selection.clear();
		selection.addAll(objects);
		if (objectList != null) {
			selecting = true;
			objectList.setSelectedIndices(objects.stream().mapToInt(o -> ((DefaultListModel<IXObject>) objectList.getModel()).indexOf(o)).filter(i -> i >= 0).toArray());
			selecting = false;
		}
		IXSelectionChangeEvent event = new IXSelectionChangeEvent() {
			public boolean isSelect() {
				return !selection.isEmpty();
			}

			public Set<IXObject> getChangeSet() {
				return new LinkedHashSet<>(selection);
			}
		};
		for (Object plugin : plugins.values()) {
			if (plugin instanceof IXSelectionChangeListener) {
				((IXSelectionChangeListener) plugin).selectionChanged(this, event);
			}
		}
	}

	public boolean runAction(IXAction action) {
		System.out.println("Stand-in host: running " + action.getName());
		boolean result = action.execute(this);
		if (objectList != null) {
			reloadObjectList();
		}
		return result;
	}

	public void runChecks() {
		for (Object plugin : plugins.values()) {
			if (plugin instanceof IXDRCheck) {
				IXDRCheck check = (IXDRCheck) plugin;
				IXDRCViolationReporter reporter = (severity, message, objects) ->
						output.println("Checks", check.getName() + " " + (severity == null ? check.getDefaultSeverity() : severity) + ": " + message + " " + Arrays.toString(objects));
				check.begin(reporter);
				for (IXObject object : new ArrayList<>(model.objects)) {
					check.check(reporter, object);
				}
				check.end(reporter);
			}
		}
		output.println("Checks", "Checks done");
	}

	public void runConstraints() {
		for (Object plugin : plugins.values()) {
			String name = ((IXPlatformPlugin) plugin).getName();
			if (plugin instanceof IXDevicePinSpecificationConstraint) {
				for (IXComponent component : model.all(IXComponent.class)) {
					for (IXDevice device : model.all(IXDevice.class)) {
						if (!device.getAttribute("Name").equals(component.getAttribute("Name"))) {
							continue;
						}
						for (IXAbstractPin pin : device.getPins()) {
							for (IXAbstractConductor conductor : pin.getConductors()) {
								if (pin instanceof IXDevicePin && conductor instanceof IXNet) {
									String at = name + ": " + component + " pin " + pin.getAttribute("Name") + " net " + conductor.getAttribute("Name");
									boolean matched = ((IXDevicePinSpecificationConstraint) plugin).match((IXDevicePin) pin, (IXNet) conductor, component, result(at));
									output.println("Constraints", at + " matched " + matched);
								}
							}
						}
					}
				}
			}
			if (plugin instanceof IXFootprintConstraint) {
				for (IXSlot slot : model.all(IXSlot.class)) {
					for (IXDevice device : slot.getDevices()) {
						String at = name + ": " + slot + " device " + device.getAttribute("Name");
						IXFootprintResult result = (part, footprint) -> output.println("Constraints", at + " library part " + part + " footprint " + footprint);
						output.println("Constraints", at + " matched " + ((IXFootprintConstraint) plugin).match(device, slot, result));
					}
				}
			}
		}
		output.println("Constraints", "Constraints done");
	}

	private IXAttributesResult result(String at) {
		return new IXAttributesResult() {
			public void addAttribute(String name, String value) {
				output.println("Constraints", at + " attribute " + name + " = " + value);
			}

			public void addProperty(String name, String value) {
				output.println("Constraints", at + " property " + name + " = " + value);
			}
		};
	}

	// ---- IXApplicationContext ----

	public IXDesign getCurrentDesign() {
		return model.design;
	}

	public IXProject getCurrentProject() {
		return model.project;
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> getSelectedObjects(Class<T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (IXObject object : selection) {
			if (type.isInstance(object)) {
				result.add((T) object);
			}
		}
		return result;
	}

	public Set<? extends IXICD> getICDsByNameAndRevision(String name, String revision) {
		Set<IXICD> result = new LinkedHashSet<>();
		for (IXICD icd : model.icds()) {
			if (icd.getAttribute("Name").equals(name) && icd.getAttribute("Revision").equals(revision)) {
				result.add(icd);
			}
		}
		return result;
	}

	public Set<IXICD> getApplicableICDs(IXDesign design) {
		return new LinkedHashSet<>(model.icds());
	}

	public IXOutputWindow getOutputWindow() {
		return output;
	}

	public Frame getParentFrame() {
		return frame;
	}

	public String getApplicationRoot() {
		return applicationRoot;
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IXObjectDescriptorService.class) {
			return (T) (IXObjectDescriptorService) object -> new IXObjectDescriptor() {
				public IXObject retrieveObject() {
					return object;
				}

				public String getDisplayName() {
					return String.valueOf(object);
				}
			};
		}
		return null;
	}

	public void invokeAction(String id, ActionEvent event) {
		Object plugin = plugins.get(id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id);
		if (plugin instanceof IXAction && ((IXAction) plugin).isAvailable(this)) {
			runAction((IXAction) plugin);
		} else {
			System.out.println("Stand-in host: no available action " + id + ", ignored");
		}
	}

	public void show(IXObject object, boolean select, boolean fit) {
		output.println("Output", "Showing " + object);
		if (select) {
			select(List.of(object));
		}
	}

	public IXLibrary getLibrary() {
		return model.getLibrary();
	}

	/** Option expressions: option names joined with "&", "|", "!" and parentheses. */
	public IXOptionExpressionValidator createOptionExpressionValidator() {
		return (expression, options) -> expression == null || expression.isBlank() || new Expression(expression, options).or();
	}

	public IXOptionExpressionParser createOptionExpressionParser() {
		return expression -> {
			Set<String> names = new LinkedHashSet<>();
			Matcher m = Expression.TOKEN.matcher(expression == null ? "" : expression);
			while (m.find()) {
				if (!"&|!()".contains(m.group())) {
					names.add(m.group());
				}
			}
			return names;
		};
	}

	private static class Expression {
		static final Pattern TOKEN = Pattern.compile("[&|!()]|[^\\s&|!()]+");
		private final List<String> tokens = new ArrayList<>();
		private final Set<String> options;
		private int at;

		Expression(String text, Set<String> options) {
			Matcher m = TOKEN.matcher(text);
			while (m.find()) {
				tokens.add(m.group());
			}
			this.options = options;
		}

		boolean or() {
			boolean value = and();
			while (at < tokens.size() && tokens.get(at).equals("|")) {
				at++;
				value = and() | value;
			}
			return value;
		}

		boolean and() {
			boolean value = not();
			while (at < tokens.size() && tokens.get(at).equals("&")) {
				at++;
				value = not() & value;
			}
			return value;
		}

		boolean not() {
			String token = tokens.get(at++);
			if (token.equals("!")) {
				return !not();
			}
			if (token.equals("(")) {
				boolean value = or();
				at++;
				return value;
			}
			return options.contains(token);
		}
	}

	/** The output-window lines printed so far, as "[tab] text". */
	public List<String> outputLines() {
		return new ArrayList<>(output.lines);
	}

	private class Output implements IXOutputWindow {
		private final Map<String, IXOutputTabPanel> tabs = new LinkedHashMap<>();
		private final List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();

		public void println(String text) {
			println("Output", text);
		}

		public void println(String tab, String text) {
			lines.add("[" + tab + "] " + text);
			System.out.println("[" + tab + "] " + text);
			SwingUtilities.invokeLater(() -> outputText.append("[" + tab + "] " + text + "\n"));
		}

		public IXOutputTabPanel getTabPanel(String name, IXOutputTabPanel panel) {
			if (!tabs.containsKey(name)) {
				tabs.put(name, panel);
				outputTabs.addTab(name, panel.initialize(StandInHost.this));
			}
			return tabs.get(name);
		}

		public void activateTabPanel(String name) {
			int index = outputTabs.indexOfTab(name);
			if (index >= 0) {
				outputTabs.setSelectedIndex(index);
			}
		}

		public void removeTabPanel(String name) {
			IXOutputTabPanel panel = tabs.remove(name);
			if (panel != null) {
				outputTabs.removeTabAt(outputTabs.indexOfTab(name));
				panel.destroy();
			}
		}
	}

	/**
	 * Starts the host: --design FILE [--store DIR] [--root DIR] [--select ID,ID] [--run ACTION]
	 * [--checks] [--constraints] [--exit]. ACTION is an action's name or class name.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 0; i < args.length; i++) {
			options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
		}
		if (!options.containsKey("--design")) {
			System.err.println("usage: StandInHost --design FILE [--store DIR] [--root DIR] [--select ID,ID] [--run ACTION] [--checks] [--constraints] [--exit]");
			System.exit(2);
		}
		File store = new File(options.getOrDefault("--store", "target/icd-store"));
		String root = new File(options.getOrDefault("--root", "stubs/application-root")).getAbsolutePath();
		StandInHost host = new StandInHost(new File(options.get("--design")), store, root);
		SwingUtilities.invokeAndWait(() -> {
			host.showWindow();
			List<IXObject> selected = new ArrayList<>();
			String ids = options.getOrDefault("--select", String.join(",", host.model.initialSelection));
			for (String id : ids.split(",")) {
				IXObject object = host.model.byId.get(id.trim());
				if (object == null) {
					object = host.model.icds().stream().filter(icd -> icd.getID().equals(id.trim())).findFirst().orElse(null);
				}
				if (object != null) {
					selected.add(object);
				}
			}
			host.select(selected);
			if (options.containsKey("--run")) {
				String wanted = options.get("--run");
				host.plugins.values().stream().filter(p -> p instanceof IXAction)
						.filter(p -> ((IXAction) p).getName().equals(wanted) || p.getClass().getSimpleName().equals(wanted) || p.getClass().getName().equals(wanted))
						.findFirst().ifPresentOrElse(p -> host.runAction((IXAction) p), () -> System.out.println("Stand-in host: no action " + wanted));
			}
			if (options.containsKey("--checks")) {
				host.runChecks();
			}
			if (options.containsKey("--constraints")) {
				host.runConstraints();
			}
		});
		if (options.containsKey("--exit")) {
			SwingUtilities.invokeAndWait(() -> { });
			System.exit(0);
		}
	}
}
