/*
 * Lets the user pick several installed apps from a multi-choice grid and returns their package
 * names to the caller. Loaded apps fill the grid adapter and an array that feeds debounced prefix
 * suggestions, as in the icon picker. selectedApps tracks the picks apart from the grid's check
 * state, which is kept by position and so is rebuilt whenever the filtered list changes. A fresh
 * start pre-checks the apps passed in the start extra once loading finishes, while a recreated
 * instance restores selectedApps from saved state. The result stays canceled unless the accept
 * action is used.
 */
package com.zenrotro.touchtask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AppData;
import com.zenrotro.touchtask.ui.icons.AppListAdapter;
import com.zenrotro.touchtask.ui.icons.CacheFragment;
import com.zenrotro.touchtask.ui.loader.AppDataLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Activity to select multiple apps
 */
public class SelectAppsActivity extends Activity
        implements LoaderManager.LoaderCallbacks<List<AppData>>, AdapterView.OnItemClickListener {

    private AppListAdapter adapter;
    private CacheFragment dataFragment;
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Current picks in the order chosen; onItemClick toggles them, and returnSelection and
     * onSaveInstanceState write them out.
     */
    private ArrayList<AppData> selectedApps;
    private SearchView searchView;
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * One debounced task, reposted on each text change.
     */
    private QueryTask queryTask;
    /**
     * Array copy of the loaded list for the binary search; null until loading finishes.
     */
    private AppData apps[];
    private Handler handler;
    /**
     * Apps to pre-check, read from the start extra only on a fresh start and applied in
     * onLoadFinished.
     */
    private ArrayList<AppData> initialSelection;

    /**
     * Starts with an empty selection; onCreate replaces it when restoring state.
     */
    public SelectAppsActivity() {
        this.selectedApps = new ArrayList<>();
    }

    /**
     * Binary-searches for the query's insertion point among labels ordered ignoring case, then
     * collects each following label that has the query as prefix. E.g. with labels Mail, Maps,
     * Music and query "ma": insertion point 0, rows {0, Mail} and {1, Maps}, and Music stops the
     * walk.
     */
    private void filterApps(String query) {
        if (apps == null)
            return;
        AppData key = new AppData();
        key.setLabel(query);
        int i;
        String[] columns = new String[]{BaseColumns._ID,
                "imageName"};
        MatrixCursor cursor = new MatrixCursor(columns);
        i = Arrays.binarySearch(apps, key, new Comparator<AppData>() {
            @Override
            public int compare(AppData lhs, AppData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        // Turns a miss, -(insertion point) - 1, back into the insertion point.
        if (i < 0) {
            i++;
            i = -i;
        }
        // An exact match may be any of several equal labels: start from the first of them.
        while (i > 0 && apps[i - 1].getLabel().equalsIgnoreCase(query))
            i--;
        while (i < apps.length && apps[i].getLabel().toLowerCase().startsWith(query.toLowerCase())) {
            cursor.addRow(new Object[] {i, apps[i].getLabel()});
            i++;
        }
        // Replaces the previous suggestion cursor and closes it.
        suggestionAdapter.changeCursor(cursor);
    }

    private class QueryTask implements Runnable {
        private String query;
        public void setQuery (String query) {
            this.query = query;
        }
        @Override
        public void run() {
            filterApps(query);
        }
    }

    /**
     * Return the package name list as a result
     */
    public void returnSelection() {
        // Package names follow selection order; an empty selection still gives RESULT_OK with an
        // empty list.
        ArrayList<String> packages = new ArrayList<>();
        for (AppData i : selectedApps)
            packages.add(i.getPackageName());
        getIntent().putExtra("result", packages);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public Loader<List<AppData>> onCreateLoader(int id, Bundle args) {
        return new AppDataLoader(this, true);
    }

    @Override
    public void onLoadFinished(Loader<List<AppData>> loader, List<AppData> data) {
        progressBar.setVisibility(View.GONE);
        apps = new AppData[data.size()];
        apps = data.toArray(apps);
        adapter.setApps(data);
        adapter.addAll(data);
        // Checks each passed-in app that appears in the loaded list and copies it into
        // selectedApps; a negative position means the app is not listed, so it is skipped. After a
        // restore initialSelection is null, so this runs only on a fresh start.
        if (initialSelection != null) {
            for (AppData p : initialSelection)
                if (adapter.getPosition(p) >= 0) {
                    gridView.setItemChecked(adapter.getPosition(p), true);
                    selectedApps.add(p);
                }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AppData>> loader) {
        adapter.clear();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.select_image_activity);
        // Set first, so that leaving by back or Up returns canceled; only returnSelection replaces
        // it.
        setResult(RESULT_CANCELED);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.waitView);
        // Lets the grid hold several checked positions, which clicks toggle.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        dataFragment = CacheFragment.obtain(getFragmentManager());
        adapter = new AppListAdapter(this, dataFragment.cache);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // A recreated instance takes the saved picks; only a fresh start reads the caller's start
        // extra.
        if (state != null) {
            selectedApps = state.getParcelableArrayList("selected");
        } else {
            initialSelection = getIntent().getParcelableArrayListExtra("start");
        }
        handler = new Handler();
        queryTask = new QueryTask();
        String[] from = new String[]{"imageName"};
        int[] to = new int[]{android.R.id.text1};
        suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Reattaches to loader 0 and its data after a configuration change.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.select_multiple_apps, menu);
        MenuItem item = menu.findItem(R.id.search_menu);
        searchView = (SearchView) item.getActionView();
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Called when SearchView is collapsing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Check states belong to positions, so after the full list comes back they are
                // cleared and rebuilt from selectedApps.
                if (adapter.isFiltered()) {
                    adapter.refresh();
                    gridView.clearChoices();
                    for (AppData p : selectedApps) {
                        gridView.setItemChecked(adapter.getPosition(p), true);
                    }
                }
                return true;
            }

            // Called when SearchView is expanding
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (apps == null)
                    return false;
                // The submitted text narrows the grid adapter itself, unlike the suggestions.
                adapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // Same rebuild once the filter has published, since positions now refer
                        // to the filtered list.
                        gridView.clearChoices();
                        for (AppData p : selectedApps) {
                            gridView.setItemChecked(adapter.getPosition(p), true);
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (apps == null)
                    return false;
                // Debounce: filterApps runs 300 ms after the last change, with the newest text.
                handler.removeCallbacks(queryTask);
                queryTask.setQuery(newText);
                handler.postDelayed(queryTask, 300);
                return true;
            }
        });

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(suggestionAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Submits the row's label as the query, which filters the grid, then drops focus
                // to close the keyboard.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                int indexColumnSuggestion = cursor.getColumnIndex("imageName");
                String suggestion = cursor.getString(indexColumnSuggestion);
                searchView.setQuery(suggestion, true);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // A click acts like a selection.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                int indexColumnSuggestion = cursor.getColumnIndex("imageName");
                String suggestion = cursor.getString(indexColumnSuggestion);
                searchView.setQuery(suggestion, true);
                searchView.clearFocus();
                return true;
            }
        });
        // True makes the inflated menu, with its accept and search items, show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with the canceled result set in onCreate.
                finish();
                break;
            // Accept returns the picks and finishes.
            case R.id.accept:
                returnSelection();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared cache is emptied only when the activity is really finishing, not on a
        // configuration change.
        if (isFinishing()) {
            dataFragment.cache.clear();
            adapter.shutdown();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the picks on recreation.
        outState.putParcelableArrayList("selected", selectedApps);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Membership in selectedApps follows the grid's toggle, so a second click on the same app
        // removes it; contains and remove rely on AppData equality.
        AppData data = adapter.getItem(position);

        if (selectedApps.contains(data)) {
            selectedApps.remove(data);
        } else {
            selectedApps.add(data);
        }
    }
}
