/*
 * Runs the app's settings screen, which sends each menu row to another screen, an external web
 * page or a server sign-out. onCreate binds the views, fills in the user's name, email and version
 * from static AppUtility fields, and enables or dims rows based on the professional flag. It then
 * attaches the click handlers and shows at most one pending confirmation snackbar. Sign-out goes
 * from a network check to a confirmation dialog, then SignOutAsync sends a GET and onPostExecute
 * either clears the session and restarts at IleadBegin or calls signOutFailed. Static AppUtility
 * flags set by other screens are read and reset here, and the progress field is shared between the
 * sign-out task and signOutFailed.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.profile.AddPromoCodeActivity;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.profile.SendInviteActivity;
import com.garlerex.profile.TransferCreditActivity;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;

public class SettingActivity extends Activity {
	RelativeLayout privicyRL, aboutRL, userAgreementRL, signOutRL,
			profileEdit, account, invites, competition_rules, helpus, GoProRL,
			btn_invite, changePasswordLayout, buyCreditsScreen, business_offer,
			market, Group, btn_promotions, btn_share_coins;

	String version;
	InternetConnection conn;
	private TextView top_text;
	TextView txtEmail, txtFirstName, txtLastName, txtVersion, accountType,
			Bussiness, buycredittext, accountssText, subtext;
	ProgressDialog progress;
	/**
	 * Static anchor for every snackbar on this screen; each onCreate reassigns it, so it points at
	 * the layout of the latest instance created.
	 */
	public static CoordinatorLayout coordinatorLayout;
	public static AppUtility appUtility;
	/**
	 * Each URL here is opened with ACTION_VIEW by its matching row, so the device's browser or a
	 * registered app handles it.
	 */
	String agreementUrl = "http://terms-site.example/TermsOfUse";
	String privacyUrl = "http://app-site.example/Privacy.html";
	String aboutUrl = "http://app-site.example";

	/**
	 * Besides the field declaration, getFacebookPageURL embeds this value in the facewebmodal link
	 * it builds.
	 */
	String helpUrl = "https://www.facebook.com/exampleapppage";
	String market_url = "http://app-site.example/market.html";
	String business_offer_url = "http://app-site.example/businessproposition.html";
	String competition_rules_url = "http://app-site.example/zeozpromotions.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs inside one try. If any line throws, the rest of the setup is skipped and
		// the remaining rows get no listener. This includes the NameNotFoundException that
		// getPackageInfo can throw.
		try {

			setContentView(R.layout.activity_setting);
			conn = new InternetConnection(getApplicationContext());
			appUtility = new AppUtility();
			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
			top_text = (TextView) findViewById(R.id.formultiactivities);
			Bussiness = (TextView) findViewById(R.id.textView4);

			helpus = (RelativeLayout) findViewById(R.id.btn_help);
			buycredittext = (TextView) findViewById(R.id.buyCredit);
			accountssText = (TextView) findViewById(R.id.accountss);
			business_offer = (RelativeLayout) findViewById(R.id.business_offer);
			competition_rules = (RelativeLayout) findViewById(R.id.competition_rules);
			market = (RelativeLayout) findViewById(R.id.market);
			Group = (RelativeLayout) findViewById(R.id.my_group);
			GoProRL = (RelativeLayout) findViewById(R.id.btn_gopro2);
			privicyRL = (RelativeLayout) findViewById(R.id.btn_privacy);
			aboutRL = (RelativeLayout) findViewById(R.id.btn_about);
			userAgreementRL = (RelativeLayout) findViewById(R.id.btn_agreement);
			signOutRL = (RelativeLayout) findViewById(R.id.btn_signout);
			profileEdit = (RelativeLayout) findViewById(R.id.layout_edt_profle);
			account = (RelativeLayout) findViewById(R.id.account);
			btn_invite = (RelativeLayout) findViewById(R.id.btn_invite);

			buyCreditsScreen = (RelativeLayout) findViewById(R.id.btn_buyCredit);
			btn_promotions = (RelativeLayout) findViewById(R.id.btn_promotions);
			btn_share_coins = (RelativeLayout) findViewById(R.id.btn_share_coins);
			changePasswordLayout = (RelativeLayout) findViewById(R.id.relativeLayout_change_password);

			txtEmail = (TextView) findViewById(R.id.textView3);
			txtFirstName = (TextView) findViewById(R.id.textView_firstName);
			txtLastName = (TextView) findViewById(R.id.textView_lastName);
			accountType = (TextView) findViewById(R.id.textView7);
			txtVersion = (TextView) findViewById(R.id.textView11);

			// This dialog is replaced by a fresh one in SignOutAsync.onPreExecute, so it is never
			// the one that is shown or cancelled.
			progress = new ProgressDialog(this);

			Tracker t = ((MyApplication) getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);

			txtFirstName.setText(AppUtility.first_name);

			txtEmail.setText(AppUtility.emailET);
			top_text.setText(getResources().getString(
					R.string.settings_screen_name));
			// The group row starts disabled at half opacity, and only the professional branch
			// below turns it back on.
			Group.setEnabled(false);
			Group.setAlpha(.5f);

			// Reports this screen's name to the analytics tracker fetched just above.
			AppUtility.sendScreenImageName(t, "Settings Activity");

			account.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(SettingActivity.this, Ledger.class);

					startActivity(i);
				}
			});

			btn_promotions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(SettingActivity.this,
							AddPromoCodeActivity.class);
					startActivity(i);
					// Unlike most rows, this one finishes the settings screen, so pressing back
					// from the promo screen does not return here.
					finish();
				}
			});

			btn_invite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(SettingActivity.this,
							AddPromoCodeActivity.class);
					startActivity(i);
				}
			});

			btn_share_coins.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(SettingActivity.this,
							TransferCreditActivity.class);
					startActivity(i);
				}
			});
			buyCreditsScreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(SettingActivity.this,
							DummyInAppPurchase.class);
					// Tells the purchase screen who launched it, using the key "className"; this
					// handler also finishes the settings screen.
					i.putExtra("className",
							"SettingActivity");
					startActivity(i);
					finish();

				}
			});
			

			// Looks up this app's own package, with flags 0, only to read versionName for the
			// version label.
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pInfo.versionName;
			txtVersion.setText(getString(R.string.version) + " " + version);

			// This is a substring test on a string flag, and contains is case-sensitive. So "true"
			// takes the professional branch and "True" falls to the personal one.
			if (AppUtility.isProfissional.contains("true")) {
				GoProRL.setEnabled(false);
				GoProRL.setAlpha(.5f);
				Bussiness
						.setText(getResources().getString(
								R.string.business_update_string));
				Group.setEnabled(true);
				Group.setAlpha(1.0f);
				accountType.setText(R.string.professional);

			} else {

				accountType.setText(R.string.personal);
			}

			changePasswordLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent loginIntent = new Intent(getApplicationContext(),
							ConfirmPasswordActivity.class);
					// The extra "calling" = "changePassword" tells ConfirmPasswordActivity which
					// flow it is confirming for.
					loginIntent.putExtra("calling", "changePassword");

					startActivity(loginIntent);

				}
			});
			// This inner try lets the code after it still run if setting the listener throws.
			try {

				GoProRL.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// isGopro is set to false before opening GoProActivity but to true before
						// opening the user's own profile, and onDestroy resets it to false.
						AppUtility.isGopro = false;
						Intent goProIntent = new Intent(SettingActivity.this,
								GoProActivity.class);
						startActivity(goProIntent);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			profileEdit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AppUtility.isGopro = true;
					// Marks the profile as the user's own before ProfileActivityMain starts, so
					// the screen can read both static flags on launch.
					AppUtility.isUserOwnProfile = true;
					Intent myProfileIntent = new Intent(SettingActivity.this,
							ProfileActivityMain.class);
					startActivity(myProfileIntent);

				}
			});

			business_offer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent link = new Intent(Intent.ACTION_VIEW,
							Uri.parse(business_offer_url));
					startActivity(link);

				}
			});

			market.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent link = new Intent(Intent.ACTION_VIEW,
							Uri.parse(market_url));
					startActivity(link);

				}
			});

			competition_rules.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The connection is checked before the screen opens; when offline, a snackbar
					// is shown instead of navigating.
					if (conn.haveNetworkConnection()) {
						Intent i = new Intent(SettingActivity.this,
								SendInviteActivity.class);
						startActivity(i);
					} else {
						appUtility.showAlertSnackBar(
								SettingActivity.this,
								getResources().getString(
										R.string.toast_no_internet_connection),
								coordinatorLayout);
					}
				}
			});

			privicyRL.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent link = new Intent(Intent.ACTION_VIEW,
							Uri.parse(privacyUrl));
					startActivity(link);

				}
			});

			aboutRL.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent link = new Intent(Intent.ACTION_VIEW,
							Uri.parse(aboutUrl));
					startActivity(link);

				}
			});

			helpus.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						Intent facebookIntent = new Intent(
								Intent.ACTION_VIEW);
						String facebookUrl = getFacebookPageURL(SettingActivity.this);
						facebookIntent.setData(Uri
								.parse(facebookUrl));
						startActivity(facebookIntent);
					}
					catch(Exception e){
						String helpUrl = "https://www.facebook.com/exampleapppage";
						Intent linkk = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(helpUrl));
						startActivity(linkk);
					}
				}
			});

			userAgreementRL.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent link = new Intent(Intent.ACTION_VIEW,
							Uri.parse(agreementUrl));
					startActivity(link);

				}
			});

			signOutRL.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Connectivity is checked before the dialog is even shown, and exceptions
					// thrown while building it are only printed.
					if (conn.haveNetworkConnection()) {
						try{
						showSignOutDialog();
						}catch(Exception e){
							e.printStackTrace();
						}

					} else {
						appUtility.showAlertSnackBar(
								SettingActivity.this,
								getResources().getString(
										R.string.toast_no_internet_connection),
								coordinatorLayout);
					}
				}
			});
			// Only the first flag that is set gets a snackbar and is cleared in this pass. For
			// example, if the map flag and isPasswordChanged are both true, the profile message
			// shows and isPasswordChanged stays true until a later onCreate.
			if (AppUtility.profile_updated_map) {
				appUtility.showInfoSnackBar(this, getResources().getString(
						R.string.profile_updated), coordinatorLayout);
				AppUtility.profile_updated_map = false;
			} else if (AppUtility.profile_updated_Services) {
				appUtility.showInfoSnackBar(this, getResources().getString(
						R.string.profile_updated), coordinatorLayout);
				AppUtility.profile_updated_Services = false;
			} else if (AppUtility.profile_updated_SubCat_business) {
				appUtility.showInfoSnackBar(this, getResources().getString(
						R.string.profile_updated), coordinatorLayout);
				AppUtility.profile_updated_SubCat_business = false;
			} else if (AppUtility.profile_updated_General_info) {
				appUtility.showInfoSnackBar(this, getResources().getString(
						R.string.profile_updated), coordinatorLayout);
				AppUtility.profile_updated_General_info = false;
			} else if (AppUtility.isPasswordChanged) {
				appUtility
						.showInfoSnackBar(this, getResources().getString(
								R.string.toast_password_change_successfully),
								coordinatorLayout);
				AppUtility.isPasswordChanged = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks for confirmation. OK starts SignOutAsync, and Cancel just dismisses the dialog, so
	 * nothing reaches the server unless OK is pressed.
	 */
	private void showSignOutDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle(getResources().getString(
				R.string.sign_out_dialog_title_string));
		builder.setMessage(getResources().getString(
				R.string.sign_out_dialog_message_string));
		String positiveText = getResources().getString(R.string.ok_string);
		builder.setPositiveButton(positiveText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Builds the GET URL with the user id as the pUserId query parameter, for
						// example webServiceUrl + "/api/Setting/SignOut?pUserId=42".
						new SignOutAsync()
								.execute(AppUtility.webServiceUrl
										+ "/api/Setting/SignOut"
										+ "?pUserId=" + AppUtility.userid);
					}
				});

		String negativeText = getResources().getString(R.string.cancel_string);
		builder.setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Calls the sign-out endpoint off the main thread and decides on the main thread whether to
	 * end the session or report failure.
	 */
	private class SignOutAsync extends AsyncTask<String, Void, String> {

		WebRequestHeaderOK webRequest = new WebRequestHeaderOK();

		@Override
		protected void onPreExecute() {
			// A new dialog is created and stored in the shared field, so both the success path and
			// signOutFailed cancel this exact instance.
			progress = new ProgressDialog(SettingActivity.this);
			AppUtility.showAlertDialog(progress, SettingActivity.this,
					SettingActivity.this.getString(R.string.please_wait), "");
		}

		@Override
		protected String doInBackground(String... uri) {
			// Only the first argument is used; execute is always called with one URL.
			String responseString = webRequest.makeWebServiceCall(uri[0], WebRequest.GET);

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// The literal text "null" and an empty body both count as failure before any status
			// check.
			if (!result.equals("null") && !result.equals("")) {
				try {

					// The status code is read from a static field on WebRequestHeaderOK, so it
					// reflects whatever request that class ran last. Here that is the call just
					// made in doInBackground.
					if (WebRequestHeaderOK.HttpStatusCode == 200) {
						// Success requires both HTTP 200 and this phrase somewhere in the body; a
						// 200 without the phrase still goes to signOutFailed.
						if (result.contains("Successfully logged out")) {
							MyApplication app = (MyApplication) getApplication();
							app.clearPreference();
							Intent loginIntent;
							try {
								// Cache deletion has its own try, so a failure there is printed
								// and does not stop the user from being sent to the start screen.
								AppUtility.deleteCache(SettingActivity.this);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							loginIntent = new Intent(getApplicationContext(),
									IleadBegin.class);
							// Clearing the task removes every earlier activity, so back from
							// IleadBegin cannot return to the signed-in screens.
							loginIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(loginIntent);
							AppUtility.loginFromFacebook = false;
							SettingActivity.this.overridePendingTransition(
									R.layout.slide_in_right,
									R.layout.slide_out_left);
							// The progress dialog is cancelled before finish, while its window
							// still belongs to a live activity.
							AppUtility.cancelAlertDialog(progress);
							finish();
						} else
							signOutFailed();
					} else
						signOutFailed();
				} catch (Exception e) {
					signOutFailed();
				}
			} else
				signOutFailed();
		}

	}

	/**
	 * Shared by every failure branch: it cancels the progress dialog created in onPreExecute and
	 * shows the sign-out-failed snackbar.
	 */
	private void signOutFailed() {
		AppUtility.cancelAlertDialog(progress);
		appUtility.showAlertSnackBar(
				SettingActivity.this,
				getResources().getString(R.string.signout_failed),
				coordinatorLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen, and the code after it then starts ActionBarTabActivity
		// explicitly, so back always lands on the tab screen.
		super.onBackPressed();

		if (AppUtility.isProfileUpdated) {
			AppUtility.isProfileUpdated = false;
		}

		Intent intent = new Intent(SettingActivity.this,
				ActionBarTabActivity.class);
		startActivity(intent);

	}

	/**
	 * Has the View-parameter signature that layout onClick handlers use, and delegates so the
	 * arrow and the hardware back button share one path.
	 */
	public void onClickBackArrow(View view) {
		onBackPressed();
	}

	public void fbInvites() {

		String appLinkUrl, previewImageUrl;

		appLinkUrl = "https://fb.me/APP_LINK_ID";
		previewImageUrl = "http://preview-site.example"
				+ "/AppPreviewFBImages/previewImage.jpg";

		// The invite dialog is shown only when the SDK reports it can be; otherwise the call does
		// nothing.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl)
					.build();
			AppInviteDialog.show(this, content);
		}
	}

	public void invites(View v) {

		fbInvites();
	}

	/**
	 * Opens the system chooser with a plain-text subject and body, letting the user pick any app
	 * that accepts ACTION_SEND.
	 */
	public void Invites(View view) {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "Check out this app at www.app-site.example now";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				"You’ll need a smart phone for this one");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	public String getFacebookPageURL(Context context) {
		String FACEBOOK_URL = "https://www.facebook.com/exampleapppage";
		String FACEBOOK_PAGE_ID = "exampleapppage";
		PackageManager packageManager = context.getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + helpUrl;
			} else {
				return "fb://page/" + FACEBOOK_PAGE_ID;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return FACEBOOK_URL; //normal web url
		}
	}

	/**
	 * Runs on every return to this screen, so coming back from TransferCreditActivity shows the
	 * success snackbar once and clears the flag so it does not repeat.
	 */
	public void onResume() {

		super.onResume();
		if (AppUtility.isCreditTransferred) {
			appUtility.showInfoSnackBar(this, getResources().getString(
					R.string.transfer_credit_success_string), coordinatorLayout);
			AppUtility.isCreditTransferred = false;
		}

	}

	public void onDestroy() {
		super.onDestroy();
		// Resets two shared flags when this screen is destroyed, so they do not carry over into
		// the next screen that reads them.
		AppUtility.isFromRegistrationFirst = false;
		AppUtility.isGopro = false;

	}

}
