package base.svg;

/**
 * Told by SVGPanel the UID of each object under the mouse, and when the mouse leaves it.
 */
public interface SVGMouseOverListener {
	void mouseOver(String uid);

	void mouseExit();
}
