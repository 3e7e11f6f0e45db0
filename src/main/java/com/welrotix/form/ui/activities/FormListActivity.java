/*
 * Runs the main form screen: a toolbar with search, a navigation drawer and a FormListFragment
 * that shows the list chosen by the static listState. onCreate inflates the layout and calls
 * checkPermissionsAndStart; startScreen then binds, themes and fills the views and wires the
 * drawer, in that order, before it applies the launch intent the same way as any later one. Drawer
 * taps, intent extras and onResume all end in showListState, which bolds the current row and sets
 * the title. The fragment calls back when a form is picked, when its list is ready and when a sync
 * ends.
 */
package com.welrotix.form.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.welrotix.form.R;
import com.welrotix.form.comm.helpers.tasks.SyncTask;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.User;
import com.welrotix.form.ui.fragments.FormListFragment;
import com.welrotix.form.ui.helpers.BaseApplication;

import app.cursor.FormCursorAdapter;
import app.dialog.AboutDialogFragment;
import app.fingerprint.FingerprintAuthenticator;
import app.util.ConnectionChecker;
import app.util.ImageUtils;
import listeners.SyncListener;

/**
 * Drawer screen that lists the user's forms: drafts (list state 7), pending signature (9) or
 * finished (1). The state, search order and criteria are static, so the other screens set them
 * before they return here.
 */
