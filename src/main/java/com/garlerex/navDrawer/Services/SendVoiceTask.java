/*
 * Uploads a recorded voice file with its service, location and duration fields as a multipart
 * POST, then routes the user based on the outcome. All shared state is static: the context, the
 * connection checker, the last upload status and the last exception message.
 * SendVoiceTask(Context) must be called before HttpAsyncTask runs, since onPreExecute and postFile
 * use mContext and conn. HttpAsyncTask shows a dialog, reloads the saved recording data, calls
 * postFile and then navigates to the order landing screen on 200 or back to the main drawer
 * otherwise.
 */
package com.garlerex.navDrawer.Services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityOrderLanding;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SendVoiceTask {



    public static InternetConnection conn;
    public static Context mContext ;
    /**
     * Reset only by SendVoiceTask(Context), not by postFile, so it holds the last status received
     * since that call.
     */
    public static int fileUploadStatusCode;
    /**
     * Holds the localized message of the last exception from postFile, or "" after a run with no
     * exception.
     */
    public static String timeoutString;

    /**
     * Resets the shared status fields and stores the context and a connection checker built from
     * its application context.
     */
    public void SendVoiceTask(Context con)
    {

        fileUploadStatusCode = 0;
        timeoutString = "";
        mContext = con;


        conn = new InternetConnection(mContext.getApplicationContext());

    }


    /**
     * Returns the response status line as text, for example "HTTP/1.1 200 OK", or "" when nothing
     * was sent or the request failed.
     */
    public static String postFile(String url) {

        String result = "";
        timeoutString = "";
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        try {


            // With no recorded file path the user gets a toast, is sent to the main drawer and the
            // current context is finished as an Activity, so mContext must be an Activity here.
            if(AppUtility.outputFile.equals(""))
            {

                Toast.makeText(mContext,"Voice file not found", Toast.LENGTH_SHORT).show();

                Intent mIntent = new Intent(mContext, MainActivityDrawer.class);

                mContext.startActivity(mIntent);

                AppUtility.callOnCameraChange = true;

                ((Activity) mContext).finish();

            }else
            {

                // The upload is sent only when a country code is present; otherwise the method
                // returns "" and leaves the status fields unchanged.
                if(!AppUtility.recordCountryISO.equals("")) {
                            File file = new File(AppUtility.outputFile);
                            FileBody bin = new FileBody(file);
                            reqEntity.addPart("pFile", bin);
                            reqEntity.addPart("pUserId", new StringBody(AppUtility.userid));
                            reqEntity.addPart("ServiceId", new StringBody(AppUtility.recordServiceUserID));
                            reqEntity.addPart("Latitude", new StringBody(AppUtility.recordLatitude));
                            reqEntity.addPart("Longitude", new StringBody(AppUtility.recordLongitude));
                            reqEntity.addPart("pVoiceDuration", new StringBody(AppUtility.recordFileTime));

                            reqEntity.addPart("Country", new StringBody(AppUtility.recordCountryISO));
                            reqEntity.addPart("City", new StringBody(AppUtility.recordUserCity));
                            reqEntity.addPart("State", new StringBody(AppUtility.recordUserState));
                            reqEntity.addPart("Address", new StringBody(AppUtility.recordUserAddress));


                            HttpPost post = new HttpPost(url);

                            HttpParams httpParameters = new BasicHttpParams();

                            HttpConnectionParams.setConnectionTimeout(httpParameters,
                                    AppUtility.socketTimeout);
                            HttpConnectionParams.setSoTimeout(httpParameters,
                                    AppUtility.socketTimeout);

                            // Both the connect and read timeouts use AppUtility.socketTimeout, and
                            // a timeout surfaces as an exception caught below.
                            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                            post.setEntity(reqEntity);
                            post.setHeader("Auth-Token", AppUtility.token_cell);

                            HttpResponse response = httpClient.execute(post);

                            response.getEntity();

                            // onPostExecute reads this value to decide where to send the user.
                            fileUploadStatusCode = response.getStatusLine().getStatusCode();

                            result = response.getStatusLine() + "";
                        }
                    }

                }


        catch(Exception e)
        {
            // String.valueOf turns a null message into the text "null", so the later contains
            // check never throws.
            timeoutString = String.valueOf(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }



    public static class HttpAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only when online; otherwise progress stays null, which
            // onPostExecute checks before dismissing.
            if(conn.haveNetworkConnection())
            {
                progress = ProgressDialog.show(mContext, mContext.getString(R.string.please_wait),
                        mContext.getString(R.string.saving_data), true);
            }

        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // A failure while reloading the saved recording data is only logged, and the
                // upload is attempted anyway.
                MyApplication app = (MyApplication) mContext.getApplicationContext();
                app.readVoiceRecordSharedPreference();

            } catch (Exception e) {

                e.printStackTrace();
            }
            return postFile(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {


            // Cleared first so it is reset whatever the upload outcome.
            AppUtility.fromRecorActivity = false;

            try
            {


                if(progress != null && progress.isShowing())
                {
                    progress.dismiss();
                }



                // On 200 the local file is deleted, the order landing screen opens with the
                // service name, and the saved recording data is cleared.
                if (fileUploadStatusCode == 200) {

                    try
                    {
                        File file = new File(AppUtility.outputFile);
                        file.delete();

                    }catch(Exception e)
                    {
                        e.printStackTrace();

                    }

                    Intent intent = new Intent(mContext,
                            ActivityOrderLanding.class);

                    intent.putExtra("serviceName", AppUtility.recordstrServiceName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);

                    MyApplication app = (MyApplication)mContext.getApplicationContext();
                    app.clearVoiceRecordSharedPreference();

                }else if(fileUploadStatusCode == 400)
                {
                    AppUtility.isErrorInRecord = true;
                    Intent loginIntent = new Intent(mContext,
                            MainActivityDrawer.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("UserID", AppUtility.userid);
                    loginIntent.putExtra("User_Name", AppUtility.User_Name);
                    mContext.startActivity(loginIntent);

                    AppUtility.callOnCameraChange = true;



                }else if( timeoutString.contains("timed out"))
                {
                    AppUtility.isErrorInRecord = true;
                    Intent loginIntent = new Intent(mContext,
                            MainActivityDrawer.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("UserID", AppUtility.userid);
                    loginIntent.putExtra("User_Name", AppUtility.User_Name);
                    mContext.startActivity(loginIntent);

                    AppUtility.callOnCameraChange = true;


                }else {

                    AppUtility.isErrorInRecord = true;
                    Intent loginIntent = new Intent(mContext,
                            MainActivityDrawer.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("UserID", AppUtility.userid);
                    loginIntent.putExtra("User_Name", AppUtility.User_Name);
                    mContext.startActivity(loginIntent);

                    AppUtility.callOnCameraChange = true;

                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
