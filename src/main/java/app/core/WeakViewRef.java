/*
 * Pairs an int id and a dirty flag with a weak reference to a SnackbarManager.Callback, so holding
 * the record does not by itself keep the callback reachable.
 */
package app.core;

import java.lang.ref.WeakReference;

public final class WeakViewRef
{
	public boolean dirty;
	public WeakReference<SnackbarManager.Callback> ref;

	public int id;

	public WeakViewRef() {}
	
	public static void appendSummary(Object o, StringBuilder sb) {
		if(o == null) {
			sb.append("null");
		}
		else {
			// Anonymous classes have an empty simple name, so the part after the last dot of the
			// full name is used instead: "app.core.Foo$1" gives "Foo$1". The hex identity hash
			// follows after '{'.
			String name = o.getClass().getSimpleName();
			if(name == null || name.length() <= 0) {
				name = o.getClass().getName();
				int end = name.lastIndexOf('.');
				if(end > 0) {
					name = name.substring(end + 1);
				}
			}

			sb.append(name);
			sb.append('{');
			sb.append(Integer.toHexString(System.identityHashCode(o)));
		}
	}

	public WeakViewRef(int id, SnackbarManager.Callback v)
	{
		ref = new WeakReference<SnackbarManager.Callback>(v);
		this.id = id;
	}
}
