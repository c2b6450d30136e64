/*
 * Looks up PNG icons under base/icons on the classpath by lower-cased, trimmed name, in Swing and
 * JavaFX forms, through one shared instance. Swing icons are cached per name and fall back to
 * cross.png; JavaFX images are loaded afresh on each call and fall back to info.png. The scaled
 * and BufferedImage helpers build on findIcon.
 */
package base.icons;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconStore {
	private static IconStore instance = new IconStore();
	private Map<String, Icon> icons = new HashMap<String, Icon>();
	public static IconStore getInstance() {
		return instance;
	}

	public Icon findIcon(String nameWithoutExt) {
		// The cache key is the name as passed, so "Save" and " save" get separate entries for the
		// same file.
		Icon icon = icons.get(nameWithoutExt);
		if (icon == null) {
			URL imgURL = IconStore.class.getClassLoader().getResource("base/icons/"+nameWithoutExt.toLowerCase().trim()+".png");

			if (imgURL != null) {
				icon = new ImageIcon(imgURL);
			} else {
				icon = new ImageIcon(IconStore.class.getClassLoader().getResource("base/icons/cross.png"));
			}
			icons.put(nameWithoutExt, icon);
		}
		return icon;
	}
	
	public Image findFXIcon(String nameWithoutExt) {
		InputStream resource = IconStore.class.getClassLoader().getResourceAsStream("base/icons/"+nameWithoutExt.toLowerCase().trim()+".png");
		if (resource == null) {
			// Only this fallback is scaled, to 16 by 16 keeping the ratio with smooth filtering; a
			// found icon loads at its native size.
			return new Image(IconStore.class.getClassLoader().getResourceAsStream("base/icons/info.png"),16,16,true,true);
		}
		return new Image(resource);
	}
	
	public Image findScaledFXIcon(String nameWithoutExt,int size) {
		InputStream resource = IconStore.class.getClassLoader().getResourceAsStream("base/icons/"+nameWithoutExt.toLowerCase().trim()+".png");
		if (resource == null) {
			return new Image(IconStore.class.getClassLoader().getResourceAsStream("base/icons/info.png"),size,size,true,true);
		}
		return new Image(resource,size,size,true,true);
	}
	
	public Icon findScaledIcon(String nameWithoutExt,int size) {
		return findScaledIcon(nameWithoutExt, size, size);
	}
	public Icon findScaledIcon(String nameWithoutExt,int width,int height) {
		Icon icon = findIcon(nameWithoutExt);
		// The cast holds because findIcon only ever creates ImageIcon values.
		java.awt.Image image = ((ImageIcon)icon).getImage();
		image = image.getScaledInstance(width, height,  java.awt.Image.SCALE_SMOOTH);
		return new ImageIcon(image);
	}
	public BufferedImage findBufferedImage(String nameWithoutExt,int size) {
		return convertImage(findScaledIcon(nameWithoutExt, size));
	}
	public BufferedImage convertImage(Icon icon) {
		BufferedImage bi = new BufferedImage(
				icon.getIconWidth(),
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		// Paints the icon at the origin into a transparent ARGB image of the icon's own size.
		icon.paintIcon(null, g, 0,0);
		g.dispose();
		return bi;
	}
}
