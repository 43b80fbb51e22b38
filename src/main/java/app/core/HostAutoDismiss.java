/*
 * Runnable handed to the picker. While the host is recreating it resets the host; otherwise it
 * dismisses the host, but only when the host is visible.
 */
package app.core;

public final class HostAutoDismiss
	implements Runnable
{

	private RadioIdMapper host;

	HostAutoDismiss(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void run()
	{
		if (host.recreating)
			RadioIdMapper.resetAfterRecreate(host);
		else
		if (host.isVisible())
			host.dismiss();
	}
}
