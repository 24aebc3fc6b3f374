package resource.whitelabel.vender;

import com.zaldatia.R;

/**
 * The white-label name of the app's resources: a vendor build swaps this class to point the
 * screens at its own resource set. This build serves com.zaldatia.R itself.
 */
public final class AppVenderResource {
	public static final R.anim anim = null;
	public static final R.color color = null;
	public static final R.drawable drawable = null;
	public static final R.id id = null;
	public static final R.layout layout = null;
	public static final R.menu menu = null;
	public static final R.raw raw = null;
	public static final R.string string = null;
	public static final R.xml xml = null;

	private AppVenderResource() {
	}
}
