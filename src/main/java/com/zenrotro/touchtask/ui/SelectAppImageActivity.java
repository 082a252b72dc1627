/*
 * Shows installed apps in a grid filled by a loader and returns the chosen app's icon to the
 * caller as an android.resource Uri. The loader result fills both the grid adapter and a label
 * array. Typing in the action-bar search box is debounced through a Handler into filterApps, which
 * builds a cursor of label suggestions. Submitting a query or picking a suggestion filters the
 * grid itself. Until the first load finishes the array is null and the search callbacks do
 * nothing; tapping an app resolves its icon id in that app's own resources and finishes with the
 * Uri, or with a canceled result.
 */
package com.zenrotro.touchtask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AppData;
import com.zenrotro.touchtask.ui.icons.AppListAdapter;
import com.zenrotro.touchtask.ui.icons.CacheFragment;
import com.zenrotro.touchtask.ui.loader.AppDataLoader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Activity to choose an app icon
 */
public class SelectAppImageActivity extends Activity
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<AppData>> {

    /**
     * Grid adapter over the loaded apps; it gets the shared icon cache and is shut down in onPause
     * once the activity is finishing.
     */
    private AppListAdapter adapter;
    private CacheFragment dataFragment;
    /**
     * Created on the UI thread in onCreate, so the debounced query task also runs there and can
     * update the suggestion adapter.
     */
    private Handler handler;
    private GridView gridView;
    private ProgressBar progressBar;
    private SearchView searchView;
    /**
     * Backs the search suggestions; it starts with no cursor and gets a new one from each
     * filterApps run.
     */
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * One reusable task: each text change cancels its pending run and reposts it with the new
     * text.
     */
    private ImageQueryTask queryTask;
    /**
     * Array copy of the loaded list, used for the binary search; it is null until onLoadFinished,
     * and the search callbacks test for that.
     */
    private AppData apps[];

    /**
     * Builds the suggestion cursor for labels that start with query, ignoring case. It
     * binary-searches for the query's insertion point, then walks forward while labels keep the
     * prefix, so it relies on apps being ordered by label ignoring case, the order the comparator
     * uses. E.g. with Calc, Camera, Clock and query "cam", the search misses with insertion point
     * 1; row {1, "Camera"} is added and Clock ends the walk. With an empty query every label from
     * the start index to the end matches.
     */
    private void filterApps(String query) {
        if (apps == null)
            return;
        AppData key = new AppData();
        key.setLabel(query);
        int i;
        // The cursor adapter needs the _id column; here it holds the index into apps, while
        // imageName holds the label that is shown and later read back by the suggestion listener.
        String[] columns = new String[]{BaseColumns._ID,
                "imageName"};
        MatrixCursor cursor = new MatrixCursor(columns);
        i = Arrays.binarySearch(apps, key, new Comparator<AppData>() {
            @Override
            public int compare(AppData lhs, AppData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        // A miss returns -(insertion point) - 1; adding one and negating recovers the insertion
        // point, e.g. -2 becomes 1.
        if (i < 0) {
            i++;
            i = -i;
        }
        // An exact match may be any of several equal labels: start from the first of them.
        while (i > 0 && apps[i - 1].getLabel().equalsIgnoreCase(query))
            i--;
        while (i < apps.length && apps[i].getLabel().toLowerCase().startsWith(query.toLowerCase())) {
            cursor.addRow(new Object[]{i, apps[i].getLabel()});
            i++;
        }
        // changeCursor swaps in the new rows and closes the previous cursor.
        suggestionAdapter.changeCursor(cursor);
    }

    /**
     * Debounce target for onQueryTextChange: it keeps only the latest text and filters on run.
     */
    private class ImageQueryTask implements Runnable {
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
     * Build the android.resource uri of a resource
     *
     * @param context Context
     * @param resId   The id of the icon
     * @return The internal uri, or null if the resource is not found
     */
    public static Uri getResourceUri(Context context, int resId) {
        try {
            Resources r = context.getResources();
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + r.getResourcePackageName(resId)
                    + '/' + r.getResourceTypeName(resId) + '/' + r.getResourceEntryName(resId));
        } catch (Resources.NotFoundException e) {
            // Any of the three name lookups throws this when resId is unknown to that package.
            return null;
        }
    }

    @Override
    public Loader<List<AppData>> onCreateLoader(int id, Bundle args) {
        return new AppDataLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<AppData>> loader, List<AppData> data) {
        // Hides the wait indicator and keeps an array copy for filterApps; from here on the search
        // callbacks are active.
        progressBar.setVisibility(View.GONE);
        apps = new AppData[data.size()];
        apps = data.toArray(apps);
        adapter.setApps(data);
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<AppData>> loader) {
        // Drops the grid items when the loader's data is reset; the apps array keeps the old
        // entries.
        adapter.clear();
    }

    /**
     * OnCreate method
     *
     * @param state The app instance state
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.select_image_activity);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.waitView);
        // Shared icon cache handed to the adapter; it is emptied only when the activity finishes
        // (see onPause).
        dataFragment = CacheFragment.obtain(getFragmentManager());
        adapter = new AppListAdapter(this, dataFragment.cache);
        gridView.setAdapter(adapter);
        handler = new Handler();
        queryTask = new ImageQueryTask();
        String[] from = new String[] {"imageName"};
        int[] to = new int[] {android.R.id.text1};
        // No cursor at first; the flag makes the adapter observe each cursor that filterApps swaps
        // in.
        suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        gridView.setOnItemClickListener(this);
        // Starts the app load, or after a configuration change reattaches to the existing loader 0
        // and its data.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.search_menu);
        searchView = (SearchView) item.getActionView();
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Called when SearchView is collapsing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view restores the full list, but only if a submit has
                // filtered it.
                if (adapter.isFiltered())
                    adapter.refresh();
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
                // Returning false before data arrives leaves the submit to the search view's
                // default handling.
                if (apps == null)
                    return false;
                // Filters the grid by the submitted text; suggestions come only from
                // onQueryTextChange.
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (apps == null)
                    return false;
                // Debounce: a run happens only once typing pauses for 300 ms, and it uses the text
                // of the last change.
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
                // The row at position carries the label in imageName. Submitting it with true runs
                // onQueryTextSubmit, which filters the grid to that app, and clearing focus closes
                // the keyboard.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                int indexColumnSuggestion = cursor.getColumnIndex("imageName");
                String suggestion = cursor.getString(indexColumnSuggestion);
                searchView.setQuery(suggestion, true);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // A click acts like a selection: the label becomes a submitted query.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                int indexColumnSuggestion = cursor.getColumnIndex("imageName");
                String suggestion = cursor.getString(indexColumnSuggestion);
                searchView.setQuery(suggestion, true);
                searchView.clearFocus();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation counts as a cancel.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when leaving for good; a configuration change leaves the cache filled.
        if (isFinishing()) {
            dataFragment.cache.clear();
            adapter.shutdown();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item ends without setResult, so the caller gets the default canceled result.
        AppData icon = adapter.getItem(position);
        if (icon == null) {
            finish();
            return;
        }

        Context packageContext;
        try {
            // A restricted context of the app's package gives access to its resources by id; an
            // uninstalled package ends with a canceled result.
            packageContext = createPackageContext(icon.getPackageName(), Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The icon id is taken as a resource id inside that package. The extra is null if the id is
        // not found there.
        Uri resource = getResourceUri(packageContext, icon.getIconResId());
        // The Uri goes back on the launching intent under image_result.
        getIntent().putExtra("image_result", resource);
        setResult(RESULT_OK, getIntent());
        finish();
    }

}
