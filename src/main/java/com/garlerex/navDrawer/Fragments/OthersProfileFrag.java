/*
 * Fills a read-only profile screen from public fields of its host ActivityOthersProfile, which
 * must be the activity this fragment is attached to. onCreateView inflates the layout and copies
 * the host's description, address, registration date, services, categories, business and website
 * into text views. It then decides whether the public key, phone numbers and money-transfer row
 * are shown. They appear only when the host's orderStatus contains "Accepted" or its comingFrom is
 * "ViewTrustKeysActivity". The public static more view is set on each creation and reset in
 * onDestroyView when this view owned it.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityOthersProfile;
import com.garlerex.navDrawer.Activities.ActivityTransferCredit;

public class OthersProfileFrag extends Fragment {

    /**
     * Static, so each new view overwrites it and it points at the most recently created
     * fragment's view while that view exists.
     */
    public static TextView more;
    /**
     * Address and registration-date views, filled only when the host's matching string is
     * non-null.
     */
    TextView addresssTv, dateTv;
    /**
     * Row that opens the credit-transfer screen; its visibility is always set together with
     * btn_transfer_fisrt_line.
     */
    private RelativeLayout money_transfer_layout;

    /**
     * Separator view kept in step with money_transfer_layout's visibility.
     */
    View btn_transfer_fisrt_line;

    ImageView imageNotifyAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.others_profile_frag, container, false);

        // These reads from the host run before the try block, so a host that is not
        // ActivityOthersProfile throws out of onCreateView instead of being logged.
        final String yourText = ((ActivityOthersProfile) getActivity()).description;
        String phoneNumber = ((ActivityOthersProfile) getActivity()).workPhone;
        String mobileNumber = ((ActivityOthersProfile) getActivity()).moblie;

        addresssTv = (TextView) view.findViewById(R.id.addresss_tv_text);
        dateTv = (TextView) view.findViewById(R.id.join_date_text);
        final TextView public_key = (TextView) view.findViewById(R.id.public_key_text);
        TextView website = (TextView) view.findViewById(R.id.website_text);
        TextView business = (TextView) view.findViewById(R.id.business_text);
        TextView workPhone = (TextView) view.findViewById(R.id.work_phone_text);
        TextView mobile = (TextView) view.findViewById(R.id.mobile_text);
        more = (TextView) view.findViewById(R.id.more);
        TextView categories = (TextView) view.findViewById(R.id.catagories_text);
        TextView services = (TextView) view.findViewById(R.id.services_text);
        final TextView description = (TextView) view.findViewById(R.id.lorem_ipsum);
        imageNotifyAccount = (ImageView) view.findViewById(R.id.imageViewNotifyAccount);

        String address = ((ActivityOthersProfile) getActivity()).address;
        String date = ((ActivityOthersProfile) getActivity()).registrationDate;

        money_transfer_layout = (RelativeLayout) view.findViewById(R.id.money_transfer_layout);

        btn_transfer_fisrt_line = view.findViewById(R.id.btn_transfer_fisrt_line);

        try
        {
            // The host's value is turned to text and every square bracket is removed, so a
            // collection printing as [Plumbing, Painting] becomes "Plumbing, Painting". A null
            // value throws here, and the catch then skips every later step, leaving layout
            // defaults and no click listener.
            final String services_text = ((ActivityOthersProfile) getActivity()).completeServices.toString().replace("[", "").replace("]", "");
            String categoryText = ((ActivityOthersProfile) getActivity()).completeCategories.toString().replace("[", "").replace("]", "");

            // Connectivity is checked at click time, not when the view is built. The transfer
            // screen receives the profile's email as transferEmail and "MessageList" as
            // comingFrom.
            money_transfer_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ActivityOthersProfile) getActivity()).conn.haveNetworkConnection()) {
                        Intent i = new Intent(getActivity(), ActivityTransferCredit.class);
                        i.putExtra("comingFrom", "MessageList");
                        i.putExtra("transferEmail", ((ActivityOthersProfile) getActivity()).email);
                        startActivity(i);
                    } else {
                        ActivityOthersProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), ActivityOthersProfile.coordinatorLayout);
                    }
                }
            });

            if (services_text != null) {
                if (services_text.length() > 0) {
                    services.setText(services_text);
                } else {
                    services.setText("");
                }
            }

            if (categoryText != null) {
                if (categoryText.length() > 0) {
                    categories.setText(categoryText);
                } else {
                    categories.setText("");
                }
            }

            // A null description leaves the layout's own text in place, and that text is what the
            // length test below measures.
            if (yourText != null) {

                if (yourText.length() > 0) {
                    description.setText(yourText);

                } else {
                    description.setText("");
                }
            }
            // The more link stays visible only for descriptions of 150 characters or more: 149
            // hides it, 150 keeps it. INVISIBLE still reserves its space in the layout.
            if (description != null && description.getText().length() < 150) {
                more.setVisibility(View.INVISIBLE);
            }

            if (address != null) {
                if (address.length() > 0)
                    addresssTv.setText(((ActivityOthersProfile) getActivity()).address);
                else
                    addresssTv.setText("");
            }

            if (date != null) {
                if (date.length() > 0)
                    dateTv.setText(((ActivityOthersProfile) getActivity()).registrationDate);
                else
                    dateTv.setText("");
            }

            // Transfer row and separator start visible; the branches below hide them where contact
            // details are withheld.
            money_transfer_layout.setVisibility(View.VISIBLE);
            btn_transfer_fisrt_line.setVisibility(View.VISIBLE);

            // contains is a substring test, so any status text holding "Accepted" takes the else
            // branch that exposes contact details. A null orderStatus throws and is caught below.
            if (!((ActivityOthersProfile) getActivity()).orderStatus.contains("Accepted"))
            {
                if (((ActivityOthersProfile) getActivity()).comingFrom != null) {
                    // Without acceptance, only arrival from ViewTrustKeysActivity reveals the
                    // email, phones and transfer row. Any other or missing comingFrom clears them
                    // and removes the row with GONE.
                    if (((ActivityOthersProfile) getActivity()).comingFrom.equals("ViewTrustKeysActivity")) {
                        btn_transfer_fisrt_line.setVisibility(View.VISIBLE);
                        money_transfer_layout.setVisibility(View.VISIBLE);
                        public_key.setText(((ActivityOthersProfile) getActivity()).email);
                        workPhone.setText(phoneNumber);
                        mobile.setText(mobileNumber);
                    } else {
                        workPhone.setText("");
                        mobile.setText("");
                        public_key.setText("");
                        money_transfer_layout.setVisibility(View.GONE);
                        btn_transfer_fisrt_line.setVisibility(View.GONE);
                    }
                } else {
                    workPhone.setText("");
                    mobile.setText("");
                    public_key.setText("");
                    money_transfer_layout.setVisibility(View.GONE);
                    btn_transfer_fisrt_line.setVisibility(View.GONE);
                }
            } else {
                // With acceptance, the transfer row depends only on a non-empty email; the phone
                // numbers are handled separately below.
                if (((ActivityOthersProfile) getActivity()).email.length() > 0) {
                    btn_transfer_fisrt_line.setVisibility(View.VISIBLE);
                    money_transfer_layout.setVisibility(View.VISIBLE);
                    public_key.setText(((ActivityOthersProfile) getActivity()).email);
                } else {
                    public_key.setText("");
                    money_transfer_layout.setVisibility(View.GONE);
                    btn_transfer_fisrt_line.setVisibility(View.GONE);
                }
                if (phoneNumber != null) {
                    if (phoneNumber.length() > 0)
                        workPhone.setText(phoneNumber);
                    else
                        workPhone.setText("");
                }
                if (mobileNumber != null) {
                    if (mobileNumber.length() > 0)
                        mobile.setText(mobileNumber);
                    else
                        mobile.setText("");
                }
            }
            // Business and website are shown whatever the order status; a null business throws and
            // is caught, leaving website unfilled.
            if (((ActivityOthersProfile) getActivity()).business.length() > 0)
                business.setText(((ActivityOthersProfile) getActivity()).business);
            else
                business.setText("");
            if (((ActivityOthersProfile) getActivity()).website.length() > 0)
                website.setText(((ActivityOthersProfile) getActivity()).website);
            else
                website.setText("");
        }
        catch (Exception ex){
            // Failures are only logged; views after the failing step keep their layout defaults
            // and the view is still returned.
            ex.printStackTrace();
        }
            return view;
    }

    @Override
    public void onDestroyView() {
        // The static field is cleared only while it still points at this view's TextView, so a
        // view created later keeps its reference. This runs before the super call.
        if (getView() != null && more == getView().findViewById(R.id.more)) {
            more = null;
        }
        super.onDestroyView();
    }
}
