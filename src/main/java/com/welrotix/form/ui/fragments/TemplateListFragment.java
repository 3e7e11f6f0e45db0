package com.welrotix.form.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welrotix.form.R;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.activities.TemplateListActivity;
import com.welrotix.form.ui.helpers.BaseApplication;

import app.repository.TemplateTable;

import app.cursor.TemplateListAdapter;

import java.util.ArrayList;

/**
 * Fragment to show template list
 */
public class TemplateListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = TemplateListFragment.class.getSimpleName();
    private TemplateListActivity activity;
    private View rootView;
    private GridView gridView;
    private TemplateListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView noDataView;

    /**
     * Initialize elements
     */
    private void bindViews() {

        // initialize the swipe layout refresh
        refreshLayout = rootView.findViewById(R.id.activity_list_refresh_layout);
        // initialize the view grid
        gridView = rootView.findViewById(R.id.activity_list);

        noDataView = rootView.findViewById(R.id.text_no_data);
    }

    /**
     * Initialize activity
     */
    private void initActivity() {
        activity = (TemplateListActivity) getActivity();
    }

    /**
     * Initialize template grid
     */
    private void setupGrid() {

        // Only active templates are listed.
        adapter = new TemplateListAdapter(activity, activity, TemplateTable.getActiveTemplates(activity.getDatabase()));
        gridView.setAdapter(adapter);

        // Runs once the adapter exists, so the grid or the no-data view shows from the start.
        refreshList();

        refreshLayout.setOnRefreshListener(this);

        int primaryColor = BaseApplication.formEngine.getCompanyColor();
        int secondaryColor = ContextCompat.getColor(getContext(), R.color.company_color);
        refreshLayout.setColorSchemeColors(primaryColor, secondaryColor);
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // The spinner stays visible until stopRefreshing is called.
        activity.startSynchronize(false);
    }

    /**
     * Stop refreshing
     */
    public void stopRefreshing() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_template_list_new, container, false);

        initActivity();
        bindViews();
        setupGrid();

        return rootView;
    }

    public void refreshList() {
        updateList(false);
    }

    /**
     * Update List
     *
     * @param recreateAdapter true to recreate the adapter when the list has data
     */
    public void updateList(boolean recreateAdapter) {
        // The active templates in the database decide, not the adapter, which may predate a sync. A
        // null adapter is treated as empty.
        ArrayList<Template> activeTemplates = TemplateTable.getActiveTemplates(activity.getDatabase());
        if (adapter == null || activeTemplates.isEmpty()) {
            gridView.setVisibility(View.GONE);
            String noDataText = getString(R.string.label_no_templates);
            noDataView.setText(noDataText);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            // If the grid was hidden or recreateAdapter is true, the active templates are reloaded into a
            // new adapter. Otherwise the current adapter is kept unchanged.
            if (gridView.getVisibility() == View.GONE || recreateAdapter) {
                adapter = new TemplateListAdapter(activity, activity, activeTemplates);
                gridView.setAdapter(adapter);
            }
            gridView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Only valid after setupGrid has created the adapter.
     */
    public void filterList(String text) {
        adapter.getFilter().filter(text);
    }
}
