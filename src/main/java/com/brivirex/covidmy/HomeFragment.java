/*
 * Builds the home screen and fills it from a single profile request. onCreateView binds the views
 * and click handlers, reads uuid and user_id from shared preferences and, when a network is
 * active, hands a JSON object holding the uuid to HomeApiClient for the user's profile address,
 * with this fragment as listener. onTaskCompleted then loads the QR image, may show a forced
 * update dialog, and fills the news list, case figures, name and colored health status from the
 * reply. The health_status_id it stores is what gotoHealthStatusInfo passes on later. A tapped
 * news row's id goes into App.NEWS_ID before SingleNewsFragment opens.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivirex.covidmy.adapter.NewsListAdapter;
import com.brivirex.covidmy.customview.CustomDialogFragment;
import com.brivirex.covidmy.interfaces.HomeTaskListener;
import com.brivirex.covidmy.network.HomeApiClient;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen showing the user's QR code, health status, COVID-19 figures and latest news.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends MyFragment implements HomeTaskListener {

    public static final String TITLE = "Home";
    private TextView totalcases;
    private TextView intreatment;
    private TextView discharged;
    private TextView deaths;
    private TextView full_name, health_status;
    /**
     * Root view kept in a field so onTaskCompleted, which runs after onCreateView has returned,
     * can find the QR image and the list.
     */
    private View v;
    /**
     * Status id from the last profile reply. It is 0 until a reply sets it, and
     * gotoHealthStatusInfo sends it as the "status" argument.
     */
    private byte health_status_id;

    /**
     * Filled from preferences in onCreateView. Each stays null when nothing is stored, and a null
     * user_id is concatenated into the request path as the text null.
     */
    private String uuid, user_id;


    /**
     * Required empty public constructor
     */
    public HomeFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(int columnCount) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_home, container, false);

        ImageView user_profile = v.findViewById(R.id.home_pen);
        ImageView health_status_info = v.findViewById(R.id.home_info);
        totalcases = v.findViewById(R.id.txt_total_case);
        intreatment = v.findViewById(R.id.txt_in_treatment);
        discharged = v.findViewById(R.id.txt_discharge);
        deaths = v.findViewById(R.id.txt_deaths);
        full_name = v.findViewById(R.id.name);
        health_status = v.findViewById(R.id.health_status);
        TextView view_all_news = v.findViewById(R.id.tv_view_all);
        // Pen icon opens the profile, info icon opens the status page for the current
        // health_status_id, and view-all opens the news screen.
        user_profile.setOnClickListener(v -> gotoProfile());
        health_status_info.setOnClickListener(v ->
                gotoHealthStatusInfo());
        view_all_news.setOnClickListener(v -> gotoAllNews());

        ConnectivityManager cm =
                (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);


        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // getString returns the empty default for a missing key, so missing and empty values both
        // leave the field unset.
        if(!pref.getString("uuid", "").isEmpty())
            uuid = pref.getString("uuid", "");
        if(!pref.getString("user_id", "").isEmpty())
            user_id = pref.getString("user_id", "");

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        // Offline, no request is made, so the figures, name, QR and list keep their layout
        // defaults.
        if(isConnected){
            final JSONObject params = new JSONObject();

            // With a null uuid, org.json's put removes the key instead of storing a value, so the
            // request carries an object without uuid.
            try {
                params.put("uuid", uuid);
            } catch (JSONException je) {
                Log.e("JSON ERROR",
                        "Unable to add JSON parameter to the request");
                je.printStackTrace();
            }
            // Fetch the profile data; the result arrives in onTaskCompleted
            new HomeApiClient("https://app.covidmy.com/profile/"+user_id+"/", this)
                    .execute(params);
        }

        return v;
    }

    private void gotoAllNews() {
        ((MainActivity)Objects.requireNonNull(getActivity())).goTo(new CovidInfoFragment());
    }

    private void gotoProfile() {
        ((MainActivity)Objects.requireNonNull(getActivity())).goTo(new ProfileFragment());
    }

    /**
     * Sends the status as a byte under "status", the key HealthStatusInfoFragment reads. Tapped
     * before any reply arrives, it sends 0.
     */
    private void gotoHealthStatusInfo() {
        HealthStatusInfoFragment newFragment = new HealthStatusInfoFragment();
        Bundle args = new Bundle();
        args.putByte("status",health_status_id);
        newFragment.setArguments(args);
        ((MainActivity)Objects.requireNonNull(getActivity())).goTo(newFragment);
    }

    /**
     * Called from the news list click handler, right after that handler stores the tapped id in
     * App.NEWS_ID.
     */
    private void gotoSingleNews() {
        ((MainActivity)Objects.requireNonNull(getActivity())).goTo(new SingleNewsFragment());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void onTaskStarted() {

    }

    /**
     * Shows a CustomDialogFragment built from a label-and-listener pair for each button.
     * setRetainInstance keeps the dialog fragment instance across configuration changes.
     */
    private void displayAlert(String title, String message,
                              int icon,
                              final Map.Entry<String, DialogInterface.OnClickListener> positive_listener,
                              final Map.Entry<String, DialogInterface.OnClickListener> negative_listener) {
        FragmentManager fm = getFragmentManager();
        CustomDialogFragment f = new CustomDialogFragment(title, message, icon, positive_listener, negative_listener, false);
        f.show(fm, "tag");
        f.setRetainInstance(true);
    }

    @Override
    public void onTaskCompleted(JSONObject jsonObject) {
        // A reply that arrives after the user left Home has no screen to fill.
        if (!isAdded()) return;
        // The QR step has its own try, so a missing qr field skips only the image and not the rest
        // of the screen.
        try {

            Log.d("JSON DATA", jsonObject.getString("qr"));

            ImageView qrCode = v.findViewById(R.id.img_qr);

            // Glide loads the URL from the qr field with a half-size thumbnail first and skips the
            // disk cache, so each visit fetches the image again. On error it shows the bundled
            // img_qr drawable.
            RequestBuilder<Drawable> requestBuilderThumbnailGlide = Glide.with(Objects.requireNonNull(getContext()))
                    .load(jsonObject.getString("qr"))
                    .thumbnail(0.5f);

            requestBuilderThumbnailGlide
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.img_qr).into(qrCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One try covers version, news, user and figures. The first missing field or bad value
        // aborts every later step; for example, a missing news array leaves the figures and name
        // blank too.
        try{
            // Only the first element of the version array is read.
            JSONArray version = jsonObject.getJSONArray("version");
            int currentVersionNumber = version.getJSONObject(0).getInt("current_version_number");
            Log.d("VERSION_CODE_F", "" + currentVersionNumber);
            int updateType = version.getJSONObject(0).getInt("update_type");
            Log.d("UPDATE_TYPE", "" + updateType);
            try {
                PackageInfo pInfo = Objects.requireNonNull(getActivity()).getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                int verCode = pInfo.versionCode;

                // A newer version on the server forces the user to update or leave
                if(currentVersionNumber > verCode)
                {

                    // Yes opens the store listing for this package and then finishes the activity.
                    Map.Entry<String, DialogInterface.OnClickListener> yes =
                            new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_yes), new DialogInterface.OnClickListener() {

                                @Override

                                public void onClick(DialogInterface dialog, int which) {


                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brivirex.covidmy")));
                                    Objects.requireNonNull(getActivity()).finish();

                                }

                            });
                    // Both buttons finish the activity, so the app cannot go on past this dialog.
                    // The No entry fills displayAlert's positive slot and Yes fills its negative
                    // slot.
                    displayAlert("App update available",
                            "Please update your app to continue using it", R.drawable.info_icon,
                            new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_no), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Objects.requireNonNull(getActivity()).finish();
                                }

                            }), yes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The four arrays are filled index by index, so NewsListAdapter row i gets the
            // matching title, excerpt, date and id.
            JSONArray news = jsonObject.getJSONArray("news");
            String[] title = new String[news.length()];
            String[] content = new String[news.length()];
            String[] date = new String[news.length()];
            int[] id = new int[news.length()];
            for (int i = 0; i < news.length(); i++) {
                title[i] = news.getJSONObject(i).getString("title");
                content[i] = news.getJSONObject(i).getString("excerpt");
                // Keeps the first ten characters of created_time. A shorter value throws
                // StringIndexOutOfBoundsException, and the outer catch then skips everything after
                // it.
                date[i] = news.getJSONObject(i).getString("created_time").substring(0,10);
                id[i] = news.getJSONObject(i).getInt("id");
                Log.d("JSON", Arrays.toString(title) + " " + Arrays.toString(content) + " " + Arrays.toString(date) + " " + Arrays.toString(id));
            }

            JSONArray user = jsonObject.getJSONArray("user");
            Log.d("JSON", user.toString());
            // Only the first user entry is read. An empty array throws here and leaves the figures
            // and name unfilled.
            String user_fullname = user.getJSONObject(0).getString("full_name");

            // Each figure is read as an int and turned into text by concatenating it with an empty
            // string.
            String total_cases = "" + jsonObject.getJSONObject("coviddata").getInt("totalcases");
            String in_treatment   = "" + jsonObject.getJSONObject("coviddata").getInt("intreatment");
            String discharge = "" + jsonObject.getJSONObject("coviddata").getInt("discharged");
            String death = "" + jsonObject.getJSONObject("coviddata").getInt("deaths");

            totalcases.setText(total_cases);
            intreatment.setText(in_treatment);
            discharged.setText(discharge);
            deaths.setText(death);

            full_name.setText(user_fullname);
            // The cast keeps only the low byte. Example: 300 becomes 44, which matches none of the
            // colors below.
            health_status_id = (byte) user.getJSONObject(0).getInt("health_status_id");
            String user_healthstatus = user.getJSONObject(0).getString("health_status");
            health_status.setText(user_healthstatus);
            // Ids 1 to 4 each get their own text color. Any other id keeps the color set in the
            // layout.
            if(health_status_id == 1)
                health_status.setTextColor(Color.parseColor("#28922E"));
            if(health_status_id == 2)
                health_status.setTextColor(Color.parseColor("#F88420"));
            if(health_status_id == 3)
                health_status.setTextColor(Color.parseColor("#E80000"));
            if(health_status_id == 4)
                health_status.setTextColor(Color.parseColor("#000000"));


            Log.d("JSON", total_cases + " " + in_treatment + " " + discharge + " " + death);

            ListAdapter listAdapter = new NewsListAdapter(getActivity(), id, title, content, date);
            ListView listView = v.findViewById(R.id.list);
            listView.setAdapter(listAdapter);
            // position indexes the id array captured from this reply. The id is stored as a string
            // in App.NEWS_ID before the article screen opens.
            listView.setOnItemClickListener((parent, view, position, rowId) -> {


                App.NEWS_ID = id[position] + "";
                gotoSingleNews();
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public void onTaskCancelled() {

    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    public static final int INDEX = 1;
    private static final String DATA_TAG = "uuid";
    /**
     * Same preference file name the health update screen reads user_id and uuid from.
     */
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

}
