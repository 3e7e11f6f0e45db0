/*
 * Shows the form list in a RecyclerView backed by a FormCursorAdapter, with pull-to-refresh
 * starting a server sync in the host FormListActivity. List mode, criteria order and sort order
 * are read from static fields of FormListActivity, and a non-empty BaseActivity.pendingFormId
 * turns the adapter into a search for that id. onCreateView builds the views and adapter in order,
 * then notifies the host through OnCompleteListener. updateList later re-queries the adapter and
 * switches between the list and a no-data message.
 */
package com.welrotix.form.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.FormListActivity;
import com.welrotix.form.ui.helpers.BaseApplication;

import app.cursor.FormCursorAdapter;

/**
 * Fragment to show form list
 */
public class FormListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String logTag = FormListFragment.class.getSimpleName();
    private FormListActivity activity;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FormCursorAdapter adapter;
    /**
     * The host activity, cast in onAttach; onCreateView calls it once the list is set up.
     */
    private OnCompleteListener listener;
    private TextView noDataView;

    public interface OnCompleteListener {
        void onStatusChanged();
    }

    /**
     * initialize view
     */
    private void bindViews() {
        refreshLayout = rootView.findViewById(R.id.activity_list_refresh_layout);
        recyclerView = rootView.findViewById(R.id.activity_list);
        noDataView = rootView.findViewById(R.id.text_no_data);
    }

    /**
     * Initilize Activity
     */
    private void initActivity() {
        // The cast is unchecked, so the host must be a FormListActivity; setupRecyclerView needs
        // its database.
        activity = (FormListActivity) getActivity();
    }

    /**
     * Setup recyclelist view
     */
    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        DatabaseManager.CurrentOrder sortOrder = FormListActivity.sortOrder;
        DatabaseManager.CurrentCriteriaOrder criteriaOrder = FormListActivity.criteriaOrder;

        // A non-empty pending form id opens the adapter as a search for that id; otherwise it
        // starts in mode 7 instead of the current listState.
        if (BaseActivity.pendingFormId != null && !BaseActivity.pendingFormId.equals("")) {
            adapter = new FormCursorAdapter(activity, activity, activity.getDatabase(), BaseActivity.pendingFormId, criteriaOrder, sortOrder);
        } else {
            adapter = new FormCursorAdapter(activity, activity, activity.getDatabase(), 7, criteriaOrder, sortOrder);
        }
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);

        // The refresh spinner uses the engine's company color and the company_color resource.
        int primaryColor = BaseApplication.formEngine.getCompanyColor();
        int secondaryColor = ContextCompat.getColor(getContext(), R.color.company_color);
        refreshLayout.setColorSchemeColors(primaryColor, secondaryColor);
    }

    @Override
    public void onRefresh() {
        // This only starts the sync; the spinner stays on until stopRefreshing is called.
        refreshLayout.setRefreshing(true);
        activity.startServerSync();
    }

    /**
     * Stop Refreshing
     */
    public void stopRefreshing() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement OnCompleteListener, this fails at attach time with a
            // clear message instead of later in onCreateView.
            listener = (FormListFragment.OnCompleteListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupRecyclerView needs the activity and the bound views, and the listener is told only
        // after the adapter exists.
        rootView = inflater.inflate(R.layout.fragment_form_list, container, false);
        initActivity();
        bindViews();
        setupRecyclerView();
        listener.onStatusChanged();
        return rootView;
    }

    public void refreshList() {
        updateList(false);
    }

    /**
     * refresh list
     *
     * @param recreateAdapter true to recreate the adapter when the list has data
     */
    public void updateList(boolean recreateAdapter) {
        int listState = FormListActivity.listState;
        DatabaseManager.CurrentOrder sortOrder = FormListActivity.sortOrder;
        DatabaseManager.CurrentCriteriaOrder criteriaOrder = FormListActivity.criteriaOrder;
        // A pending search is re-run with the current orders; otherwise the adapter switches to
        // listState. The null check covers calls made before onCreateView.
        if (adapter != null) {
            if (BaseActivity.pendingFormId != null && !BaseActivity.pendingFormId.equals("")) {
                adapter.searchForms(BaseActivity.pendingFormId, criteriaOrder, sortOrder);
            } else {
                adapter.changeMode(listState, criteriaOrder, sortOrder);
            }
            adapter.notifyDataSetChanged();
        }
        // An empty result hides the list and shows the no-forms text; a null adapter counts as
        // empty.
        if (adapter == null || adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            String noDataText = getString(R.string.label_no_forms);
            noDataView.setText(noDataText);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            // If the list was hidden or recreateAdapter is true, a fresh adapter built from listState
            // replaces the current one, unless it holds a pending search.
            if ((recyclerView.getVisibility() == View.GONE || recreateAdapter)
                    && (BaseActivity.pendingFormId == null || BaseActivity.pendingFormId.equals(""))) {
                adapter = new FormCursorAdapter(activity, activity, activity.getDatabase(), listState, criteriaOrder, sortOrder);
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the text to the adapter's filter, so onCreateView must have created the adapter first.
     */
    public void filterList(String text) {
        adapter.getFilter().filter(text);
    }
}
