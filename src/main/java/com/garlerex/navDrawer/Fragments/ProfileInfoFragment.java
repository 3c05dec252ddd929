/*
 * Fills a profile screen from static fields on LogedinUserProfile and AppUtility when the view is
 * created, and wires six rows to open other screens. Each row's click handler first checks the
 * network through LogedinUserProfile.conn, then either starts an activity or shows a no-connection
 * snackbar. The location and services rows go through helper methods that set static AppUtility
 * flags and pack intent extras before starting their activity. Two views are published through
 * static fields and released in onDestroyView. All setup after the view lookups runs in one try
 * block, so an exception skips the remaining steps, but the inflated view is still returned.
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

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityAccountStatement;
import com.garlerex.navDrawer.Activities.ActivityTransferCredit;
import com.garlerex.navDrawer.Activities.ActivityUpdateLocation;
import com.garlerex.navDrawer.Activities.ActivityUpdateUserInfo;
import com.garlerex.navDrawer.Activities.ActivityUpgradeCategories;
import com.garlerex.navDrawer.Activities.LogedinUserProfile;
import com.garlerex.navDrawer.Activities.NavChangePasswordActivity;

public class ProfileInfoFragment extends Fragment {

    /**
     * Views filled once in onCreateView from the profile's address and registration date.
     */
    TextView addresssTv,dateTv;
    /**
     * Clickable rows; local_layout and service_button_layout are made visible only for
     * professional profiles.
     */
    private RelativeLayout money_transfer_layout,account_statement_layout,layout_change_password,service_button_layout,general_layout,local_layout;
    View btn_transfer_fisrt_line;
    /**
     * Static so code outside this fragment can reach them; they point at the views of the most
     * recently created instance until its view is destroyed.
     */
    public static TextView more;
    public static ImageView imageNotifyAccount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        final View view=inflater.inflate(R.layout.profile_info_fragment, container, false);
        // Profile values are read once here, so later changes to the static fields show only when
        // the view is recreated.
        String description=LogedinUserProfile.description;
        String work_phone=LogedinUserProfile.workPhone;
        String moblie=LogedinUserProfile.moblie;
        addresssTv=(TextView) view.findViewById(R.id.addresss_tv_text);
        dateTv=(TextView) view.findViewById(R.id.join_date_text);
        TextView public_key=(TextView) view.findViewById(R.id.public_key_text);
        TextView website=(TextView) view.findViewById(R.id.website_text);
        TextView business=(TextView) view.findViewById(R.id.business_text);
        TextView  work_phone_tv=(TextView) view.findViewById(R.id.work_phone_text);
        TextView mobile=(TextView) view.findViewById(R.id.mobile_text);
        more=(TextView) view.findViewById(R.id.more);
        TextView  catagories_text=(TextView) view.findViewById(R.id.catagories_text);
        TextView  services_text=(TextView) view.findViewById(R.id.services_text);
        TextView  lorem_ipsum=(TextView) view.findViewById(R.id.lorem_ipsum);
        imageNotifyAccount=(ImageView)view.findViewById(R.id.imageViewNotifyAccount);
        String address= LogedinUserProfile.address;
        String joindate=LogedinUserProfile.registrationDate;
        general_layout=(RelativeLayout) view.findViewById(R.id.general_layout);
        local_layout=(RelativeLayout) view.findViewById(R.id.local_layout);
        money_transfer_layout=(RelativeLayout) view.findViewById(R.id.money_transfer_layout);
        btn_transfer_fisrt_line=view.findViewById(R.id.btn_transfer_fisrt_line);
        service_button_layout=(RelativeLayout) view.findViewById(R.id.service_button_layout);
        account_statement_layout=(RelativeLayout) view.findViewById(R.id.account_statement_layout);
        layout_change_password=(RelativeLayout) view.findViewById(R.id.layout_change_password);


        // One try covers visibility, listeners and text filling; an exception logs its trace and
        // leaves any later views unset or showing their layout defaults.
        try {
            // toString of the list with brackets removed, so [Plumbing, Painting] becomes
            // "Plumbing, Painting" and an empty list becomes "". A null list gives null, and that
            // text is left unset.
            String services =LogedinUserProfile.completeServices == null ? null : LogedinUserProfile.completeServices.toString().replace("[", "").replace("]","");
            String categories =LogedinUserProfile.completeCategories == null ? null : LogedinUserProfile.completeCategories.toString().replace("[", "").replace("]","");
            // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not it
            // shows.
            if(AppUtility.isNotifyAccountStatement){
                imageNotifyAccount.setVisibility(View.VISIBLE);
            }else{
                imageNotifyAccount.setVisibility(View.INVISIBLE);
            }
           // A substring test, so any value containing "true" counts; a null or other value leaves
           // both rows at their layout visibility.
           if(AppUtility.isProfissional != null && AppUtility.isProfissional.contains("true")){
               local_layout.setVisibility(View.VISIBLE);
               service_button_layout.setVisibility(View.VISIBLE);
           }


            //Go to profile settings page
            general_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row repeats this check so that no screen opens without a connection;
                    // the snackbar goes to the host activity's coordinator layout.
                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        confirm_profile_password_General();
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });
            //Go to location update page
            local_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        confirm_profile_password_Location();
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });

            //Go to services and categories page
            service_button_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        confirm_profile_password_Services();
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });


            //Go to account statement page
            account_statement_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        // Looks the icon up through this fragment's own view rather than the
                        // static field, so the right icon is hidden even if another instance has
                        // since replaced the static reference.
                        view.findViewById(R.id.imageViewNotifyAccount).setVisibility(View.INVISIBLE);
                        Intent i=new Intent(getActivity(),ActivityAccountStatement.class);
                        startActivity(i);
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });

            //Go to money and credit transfer page
            money_transfer_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        Intent i=new Intent(getActivity(),ActivityTransferCredit.class);
                        startActivity(i);
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });


            //Go to change password page
            layout_change_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (LogedinUserProfile.conn.haveNetworkConnection()) {
                        Intent i=new Intent(getActivity(), NavChangePasswordActivity.class);
                        startActivity(i);
                    } else {
                        LogedinUserProfile.appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), LogedinUserProfile.coordinatorLayout);

                    }
                }
            });


            // null leaves the view's layout text in place, while an empty string clears it; the
            // same pattern is used for categories, description, address and join date below.
            if(services!=null){
                if (services.length()<=0) {
                    services_text.setText("");
                } else {
                    services_text.setText(services);
                }

            }

            if(categories!=null){
                if (categories.length()<=0) {
                    catagories_text.setText("");
                } else {
                    catagories_text.setText(categories);
                }
            }

            // With a null description the lorem_ipsum view keeps its layout text, and the length
            // check below measures that text instead.
            if(description!=null){
                if (description.length()<=0) {
                    lorem_ipsum.setText("");
                } else {
                    lorem_ipsum.setText(description);
                }
            }

            // The "more" view is hidden when the description shown has fewer than 150 characters,
            // for example 149; at 150 or more it keeps its layout visibility.
            if(lorem_ipsum!=null){
                if (lorem_ipsum.length()<150 ) {
                    more.setVisibility(View.INVISIBLE);
                }
            }

            if(address!=null){
                if (address.length()<=0) {
                    addresssTv.setText("");
                } else {
                    // Reads the static field again; it gives the same value as the local address
                    // captured above.
                    addresssTv.setText(LogedinUserProfile.address);
                }
            }
            if(joindate!=null){

                if (joindate.length()<=0) {
                    dateTv.setText("");
                } else {
                    dateTv.setText(LogedinUserProfile.registrationDate);
                }

            }
            // A null value is shown as empty text. The email is shown in the public_key_text view.
            if (LogedinUserProfile.email == null || LogedinUserProfile.email.length()<=0)
            {
                public_key.setText("");
            }else{
                public_key.setText(LogedinUserProfile.email);
            }
            if (work_phone == null || work_phone.length()<=0)
            {
                work_phone_tv.setText("");
            }else{
                work_phone_tv.setText(work_phone);
            }
            if (moblie == null || moblie.length()<=0)
            {
                mobile.setText("");
            }else{
                mobile.setText(moblie);
            }
            if (LogedinUserProfile.business == null || LogedinUserProfile.business.length()<=0)
            {
                business.setText("");
            }else{
                business.setText(LogedinUserProfile.business);
            }
            if (LogedinUserProfile.website == null || LogedinUserProfile.website.length()<=0)
            {
                website.setText("");
            }else{
                website.setText(LogedinUserProfile.website);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getView();
        // Compared by identity, so a newer instance that has already replaced the static
        // references keeps its views.
        if (view != null && more == view.findViewById(R.id.more)) {
            more = null;
        }
        if (view != null && imageNotifyAccount == view.findViewById(R.id.imageViewNotifyAccount)) {
            imageNotifyAccount = null;
        }
    }

    //Function to open the profile settings page
    public void confirm_profile_password_General() {
        try {

            Intent mIntent = new Intent(getActivity(), ActivityUpdateUserInfo.class);
            // Tells ActivityUpdateUserInfo which screen launched it.
            mIntent.putExtra("className","ProfileActivityMain");
            startActivity(mIntent);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //Function to open the location update page
    public void confirm_profile_password_Location() {
        try{
        // The static flags are set before the intent is sent, so they already hold when
        // ActivityUpdateLocation starts.
        AppUtility.isFromRegistrationFirst=true;
            Intent loginIntent = new Intent(getActivity(), ActivityUpdateLocation.class);
            AppUtility.useeEditProfile=true;
            loginIntent.putExtra("lat", AppUtility.latitude);//lattitude the user.
            loginIntent.putExtra("long", AppUtility.longitude);//longitude of the user.
            // UserName and Email both carry AppUtility.emailET, while LastName and Phone are sent
            // empty.
            loginIntent.putExtra("UserName", AppUtility.emailET);
            loginIntent.putExtra("Email", AppUtility.emailET);
            loginIntent.putExtra("FirstName", AppUtility.first_name);
            loginIntent.putExtra("LastName","");
            loginIntent.putExtra("Phone","");
            loginIntent.putExtra("CommingFrom","edit");

            // Checked in order: "false" in isProfissional or "0" in the radio value gives "0" even
            // if the other holds "true" or "1"; if neither branch matches, no ProfessionalIdentity
            // extra is added. A null in either field throws here, the catch logs it and no
            // activity starts.
            if (AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0")) {
                loginIntent.putExtra("ProfessionalIdentity", "0");
            }else if(AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")){
                loginIntent.putExtra("ProfessionalIdentity", "1");
            }

            startActivity(loginIntent);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //Function to open the services and categories page
    public void confirm_profile_password_Services() {
        try{

            AppUtility.isGopro=true;
            AppUtility.isFromRegistrationFirst=true;
            Intent loginIntent = new Intent(getActivity(), ActivityUpgradeCategories.class);
            loginIntent.putExtra("Email", AppUtility.emailET);
            loginIntent.putExtra("FirstName", AppUtility.first_name);
            loginIntent.putExtra("lat", AppUtility.latitude);
            loginIntent.putExtra("Phone", AppUtility.phone_num);
            loginIntent.putExtra("long",AppUtility.longitude);
            loginIntent.putExtra("Address", AppUtility.address);
            AppUtility.useeEditProfile=true;
            // Same ProfessionalIdentity choice as in confirm_profile_password_Location, with the
            // same order and the same outcome when neither value matches.
            if (AppUtility.isProfissional.contains("false")||AppUtility.business_value_radiobutton.contains("0")) {
                loginIntent.putExtra("ProfessionalIdentity", "0");
            }else if(AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")){
                loginIntent.putExtra("ProfessionalIdentity", "1");

            }
            startActivity(loginIntent);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
