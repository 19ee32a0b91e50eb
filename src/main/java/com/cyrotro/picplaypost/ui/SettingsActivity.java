/*
 * Provides the settings screen: the version label comes from package info, and click handlers open
 * the terms, privacy, about, help and codec test screens, or external profile pages through
 * ACTION_VIEW intents. The email entry asks whether to attach logs. Yes starts GetLogsAsyncTask,
 * which shows a progress dialog, zips the logs off the UI thread and then sends a feedback email
 * with the zip path. No sends the email with no attachment. The task and the activity share the
 * logProgressDialog field: onPreExecute creates the dialog and handleLogsResult cancels it.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.File;

public class SettingsActivity extends PPPBaseActivity {

	private View renRenView;
	private View weiboView;
	private View emailView;
	private View helpView;
	private TextView versionView;
	private ImageView consumeWatermarkView;
	private TextView codecView;
	private TextView aboutView;
	
	private TextView termsView;
	private TextView privacyView;

	private ApplicationState appState;

	/**
	 * Package-private so the nested GetLogsAsyncTask can create and cancel it; the activity itself
	 * never sets it.
	 */
	ProgressDialog logProgressDialog;
	/**
	 * Shared by every task instance; as a byte it counts 1 to 127, then wraps to -128, so later
	 * thread-name suffixes can repeat.
	 */
	private static byte threadCounter = 0;
	
	static byte nextThreadNumber() {
        // Pre-increment makes the first suffix 1, not 0.
        return ++threadCounter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		appState = ((ApplicationState) getApplicationContext());

		versionView = (TextView) findViewById(R.id.txVersion);

		// The label resource is a format string filled with versionName; if the package lookup
		// fails, the label is hidden instead of left unformatted.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String versionText = String.format(getText(R.string.label_version)
					.toString(), pinfo.versionName);
			versionView.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
			versionView.setVisibility(View.GONE);
			// ignore
		}
		
		//Terms of service
		termsView = (TextView) findViewById(R.id.txToS);
		termsView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
					TermsOfServiceActivity.class);
				startActivity(intent);
			}
		});
		
		privacyView = (TextView) findViewById(R.id.txPP);
		privacyView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
					PrivacyPolicyActivity.class);
				startActivity(intent);
			}
		});
		
		aboutView = (TextView) findViewById(R.id.txAbout);
		aboutView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
					AboutThisVersion.class);
				startActivity(intent);
			}
		});
		
		renRenView = (TextView) findViewById(R.id.txRenRen);
		renRenView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.renren.com/000000000/"));
				startActivity(intent);
			}
		});
		
		weiboView = (TextView) findViewById(R.id.txWeibo);
		weiboView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weibo.com/u/0000000000/"));
				startActivity(intent);
			}
		});

		emailView = (TextView) findViewById(R.id.txEmail);
		emailView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Yes collects and zips logs before emailing; No goes straight to the feedback
				// email with a null attachment path.
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(R.string.dialog_title_logs)
						.setMessage(R.string.dialog_summary_logs)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The thread pool executor lets the task run in parallel
										// instead of queuing behind other tasks on the default
										// serial executor.
										new GetLogsAsyncTask(
												SettingsActivity.this,
												SettingsActivity.this)
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR);

									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// send email
										UIUtils.sendFeedbackEmail(
												SettingsActivity.this, null);
									}
								})
						.create().show();

			}
		});

		helpView = (TextView) findViewById(R.id.txHelp);
		helpView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
						HelpActivity.class);
				startActivity(intent);
			}
		});

		consumeWatermarkView = (ImageView) findViewById(R.id.btConsumeWatermark);
		// The watermark button is optional in the layout, so listeners are attached only when the
		// view exists; taps go to the base class's onTrackingStarted.
		if (consumeWatermarkView != null) {
			consumeWatermarkView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onTrackingStarted();
				}
			});
		}

		codecView = (TextView) findViewById(R.id.txCodec);
		codecView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
						CodecTestActivity.class);
				startActivity(intent);
			}
		});

		initViews();

		super.setSelectedIds(new int[] { R.id.adBanner }, true);
	}

	public void initViews() {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning true without inflating anything shows the menu but adds no items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This is the Up button enabled in onCreate; finishing returns to whatever activity is
		// below instead of building a parent intent.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
	
	protected PPPBaseActivity$WatermarkPurchasingListener purchaseListener = new PPPBaseActivity$WatermarkPurchasingListener() {
		
		@Override
		public void onPurchase() {
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100
				&& resultCode == RESULT_OK) {
			data.getExtras().getString("action");
		}
	}

	/**
	 * Declared static, so it holds no implicit outer reference; it reaches the activity only
	 * through the fields passed to the constructor.
	 */
	public static class GetLogsAsyncTask extends AsyncTask<Void, Integer, String> {

		final SettingsActivity activity;
		private Context context;

		public GetLogsAsyncTask(SettingsActivity activity, Context context) {
			this.activity = activity;
			this.context = context;
		}

		/**
		 * Renames the pool thread it runs on, for example "AT_GetLogs_1", then returns the zip's
		 * absolute path. Any exception while zipping is printed and yields null, the same as a
		 * null file, so the email falls back to no attachment.
		 */
		protected String collectLogFile(Void... param) {
			Thread.currentThread()
					.setName(
							"AT_GetLogs_"
									+ SettingsActivity.nextThreadNumber());

			File logFile;
			try {
				logFile = UIUtils.zipLogFile(context);
				if (logFile != null) {
					return logFile.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Display the progress dialog while the logs are collected
			activity.logProgressDialog = new ProgressDialog(activity);
			activity.logProgressDialog.setMessage(activity.getResources()
					.getString(R.string.progress_logs));
			activity.logProgressDialog.setCanceledOnTouchOutside(false);
			activity.logProgressDialog.setCancelable(false);
			activity.logProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... param) {
			return collectLogFile(param);
		}

		@Override
		protected void onPostExecute(String result) {
			handleLogsResult(result);
		}

		protected void handleLogsResult(String result) {
			// The null and isShowing checks mean cancel is only called on a dialog that is still
			// displayed.
			if (activity.logProgressDialog != null
					&& activity.logProgressDialog.isShowing()) {
				activity.logProgressDialog.cancel();
			}

			// Both branches send the email; only a non-null path adds the zipped logs.
			if (result != null) {
				UIUtils.sendFeedbackEmail(activity, result);
			} else {
				UIUtils.sendFeedbackEmail(activity, null);
			}
		}
	}
}
