package quavilia.icons;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helper class for icons, can retrieve icons as either {@link javax.swing.Icon} or as
 * {@link javafx.scene.image.Image} objects as required.
 *
 */
public class IconStore2 {

	/**
	 * Single shared instance, so its Swing icon cache lasts as long as the class.
	 */
	private static IconStore2 instance = new IconStore2();
	private Map<String, Icon> icons = new HashMap<String, Icon>();

	public static IconStore2 getInstance() {
		return instance;
	}

	/**
	 * Retrieves the named icon as a {@link Icon}. Caches results for
	 * repeated use.
	 * 
	 * @param nameWithoutExt
	 *            - Name to be retrieved.
	 * @return Icon
	 */
	public Icon findIcon(String nameWithoutExt) {
		// The cache key is the name exactly as given, while the resource path is lowercased and
		// trimmed. "Warning" and "warning " are therefore cached separately but load the same
		// file.
		Icon icon = icons.get(nameWithoutExt);
		if (icon == null) {
			URL imgURL = IconStore2.class.getClassLoader().getResource(nameWithoutExt.toLowerCase().trim() + ".png");
			if (imgURL != null) {
				icon = new ImageIcon(imgURL);
			} else {

				// A missing name is cached with the fallback cross icon, so later calls skip the
				// lookup.
				icon = new ImageIcon(IconStore2.class.getClassLoader().getResource("base/icons/cross.png"));
			}
			icons.put(nameWithoutExt, icon);
		}
		return icon;
	}

	/**
	 * Retrieves the named icon as a {@link javafx.scene.image.Image}. Does NOT cache results for repeated use.
	 * @param nameWithoutExt - Name to be retrieved.
	 */
	public Image findFXIcon(String nameWithoutExt) {
		// Loaded from the resource's URL, so the image closes the stream it reads.
		URL url = IconStore2.class.getClassLoader().getResource(nameWithoutExt.toLowerCase().trim() + ".png");
		if (url == null) {
			// A missing JavaFX icon falls back to the info icon at 16x16, keeping aspect ratio
			// with smooth scaling. The Swing path uses the cross icon instead.
			return new Image(
					IconStore2.class.getClassLoader().getResource("base/icons/info.png").toExternalForm(), 16.0, 16.0, true, true);
		} else {
			// Returned at the file's natural size.
			return new Image(url.toExternalForm());
		}
	}

	/**
	 * Retrieves the named icon as a {@link javafx.scene.image.Image} scaled to the given size. Does NOT cache results for repeated use.
	 * @param nameWithoutExt - Name to be retrieved.
	 * @param size - Size of the icon to be retrieved
	 */
	public Image findScaledFXIcon(String nameWithoutExt, int size) {
		URL url = IconStore2.class.getClassLoader().getResource(nameWithoutExt.toLowerCase().trim() + ".png");
		if (url == null) {
			return new Image(
					IconStore2.class.getClassLoader().getResource("base/icons/info.png").toExternalForm(), size, size, true, true);
		} else {
			return new Image(url.toExternalForm(), size, size, true, true);
		}
	}

	/**
	 * Retrieves the named icon scaled to size x size pixels. Does NOT cache results for repeated use.
	 * @param nameWithoutExt - Name to be retrieved.
	 * @param size - Size to scale the image to.
	 * @return Icon
	 */
	public Icon findScaledIcon(String nameWithoutExt, int size) {
		return findScaledIcon(nameWithoutExt, size, size);
	}

	/**
	 * Retrieves the named icon scaled to the given width and height. Does NOT cache results for repeated use.
	 * @param nameWithoutExt - Name to be retrieved.
	 * @param width - Width to scale the image to.
	 * @param height - Height to scale the image to.
	 * @return Icon 
	 */
	public Icon findScaledIcon(String nameWithoutExt, int width, int height) {
		Icon icon = findIcon(nameWithoutExt);
		// The cast holds because findIcon only ever stores ImageIcon instances.
		java.awt.Image image = ((ImageIcon) icon).getImage();
		// Scales a copy, so the cached icon keeps its original size.
		image = image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
		// Wrapping in ImageIcon waits for the scaled image to load, so its width and height are
		// valid for convertImage.
		return new ImageIcon(image);
	}

	/**
	 * Retrieves the named icon as a {@link java.awt.image.BufferedImage BufferedImage} scaled to the given size. Does NOT cache results for repeated use.
	 * @param nameWithoutExt - Name to be retrieved.
	 * @param size - Size to scale the image to.
	 * @return BufferedImage 
	 */
	public BufferedImage findBufferedImage(String nameWithoutExt, int size) {
		return convertImage(findScaledIcon(nameWithoutExt, size));
	}

	/**
	 * Convert an {@link javax.swing.Icon Icon} to a {@link java.awt.image.BufferedImage BufferedImage}.
	 * @param icon - Icon to be converted
	 * @return BufferedImage corresponding to the icon param. 
	 */
	public BufferedImage convertImage(Icon icon) {

		// ARGB keeps the icon's transparency. The buffer takes the icon's own size, e.g. 14x14 for
		// findBufferedImage(name, 14).
		BufferedImage bi = new BufferedImage(icon.getIconWidth(),
				icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();

		return bi;
	}
}
