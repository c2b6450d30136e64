package base.svg;

/**
 * Told by SVGPanel when another of its drawings is chosen.
 */
public interface SVGPanelListener {
	void selectedSVGChanges(String name);
}
