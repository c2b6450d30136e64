/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXLibrary;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXOptionExpressionParser;
import com.mentor.chs.api.IXOptionExpressionValidator;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.icd.IXICD;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Set;

public interface IXApplicationContext {
	IXDesign getCurrentDesign();
	IXProject getCurrentProject();
	<T> Set<T> getSelectedObjects(Class<T> type);
	Set<? extends IXICD> getICDsByNameAndRevision(String name, String revision);
	Set<IXICD> getApplicableICDs(IXDesign design);
	IXOutputWindow getOutputWindow();
	Frame getParentFrame();
	String getApplicationRoot();
	<T> T getService(Class<T> type);
	void invokeAction(String id, ActionEvent event);
	void show(IXObject object, boolean select, boolean fit);
	IXLibrary getLibrary();
	IXOptionExpressionValidator createOptionExpressionValidator();
	IXOptionExpressionParser createOptionExpressionParser();
}
