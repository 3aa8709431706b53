/*
 * Shows one stored notification: its title, its alert text, an optional image loaded with Glide
 * and an optional link that opens the post in SinglePostFragment. The record is read from
 * DatabaseHandler, selected by App.NOTIFICATION_ID when that is non-zero, and otherwise by the
 * n_id argument that NotificationFragment passes.
 */
package com.brivirex.covidmy;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Notification;

import java.util.Objects;

public class NotificationDetailFragment extends MyFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_detail, container, false);
        ImageView post_image = view.findViewById(R.id.post_image);
        TextView post_title = view.findViewById(R.id.post_title);
        TextView post_content = view.findViewById(R.id.post_content);
        TextView post_linkView = view.findViewById(R.id.post_link);

        // Stays 0 when the arguments or the key are missing; the exception from a missing bundle
        // is caught and logged.
        int n_id = 0;
        try {
            n_id = getArguments().getInt("n_id");
            Log.e("n_id","Notification Details :"+n_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseHandler db = new DatabaseHandler(getActivity());
        Notification notification;
        // A pending App.NOTIFICATION_ID takes precedence and is looked up by notification id
        // rather than by row id. It is reset to 0 so that later openings use the n_id argument.
        if (App.NOTIFICATION_ID != 0) {
            notification = db.getNotificationByNotification_id(App.NOTIFICATION_ID);
            App.NOTIFICATION_ID = 0;
        } else {

            notification = db.getNotificationById(n_id);

        }

        post_title.setText(notification.getTitle());
        post_content.setText(notification.getAlert());

        // An empty URL and the literal "n/a" are both treated as no image, and the image view is
        // hidden.
        if (!TextUtils.isEmpty(notification.getPost_image_url()) && !notification.getPost_image_url().equals("n/a")) {
            // Disk caching is off, so the image is fetched again on every opening; a half-size
            // thumbnail is drawn first.
            RequestBuilder<Drawable> requestBuilder = Glide.with(Objects.requireNonNull(getContext()))
                    .load(notification.getPost_image_url())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            requestBuilder.into(post_image);
        } else {
            post_image.setVisibility(View.GONE);
        }

        // The link follows the same rule as the image: empty or "n/a" hides the link view.
        if (!TextUtils.isEmpty(notification.getUri()) && !notification.getUri().equals("n/a")) {
            Log.e("URI","" + notification.getPost_image_url());
            post_linkView.setText(notification.getUri());
            post_linkView.setTextColor(Color.BLUE);

            SpannableString ss = new SpannableString(getResources().getString(R.string.read_more));
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View textView) {

                    // The post link and the notification's row id go to SinglePostFragment as
                    // arguments.
                    SinglePostFragment singlePostFragment = new SinglePostFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("post_link", notification.getUri());
                    bundle.putInt("n_id", notification.getId());
                    singlePostFragment.setArguments(bundle);
                    ((MainActivity) Objects.requireNonNull(getActivity())).goTo(singlePostFragment);

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(true);
                }
            };

            // Only the first nine characters of the read_more string are made clickable; setSpan
            // throws if that string is shorter than nine characters.
            ss.setSpan(clickableSpan, 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            post_linkView.setText(ss);
            // LinkMovementMethod is what routes taps to the ClickableSpan; without it, onClick is
            // never called.
            post_linkView.setMovementMethod(LinkMovementMethod.getInstance());
            post_linkView.setTextColor(Color.BLUE);

        } else {

            post_linkView.setVisibility(View.GONE);
        }

        return view;

    }

    @Override
    public void backPressed(MainActivity mainActivity) {
        // Back navigation returns to the notification list instead of the home screen.
        mainActivity.goTo(new NotificationFragment());
    }


}