public class FormListActivity extends BaseActivity
    implements
    FormCursorAdapter.OnFormSelectedListener,
    FormListFragment.OnCompleteListener,
    SyncListener {

    /**
     * Which list is shown, with 7 (drafts) as the start value. Drawer taps and the list_state
     * extra change it, and showListState and onFormSelected read it; being static, it outlives any
     * one instance of this screen.
     */
    public static int listState = 7;

    public static DatabaseManager.CurrentOrder sortOrder = DatabaseManager.CurrentOrder.descending;

    public static DatabaseManager.CurrentCriteriaOrder criteriaOrder = DatabaseManager.CurrentCriteriaOrder.date;

    /**
     * Every view field below stays null until bindViews runs inside startScreen, which is why the
     * lifecycle callbacks further down check before they use them.
     */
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

    /**
     * Its typeface is the base from which the drawer labels are set to bold or normal, so every
     * label keeps one font family.
     */
    private TextView synchronizeText;

    private LinearLayout exitLayout;

    private Toolbar toolbar;

    private FormListFragment formListFragment;

    private DrawerLayout drawerLayout;

    /**
     * Called once, from populateScreen, after the switch has taken its starting state, so setting
     * that state does not fire the switch listener set here.
     */
    private void setupListeners() {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AboutDialogFragment().show(getSupportFragmentManager(), AboutDialogFragment.class.getSimpleName());
            }
        });

        // The three list rows go through showList with their state numbers; the templates row
        // instead opens another screen and leaves listState alone.
        formsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList(7);
            }
        });

        templatesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(context, TemplateListActivity.class));
            }
        });

        signPendingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList(9);
            }
        });

        finishedLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList(1);
            }
        });

        // Both language rows share this listener, which only shows a toast and closes the drawer;
        // the Spanish highlight set in populateScreen never moves.
        View.OnClickListener comingSoon = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        };
        spanishLayout.setOnClickListener(comingSoon);
        englishLayout.setOnClickListener(comingSoon);

        fingerprintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored setting, then mirrors it on the switch; setChecked fires the
                // switch listener only when the checked state changes, and that listener stores
                // the same value again and recolours the track.
                setFingerprintEnabled(!BaseApplication.formEngine.isFingerprintEnabled());
                fingerprintSwitch.setChecked(BaseApplication.formEngine.isFingerprintEnabled());
            }
        });

        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFingerprintEnabled(isChecked);
            }
        });

        // Connectivity is checked once, while the drawer is wired: a row hidden here stays hidden,
        // and a row shown here keeps its listener even if the connection drops later.
        if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
            synchronizeLayout.setVisibility(View.GONE);
        } else {
            synchronizeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    startServerSync();
                }
            });
        }

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(GravityCompat.START);
                redirectToLogin();
            }
        });
    }

    /**
     * Stores the choice and recolours the switch track, primary colour when on and secondary text
     * colour when off, multiplied over the track drawable in the same way applyTheme sets the
     * starting look.
     */
    private void setFingerprintEnabled(boolean enabled) {
        BaseApplication.formEngine.setFingerprint(enabled);

        int trackColor = enabled ? primaryColor : ContextCompat.getColor(context, R.color.secondary_text);
        fingerprintSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shared by the three list rows. It closes the drawer, records the new state and restyles the
     * rows and the title, and refreshes the fragment last, so listState already holds the new
     * value at that point.
     */
    private void showList(int state) {
        drawerLayout.closeDrawer(GravityCompat.START);
        listState = state;
        showListState();
        formListFragment.refreshList();
    }

    /**
     * Title and drawer highlight of the current list state.
     */
    private void showListState() {
        // Parallel arrays: index i pairs a drawer label, its row and its state. With listState 9,
        // i is 1, so the pending-signature label turns bold, its row takes the tint and its text
        // becomes the title, while the other rows go normal on white. A state outside these three
        // leaves every row plain and the title unchanged.
        TextView[] labels = {formsLabel, signPendingLabel, finishedLabel};
        LinearLayout[] layouts = {formsLayout, signPendingLayout, finishedLayout};
        int[] states = {7, 9, 1};
        int darkColor = ImageUtils.colorWithAlphaPercent(context, primaryColor, 20);
        int whiteColor = ContextCompat.getColor(context, R.color.white);

        for (int i = 0; i < states.length; i++) {
            boolean current = states[i] == listState;
            labels[i].setTypeface(synchronizeText.getTypeface(), current ? Typeface.BOLD : Typeface.NORMAL);
            layouts[i].setBackgroundColor(current ? darkColor : whiteColor);
            if (current) {
                getSupportActionBar().setTitle(labels[i].getText());
            }
        }
    }

    @Override
    protected void startScreen() {
        // bindViews must run first, because applyTheme and populateScreen use the bound fields;
        // populateScreen also installs the action bar that showListState later titles.
        bindViews();
        applyTheme();
        populateScreen();

        // Applies the launch intent's extras through the same path as later intents, now that
        // formListFragment is set.
        onNewIntent(getIntent());
    }

    protected void applyTheme() {
        getWindow().setStatusBarColor(ImageUtils.darkenColor(context, primaryColor));
        toolbar.setBackground(new ColorDrawable(primaryColor));

        // The switch starts in its off look, a primary thumb over a secondary track;
        // populateScreen and setFingerprintEnabled turn the track primary when fingerprint is on.
        fingerprintSwitch.getThumbDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        int secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
        fingerprintSwitch.getTrackDrawable().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);

        headerLayout.setBackgroundColor(primaryColor);

        int whiteColor = ContextCompat.getColor(context, R.color.white);
        ImageUtils.tintOverflowButton(this, whiteColor);
        infoButton.setColorFilter(whiteColor);
    }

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
        formListFragment = (FormListFragment) getSupportFragmentManager().findFragmentById(R.id.form_list);
        drawerLayout = findViewById(R.id.drawer_layout);
    }

    protected void populateScreen() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toggle puts the drawer icon in the toolbar and, as a drawer listener, animates it;
        // syncState makes the icon match the drawer's current open state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
            drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Assumes a signed-in user with a company; a null user or company throws here.
        User user = BaseApplication.formEngine.getUser();
        userNameLabel.setText(user.getFullName());
        companyNameLabel.setText(user.getCompany().getName());
        userPhotoView.setImageBitmap(user.getBitmapPhoto());

        int whiteColor = ContextCompat.getColor(context, R.color.white);
        // Templates opens a separate screen, so its row is never highlighted, and Spanish is
        // always shown as the chosen language.
        templatesLabel.setTypeface(synchronizeText.getTypeface(), Typeface.NORMAL);
        templatesLayout.setBackgroundColor(whiteColor);
        englishLabel.setTypeface(spanishLabel.getTypeface(), Typeface.NORMAL);
        englishLayout.setBackgroundColor(whiteColor);
        spanishLabel.setTypeface(englishLabel.getTypeface(), Typeface.BOLD);
        spanishLayout.setBackgroundColor(ImageUtils.colorWithAlphaPercent(context, primaryColor, 20));

        // Only a result of 0 from canAuthenticate shows the fingerprint row. The switch then
        // starts from the stored setting, and because it is set before setupListeners, no listener
        // fires.
        if (new FingerprintAuthenticator(this).canAuthenticate() != 0) {
            fingerprintLayout.setVisibility(View.GONE);
        } else {
            boolean enabled = BaseApplication.formEngine.isFingerprintEnabled();
            fingerprintSwitch.setChecked(enabled);
            if (enabled) {
                fingerprintSwitch.getTrackDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        setupListeners();

        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Pull-to-refresh and the drawer entry: a full sync, reported back through onSyncFinished.
     */
    public void startServerSync() {
        // (Void) null passes one null element to execute's varargs rather than a null array.
        new SyncTask(context, this, this, true).execute((Void) null);
    }

    @Override
    public void onSyncFinished() {
        formListFragment.updateList(true);
        formListFragment.stopRefreshing();
    }

    /**
     * Drafts open in the form screen; finished forms and forms pending signature in the
     * synchronized-form screen.
     */
    @Override
    public void onFormSelected(Form form) {
        Intent intent;
        // Chosen per form. On the finished list (1), every form goes to the synchronized screen
        // with formState 1. On any other list, only a form in state SERVER_PENDING_TO_SIGN goes
        // there, with that state as formState, and every other form opens the editable form
        // screen.
        if (listState == 1 || form.getState() == Form.SERVER_PENDING_TO_SIGN) {
            intent = new Intent(context, SynchronizedFormDetailActivity.class);
            intent.putExtra("formState", listState == 1 ? 1 : Form.SERVER_PENDING_TO_SIGN);
        } else {
            intent = new Intent(context, FormDetailActivity.class);
        }
        intent.putExtra("formId", form.getId());
        startActivity(intent);
    }

    /**
     * The fragment's list is in place (it is created while the layout is inflated, before the
     * views here are bound).
     */
    @Override
    public void onStatusChanged() {
        // toolbar is set by bindViews, so a non-null value means the labels that showListState
        // styles are bound too.
        if (toolbar != null) {
            showListState();
        }
    }

    @Override
    public void redirectIfKiosk() {
        openPendingForm();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_list);

        checkPermissionsAndStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_busqueda, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        int whiteColor = ContextCompat.getColor(context, R.color.white);
        // Tints every menu icon white; mutate gives each icon its own state, so the tint does not
        // reach other users of the same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate().setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke; returning false from both callbacks keeps the
                // SearchView's default handling, and submit adds nothing because the list is
                // already filtered.
                formListFragment.filterList(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }

    /**
     * "list_state" picks the list to show; "refreshList" rebuilds it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Without list_state, listState keeps its value; with it, a value that is not an int falls
        // back to 7.
        if (intent.hasExtra("list_state")) {
            listState = intent.getIntExtra("list_state", 7);
        }
        // Null until startScreen, which calls this method again once the views are bound; a
        // missing refreshList extra counts as false.
        if (formListFragment != null) {
            formListFragment.updateList(intent.getBooleanExtra("refreshList", false));
            showListState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        redirectIfKiosk();

        // Every return to this screen reloads the list and reapplies the title and highlight from
        // listState, which another screen may have set while this one was paused.
        if (formListFragment != null) {
            formListFragment.refreshList();
            showListState();
        }
    }
}
