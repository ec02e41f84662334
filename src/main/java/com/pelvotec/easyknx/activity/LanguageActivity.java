/*
 * Lets the user pick the app language from a one-column list and apply it. Each resume reads the
 * language part of the default Locale, finds its index among UISupport.AppLanguage values, and
 * rebuilds the list with that row marked. Taps only move currentIconSelectedPosition; Save passes
 * Constants.LANGS at that index to UISupport.updateUserLocale. The same index is used for
 * Constants.LANGUAGES labels, Constants.LANGS values and AppLanguage order, so those three must
 * stay in the same order. Every finish path returns result code OPEN_LANGUAGE.
 */
package com.pelvotec.easyknx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.adapter.RecyclerViewIconsAdapter;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.ItemOffsetDecoration;
import com.pelvotec.easyknx.models.Icon;

import java.util.LinkedList;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {

    private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_language";
    /**
     * Sent as the result code itself in setResult, not as a request code, so the caller tells this
     * screen's return apart by this value.
     */
    public static final int OPEN_LANGUAGE = 88;

    private RecyclerViewIconsAdapter recyclerViewIconsAdapter;
    private RecyclerView iconsRecyclerView;
    /**
     * Index shared by the label list, Constants.LANGS and the AppLanguage order; stays 0 when no
     * locale matches on the first resume.
     */
    private int currentIconSelectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);
        setContentView(R.layout.activity_language);

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle( R.string.SelectLanguage );
        // Must run before setupLangsRecyclerView because buildIconsData marks the row at
        // currentIconSelectedPosition; because of this, a tapped but unsaved row is replaced by
        // the locale row after every pause and resume.
        updateCurrentLocaleData();
        setupLangsRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            handleSaveSettings();
        } else if (id == R.id.action_cancel) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleSaveSettings() {
        // Reads the choice only here, so a tap without Save changes nothing.
        UISupport.getInstance().updateUserLocale(this, Constants.LANGS[ currentIconSelectedPosition ]);
        Handler handler = new Handler(Looper.getMainLooper());
        // finish is posted to the main looper 300 ms later, after updateUserLocale has already
        // returned.
        handler.postDelayed(this::finish, 300);
    }

    @Override
    public void finish() {
        buildFinishResultIntent();
        super.finish();
    }

    private void buildFinishResultIntent() {
        Intent intent = new Intent();
        setResult(OPEN_LANGUAGE, intent);
    }

    private void setupLangsRecyclerView() {

        //Data
        LinkedList<Icon> iconList = buildIconsData();

        //Recycler View
        iconsRecyclerView = findViewById(R.id.langs_recycler_view);

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(this, R.dimen.lang_item_offset);
        // onResume runs this setup on every resume; adding the decoration only when none exists
        // keeps item offsets from stacking up on each return.
        if (iconsRecyclerView.getItemDecorationCount() == 0) {
            iconsRecyclerView.addItemDecoration(itemOffsetDecoration);
        }
        iconsRecyclerView.setHasFixedSize(true);

        //Adapter
        boolean hasTitleImageText = true;
        // A new adapter is built on each resume from freshly built data, so the marked row always
        // matches currentIconSelectedPosition.
        recyclerViewIconsAdapter = new RecyclerViewIconsAdapter(iconList, hasTitleImageText);
        iconsRecyclerView.setAdapter(recyclerViewIconsAdapter);

        //Layout Manager
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        iconsRecyclerView.setLayoutManager(linearLayoutManager);

        //Listeners
        recyclerViewIconsAdapter.setIconOnClickListener(new IconOnClickListener());

        //Go to selected position
        linearLayoutManager.scrollToPosition(currentIconSelectedPosition);
    }

    private LinkedList<Icon> buildIconsData() {
        LinkedList<Icon> iconList = new LinkedList<>();
        for (int i = 0; i < Constants.LANGUAGES.length; i++) {
            // Constants.LANGUAGES holds string resource ids, so each row shows the label
            // translated for the current locale.
            Icon iconObject = new Icon(getString(Constants.LANGUAGES[i]));

            if (currentIconSelectedPosition == i) {
                iconObject.setSelected(true);
            }

            iconList.add(iconObject);
        }
        return iconList;
    }

    private class IconOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // getChildAdapterPosition returns NO_POSITION (-1) for a view no longer bound; that tap
            // is ignored.
            int itemPosition = iconsRecyclerView.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            recyclerViewIconsAdapter.setIconSelected(itemPosition);
            // The adapter redraws the selection, and this field keeps the index that
            // handleSaveSettings will read.
            currentIconSelectedPosition = itemPosition;
        }
    }

    private void updateCurrentLocaleData() {
        // Locale.toString gives the language, then the country, joined by underscores, so "es_ES"
        // splits to ["es","ES"] and "es" is the tag compared with getVisualType.
        String[] splittedLocale = Locale.getDefault().toString().split("_");

        // An empty first part, as when the locale has no language, skips the search and keeps the
        // previous index.
        if (splittedLocale.length > 0 && !splittedLocale[0].isEmpty()) {
            String tag = splittedLocale[0];
            for (int i = 0; i < UISupport.AppLanguage.values().length; i++) {
                if (tag.equals(UISupport.AppLanguage.values()[i].getVisualType())) {
                    // The first AppLanguage whose visual type equals the tag wins, and its ordinal
                    // position becomes the list index.
                    currentIconSelectedPosition = i;
                    return;
                }
            }
        }
    }
}
