/*
 * Shows a contact's profile using values held as fields on the host ActivityContactProfile, which
 * every cast here assumes is the host. Three actions come from the view: booking opens
 * ActivityUserServices with vendor data and location extras chosen by the host's cLASS string,
 * money transfer opens ActivityTransferCredit when a network connection exists, and the
 * manage-contact row asks for confirmation and then posts a removal through PerformRemoveAllTask.
 * When removal succeeds, goBack either returns to the previous screen or restarts
 * MainActivityDrawer with a cleared task. Most fields are filled inside one try block, so an
 * exception stops the rest of the filling while the view is still returned.
 */
package com.garlerex.navDrawer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;
import com.garlerex.navDrawer.Activities.ActivityTransferCredit;
import com.garlerex.navDrawer.Activities.ActivityUserServices;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Connections;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentContactProfile extends Fragment {
    /**
     * Created in the task's onPreExecute and cancelled on every branch of onPostExecute, so both
     * steps share this field.
     */
    ProgressDialog pDialog;
    RelativeLayout manageContact,book_order_layout;
    public FragmentContactProfile() {
        // required constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact_profile
                , container, false);
        // These host values are read once, when the view is built; later changes on the host are
        // not shown.
        String yourText = ((ActivityContactProfile) getActivity()).description;
        String phoneNumber = ((ActivityContactProfile) getActivity()).workPhone;
        String mobileNumber = ((ActivityContactProfile) getActivity()).moblie;
        TextView addressTv = (TextView) view.findViewById(R.id.addresss_tv_text);
        TextView dateTv = (TextView) view.findViewById(R.id.join_date_text);
        TextView public_key = (TextView) view.findViewById(R.id.public_key_text);
        TextView website = (TextView) view.findViewById(R.id.website_text);
        TextView business = (TextView) view.findViewById(R.id.business_text);
        TextView workPhone = (TextView) view.findViewById(R.id.work_phone_text);
        TextView mobile = (TextView) view.findViewById(R.id.mobile_text);
        TextView more = (TextView) view.findViewById(R.id.more);
        TextView categories = (TextView) view.findViewById(R.id.catagories_text);
        TextView services = (TextView) view.findViewById(R.id.services_text);
        TextView description = (TextView) view.findViewById(R.id.lorem_ipsum);
        String address = ((ActivityContactProfile) getActivity()).address;
        String date = ((ActivityContactProfile) getActivity()).registrationDate;
        manageContact  = (RelativeLayout) view.findViewById(R.id.manage_contacts_layout);
        RelativeLayout money_transfer_layout = (RelativeLayout)view.findViewById(R.id.money_transfer_layout);
        book_order_layout = (RelativeLayout)view.findViewById(R.id.book_order_layout);
            View btn_transfer_first_line = view.findViewById(R.id.btn_transfer_fisrt_line);

        // The row's only action is removal, so it is shown just for people already in the user's
        // network.
        if (((ActivityContactProfile) getActivity()).isContact) {
            manageContact.setVisibility(View.VISIBLE);
        } else {
            manageContact.setVisibility(View.GONE);
        }

        manageContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeContact();
            }
        });

        book_order_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ActivityUserServices.class);
                intent.putExtra("vendorName",((ActivityContactProfile) getActivity()).firstName);
                intent.putExtra("vendorID",((ActivityContactProfile) getActivity()).supplierId);
                intent.putExtra("vendorEmail",((ActivityContactProfile) getActivity()).email);
                intent.putExtra("isContact",((ActivityContactProfile) getActivity()).isContact);

                // cLASS picks the location extras: "FragmentTopBrands" passes the brandUser values
                // as they are plus a class extra, "SearchContactsActivity" passes latitude and
                // longitude through String.valueOf plus a class extra, and any other value passes
                // only latitude and longitude with no class extra.
                if(((ActivityContactProfile) getActivity()).cLASS.equals("FragmentTopBrands")){
                    intent.putExtra("latitude",((ActivityContactProfile) getActivity()).brandUserLatitude);
                    intent.putExtra("longitude",((ActivityContactProfile) getActivity()).brandUserLongitude);
                    intent.putExtra("userCity",((ActivityContactProfile) getActivity()).brandUserCity);
                    intent.putExtra("userCountry",((ActivityContactProfile) getActivity()).brandUserCountryISO);
                    intent.putExtra("userState",((ActivityContactProfile) getActivity()).brandUserUserState);
                    intent.putExtra("userAddress",((ActivityContactProfile) getActivity()).brandUserUserAddress);
                        intent.putExtra("class","FragmentTopBrands");
                }else if(((ActivityContactProfile) getActivity()).cLASS.equals("SearchContactsActivity")){
                    intent.putExtra("class","SearchContactsActivity");
                    intent.putExtra("latitude",String.valueOf(((ActivityContactProfile) getActivity()).latitude));
                    intent.putExtra("longitude",String.valueOf(((ActivityContactProfile) getActivity()).longitude));

                }else {
                    intent.putExtra("latitude",String.valueOf(((ActivityContactProfile) getActivity()).latitude));
                    intent.putExtra("longitude", String.valueOf(((ActivityContactProfile) getActivity()).longitude));

                }
                startActivity(intent);
            }
        });
            try {
                // A collection's toString gives "[a, b]", so removing brackets turns [Plumbing,
                // Repairs] into "Plumbing, Repairs"; brackets inside item text are dropped as
                // well. If completeServices is null, the exception skips all setup below,
                // including the transfer click listener.
                String serviceList = ((ActivityContactProfile) getActivity()).completeServices.toString().replace("[", "").replace("]", "");
                String categoryList = ((ActivityContactProfile) getActivity()).completeCategories.toString().replace("[", "").replace("]", "");


                money_transfer_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The network check runs at click time, using the connection helper kept
                        // on the host.
                        if(((ActivityContactProfile)getActivity()).conn.haveNetworkConnection()) {
                            Intent i = new Intent(getActivity(), ActivityTransferCredit.class);
                            i.putExtra("comingFrom", "MessageList");
                            i.putExtra("transferEmail", ((ActivityContactProfile) getActivity()).email);
                            startActivity(i);
                        }else {
                            // The snackbar helper and its layout are static fields of
                            // ActivityContactProfile.
                            ActivityContactProfile.appUtility.showAlertSnackBar(getActivity(),
                                    getResources().getString(R.string.toast_no_internet_connection),
                                    ActivityContactProfile.coordinatorLayout);

                        }
                    }
                });

                // After toString this is never null; an empty collection gives "[]", which becomes
                // "" and takes the empty branch.
                if (serviceList != null) {
                    if (serviceList.length() <= 0) {
                        services.setText("");
                    } else {
                        services.setText(serviceList);
                    }
                }
                if (categoryList != null) {
                    if (categoryList.length() <= 0) {
                        categories.setText("");
                    } else {
                        categories.setText(categoryList);
                    }

                }

                if (yourText != null) {
                    if (yourText.length() <= 0) {
                        description.setText("");
                    } else {
                        description.setText(yourText);
                    }
                }

                // length counts the characters now shown in the TextView; for example, 120
                // characters hides "more", while 150 or more leaves it as the layout set it.
                // INVISIBLE keeps its space in the layout.
                if (description != null) {
                    int count = description.length();
                    if (count < 150) {
                        more.setVisibility(View.INVISIBLE);
                    }
                }


                if (address != null) {
                    if (address.length() <= 0) {
                        addressTv.setText("");
                    } else {
                        addressTv.setText(((ActivityContactProfile) getActivity()).address);
                    }
                }

                if (date != null) {
                    if (date.length() <= 0) {
                        dateTv.setText("");
                    } else {
                        dateTv.setText(((ActivityContactProfile) getActivity()).registrationDate);
                    }
                }

                // The transfer row starts visible, so anyone who is not a contact keeps it; only a
                // contact with no email has it hidden below.
                money_transfer_layout.setVisibility(View.VISIBLE);
                btn_transfer_first_line.setVisibility(View.VISIBLE);

                // Email, work phone and mobile are filled only for contacts; for others these
                // views keep their layout text.
                if (((ActivityContactProfile) getActivity()).isContact) {
                    // A null email throws here, and the catch skips the business and website
                    // fields too.
                    if (((ActivityContactProfile) getActivity()).email.length() <= 0) {
                        public_key.setText("");
                        money_transfer_layout.setVisibility(View.GONE);
                        btn_transfer_first_line.setVisibility(View.GONE);
                    } else {
                        btn_transfer_first_line.setVisibility(View.VISIBLE);
                        money_transfer_layout.setVisibility(View.VISIBLE);
                        public_key.setText(((ActivityContactProfile) getActivity()).email);
                    }

                    if (phoneNumber != null) {
                        if (phoneNumber.length() <= 0) {
                            workPhone.setText("");
                        } else {
                            workPhone.setText(phoneNumber);
                        }
                    }
                    if (mobileNumber != null) {
                        if (mobileNumber.length() <= 0) {
                            mobile.setText("");
                        } else {
                            mobile.setText(mobileNumber);
                        }
                    }
                }

                // Business and website are filled for every profile; a null value throws and
                // leaves the later fields unset.
                if (((ActivityContactProfile) getActivity()).business.length() <= 0) {
                    business.setText("");
                } else {
                    business.setText(((ActivityContactProfile) getActivity()).business);
                }

                if (((ActivityContactProfile) getActivity()).website.length() <= 0) {
                    website.setText("");
                } else {
                    website.setText(((ActivityContactProfile) getActivity()).website);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    /**
     * The Remove action sits on the neutral button and Cancel on the positive button. Cancel's
     * empty handler relies on AlertDialog dismissing itself when a button is clicked.
     */
    private  void removeContact(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Contacts");
        alertDialog.setMessage("Remove from your network?");
        alertDialog.setNeutralButton(R.string.remove,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The URL template gets the user id, the profile's supplier id and "0" for the
                // add/remove placeholder; all parameters travel in the URL.
                new PerformRemoveAllTask().execute(Connections.CONTACTS_ADD_REMOVE_URL
                        .replace("%CID%", AppUtility.userid)
                        .replace("%SID%", ((ActivityContactProfile)getActivity()).supplierId)
                        .replace("%ADDREMOVE%", "0"));
            }
        });
        alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialog.show();
    }
    /**
     * One request object per task; an AsyncTask instance runs only once, so each removal builds a
     * new task.
     */
    private class PerformRemoveAllTask extends AsyncTask<String, Void, String> {
        WebRequestHeaderOK webRequest = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(getActivity());
            // The wait dialog is shown before the request starts and stays up until onPostExecute
            // cancels it.
            AppUtility.showAlertDialog(pDialog,getActivity(),"Please wait...","");

        }

        @Override
        protected String doInBackground(String... arg0) {
            String apiResponse = webRequest.makeWebServiceCall(arg0[0], WebRequest.POST);

            return apiResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The status is read from a static field set by the request. The timeout check runs
            // only when the status is neither 200 nor 400. On success the dialog is cancelled
            // before goBack.
            if (WebRequestHeaderOK.HttpStatusCode == 200) {
                // A 200 with an empty body is treated as a failed removal and the user stays on
                // the profile.
                if (result != null && !result.equals("")) {

                    AppUtility.cancelAlertDialog(pDialog);
                    goBack();

                } else {
                    ActivityContactProfile.appUtility.showAlertSnackBar(getActivity(), "No Record Found", ActivityContactProfile.coordinatorLayout);
                    AppUtility.cancelAlertDialog(pDialog);

                }
            } else if (WebRequestHeaderOK.HttpStatusCode == 400) {
                try {
                    // A 400 body is expected to be JSON whose "statusString" is shown to the user;
                    // a body that does not parse gives the generic retry message.
                    JSONObject jsonObject = new JSONObject(result);

                    ActivityContactProfile.appUtility.showAlertSnackBar(getActivity(), jsonObject.getString("statusString"), ActivityContactProfile.coordinatorLayout);
                    AppUtility.cancelAlertDialog(pDialog);
                } catch (JSONException e) {
                    ActivityContactProfile.appUtility.showInfoSnackBar(getActivity(),"Please try again.",ActivityContactProfile.coordinatorLayout);
                    e.printStackTrace();
                    AppUtility.cancelAlertDialog(pDialog);
                }
            }else if("Timed out".equals(result)){
                ActivityContactProfile.appUtility.showAlertSnackBar(getActivity(),"Server response timed out",ActivityContactProfile.coordinatorLayout);
                AppUtility.cancelAlertDialog(pDialog);
            }else {
                // Any other status and body, including a null body, gets the generic retry
                // message.
                ActivityContactProfile.appUtility.showInfoSnackBar(getActivity(),"Please try again.",ActivityContactProfile.coordinatorLayout);
                AppUtility.cancelAlertDialog(pDialog);
            }

        }
    }

    private void goBack(){
        // When the flag is true, a back press returns to the previous screen. Otherwise the drawer
        // activity is started with CLEAR_TASK and NEW_TASK, so it becomes the only activity in a
        // new task. keyRemovedOnContact is set before that start so the new activity can read it,
        // and finish closes this profile.
        if(AppUtility.canGoBackAfterRemove){
            ((ActivityContactProfile)getActivity()).onBackPressed();
        }else {
            Intent loginIntent = new Intent(getActivity(), MainActivityDrawer.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppUtility.keyRemovedOnContact = true;
            startActivity(loginIntent);
            getActivity().finish();
        }
    }

    }
