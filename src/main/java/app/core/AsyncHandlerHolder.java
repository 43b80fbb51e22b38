package app.core;

//------------------------------------------------------------------------------
// abstract class for activities which handle asynchronous content provider operations
//------------------------------------------------------------------------------
public abstract class AsyncHandlerHolder extends PermissionBaseActivity {

	private AsyncContentHandler asyncHandler;
	
	//--------------------------------------------------------------------------
	// get the asynchronous handler
	//--------------------------------------------------------------------------
	public final synchronized AsyncContentHandler getAsyncHandler() {
		// Created once per activity on first use; synchronized so two first calls cannot build two
		// handlers. The handler keeps a reference to this activity.
		if (asyncHandler == null)
			asyncHandler = new AsyncContentHandler(this);
		return asyncHandler;
	}
}
