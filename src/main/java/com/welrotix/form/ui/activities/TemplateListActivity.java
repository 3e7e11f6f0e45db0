/*
 * Screen listing form templates, with a navigation drawer of list filters, language, fingerprint,
 * sync and logout entries. onCreate sets the layout and hands off to the base permission check;
 * once permissions are granted startScreen runs prepareData, bindViews, applyTheme and
 * populateScreen in that order, since theming and population use the bound views and
 * populateScreen wires the drawer listeners last. Picking a template either opens NewFormActivity
 * or saves a new Form and opens FormDetailActivity. Drawer list entries set the static
 * FormListActivity.listState and finish; sync runs a SyncTask that reports to onSyncFinished, and
 * the search action filters the list fragment.
 */
package com.welrotix.form.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.welrotix.form.R;
import com.welrotix.form.comm.helpers.tasks.SyncTask;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.model.User;
import com.welrotix.form.ui.fragments.TemplateListFragment;
import com.welrotix.form.ui.helpers.BaseApplication;

import app.cursor.TemplateListAdapter;
import app.dialog.AboutDialogFragment;
import app.fingerprint.FingerprintAuthenticator;
import listeners.SyncListener;
import app.util.ConnectionChecker;
import app.util.DateUtils;
import app.util.ImageUtils;

/**
 * Drawer entries are plain layouts with click listeners, so onNavigationItemSelected takes no part
 * and returns false.
 */
