/**
 * Plain pair of an integer index and a text label.
 */
public final class ItemData {
	public int index;
	public String label;
}
