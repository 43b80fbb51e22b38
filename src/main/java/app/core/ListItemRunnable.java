package app.core;

/**
 * Finishes the activity when it has no items, otherwise selects and opens the current item.
 */
final class ListItemRunnable implements Runnable
{   
	
    private ItemListActivity activity;

    ListItemRunnable( ItemListActivity activity )
    {
        this.activity = activity;
    }
    
    public final void run()
    {
        
		// With no items the activity finishes instead of selecting, since get would fail on an
		// empty list.
		if( this.activity.model.items.size() == 0 )
		{
			this.activity.finish();
			return;
		}
        // The same index drives both the adapter selection and the opened item, so the two match.
        int i =this.activity.selection.index; 

		this.activity.adapter.select( i );
		this.activity.openItem( i, this.activity.model.items.get( i ) );
    }
}
