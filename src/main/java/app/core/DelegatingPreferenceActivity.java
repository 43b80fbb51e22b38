/*
 * Hosts preferences while sending content view, menu inflater, title, options-menu invalidation
 * and lifecycle callbacks to one AppCompatDelegate, and replaces the base context with the one
 * returned by HebDateApplication.applyLocale. Every delegating method first creates the delegate
 * if the field is still null, so no call fails on a missing delegate, whatever order the framework
 * uses. In onCreate the delegate is set up before the superclass.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@code PreferenceActivity} that forwards lifecycle and content view calls to an {@code AppCompatDelegate}
 * and wraps its base context.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
	/**
	 * Package-private, so only code in app.core can pre-assign it; once non-null, the null checks
	 * leave it unchanged.
	 */
	AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		// Installing the view factory and calling the delegate's onCreate ahead of super.onCreate
		// lets the delegate handle any inflation done during the superclass's own setup.
		delegate.installViewFactory();
		// Set again if installViewFactory left the field null.
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// super.onPostCreate goes first; the same superclass-then-delegate order holds in
		// onPostResume, onConfigurationChanged, onStop and onDestroy.
		super.onPostCreate(savedInstanceState);
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		delegate.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource this activity resolves goes through the context returned by
		// HebDateApplication.applyLocale, not the one passed in.
		super.attachBaseContext(HebDateApplication.applyLocale(newBase));
	}

	@Override
	public MenuInflater getMenuInflater() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		// Menus inflated through this inflater come from the delegate's inflater, not the platform
		// activity's.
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
		// The delegate receives the title the superclass has just applied; the color argument is
		// not passed on.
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
	protected void onStop() {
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
		// Only the delegate invalidates the menu; PreferenceActivity's own invalidateOptionsMenu
		// is not called.
		delegate.invalidateOptionsMenu();
	}
	
}
