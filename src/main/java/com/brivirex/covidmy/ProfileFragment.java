/*
 * Shows a five-item profile menu and sends each tapped item to its screen through
 * MainActivity.goTo; the last item starts a barcode scanner instead. Titles and icons are parallel
 * arrays whose positions match the switch in onItemClick. A scan result comes back through
 * onActivityResult under RC_BARCODE_CAPTURE. It opens DigitalCheckIn with the scanned text, or
 * reloads this menu when the text is too short.
 */
package com.brivirex.covidmy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.brivirex.covidmy.adapter.SettingsListAdapter;
import com.brivirex.covidmy.customview.Utility;

import java.util.Objects;

public class ProfileFragment extends MyFragment implements AdapterView.OnItemClickListener {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the scanner's result.
     */
    public static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * Returns a new fragment carrying an empty arguments bundle.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The order here defines list positions 0 to 4 used in onItemClick; ids must keep the same
        // order so each title gets its own icon.
        String[] menu_title = {
                getResources().getString(R.string.personal_info),
                getResources().getString(R.string.health_status),
                getResources().getString(R.string.primary_contact),
                getResources().getString(R.string.close_contact),
                getResources().getString(R.string.digital_check_in)
        };
        Integer[] ids = { R.drawable.ic_person_24dp, R.drawable.ic_health_status_24dp, R.drawable.ic_primary_contact_24dp, R.drawable.ic_close_contact_24dp, R.drawable.ic_done_black_24dp };

        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), menu_title, ids);
        ListView setting_list = view.findViewById(R.id.list_featured);
        setting_list.setAdapter(adapter);
        // Taps arrive in this fragment's onItemClick.
        setting_list.setOnItemClickListener(this);

        // Called only after the adapter is attached, so the list already holds its items.
        Utility.setListViewHeightBasedOnChildren(setting_list);

        return view;
    }

    /**
     * Builds and shows a yes/no dialog and returns it already showing; yes opens a market search
     * for the named package, and no only closes the dialog.
     */
    private static AlertDialog showDialog(final Context context, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {

        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
        downloadDialog.setTitle(title).setMessage(message)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // ActivityNotFoundException is caught so a device with nothing able to
                            // open market links does not crash; the dialog still closes.
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app available to open the market link.
                        }
                    }
                }).setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        return downloadDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Stays null for the scanner item, so position 4 causes no screen switch below.
        MyFragment fragment = null;
        switch(position) {
            case 0:
                fragment = new PersonalInfoFragment();
                break;
            case 1:
                fragment = new HealthStatusFragment();
                break;
            case 2:
                fragment = new PrimaryContactFragment();
                break;
            case 3:
                fragment = new CloseContactFragment();
                break;
            case 4:
                // Asks the scanner to autofocus without flash; because the fragment starts it, the
                // result returns to this fragment's onActivityResult.
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent, RC_BARCODE_CAPTURE);
                break;
        }

        // Positions outside 0 to 3 leave fragment null and keep the current screen.
        if(fragment != null) {
            ((MainActivity)Objects.requireNonNull(getActivity())).goTo(fragment);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ProfileFragment", "onActivityResult: ");
        // Results for other request codes, and any result code other than
        // CommonStatusCodes.SUCCESS, are ignored.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == CommonStatusCodes.SUCCESS) {
            if (data != null) {
                // The Barcode is read from the "Barcode" extra of the returned intent.
                Barcode barcode = data.getParcelableExtra("Barcode");
                Log.d("onActivityResult", "Barcode read: " + barcode.displayValue);
                // Values longer than 10 characters open DigitalCheckIn with the text as "qrdata".
                // A 24-character code opens check-in, while a 6-character one reopens this menu.
                if(barcode.displayValue.length() > 10) {
                    DigitalCheckIn fragment = new DigitalCheckIn();
                    Bundle bundle = new Bundle();
                    bundle.putString("qrdata", barcode.displayValue);
                    fragment.setArguments(bundle);
                    ((MainActivity)Objects.requireNonNull(getActivity())).goTo(fragment);
                } else {
                    Log.d("ProfileFragment", barcode.displayValue);
                    ((MainActivity)Objects.requireNonNull(getActivity())).goTo(new ProfileFragment());
                }
            } else {
                Log.d("onActivityResult", "No barcode captured, intent data is null");
            }
        }
    }
}
