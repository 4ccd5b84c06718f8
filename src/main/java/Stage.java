/**
 * Subclass of Scene with a shared line height of 11.
 */
public final class Stage extends Scene
{
	public static int lineHeight = 11;
}
