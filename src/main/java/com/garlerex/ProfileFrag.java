/*
 * Fills a profile detail screen inside a ProfileActivityMain host and turns its rows into
 * shortcuts to other activities. Profile text comes from fields on the host activity, and
 * visibility comes from static AppUtility flags. When another business or customer profile is
 * being viewed, every own-account row is hidden except money transfer, and the order status
 * decides which contact details appear. Each row's click handler asks the host's conn for
 * connectivity and, if there is none, shows a snackbar through ProfileActivityMain's static
 * appUtility and coordinatorLayout. The static more view is set on every view creation and cleared
 * in onDestroyView only while it still belongs to this fragment's view.
 */
package com.garlerex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlerex.profile.AddPromoCodeActivity;
import com.garlerex.profile.EditGeneralInfoActivity;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.profile.SendInviteActivity;
import com.garlerex.profile.TopupActivity;
import com.garlerex.profile.TransferCreditActivity;

public class ProfileFrag extends Fragment {

    /**
     * Clickable rows of the profile screen; their visibility is set in onCreateView from the
     * professional flag and the visiting flags, and each gets its own click handler there.
     */
    private RelativeLayout general_layout,local_layout,service_button_layout,account_statement_layout,buy_credit_layout
            ,share_layout,money_addpromo_layout,money_transfer_layout;
    View btn_transfer_fisrt_line;
    TextView  dateTv,addresssTv;
    /**
     * Static, so it holds the more view from the most recently created profile view and can be
     * reached without an instance; onDestroyView clears it only when it still points into this
     * fragment's view.
     */
    public static TextView more;
    private ScrollView profileScrollView;
    /**
     * Shown on the user's own profile when AppUtility.isNotifyAccountStatement is set, and hidden
     * again locally when the account statement row is tapped.
     */
    ImageView imageNotifyAccount;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.profile_detial,container, false);

        // These casts run before the try block, so a host that is not ProfileActivityMain throws
        // out of onCreateView instead of being caught below.
        String description = ((ProfileActivityMain) getActivity()).description;
        String workPhone   = ((ProfileActivityMain)getActivity()).workPhone;
        String moblie   = ((ProfileActivityMain)getActivity()).moblie;

        addresssTv         = (TextView) view.findViewById(R.id.addresss_tv_text);
        dateTv             = (TextView) view.findViewById(R.id.join_date_text);
        TextView public_key = (TextView) view.findViewById(R.id.public_key_text); // this is email
        TextView website    = (TextView) view.findViewById(R.id.website_text);
        TextView business   = (TextView) view.findViewById(R.id.business_text);
        TextView work_phone = (TextView) view.findViewById(R.id.work_phone_text); // work phone number
        TextView mobile     = (TextView) view.findViewById(R.id.mobile_text);
        more                = (TextView) view.findViewById(R.id.more);
        TextView catagories = (TextView) view.findViewById(R.id.catagories_text);
        TextView services   = (TextView) view.findViewById(R.id.services_text);
        TextView lorem_ipsum   = (TextView) view.findViewById(R.id.lorem_ipsum);
        profileScrollView = (ScrollView)view.findViewById(R.id.profileScrollView);
        imageNotifyAccount  = (ImageView)view.findViewById(R.id.imageViewNotifyAccount);

        // address and registrationDate are read here for the null and length checks, but the text
        // set further down reads the host fields again.
        String address         = ((ProfileActivityMain) getActivity()).address;
        String registrationDate   = ((ProfileActivityMain)getActivity()).registrationDate;

        general_layout         = (RelativeLayout) view.findViewById(R.id.general_layout);
        local_layout           = (RelativeLayout) view.findViewById(R.id.local_layout);
        share_layout           = (RelativeLayout) view.findViewById(R.id.share_layout);
        money_addpromo_layout  = (RelativeLayout) view.findViewById(R.id.money_addpromo_layout);
        money_transfer_layout  = (RelativeLayout) view.findViewById(R.id.money_transfer_layout);
        btn_transfer_fisrt_line = view.findViewById(R.id.btn_transfer_fisrt_line);
        service_button_layout  = (RelativeLayout) view.findViewById(R.id.service_button_layout);
        account_statement_layout = (RelativeLayout) view.findViewById(R.id.account_statement_layout);
        buy_credit_layout      = (RelativeLayout) view.findViewById(R.id.buy_credit_layout);

        // Everything from here on is in one try. Any exception, such as a null field on the host,
        // prints a stack trace and returns the view with only the steps that ran before it filled
        // in.
        try {
            // For a value whose toString reads "[Plumbing, Painting]", the replace calls below
            // leave "Plumbing, Painting", and "[]" becomes an empty string. Every bracket is
            // removed, including any inside an item.
            String services_string = ((ProfileActivityMain) getActivity()).completeServices.toString();
            String catagories_string = ((ProfileActivityMain) getActivity()).completeCategories.toString();

            if(services_string != null)
                services_string = services_string.replace("[", "").replace("]", "");
            if(catagories_string != null)
                catagories_string = catagories_string.replace("[", "").replace("]", "");


            // The notification icon is set only on the user's own profile; when visiting, it keeps
            // whatever visibility the layout gives it.
            if(!(AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile)){

                if (AppUtility.isNotifyAccountStatement)
                    imageNotifyAccount.setVisibility(View.VISIBLE);
                else
                    imageNotifyAccount.setVisibility(View.INVISIBLE);
            }

            // check user is profissional or not
            if(AppUtility.isProfissional.contains("true")){
                // user service profile
                local_layout.setVisibility(View.VISIBLE);service_button_layout.setVisibility(View.VISIBLE);
            }
            // Every row handler follows the same pattern: getActivity() is cast at click time, the
            // connection is checked, and if it is down the toast_no_internet_connection string is
            // shown as a snackbar instead of navigating.
            general_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        confirm_profile_password_General();
                    }else{

                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            local_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        confirm_profile_password_Location();
                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            service_button_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        confirm_profile_password_Services();
                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            account_statement_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        // Only the icon view is hidden; AppUtility.isNotifyAccountStatement is not
                        // changed here, so a recreated view shows the icon again while that flag
                        // stays true.
                        imageNotifyAccount.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(getActivity(), Ledger.class);
                        startActivity(intent);

                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            buy_credit_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        Intent intent = new Intent(getActivity(), TopupActivity.class);
                        // The same className value, "ProfileActivityMain", is also sent to
                        // EditGeneralInfoActivity by confirm_profile_password_General.
                        intent.putExtra("className","ProfileActivityMain");
                        startActivity(intent);
                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            share_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        Intent intent = new Intent(getActivity(), SendInviteActivity.class);
                        startActivity(intent);
                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            money_addpromo_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        Intent intent = new Intent(getActivity(), AddPromoCodeActivity.class);
                        startActivity(intent);
                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });

            money_transfer_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((ProfileActivityMain) getActivity()).conn.haveNetworkConnection() == true){
                        // When visiting, the viewed profile's email is passed as transferEmail
                        // with comingFrom set to "MessageList"; on the user's own profile the
                        // transfer screen is started with no extras.
                        if(AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile){

                            Intent intent = new Intent(getActivity(), TransferCreditActivity.class);
                            intent.putExtra("comingFrom", "MessageList");
                            intent.putExtra("transferEmail",((ProfileActivityMain) getActivity()).email);
                            startActivity(intent);

                        }else{

                            Intent intent = new Intent(getActivity(), TransferCreditActivity.class);
                            startActivity(intent);

                        }

                    }else{
                        String toastMSG = getResources().getString(R.string.toast_no_internet_connection);
                        ProfileActivityMain.appUtility.showAlertSnackBar(getActivity(),toastMSG,ProfileActivityMain.coordinatorLayout);
                    }
                }
            });
            //Cheking the services Length
            if(services_string != null) {
                // An empty string and a non-empty one both end up shown as is. When the value is
                // null, setText is never called, so the layout's text stays.
                if (services_string.length() <= 0) {
                    services.setText("");
                } else {
                    services.setText(services_string);
                }
            }

            if(catagories_string != null) {
                if (catagories_string.length() <= 0) {
                    catagories.setText("");
                } else {
                    catagories.setText(catagories_string);
                }
            }

            if(description != null) {
                if (description.length() <= 0) {
                    lorem_ipsum.setText("");
                } else {
                    lorem_ipsum.setText(description);
                }
            }



            // This measures the text actually displayed, so when description was null the layout's
            // own text is measured. Text of 149 characters hides more; text of 150 characters
            // leaves it as the layout set it.
            if(lorem_ipsum != null&&lorem_ipsum.getText().length()<150){
                more.setVisibility(View.INVISIBLE);
            }


            if(address != null){
                if(address.length() <= 0 ){
                    addresssTv.setText("");
                }else{
                    // This reads the host field again rather than the local copy, so both must
                    // refer to the same value for the length check above to match what is shown.
                    addresssTv.setText(((ProfileActivityMain) getActivity()).address);
                }
            }

            //Cheking the Date Length
            if(registrationDate != null) {
                if (registrationDate.length() <= 0) {
                    dateTv.setText("");
                } else {
                    dateTv.setText(((ProfileActivityMain) getActivity()).registrationDate);
                }
            }

            // Visiting someone else's profile: all own-account rows go, and the transfer row and
            // its divider are shown by default before the order status below may hide them again.
            if(AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile){

                general_layout.setVisibility(View.GONE);
                local_layout.setVisibility(View.GONE);
                service_button_layout.setVisibility(View.GONE);
                account_statement_layout.setVisibility(View.GONE);
                buy_credit_layout.setVisibility(View.GONE);
                share_layout.setVisibility(View.GONE);
                money_addpromo_layout.setVisibility(View.GONE);
                money_transfer_layout.setVisibility(View.VISIBLE);
                btn_transfer_fisrt_line.setVisibility(View.VISIBLE);

                //Cheking the business email Address Length

                if(!(((ProfileActivityMain)getActivity()).orderStatus.contains("Accepted"))){

                    if(((ProfileActivityMain) getActivity()).comingFrom != null){

                        if(((ProfileActivityMain) getActivity()).comingFrom.equals("ViewTrustKeysActivity")){
                            btn_transfer_fisrt_line.setVisibility(View.VISIBLE);
                            money_transfer_layout.setVisibility(View.VISIBLE);
                            public_key.setText(((ProfileActivityMain) getActivity()).email);
                            work_phone.setText(workPhone);
                            mobile.setText(moblie);
                        }else {
                            work_phone.setText("");
                            mobile.setText("");
                            public_key.setText("");
                            money_transfer_layout.setVisibility(View.GONE);
                            btn_transfer_fisrt_line.setVisibility(View.GONE);
                        }
                    }else{
                        work_phone.setText("");
                        mobile.setText("");
                        public_key.setText("");
                        money_transfer_layout.setVisibility(View.GONE);
                        btn_transfer_fisrt_line.setVisibility(View.GONE);
                    }
                }else{
                    // With an accepted order, an empty email hides the transfer row. A null email
                    // would throw here, and the outer catch would then skip the phones, business
                    // and website.
                    if(((ProfileActivityMain) getActivity()).email.length()<=0 ){
                        public_key.setText("");
                        money_transfer_layout.setVisibility(View.GONE);
                        btn_transfer_fisrt_line.setVisibility(View.GONE);

                    }else{
                        btn_transfer_fisrt_line.setVisibility(View.VISIBLE);
                        money_transfer_layout.setVisibility(View.VISIBLE);
                        public_key.setText(((ProfileActivityMain) getActivity()).email);
                    }


                    //Cheking the cellphone Length

                    if(workPhone != null){
                        if (workPhone.length() <= 0) {
                            work_phone.setText("");
                        } else {
                            work_phone.setText(workPhone);
                        }
                    }
                    if(moblie != null){
                        if (moblie.length() <= 0) {
                            mobile.setText("");
                        } else {
                            mobile.setText(moblie);
                        }
                    }
                }

            }else{
                //Cheking the business email Address Length

                if(((ProfileActivityMain) getActivity()).email.length()<=0 ){
                    public_key.setText("");
                }else{
                    public_key.setText(((ProfileActivityMain) getActivity()).email);
                }


                //Cheking the cellphone Length

                if (workPhone.length() <= 0) {
                    work_phone.setText("");
                } else {
                    work_phone.setText(workPhone);
                }

                if (moblie.length() <= 0) {
                    mobile.setText("");
                } else {
                    mobile.setText(moblie);
                }

            }



            //Cheking the business Length
            if(((ProfileActivityMain) getActivity()).business.length()<=0 ){
                business.setText("");
            } else{
                business.setText(((ProfileActivityMain) getActivity()).business);
            }

            //Cheking the website Length
            if(((ProfileActivityMain) getActivity()).website.length()<=0 ){
                website.setText("");
            }else{
                website.setText(((ProfileActivityMain) getActivity()).website);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Despite the name, no password step happens here: EditGeneralInfoActivity is started
     * directly. Any exception from building or starting the intent is printed and swallowed.
     */
    public void confirm_profile_password_General() {
        try {
            Intent mIntent = new Intent(getActivity(), EditGeneralInfoActivity.class);
            mIntent.putExtra("className", "ProfileActivityMain");
            startActivity(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void confirm_profile_password_Location() {
        try {
            // These static flags are set before the launch and stay set after this method returns;
            // nothing in this file resets them.
            AppUtility.isFromRegistrationFirst = true;
            Intent loginIntent = new Intent(getActivity(), AccountLocationMap.class);
            AppUtility.useeEditProfile = true;
            // All values come from AppUtility statics. UserName and Email both carry emailET,
            // while LastName and Phone are sent empty.
            loginIntent.putExtra("lat", AppUtility.latitude);
            loginIntent.putExtra("long", AppUtility.longitude);
            loginIntent.putExtra("UserName",AppUtility.emailET);
            loginIntent.putExtra("Email",AppUtility.emailET);
            loginIntent.putExtra("FirstName",AppUtility.first_name );
            loginIntent.putExtra("LastName","");
            loginIntent.putExtra("Phone","" );

            loginIntent.putExtra("CommingFrom","edit");
            // The "0" test wins first. For example, isProfissional "true" with
            // business_value_radiobutton "0" sends "0". If neither the "0" nor the "1" conditions
            // match, the ProfessionalIdentity extra is left out.
            if (AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0")){
                loginIntent.putExtra("ProfessionalIdentity","0" );
            }else{
                if (AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")){
                    loginIntent.putExtra("ProfessionalIdentity","1");
                }
            }
            startActivity(loginIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void confirm_profile_password_Services() {
        try {
            // Both flags are set statically before the selection screen starts and are not reset
            // here.
            AppUtility.isGopro = true; AppUtility.isFromRegistrationFirst = true;
            // Unlike the location path, this intent also carries Phone and Address from AppUtility
            // and no UserName or LastName.
            Intent loginIntent = new Intent(getActivity(), BusinessRegistrationSelectionActivity.class);
            loginIntent.putExtra("Email",AppUtility.emailET);
            loginIntent.putExtra("FirstName",AppUtility.first_name );
            loginIntent.putExtra("lat", AppUtility.latitude);
            loginIntent.putExtra("Phone",AppUtility.phone_num );
            loginIntent.putExtra("long", AppUtility.longitude);
            loginIntent.putExtra("Address",AppUtility.address);

            AppUtility.useeEditProfile = true;
            // The same ProfessionalIdentity rule as the location path: "false" or "0" gives "0",
            // otherwise "true" or "1" gives "1", and otherwise no extra is sent.
            if (AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0")){
                loginIntent.putExtra("ProfessionalIdentity"    ,"0" );
            }else{
                if (AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")){
                    loginIntent.putExtra("ProfessionalIdentity","1");
                }
            }

            startActivity(loginIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // getView still returns this fragment's view here because super.onDestroyView has not run
        // yet.
        View view = getView();
        // The identity check means more is cleared only when it still points into this fragment's
        // view. If another profile view was created later and replaced more, that reference is
        // left untouched.
        if (more != null && view != null && more == view.findViewById(R.id.more)) {
            more = null;
        }
        super.onDestroyView();
    }


}
