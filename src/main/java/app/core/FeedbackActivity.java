/*
 * Hosts the feedback form and drives sending it. onCreate builds the toolbar menu, wires the
 * listeners, marks the required fields and prefills the email from the first device account whose
 * name looks like an email address. On the first window-focus change it creates a FeedbackInfo and
 * starts a background FeedbackInfoCollector that fills it in. submit validates the form, shows a
 * progress dialog and starts a FeedbackSender thread, which calls postFeedback to send the fields
 * and the collected data as an HTTP POST.
 */
package app.core;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.MainActivity;

public class FeedbackActivity extends PermissionBaseActivity {

	/**
	 * Toolbar menu that AppBarOffsetListener searches for the save item; it is null until onCreate
	 * assigns it.
	 */
	Menu menu;
	/**
	 * Created on the first focus change; its fields stay null until the collector thread assigns
	 * them, and FeedbackSender reads them when sending.
	 */
	FeedbackInfo feedbackInfo;
	private EditText nameField;
	private EditText phoneField;
	private EditText emailField;
	private EditText messageField;
	private CheckBox logcatCheckBox;

	/**
	 * Uses a scene-transition animation on Lollipop and later, and a plain start otherwise.
	 */
	public static void startFeedback(MainActivity activity) {
		Intent intent = new Intent(activity, FeedbackActivity.class);
		if (SDK_INT >= LOLLIPOP) {
			activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
		} else {
			activity.startActivity(intent);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SDK_INT >= LOLLIPOP) {
			// These Slide transitions pair with the scene-transition options that startFeedback
			// passes on Lollipop and later.
			getWindow().setEnterTransition(new Slide());
			getWindow().setExitTransition((new Slide()));
		}
		setContentView(R.layout.feedback);
		((CollapsingToolbarLayout) findViewById(R.id.title_bar)).setTitle(getString(R.string.sendFeedback));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		final Toolbar toolbarCopy = toolbar;
		MenuInflater inflater = new SupportMenuInflater(toolbar.getContext());
		toolbarCopy.getMenu();
		// The feedback menu is inflated into the toolbar's own menu, so FeedbackMenuListener
		// receives clicks on its save item.
		inflater.inflate(R.menu.feedback, toolbarCopy.getMenu());
		
		toolbar.getMenu();
		// Kept in a field so AppBarOffsetListener can look up action_save later.
		menu = toolbar.getMenu();
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new CloseClickListener(this));
		toolbar.setOnMenuItemClickListener(new FeedbackMenuListener(this));
		
		this.nameField = ((EditText) findViewById(R.id.name));
		this.phoneField = ((EditText) findViewById(R.id.phone));
		this.emailField = ((EditText) findViewById(R.id.email));
		this.messageField = ((EditText) findViewById(R.id.message));
		this.logcatCheckBox = (CheckBox) findViewById(R.id.logcatCheckBox);

		// Phone is the only field marked optional, which matches submit, where it is never
		// validated.
		markRequired((TextInputLayout)findViewById(R.id.name_parent), true);
		markRequired((TextInputLayout)findViewById(R.id.phone_parent), false);
		markRequired((TextInputLayout)findViewById(R.id.email_parent), true);
		markRequired((TextInputLayout)findViewById(R.id.message_parent), true);

