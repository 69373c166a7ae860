/*
 * Runs the full-text search screen over the ReaderStore held by SearchState. The intent extras
 * pick the scope: every vendor, one vendor, or one issue of a vendor. A query submitted from the
 * keyboard goes through that scoped search function, and the resulting list fills ResultAdapter or
 * shows a nothing-found message. Picking a result either returns vendor, issue and page to the
 * caller with result code 2234 or opens the reader directly. The last query is kept in a static
 * field between instances, and every Rx subscription is collected so that onDestroy can dispose of
 * them together.
 */
package ru.valvirel.umkiosk.activities.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.valvirel.umkiosk.activities.BaseActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.data.search.ReaderStore;
import ru.valvirel.umkiosk.data.search.ResultItem;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.util.KeyboardHelper;

public class SearchActivity extends BaseActivity {

    /**
     * Static, so the value outlives this activity instance within the process. onPause writes it,
     * and onCreate re-runs it on a fresh start.
     */
    private static String savedQuery = "";

    /**
     * The vendor extra is added only when it is non-null. Without it, the search spans every
     * vendor.
     */
    public static Intent createIntent(Context context, String vendor) {
        Intent intent = new Intent(context, SearchActivity.class);
        if (vendor != null) {
            intent.putExtra("ru.valvirel.umkiosk.VendorPath", vendor);
        }
        return intent;
    }

