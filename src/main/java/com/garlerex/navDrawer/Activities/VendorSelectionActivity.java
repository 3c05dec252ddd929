/*
 * Collects how an order is broadcast (to everyone within a radius, to a chosen group of suppliers,
 * or to one vendor) and when it expires, then uploads the recorded file with those settings as a
 * multipart POST. Inputs come from static AppUtility record fields when AppUtility.isFromLogin is
 * set, otherwise from intent extras whose "class" value decides which recipient options are
 * offered. Pressing send turns the pickers into an expiration, optionally posts a private key
 * first through AddKeyTask, and then runs HttpAsyncTask, which calls postFile and multiPost off
 * the main thread. The fields orderBroadCastTypeID, resultedString, fileUploadStatusCode and
 * timeoutString are shared between the click handlers, the dialogs and the background tasks.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.Services_Admin;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.navDrawer.Utils.NumberPicker;
import com.garlerex.util.Connections;
import com.garlerex.services.WebRequest;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class VendorSelectionActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * pickerValues holds the amount and pickerType the unit index, where 0 is Day, 1 is Hours and
	 * 2 is Minutes, as set by the displayed values.
	 */
	private NumberPicker pickerValues, pickerType;
	private String serviceId, countryISO, city, state, address, latitude, longitude,
			vendorID, fileTime, serviceName, vendorEmail, className;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Reset at the start of postFile and set to the exception message there; onPostExecute looks
	 * for "timed out" in it.
	 */
	private String timeoutString = "";
	/**
	 * Written by multiPost once a response code is read, and read by onPostExecute to choose
	 * between success and the error snackbars.
	 */
	private int fileUploadStatusCode = 0;
	/**
	 * Comma-terminated supplier ids for group broadcasts, e.g. "12,34,"; filled by the group
	 * dialog's OK or, when it is still empty, from every marker on send.
	 */
	StringBuilder resultedString = new StringBuilder();
	private RadioButton btnRadioAll, btnRadioGroup, btnRadioIndividual;
	/**
	 * Broadcast type sent as OrderBroadCastTypeID: 1 is all, 2 is group, 3 is individual.
	 */
	int orderBroadCastTypeID = 1;
	private boolean shouldAddKey = false;
	RelativeLayout radiusOuterLayout;
	/**
	 * vendorsIds is index-aligned with the names and checkedVendors entries shown in the group
	 * dialog.
	 */
	int[] vendorsIds;
	boolean[] checkedVendors;
	/**
	 * expirationType is pickerType's index plus one (1 to 3); expirationValue is the amount
	 * picked.
	 */
	private int expirationType;
	private int expirationValue;
	/**
	 * The selection confirmed with OK, used to restore the ticks the next time the group dialog
	 * opens.
	 */
	boolean[] lastCheckedVendors;
	/**
	 * Number of ticked vendors in the group dialog; it gates the OK button.
	 */
	int count = 0;
	/**
	 * isAll, isGroup and isIndividual record the last committed choice so that Cancel in the group
	 * dialog can restore it.
	 */
	boolean isGroupEnabled, isAll, isGroup, isIndividual;
	TextView radius_spinner;
	/**
	 * Radius in kilometres as text; "5" until the radius dialog changes it.
	 */
	private String radiusValue = "5";
	ProgressDialog prgDialog;
	RadioGroup radioGroup;
	private AppUtility appUtility;
	int isPrivateKey;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendor_selection);

		// Shared by both tasks: shown before a request starts and dismissed in their
		// onPostExecute.
		prgDialog = new ProgressDialog(this);
		/* Initializing toolbar */
		initToolbar();

		/* Initializing variables */
		initializeUI();
	}


	/**
	 * Finds the views, wires the radio, radius and picker listeners, loads the order data, and
	 * enables or preselects recipient options according to where the screen was opened from.
	 */
	private void initializeUI() {

		appUtility = new AppUtility();
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		btnRadioAll = (RadioButton) findViewById(R.id.btnRadioAll);
		btnRadioGroup = (RadioButton) findViewById(R.id.btnRadioGroup);
		btnRadioIndividual = (RadioButton) findViewById(R.id.btnRadioIndividual);
		radiusOuterLayout = (RelativeLayout) findViewById(R.id.radiusOuterLayout);
		radius_spinner = (TextView) findViewById(R.id.radius_spinner);
		radius_spinner.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRadiusDialog();
			}
		});
		// The radius only applies to the All option, so the radius row is enabled there and dimmed
		// to 0.20 alpha for the other two.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				if (checkedId == R.id.btnRadioAll) {
					radius_spinner.setEnabled(true);
					radiusOuterLayout.setAlpha(1.0f);
				} else if (checkedId == R.id.btnRadioGroup) {
					radius_spinner.setEnabled(false);
					radiusOuterLayout.setAlpha(0.20f);
				} else if (checkedId == R.id.btnRadioIndividual) {
					radius_spinner.setEnabled(false);
					radiusOuterLayout.setAlpha(0.20f);
				}
			}
		});

		// The starting range 1 to 23 matches the starting unit, Hours (pickerType value 1).
		pickerValues = (NumberPicker) findViewById(R.id.npValues);
		pickerValues.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		pickerValues.setMinValue(1);
		pickerValues.setMaxValue(23);
		AppUtility.setDividerColor(pickerValues, AppUtility.getColorWrapper(this, R.color.np_divider_color));

		pickerType = (NumberPicker) findViewById(R.id.np);
		pickerType.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		pickerType.setMinValue(0);
		pickerType.setMaxValue(2);
		pickerType.setValue(1);
		AppUtility.setDividerColor(pickerType, AppUtility.getColorWrapper(this, R.color.np_divider_color));
		pickerType.setDisplayedValues(new String[]{"Day", "Hours", "Minutes"});
		// Each unit has its own amount range: Day gives 1 to 5, Hours gives 1 to 23 and Minutes
		// gives 30 to 59.
		pickerType.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker mPicker, int oldVal, int newVal) {
				if (mPicker.getValue() == 0) {
					pickerValues.setMinValue(1);
					pickerValues.setMaxValue(5);
				} else if (mPicker.getValue() == 1) {
					pickerValues.setMinValue(1);
					pickerValues.setMaxValue(23);
				} else if (mPicker.getValue() == 2) {
					pickerValues.setMinValue(30);
					pickerValues.setMaxValue(59);
				}
			}
		});

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		Button btnSendOrder = (Button) findViewById(R.id.btnSendOrder);

		// Coming from login, the order data is read from static AppUtility fields and only the All
		// option stays usable.
		if (AppUtility.isFromLogin) {
			serviceId = AppUtility.recordServiceUserID;
			latitude = AppUtility.recordLatitude;
			longitude = AppUtility.recordLongitude;
			fileTime = AppUtility.recordFileTime;
			countryISO = AppUtility.recordCountryISO;
			city = AppUtility.recordUserCity;
			state = AppUtility.recordUserState;
			address = AppUtility.recordUserAddress;
			serviceName = AppUtility.recordstrServiceName;

			btnRadioGroup.setEnabled(false);
			btnRadioGroup.setAlpha(0.20f);
			btnRadioIndividual.setEnabled(false);
			btnRadioIndividual.setAlpha(0.20f);
			btnRadioAll.setChecked(true);
		} else {
			// Otherwise the values come from the intent; className selects the recipient options
			// below and is compared with equals, so it has to be present in the extras.
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				className = extra.getString("class");
				latitude = extra.getString("Latitude");
				longitude = extra.getString("Longitude");
				fileTime = extra.getString("pVoiceDuration");
				countryISO = extra.getString("Country");
				city = extra.getString("City");
				state = extra.getString("State");
				address = extra.getString("Address");
				shouldAddKey = extra.getBoolean("isAddKey");
				serviceName = extra.getString("strServiceName");
				isPrivateKey = extra.getInt("isPrivateKey");


				/* vendorId is only passed from the vendor list screens */
				if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity"))
					vendorID = extra.getString("vendorID");

				// With a key, serviceId and vendorEmail are also read; vendorEmail is later sent
				// as the private key in AddKeyTask.
				if (shouldAddKey) { // Key Present case
					serviceId = extra.getString("serviceId");
					vendorEmail = extra.getString("vendorEmail");
				}

				// From the service lists there is no single vendor, so Individual is disabled and
				// Group is preselected only when the isGroup extra allows it.
				if (className.equals("FragmentTrendsServices") || className.equals("FragmentAllServices")) {
					btnRadioIndividual.setEnabled(false);
					btnRadioIndividual.setAlpha(0.20f);
					btnRadioAll.setChecked(true);
					isGroupEnabled = extra.getBoolean("isGroup");
					if (isGroupEnabled) {
						btnRadioGroup.setEnabled(true);
						btnRadioGroup.setChecked(true);
						orderBroadCastTypeID = 2;
					} else {
						orderBroadCastTypeID = 1;
						btnRadioGroup.setEnabled(false);
						btnRadioGroup.setAlpha(0.20f);
					}
				} else {
					// From a vendor screen, the Individual button is labelled with the vendor's
					// name and checked. When groups are enabled, Group is preselected instead,
					// unless the caller is FragmentTopBrands or SearchContactsActivity.
					String vendorName = extra.getString("vendorName");
					btnRadioIndividual.setText(vendorName);
					btnRadioIndividual.setEnabled(true);
					btnRadioIndividual.setChecked(true);
					isGroupEnabled = extra.getBoolean("isGroup");
					if (isGroupEnabled) {
						btnRadioGroup.setEnabled(true);
						if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity"))
							btnRadioIndividual.setChecked(true);
						else {
							btnRadioGroup.setChecked(true);
							orderBroadCastTypeID = 2;
						}
					} else {
						btnRadioGroup.setEnabled(false);
						btnRadioGroup.setAlpha(0.20f);
					}
				}
			}
		}

		// Each explicit choice sets the three flags and the broadcast type together, which the
		// group dialog's Cancel relies on.
		btnRadioAll.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnRadioAll.setChecked(true);
				btnRadioGroup.setChecked(false);
				btnRadioIndividual.setChecked(false);
				isAll = true;
				isGroup = false;
				isIndividual = false;
				orderBroadCastTypeID = 1;
			}
		});
		// Group is committed only on the dialog's OK; Cancel puts back the previous choice from
		// the flags.
		btnRadioGroup.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGroupDialog();
			}
		});
		btnRadioIndividual.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnRadioAll.setChecked(false);
				btnRadioGroup.setChecked(false);
				btnRadioIndividual.setChecked(true);
				isAll = false;
				isGroup = false;
				isIndividual = true;
				orderBroadCastTypeID = 3;
			}
		});
		btnSendOrder.setOnClickListener(this);
	}

	private void initToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.vendor_select_toolbar);
		setSupportActionBar(mToolbar);
		setTitle("Preference");
		mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Only the send button is handled: it computes the expiration, picks the key path or the
	 * direct path, and starts the upload.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSendOrder:
				// Maps the unit index to expirationType, e.g. Hours with 6 picked gives type 2 and
				// value 6.
				if (pickerType.getValue() == 0) {
					expirationType = 1;
					expirationValue = pickerValues.getValue();
				} else if (pickerType.getValue() == 1) {
					expirationType = 2;
					expirationValue = pickerValues.getValue();
				} else if (pickerType.getValue() == 2) {
					expirationType = 3;
					expirationValue = pickerValues.getValue();
				}

				/* Add the private key first when sending to an individual vendor */
				if (shouldAddKey) {
					try {
						// Reads the checked button because a preselection in initializeUI can
						// check Individual without setting orderBroadCastTypeID to 3.
						if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioAll)
							orderBroadCastTypeID = 1;
						else if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioGroup)
							orderBroadCastTypeID = 2;
						else if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioIndividual)
							orderBroadCastTypeID = 3;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An individual send with a key needs a non-empty vendorEmail; AddKeyTask
					// starts the upload only if the key post returns HTTP 200.
					if (orderBroadCastTypeID == 3) {
						if (vendorEmail != null && !vendorEmail.equals("")) {
							prgDialog.setTitle(getString(R.string.broadcasting));
							prgDialog.show();
							// The placeholders are filled with the user id, the service id and the
							// URI-encoded email, so a space becomes %20.
							new AddKeyTask().execute(Connections.POST_PRIVATE_KEY_URL.
									replace("%USER_ID%", AppUtility.userid).
									replace("%SERVICE_ID%", serviceId).
									replace("%PRIVATE_KEY%", android.net.Uri.encode(vendorEmail)));
						}
					} else {
						// For All or Group the key step is skipped and the upload starts right
						// away.
						callPostFileService(true);
					}
				} else {
					// A group preselected without opening the dialog sends every marker's
					// supplier, e.g. ids 12 and 34 give "12,34,".
					if (orderBroadCastTypeID == 2 && resultedString.length() < 1) {
						for (int i = 0; i < ActivityRecordOrder.markersArray.size(); i++) {
							resultedString.append(ActivityRecordOrder.markersArray.get(i).getSupplierId());
							resultedString.append(",");
						}
					}
					callPostFileService(true);
				}
				break;
		}
	}

	/**
	 * Lists the suppliers from ActivityRecordOrder.markersArray with all of them ticked by
	 * default, so count starts at the list size.
	 */
	private void openGroupDialog() {
		String[] vendors = new String[ActivityRecordOrder.markersArray.size()];
		vendorsIds = new int[ActivityRecordOrder.markersArray.size()];
		count = 0;
		checkedVendors = new boolean[vendors.length];
		for (int i = 0; i < vendors.length; i++) {
			vendors[i] = ActivityRecordOrder.markersArray.get(i).getSupplierName();
			vendorsIds[i] = ActivityRecordOrder.markersArray.get(i).getSupplierId();
			checkedVendors[i] = true;
			count++;
		}

		// An earlier OK selection replaces the default ticks index by index, and count is
		// recomputed from it.
		if (lastCheckedVendors != null && lastCheckedVendors.length > 0) {
			checkedVendors = new boolean[vendors.length];
			count = 0;
			for (int i = 0; i < lastCheckedVendors.length; i++) {
				Boolean checked = lastCheckedVendors[i];
				if (checked) {
					checkedVendors[i] = true;
					count++;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		// Keeps checkedVendors and count in step with each tick, e.g. unticking all three of three
		// items brings count to 0 and disables OK.
		builder.setMultiChoiceItems(vendors, checkedVendors, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				/* Track the checked recipients; OK needs at least one */
				checkedVendors[which] = isChecked;
				if (isChecked) {
					count++;
				} else {
					count--;
				}
				if (count < 1) {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		// Not cancelable, so the dialog closes only through OK or Cancel and one of their handlers
		// always runs.
		builder.setCancelable(false);
		builder.setTitle("Recipients");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the id list from scratch and saves the selection; ticks
				// [true,false,true] with ids [12,34,56] give "12,56,".
				resultedString = new StringBuilder();
				btnRadioAll.setChecked(false);
				btnRadioGroup.setChecked(true);
				btnRadioIndividual.setChecked(false);
				isAll = false;
				isGroup = true;
				isIndividual = false;
				orderBroadCastTypeID = 2;
				lastCheckedVendors = new boolean[checkedVendors.length];
				for (int i = 0; i < checkedVendors.length; i++) {
					Boolean checked = checkedVendors[i];
					if (checked) {
						lastCheckedVendors[i] = checkedVendors[i];
						resultedString.append(vendorsIds[i]);
						resultedString.append(",");
					}
				}
			}
		});
		// Restores the radio state from the flags; when no flag has been set yet, nothing is
		// changed.
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isAll) {
					btnRadioAll.setChecked(true);
					isAll = true;
					isGroup = false;
					isIndividual = false;
					orderBroadCastTypeID = 1;
				} else if (isGroup) {
					btnRadioGroup.setChecked(true);
					isAll = false;
					isGroup = true;
					isIndividual = false;
					orderBroadCastTypeID = 2;
				} else if (isIndividual) {
					btnRadioIndividual.setChecked(true);
					isAll = false;
					isGroup = false;
					isIndividual = true;
					orderBroadCastTypeID = 3;
				}
			}
		});
		final AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Preselects the option whose text matches the current label; any other label text preselects
	 * index 0.
	 */
	private void openRadiusDialog() {
		final String[] options = new String[]{"5 KM", "10 KM", "15 KM", "20 KM"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		int index = 0;
		if (radius_spinner.getText().toString().equals("5 KM"))
			index = 0;
		else if (radius_spinner.getText().toString().equals("10 KM"))
			index = 1;
		else if (radius_spinner.getText().toString().equals("15 KM"))
			index = 2;
		else if (radius_spinner.getText().toString().equals("20 KM"))
			index = 3;
		// A tap sets radiusValue at once; OK then writes it into the label, e.g. index 2 gives
		// "15" and the label "15 KM".
		builder.setSingleChoiceItems(options, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					radiusValue = "5";
				else if (which == 1)
					radiusValue = "10";
				else if (which == 2)
					radiusValue = "15";
				else if (which == 3)
					radiusValue = "20";
			}
		});
		builder.setCancelable(false);
		builder.setTitle("Radius");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (radiusValue == null)
					radiusValue = "5";
				radius_spinner.setText(radiusValue + " KM");
			}
		});
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * showLoader is false when AddKeyTask already shows the progress dialog.
	 */
	private void callPostFileService(boolean showLoader) {
		if (showLoader) {
			prgDialog.setTitle(getString(R.string.broadcasting));
			prgDialog.show();
		}
		new HttpAsyncTask().execute(Connections.POST_ORDER_URL);
	}

	/**
	 * Runs postFile on a background thread and handles the outcome on the UI thread.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return postFile(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (prgDialog != null && prgDialog.isShowing())
					prgDialog.dismiss();
				// On 200 the login flags are cleared and the landing screen opens with CLEAR_TOP
				// while this one finishes. A 400 or any other result shows a retry snackbar, and a
				// "timed out" message caught in postFile gets its own text.
				if (fileUploadStatusCode == 200) {
					AppUtility.isFromLogin = false;
					AppUtility.fromRecorActivity = false;
					Intent intent = new Intent(VendorSelectionActivity.this, ActivityOrderLanding.class);
					intent.putExtra("serviceName", serviceName);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else if (fileUploadStatusCode == 400)
					appUtility.showAlertSnackBar(VendorSelectionActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
				else if (timeoutString.contains("timed out"))
					appUtility.showAlertSnackBar(VendorSelectionActivity.this, "Server response timed out", coordinatorLayout);
				else
					appUtility.showAlertSnackBar(VendorSelectionActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the multipart body from the recorded file at AppUtility.outputFile and the screen's
	 * fields, then sends it through multiPost. It returns the response body, or "" if building the
	 * request throws; onPostExecute decides by fileUploadStatusCode, not by this text.
	 */
	public String postFile(String url) {
		String result = "";
		timeoutString = "";
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			File file = new File(AppUtility.outputFile);
			FileBody bin = new FileBody(file);
			reqEntity.addPart("File", bin);
			reqEntity.addPart("UserId", new StringBody(AppUtility.userid));
			// ServiceId is the stored serviceId only on the login path; otherwise it is
			// Services_Admin.service_user_id.
			if (AppUtility.isFromLogin)
				reqEntity.addPart("ServiceId", new StringBody(serviceId));
			else
				reqEntity.addPart("ServiceId", new StringBody(Services_Admin.service_user_id));
			// The broadcast type is taken again from the checked button, so the value sent always
			// follows the screen.
			try {
				if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioAll)
					orderBroadCastTypeID = 1;
				else if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioGroup)
					orderBroadCastTypeID = 2;
				else if (radioGroup.getCheckedRadioButtonId() == R.id.btnRadioIndividual)
					orderBroadCastTypeID = 3;
			} catch (Exception e) {
				e.printStackTrace();
			}
			reqEntity.addPart("OrderBroadCastTypeID", new StringBody(String.valueOf(orderBroadCastTypeID)));
			// FavoriteSuppliersID is "0" for all, the joined ids for a group, and vendorID for an
			// individual from a vendor screen; otherwise the part is left out.
			if (orderBroadCastTypeID == 1)
				reqEntity.addPart("FavoriteSuppliersID", new StringBody("0"));
			else if (orderBroadCastTypeID == 2) {
				String ids = "";
				if (!resultedString.toString().isEmpty()) {
					// Drops the trailing comma that every id-building loop leaves, e.g. "12,34,"
					// becomes "12,34". The builder itself keeps it, so a second send after a
					// failed one sends the same ids.
					ids = resultedString.substring(0, resultedString.length() - 1);
				}
				reqEntity.addPart("FavoriteSuppliersID", new StringBody(ids));
			} else if (orderBroadCastTypeID == 3) {
				if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
					if (vendorID != null && !vendorID.equals(""))
						reqEntity.addPart("FavoriteSuppliersID", new StringBody(vendorID));
				}
			}

			reqEntity.addPart("Latitude", new StringBody(String.valueOf(latitude)));
			reqEntity.addPart("Longitude", new StringBody(String.valueOf(longitude)));
			reqEntity.addPart("VoiceDuration", new StringBody(fileTime));
			reqEntity.addPart("Country", new StringBody(countryISO));
			reqEntity.addPart("City", new StringBody(city));
			reqEntity.addPart("State", new StringBody(state));
			reqEntity.addPart("Address", new StringBody(address));
			// RadiusKM is sent for every broadcast type, although it can only be changed under
			// All.
			reqEntity.addPart("RadiusKM", new StringBody(radiusValue));
			// E.g. Minutes with 45 picked sends ExpirationType 3 and ExpirationValue 45.
			reqEntity.addPart("ExpirationType", new StringBody(String.valueOf(expirationType)));
			reqEntity.addPart("ExpirationValue", new StringBody(String.valueOf(expirationValue)));

			result = multiPost(url, reqEntity);
		} catch (Exception e) {
			timeoutString = e.getLocalizedMessage();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the entity with the auth token and AppUtility.fileTimeout as both the connect and read
	 * timeout. It stores the status code, returns the body only on HTTP 200, and otherwise returns
	 * null; exceptions are logged here rather than passed on.
	 */
	private String multiPost(String urlString, MultipartEntity reqEntity) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
			conn.setReadTimeout(AppUtility.fileTimeout);
			conn.setConnectTimeout(AppUtility.fileTimeout);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			/* Set the headers */
			conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
			OutputStream os = conn.getOutputStream();
			reqEntity.writeTo(conn.getOutputStream());
			os.close();
			conn.connect();
			// Set here on the background thread and read by HttpAsyncTask.onPostExecute.
			fileUploadStatusCode = conn.getResponseCode();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return AppUtility.convertInputStreamToString(conn.getInputStream());
			}
		} catch (Exception e) {
			Log.e("TAG", "multipart post error " + e + "(" + urlString + ")");
		}
		return null;
	}

	/**
	 * Posts the private key URL. On success it continues with the upload without a second loader;
	 * on failure it shows an invalid-key snackbar and dismisses the dialog.
	 */
	private class AddKeyTask extends AsyncTask<String, Void, String> {
		PostGenericRequest postRequest = new PostGenericRequest();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return postRequest.makeWebServiceCall(params[0], WebRequest.POST);
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			// The outcome is judged by the static PostGenericRequest.HTTP_RESPONSE_CODE, not by
			// jsonStr.
			if (PostGenericRequest.HTTP_RESPONSE_CODE == HttpURLConnection.HTTP_OK)
				callPostFileService(false);
			else {
				appUtility.showAlertSnackBar(VendorSelectionActivity.this,
						getResources().getString(R.string.toast_invalid_private_key), coordinatorLayout);
				if (prgDialog != null && prgDialog.isShowing())
					prgDialog.dismiss();
			}
		}

	}


	/**
	 * The toolbar's up arrow behaves like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Clears the login flags so that the next opening of this screen reads intent extras
		// instead of the static record fields.
		if (AppUtility.isFromLogin) {
			AppUtility.isFromLogin = false;
			AppUtility.fromRecorActivity = false;
		}
		finish();
		super.onBackPressed();
	}

}
