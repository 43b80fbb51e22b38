/*
 * Sends an activity's content view, menu inflater, title, options-menu invalidation and lifecycle
 * callbacks to one AppCompatDelegate held in a public field. Each method creates the delegate if
 * the field is still null, so no call fails on a missing delegate, whatever order the framework
 * uses. onCreate installs the view factory and passes the saved state to the delegate before the
 * superclass runs.
 */
package app.core;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for list activities that forwards lifecycle and content view calls to an {@code AppCompatDelegate}.
 */
public abstract class DelegatingListActivity extends ListActivity {
	/**
	 * Public and non-final, so other code may assign its own delegate before onCreate; the null
	 * checks below then keep it instead of creating another.
	 */
	public AppCompatDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		// The view factory is installed and the delegate's onCreate called ahead of
		// super.onCreate, so views inflated during the superclass setup already go through the
		// delegate.
		delegate.installViewFactory();
		// Checked again so onCreate still has a delegate if the field is null after installViewFactory.
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The superclass runs first here and in the later lifecycle methods, so the delegate is
		// told only after the platform callback has completed.
		super.onPostCreate(savedInstanceState);
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onPostCreate(savedInstanceState);
	}

	@Override
	public MenuInflater getMenuInflater() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate.getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}			
		delegate.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}			
		delegate.setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}			
		delegate.addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}	
		// The title is passed to the delegate after the platform has applied it; the color is not
		// passed on.
		delegate.setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		// Invalidation goes only to the delegate; ListActivity's own version is not called.
		delegate.invalidateOptionsMenu();
	}
	
}
