/*
 * Whenever the observed data set reports a change, rebinds the given AnimatedProgress's views to
 * its current data field.
 */
package app.core;

import android.database.DataSetObserver;

final class CursorChangeObserver extends DataSetObserver
{
	private AnimatedProgress pd = null;
	CursorChangeObserver(AnimatedProgress dialog) {super(); pd = dialog;}
	@Override
	public final void onChanged()
	{
		pd.rebindViews(pd.data);
	}
}
