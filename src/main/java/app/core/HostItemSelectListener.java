/*
 * Selection listener that calls RadioIdMapper.updateSelection only when the position actually
 * changes, keeping the last handled position in the adapter view's tag.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

public final class HostItemSelectListener
	implements android.widget.AdapterView.OnItemSelectedListener
{

	private RadioIdMapper host;

	 HostItemSelectListener(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
	{
		Integer tag = (Integer)adapterview.getTag();
		// A null tag means no position has been handled yet, and a repeat of the stored position
		// is ignored.
		if (tag == null || i != tag.intValue())
		{
			adapterview.setTag(Integer.valueOf(i));
			RadioIdMapper.updateSelection(host);
		}
	}

	public final void onNothingSelected(AdapterView adapterview)
	{
	}
}
