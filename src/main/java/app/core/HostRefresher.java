/*
 * Runnable that restores the host's state against its current activity through
 * RadioIdMapper.restoreState.
 */
package app.core;

final class HostRefresher implements Runnable
{
	private RadioIdMapper host;
	HostRefresher(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void run()
	{
		RadioIdMapper.restoreState(host, host.activity);
	}
}