		AppBarLayout appbar = (AppBarLayout)findViewById(R.id.appbar);
		FloatingActionButton submitFab = (FloatingActionButton)findViewById(R.id.save_fab);
		// With floating toolbars, the FAB submits the form and the offset listener toggles the
		// save menu item; otherwise the FAB is hidden.
		if (Prefs.isFloatingToolbars()) {
			if (appbar != null && submitFab != null) {
				appbar.addOnOffsetChangedListener(new AppBarOffsetListener(this, submitFab));
				submitFab.setOnClickListener(new SubmitClickListener(this));
			}
		} else if (submitFab != null) {
			submitFab.setVisibility(View.GONE);
		}
		try {
			// Prefills the email with the first account name that matches the email pattern; any
			// exception is logged and leaves the field as it was.
			for (Account account : AccountManager.get(this).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					emailField.setText(account.name);
					break;
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		((HebDateApplication) getApplication()).logEvent("SCREEN", "CREATE", "HebDate Feedback");
		((HebDateApplication) getApplication()).logEvent("Feedback", "Initiated", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		HebDateApplication application = (HebDateApplication) getApplication();
		Class activityClass = getClass();
		// Screen reporting is skipped when the application has no analytics instance.
		if (application.analytics != null) {
			application.analytics.setCurrentScreen(this, "HebDate Feedback", activityClass.getSimpleName());
		}
	}


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The null check means collection starts only once per activity instance, even though
        // focus changes can fire many times.
        if (feedbackInfo == null) {
            feedbackInfo = new FeedbackInfo();
			FeedbackInfo info = feedbackInfo;
			final FeedbackInfoCallback callback = new FeedbackInfoCallback(info);
			// The callback passed here ignores whatever result it receives.
			CalendarUtils.requestChoice(this, "feedback_info", callback, 7257, 7259);
			// Collection runs off the UI thread and writes into the same FeedbackInfo object that
			// FeedbackSender later reads.
			new Thread(new FeedbackInfoCollector(info, new DeviceInfoProvider(this), this)).start();
		}
    }

	private static void markRequired(TextInputLayout hintedText, boolean required) {
		// Prefixes the hint with a fullwidth asterisk when required and an em space otherwise; for
		// example, a hint "Name" becomes "＊Name".
		hintedText.setHint((required ? "\uff0a" : "\u2003") + hintedText.getHint());
	}

	final void submit() {
		String message = messageField.getText().toString().trim();
		String name = nameField.getText().toString().trim();
		String phone = phoneField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		boolean includeLogcat = logcatCheckBox.isChecked();
		// Checks run in the order name, email, message. The first failure sets an error on that
		// field and returns, so at most one error shows per attempt.
		if (TextUtils.isEmpty(name)) {
			nameField.setError(getString(R.string.validation_required));
			return;
		}
		// An empty email also fails here, because the pattern needs a full address.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailField.setError(getString(R.string.validation_email));
			return;
		}
		if (TextUtils.isEmpty(message)) {
			messageField.setError(getString(R.string.validation_required));
			return;
		}
		// This indeterminate dialog is cancelled by FeedbackSender once the post returns.
		ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_title), getResources().getString(R.string.progress_message), true);
		// Sending happens on the FeedbackSender thread, and the Submitted event below is logged
		// right after start, before the result is known.
		new FeedbackSender(this,
				includeLogcat,
				message,
				name,
				phone,
				email,
				progressDialog)
				.start();
		((HebDateApplication) getApplication()).logEvent("Feedback", "Submitted", "");
	}

	/**
	 * Runs on the FeedbackSender thread. It returns true only for an HTTP 200 reply, and false for
	 * any other code or any exception, which is logged.
	 */
	final boolean postFeedback(Context context,
							   String message,
							   String name,
							   String phone,
							   String email,
							   String device,
							   String logcat) {
		boolean isSent = false;
		try {
			// The shared preference "helpdesk_url" overrides the URL from the string resource.
			String requestUrl = Prefs.sharedPrefs(context).getString("helpdesk_url", getString(R.string.helpdesk_url));
			// Post the feedback to the help desk
			ContentValues params = new ContentValues(10);
			params.put("message", message);
			params.put("name", name);
			params.put("phone", phone);
			params.put("email", email);
			// premium_user is "true" when checkCode returns the same code it was given, or when
			// the pending messages string is non-empty.
			final int premiumLevel = CalendarUtils.checkCode(context, 7259);
			boolean premiumUser = premiumLevel == 7259
					|| !TextUtils.isEmpty(HebDateApplication.getPendingMessages());
			params.put("premium_user", premiumUser ? "true" : "false");
			params.put("subject", getString(R.string.subjectZatchNew));
			// device and logcat are added only when non-empty, so a null logcat from an unticked
			// checkbox omits the key.
			if (!TextUtils.isEmpty(device)) {
				params.put("device", device);
			}
			if (!TextUtils.isEmpty(logcat)) {
				params.put("logcat", logcat);
			}
			int code = HttpUtil.postForCode(requestUrl, params);
			isSent = code == 200;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return isSent;
	}
}