public class TemplateListActivity extends BaseActivity
    implements
    NavigationView.OnNavigationItemSelectedListener,
    TemplateListAdapter.OnTemplateActionListener,
    SyncListener {

    private PercentRelativeLayout headerLayout;

    private TextView userNameLabel;

    private TextView companyNameLabel;

    private RoundedImageView userPhotoView;

    private AppCompatImageView infoButton;

    private LinearLayout formsLayout;

    private TextView formsLabel;

    private LinearLayout templatesLayout;

    private TextView templatesLabel;

    private LinearLayout signPendingLayout;

    private TextView signPendingLabel;

    private LinearLayout finishedLayout;

    private TextView finishedLabel;

    private LinearLayout spanishLayout;

    private TextView spanishLabel;

    private LinearLayout englishLayout;

    private TextView englishLabel;

    private LinearLayout fingerprintLayout;

    private SwitchCompat fingerprintSwitch;

    private LinearLayout synchronizeLayout;

    private TextView synchronizeText;

    private LinearLayout exitLayout;

    private Toolbar toolbar;

    /**
     * Looked up by id from the layout; search, refresh and sync results all go to it.
     */
    private TemplateListFragment templateListFragment;

    private DrawerLayout drawerLayout;

    /**
     * Called at the end of populateScreen, after bindViews, so every view field is set when the
     * listeners are attached.
     */
    private void setupListeners() {
        // info
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AboutDialogFragment().show(getSupportFragmentManager(), AboutDialogFragment.class.getSimpleName());
            }
        });

        // forms
        formsLayout.setOnClickListener(new View.OnClickListener() {
            // Each list entry sets listState and finishes, leaving the state for the list screen
            // to read.
            public void onClick(View view) {
                currentTitle = null;
                drawerLayout.closeDrawer(GravityCompat.START);

                // 7 matches the value BaseActivity.isFormListScreen checks; 9 and 1 below select
                // the other lists.
                FormListActivity.listState = 7;
                finish();
            }
        });

        // Signature pending forms
        signPendingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                currentTitle = null;
                drawerLayout.closeDrawer(GravityCompat.START);

                FormListActivity.listState = 9;
                finish();
            }
        });

        // Finished forms
        finishedLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                currentTitle = null;
                drawerLayout.closeDrawer(GravityCompat.START);

                FormListActivity.listState = 1;
                finish();
            }
        });

        // spanish language
        spanishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showComingSoonNotice();
            }
        });

        // english language
        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComingSoon();
            }
        });

        // fingerprint enabled
        fingerprintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored value; setChecked below also fires the switch listener, which
                // stores the same value once more.
                boolean currentValue = BaseApplication.formEngine.isFingerprintEnabled();

                setFingerprintEnabled(!currentValue);
                fingerprintSwitch.setChecked(!currentValue);
            }
        });

        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFingerprintEnabled(isChecked);
            }
        });

        // refresh
        if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
            synchronizeLayout.setVisibility(View.GONE);
        } else {
            synchronizeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    startSynchronize(true);
                }
            });
        }

        // exit
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Both language entries only show a coming-soon notice and close the drawer; no language
     * changes.
     */
    private void showComingSoon() {
        Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void showComingSoonNotice() {
        Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Finishes first, then CLEAR_TOP closes any activities above an existing LoginActivity.
     */
    private void logout() {
        drawerLayout.closeDrawer(GravityCompat.START);
        finish();

        Intent mainIntent = new Intent(this, LoginActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    /**
     * Stores the setting, then tints the track with primaryColor when on and with secondary_text
     * when off; MULTIPLY blends the color with the drawable's own.
     */
    private void setFingerprintEnabled(boolean enabled) {
        BaseApplication.formEngine.setFingerprint(enabled);

        if (enabled) {
            fingerprintSwitch.getTrackDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        } else {
            int secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
            fingerprintSwitch.getTrackDrawable().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Passes the launch intent to onNewIntent, which here only calls super.
     */
    private void reloadFromIntent() {
        onNewIntent(getIntent());
    }

    /**
     * Order matters: bindViews must come before applyTheme and populateScreen, which use the bound
     * views.
     */
    @Override
    protected void startScreen() {
        prepareData();
        bindViews();
        applyTheme();
        populateScreen();

        reloadFromIntent();
    }

    /**
     * Either opens NewFormActivity for the template, or builds and saves a form directly.
     */
    @Override
    public void onTemplateAction(Template template) {
        currentTitle = null;

        // launch New form activity or create new form
        if (template.showNewFormScreen()) {
            Intent detailIntent = new Intent(getApplicationContext(), NewFormActivity.class);
            detailIntent.putExtra("templateId", template.getId());
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(detailIntent);
        } else {
            // For example, template "Audit" and user id 42 give "Audit_42_" followed by the
            // timestamp.
            String formTitle = template.getName() + "_" + BaseApplication.formEngine.getUser().getId() + "_" + DateUtils.getTimestamp();

            Form form = new Form(template.getId(), formTitle, template.hasMandatorySignFields());

            // save form
            boolean res = FormTable.saveForm(database, form);

            // Only a saved form closes this screen and opens the detail; when saving fails nothing
            // happens and the list stays.
            if (res) {
                finish();

                Intent detailIntent = new Intent(getApplicationContext(), FormDetailActivity.class);
                detailIntent.putExtra("formId", form.getId());
                startActivity(detailIntent);
            }
        }
    }

    /**
     * Needs primaryColor from loadUserSettings and the views from bindViews. The status bar gets a
     * darker shade of the primary color.
     */
    protected void applyTheme() {
        int darkPrimaryColor = ImageUtils.darkenColor(context, primaryColor);
        ImageUtils.createColorStateList(primaryColor);

        getWindow().setStatusBarColor(darkPrimaryColor);
        toolbar.setBackground(new ColorDrawable(primaryColor));

        // The thumb is always primary; the track starts at secondary_text and populateScreen tints
        // it primary when fingerprint is on.
        fingerprintSwitch.getThumbDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

        int secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
        fingerprintSwitch.getTrackDrawable().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);

        // background
        headerLayout.setBackgroundColor(primaryColor);

        int whiteColor = ContextCompat.getColor(context, R.color.white);

        ImageUtils.tintOverflowButton(this, whiteColor);

        infoButton.setColorFilter(whiteColor);
    }

    /**
     * Empty hook run right after checkPermissionsAndStart, so it may run before startScreen when
     * permissions are still being asked for.
     */
    protected void afterCreate(Bundle savedInstanceState) {

    }

    /**
     * Each field's type must match its view in activity_template_list; a type change in the layout
     * throws ClassCastException here.
     */
    protected void bindViews() {
        headerLayout = findViewById(R.id.layout_header);

        userNameLabel = findViewById(R.id.lbl_user_name);

        companyNameLabel = findViewById(R.id.lbl_company_name);

        userPhotoView = findViewById(R.id.image_user_photo);

        infoButton = findViewById(R.id.image_info);

        formsLayout = findViewById(R.id.layout_forms);

        formsLabel = findViewById(R.id.lbl_forms);

        templatesLayout = findViewById(R.id.layout_templates);

        templatesLabel = findViewById(R.id.lbl_templates);

        signPendingLayout = findViewById(R.id.layout_sign_pending);

        signPendingLabel = findViewById(R.id.lbl_sign_pending);

        finishedLayout = findViewById(R.id.layout_finished);

        finishedLabel = findViewById(R.id.lbl_finished);

        spanishLayout = findViewById(R.id.layout_spanish_language);

        spanishLabel = findViewById(R.id.lbl_spanish_language);

        englishLayout = findViewById(R.id.layout_english_language);

        englishLabel = findViewById(R.id.lbl_english_language);

        fingerprintLayout = findViewById(R.id.layout_fingerprint);

        fingerprintSwitch = findViewById(R.id.switch_fingerprint);

        synchronizeLayout = findViewById(R.id.layout_synchronize);

        synchronizeText = findViewById(R.id.text_synchronize);

        exitLayout = findViewById(R.id.layout_exit);

        toolbar = findViewById(R.id.toolbar);

        // Cast from the fragment manager; the layout must hold a TemplateListFragment with this
        // id.
        templateListFragment = (TemplateListFragment) getSupportFragmentManager().findFragmentById(R.id.template_list);

        drawerLayout = findViewById(R.id.drawer_layout);
    }

    /**
     * Empty hook, the first step of startScreen.
     */
    protected void prepareData() {

    }

    /**
     * Sets the toolbar as action bar with a drawer toggle, fills the header from the user, marks
     * Templates and Spanish as selected, sets up fingerprint and sync, then attaches listeners.
     */
    protected void populateScreen() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
            drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        getSupportActionBar().setTitle(getString(R.string.navigation_template_list));

        // user info
        User user = BaseApplication.formEngine.getUser();
        userNameLabel.setText(user.getFullName());
        companyNameLabel.setText(user.getCompany().getName());

        // user photo
        userPhotoView.setImageBitmap(user.getBitmapPhoto());

        // Derived from primaryColor with the value 20; used as the background of the selected
        // entries, Templates and Spanish.
        int darkColor = ImageUtils.colorWithAlphaPercent(context, primaryColor, 20);

        // forms
        formsLabel.setTypeface(synchronizeText.getTypeface(), Typeface.NORMAL);
        formsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // templates
        templatesLabel.setTypeface(synchronizeText.getTypeface(), Typeface.BOLD);
        templatesLayout.setBackgroundColor(darkColor);

        // pending signatures
        signPendingLabel.setTypeface(synchronizeText.getTypeface(), Typeface.NORMAL);
        signPendingLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // finished
        finishedLabel.setTypeface(synchronizeText.getTypeface(), Typeface.NORMAL);
        finishedLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // english
        englishLabel.setTypeface(spanishLabel.getTypeface(), Typeface.NORMAL);
        englishLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // spanish
        spanishLabel.setTypeface(englishLabel.getTypeface(), Typeface.BOLD);
        spanishLayout.setBackgroundColor(darkColor);

        // fingerprint
        FingerprintAuthenticator fingerprint = new FingerprintAuthenticator(this);

        int canAuthenticate = fingerprint.canAuthenticate();

        // Any non-zero result hides the fingerprint row, so the setting can't be changed on such a
        // device.
        if (canAuthenticate != 0) {
            fingerprintLayout.setVisibility(View.GONE);
        } else {
            boolean enabled = BaseApplication.formEngine.isFingerprintEnabled();
            fingerprintSwitch.setChecked(enabled);

            // Only the on state is tinted here; off keeps the secondary_text track set in
            // applyTheme.
            if (enabled) {
                fingerprintSwitch.getTrackDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // synchronization
        synchronizeText.setText(getString(R.string.menu_item_refresh));

        setupListeners();

        // Leaves the drawer closed once the screen is built.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void startSynchronize(boolean withUserPrompt) {
        // This activity is passed as the SyncListener, so when sync finishes onSyncFinished
        // refreshes the list.
        new SyncTask(context, this, this, true).execute((Void) null);
    }

    public void refreshTemplates() {
        // Delegates to the fragment, passing true.
        templateListFragment.updateList(true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void redirectIfKiosk() {
        // Redirects only in kiosk mode; otherwise the screen stays.
        if (isKioskMode()) {
            returnToFormList();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves, reopening FormListActivity
        // with CLEAR_TOP.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();

            Intent mainIntent = new Intent(TemplateListActivity.this, FormListActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template_list);

        // Views are bound only inside startScreen, so if the permission prompt is shown they stay
        // unbound until the result callback starts the screen.
        checkPermissionsAndStart();

        afterCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_busqueda, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        // white menu icon
        int whiteColor = ContextCompat.getColor(context, R.color.white);

        // tinting all items
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable == null) {
                continue;
            }
            drawable.mutate();
            drawable.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
        }

        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Filters on every keystroke; returning false leaves the default handling in
                    // place, and submit does nothing extra.
                    templateListFragment.filterList(query);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            }
        );

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With pushRedirectPending set, the screen redirects instead of refreshing; returnToFormList clears
        // pushRedirectPending when it cannot redirect.
        if (BaseApplication.pushRedirectPending) {
            // pushRedirectPending takes priority over refreshing, and the null check covers a
            // resume before startScreen has bound the fragment.
            returnToFormList();
        } else if (templateListFragment != null) {
            templateListFragment.refreshList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    public void onSyncFinished() {
        // Refreshes the templates before telling the fragment to stop its refresh indicator.
        refreshTemplates();
        templateListFragment.stopRefreshing();
    }
}
