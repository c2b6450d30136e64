/*
 * Builds a tree of folders, optionally with their designs, from a project's API folders and keeps
 * each child's parent link. extractFoldersFromProject makes the top level, and each Folder
 * constructor recurses into its API subfolders.
 */
package base.localmodel;

import base.comparators.AlphaNumComparator;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXFolder;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXProject;

import java.util.Set;
import java.util.TreeSet;

/**
 * A folder tree node. Subfolders and designs are kept in TreeSets ordered by name, number-aware,
 * and entries with the same name are kept once.
 */
public class Folder extends UIDObject {
	private Folder parent = null;
	private Set<Folder> subFolders = new TreeSet<Folder>(new AlphaNumComparator<>());
	private Set<Design> designs     = new TreeSet<Design>(new AlphaNumComparator<>());
	public Folder(String name, String id, String baseId,String parent,String type) {
		super(name, id, baseId,parent,type);
	}
	public Folder(IXObject obj) {
		this(obj,false);
	}
	public Folder(IXObject obj,boolean extractDesigns) {
		super(obj);
		if (obj instanceof IXFolder) {
			// The API folder name replaces whatever name the inherited constructor set.
			this.name = ((IXFolder)obj).getFolderName();
			for (IXFolder folder : ((IXFolder)obj).getFolders()) {
				// Subfolders use the one-argument constructor, so only folders given
				// extractDesigns directly get their designs loaded.
				addSubFolder(this,new Folder(folder));
			}
			if (extractDesigns) {
				for (IXDesign design : ((IXFolder)obj).getDesigns()) {
					this.designs.add(new Design(design));
				}
			}
		}
	}
	
	public static Set<Folder>extractFoldersFromProject(IXProject project,boolean extractDesigns) {
		Set<Folder> folders = new TreeSet<Folder>(new AlphaNumComparator<>());
		for (IXFolder folder : project.getFolders()) {
			// Top-level folders come back with a null parent.
			folders.add(new Folder(folder,extractDesigns));
		}
		return folders;
	}
	
	public Folder getParent() {
		return parent;
	}
	public void setParent(Folder parent) {
		this.parent = parent;
	}
	public void addSubFolder(Folder parent,Folder folder) {
		// The parent is set before the add, and it is the given parent, not necessarily this
		// folder.
		folder.setParent(parent);
		this.subFolders.add(folder);
	}
	public Set<Folder> getSubFolders() {
		return subFolders;
	}
	
	public Set<Design>getDesigns() {
		return designs;
	}
}
