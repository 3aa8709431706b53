/*
 * Lists the stored notifications from DatabaseHandler in a RecyclerView with swipe-to-refresh.
 * Tapping an icon or a row marks that notification read, and a row tap also opens
 * NotificationDetailFragment with its id. Each refresh or status change builds a new
 * NotificationAdapter over the notifications list rather than updating the existing one, so
 * adapter positions always index into that field.
 */
package com.brivirex.covidmy;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivirex.covidmy.adapter.NotificationAdapter;
import com.brivirex.covidmy.customview.DividerItemDecoration;
import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Notification;

import java.util.ArrayList;
import java.util.Objects;

public class NotificationFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener,
        NotificationAdapter.NotificationAdapterListener {

    /**
     * Positions passed to the adapter callbacks index into this list, so it must be the same list
     * that the current adapter was built from.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();
    private NotificationAdapter nAdapter;
    private RecyclerView recyclerView;
    private ActionMode actionMode;
    TextView message;
    private DatabaseHandler db;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflateView = inflater.inflate(R.layout.fragment_notification, container, false);
        db = new DatabaseHandler(getActivity());
        notifications = db.getAllNotification();

        recyclerView = inflateView.findViewById(R.id.recycler_view);
        swipeRefreshLayout = inflateView.findViewById(R.id.swipe_refresh_layout);

        // With no notifications, the list and the refresh layout are hidden and the
        // no_notification view stays visible. No adapter or refresh listener is set, so the list
        // only appears once the view is created again.
        if (notifications.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            LinearLayout linearlayout = inflateView.findViewById(R.id.no_notification);
            linearlayout.setVisibility(View.GONE);

            swipeRefreshLayout.setOnRefreshListener(this);
            nAdapter = new NotificationAdapter(getContext(), notifications, this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL,

                    false);

            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getContext()), LinearLayoutManager.VERTICAL));
            recyclerView.setAdapter(nAdapter);
            // post defers the reload until the view is attached. It then reads the database again,
            // installs a fresh adapter and stops any refresh indicator.
            swipeRefreshLayout.post(
                    () -> {
                        notifications = db.getAllNotification();
                        nAdapter = new NotificationAdapter(getContext(), notifications, this);
                        recyclerView.setAdapter(nAdapter);
                        nAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }
            );
        }
        return inflateView;
    }

    @Override
    public void onRefresh() {
        // Clearing empties the list held by the previous adapter before the field is pointed at a
        // new list loaded from the database.
        notifications.clear();
        notifications = db.getAllNotification();
        nAdapter = new NotificationAdapter(getContext(), notifications, this);
        recyclerView.setAdapter(nAdapter);
        nAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onIconClicked(int position) {

        // The status is saved to the database before the row is redrawn, so the read state
        // survives a reload.
        Notification notification = notifications.get(position);
        notification.setStatus("read");
        db.updateNotificationStatus(notification);
        notifications.set(position, notification);

        // A new adapter is installed instead of notifying only the changed position, so the whole
        // list redraws, for example after tapping position 3.
        nAdapter = new NotificationAdapter(getContext(), notifications, this);
        recyclerView.setAdapter(nAdapter);
        nAdapter.notifyDataSetChanged();
        Log.e("Notification from=", "ID:" + position);
        Log.e("Message", "" + notifications.get(position).getAlert());

    }

    @Override
    public void onMessageRowClicked(int position) {

        Notification notification = notifications.get(position);
        notification.setStatus("read");
        db.updateNotificationStatus(notification);
        notifications.set(position, notification);

        nAdapter = new NotificationAdapter(getContext(), notifications, this);
        recyclerView.setAdapter(nAdapter);
        nAdapter.notifyDataSetChanged();
        Log.e("Notification from=", "ID:" + position);
        Log.e("Message", "" + notifications.get(position).getAlert());

        NotificationDetailFragment notificationDetailFragment = new NotificationDetailFragment();
        Bundle bundle = new Bundle();
        // The database id, not the list position, is passed as n_id, and
        // NotificationDetailFragment looks the record up by that id.
        bundle.putInt("n_id", notification.getId());
        notificationDetailFragment.setArguments(bundle);
        ((MainActivity) Objects.requireNonNull(getActivity())).goTo(notificationDetailFragment);

    }

    @Override
    public void onRowLongClicked(int position) {

        // Long clicks only log the position; there is no selection or action mode on this path.
        Log.e("Notification from=", "ID:" + position);
    }
}
