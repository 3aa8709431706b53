/*
 * Bridges a web page to the native app through methods JavaScript can call. receivedUserData
 * stores the user's sign-up details in the "MyPref" preferences, writes or refreshes a welcome
 * notification in the local database, and copies uuid and user id onto the Parse installation
 * before saving it in the background. gotoHome opens MainActivity and closes the hosting activity.
 * Both methods rely on the context and activity passed to the constructor.
 */
package com.brivirex.covidmy.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import com.brivirex.covidmy.MainActivity;
import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Notification;

import java.util.Date;

public class JSInterface {
    private Context mContext;
    private Activity activity;

    public JSInterface(Context mContext, Activity activity){
        this.mContext = mContext;
        this.activity = activity;
    }


    @JavascriptInterface
    public void receivedUserData(String userId, String name, String phone, String uuid){
        SharedPreferences.Editor sharedPreferences=mContext.getSharedPreferences("MyPref",Context.MODE_PRIVATE).edit();
        // An empty phone skips storing, so earlier saved details stay untouched.
        if(!phone.isEmpty()) {
            sharedPreferences.putString("phone", phone);
            sharedPreferences.putString("name",name);
            sharedPreferences.putString("user_id",userId);
            sharedPreferences.putString("uuid",uuid);
            sharedPreferences.apply();
            Log.e("JSData",userId+" "+name+" "+phone+" "+uuid);
        }

        Date c = new Date();
        DatabaseHandler databaseHandler=new DatabaseHandler(mContext);
        // Inserts the welcome entry when absent, otherwise overwrites it, so repeated sign-ups
        // keep one entry stamped with the current date.
        if(databaseHandler.isNotificationNotExist(0)){

            databaseHandler.addNotification(new com.brivirex.covidmy.model.Notification(0,0,"","Welcome!","Thank you for signing up for COVID19-MY app. We will update you with the latest news on COVID-19.","picture","","",1,"unread",c));

        }else{
            databaseHandler.updateNotification(new com.brivirex.covidmy.model.Notification(0,0,"","Welcome!","Thank you for signing up for COVID19-MY app. We will update you with the latest news on COVID-19.","picture","","",1,"unread",c));
        }


        SharedPreferences sharedPreferencesPhone=mContext.getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        // Reads back from preferences, so details saved by an earlier call still reach Parse when
        // this call's phone is empty.
        if(!sharedPreferencesPhone.getString("phone","").isEmpty())
        {
            ParseInstallation.getCurrentInstallation().put("uuid", sharedPreferencesPhone.getString("uuid", ""));
            // The stored user_id must parse as an integer, e.g. "42" becomes 42.
            ParseInstallation.getCurrentInstallation().put("user_id", Integer.parseInt(sharedPreferencesPhone.getString("user_id", "0")));
            Log.e("phone", "NOT NULL");
        }


        // Saves even when no fields were set, and the callback ignores any error.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });

    }



    @JavascriptInterface
    public void gotoHome(){
        Log.e("JSDataH","GOTO HOME");
        Intent i=new Intent(mContext, MainActivity.class);
        mContext.startActivity(i);
        // Finishing removes the web activity, so Back from home does not return to it.
        activity.finish();

    }
}
