package base.svg;

/**
 * Told by SVGPanel the UID of each object clicked in the drawing.
 */
public interface SVGSelectionListener {
	void objectSelected(String uid);
}