    /**
     * Having the issue extra also changes what happens on a pick. onResultPicked then hands the
     * page back to the caller instead of opening the reader itself.
     */
    public static Intent createIntent(Context context, String vendor, String issue) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("ru.valvirel.umkiosk.VendorPath", vendor);
        intent.putExtra("ru.valvirel.umkiosk.IssuePath", issue);
        return intent;
    }

    private ReaderStore searchEngine;
    private EditText searchField;
    private ResultAdapter adapter;
    private TextView emptyMessage;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set once results are shown, so the next focus of the field moves the cursor to the end of
     * the text. clearSearch, isSearchAction and the focus listener all reset it.
     */
    private boolean selectEndOnFocus = false;

    void clearSearch() {
        selectEndOnFocus = false;
        searchField.setText("");
        searchField.requestFocus();
    }

    void showResults (List<ResultItem> foundItems) {
        selectEndOnFocus = true;
        if (foundItems.isEmpty()) {
            adapter.clearItems();
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            KeyboardHelper.hideKeyboard(SearchActivity.this, searchField);
            adapter.setItems(foundItems);
        }
    }

    /**
     * A result without a page sets SearchState.issueSelected and returns only the vendor and issue
     * paths. A result with a page either opens the reader or returns the page, depending on
     * whether the screen was opened for one issue.
     */
    void onResultPicked(ResultItem resultItem){
        Integer page = resultItem.getPage();
        Issue issue = resultItem.getIssue();
        if (page == null) {
            SearchState.issueSelected = true;
            Intent intent = new Intent();
            intent.putExtra("ru.valvirel.umkiosk.VendorPath", issue.getVendor().getPath());
            intent.putExtra("ru.valvirel.umkiosk.IssuePath", issue.getPath());
            setResult(2234, intent);
            finish();
            return;
        }
        if (getIntent().getStringExtra("ru.valvirel.umkiosk.IssuePath") == null) {
            // The vendor directory is taken to be three levels above the result's file. For
            // "/a/v/i/p/f.txt" the parents are "/a/v/i/p", "/a/v/i" and finally "/a/v".
            String vendorPathString = new File(resultItem.getFilePath()).getParentFile().getParentFile().getParentFile().getAbsolutePath();
            Intent reader = UMReaderActivity.createPageIntent(this, vendorPathString, issue, page);
            // Because the search screen is finished first, going back from the reader does not
            // return here.
            finish();
            startActivity(reader);
        } else {
            Intent intent = new Intent();
            intent.putExtra("ru.valvirel.umkiosk.Page", page);
            intent.putExtra("ru.valvirel.umkiosk.VendorPath", issue.getVendor().getPath());
            intent.putExtra("ru.valvirel.umkiosk.IssuePath", issue.getPath());
            setResult(2234, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(kz.almurzieva.letsmeet.R.layout.activity_search);

        searchEngine = SearchState.getReaderStore();
        adapter = new ResultAdapter();

        RecyclerView resultList = (RecyclerView) findViewById(kz.almurzieva.letsmeet.R.id.resultList);
        resultList.setAdapter(adapter);
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        searchField = (EditText) findViewById(kz.almurzieva.letsmeet.R.id.searchText);
        emptyMessage = (TextView) findViewById(kz.almurzieva.letsmeet.R.id.nothingFoundMessage);

        // Errors from the click and search streams are swallowed. Search failures are already
        // turned into an empty list inside the pipeline.
        Consumer<Throwable> errorConsumer = throwable -> {};

        TextView backButton = (TextView) findViewById(kz.almurzieva.letsmeet.R.id.backButton);
        // throttleFirst passes the first click and ignores any further clicks within the next
        // second.
        disposables.add(RxView.clicks(backButton).throttleFirst(1, TimeUnit.SECONDS).subscribe(click -> onBackPressed(), errorConsumer));
        // The touch listener only recolors the text and its left drawable. It returns false so the
        // click stream still receives the event.
        backButton.setOnTouchListener(((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(pressedColor);
                    ((TextView) v).getCompoundDrawables()[0].setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
                    break;
                case MotionEvent.ACTION_UP:
                    ((TextView) v).setTextColor(accentColor);
                    ((TextView) v).getCompoundDrawables()[0].setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                    break;
            }
            return false;
        }));

        ImageView clearButton = (ImageView)findViewById(kz.almurzieva.letsmeet.R.id.searchTextClear);
        disposables.add(RxView.clicks(clearButton).throttleFirst(1, TimeUnit.SECONDS).subscribe(click -> clearSearch(), errorConsumer));

        String vendorPath = getIntent().getStringExtra("ru.valvirel.umkiosk.VendorPath");
        String issuePath = getIntent().getStringExtra("ru.valvirel.umkiosk.IssuePath");
		// The same token count is passed to every search call, whatever the scope.
		final int tokenCount = getResources().getInteger(kz.almurzieva.letsmeet.R.integer.search_result_token_counts);

		// queries shorter than three characters give no results
		Function<String, Observable<List<ResultItem>>> searchFunction;
        // Issue and vendor together limit the search to that issue, and a vendor alone limits it
        // to that vendor. Neither extra, or an issue without a vendor, searches everything.
        if (issuePath == null) {
            if (vendorPath == null) {
                searchFunction = query -> (query.length() < 3) ? Observable.just(Collections.emptyList()) : searchEngine.search(query, tokenCount).toObservable();
            } else {
                searchFunction = query -> query.length() < 3 ? Observable.just(Collections.emptyList()) : searchEngine.search(query, vendorPath, tokenCount).toObservable();
            }
        } else {
            if (vendorPath != null) {
                searchFunction = query -> query.length() < 3 ? Observable.just(Collections.emptyList()) : searchEngine.search(query, vendorPath, issuePath, tokenCount).toObservable();
            } else {
                searchFunction = query -> query.length() < 3 ? Observable.just(Collections.emptyList()) : searchEngine.search(query, tokenCount).toObservable();
            }
        }

        // Only search-type editor actions pass the filter, and the query is read at the moment of
        // the action. switchMap drops a previous search that is still running when a new one is
        // submitted. Results reach showResults on the main thread.
        disposables.add(RxTextView.editorActionEvents(searchField)
                .filter(this::isSearchAction)
                .map(ev -> searchField.getText().toString())
                .switchMap(query -> searchFunction.apply(query).onErrorReturnItem(Collections.emptyList()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, errorConsumer));

        // Ignores any further picks for 500 ms after a pick, so a double tap cannot open two
        // results.
        disposables.add(adapter.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onResultPicked, errorConsumer ));

        searchField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && selectEndOnFocus) {
                selectEndOnFocus = false;
                searchField.setSelection(searchField.getText().length());
            }
        });
        // This runs only on a fresh start, not after state restoration. blockingFirst holds the
        // calling thread until the first result list arrives, and a failure simply leaves the list
        // empty.
        if (savedInstanceState == null) {
            searchField.setText(savedQuery);
            searchField.setSelection(savedQuery.length());
            if (!savedQuery.isEmpty()) {
                try {
                    List<ResultItem> items = searchFunction.apply(savedQuery).blockingFirst();
                    showResults(items);
                } catch (Exception e) {
                }
            }
            searchField.requestFocus();
        }
    }

    /**
     * Every editor action clears selectEndOnFocus, even one that is rejected. IME search, IME done
     * and Enter key-down are accepted. The Enter key-up is rejected, so one key press triggers
     * only one search.
     */
    boolean isSearchAction(TextViewEditorActionEvent ev){
        selectEndOnFocus = false;
        if (ev.actionId() == EditorInfo.IME_ACTION_SEARCH ||
            ev.actionId() == EditorInfo.IME_ACTION_DONE ||
                (ev.keyEvent() != null && ev.keyEvent().getAction() == KeyEvent.ACTION_DOWN && ev.keyEvent().getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the composite ends every subscription, including the back, clear, search and
        // result-click streams.
        disposables.dispose();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The query is stored on every pause, so a later new instance of the screen starts with
        // it.
        savedQuery = searchField.getText().toString();
    }

}
