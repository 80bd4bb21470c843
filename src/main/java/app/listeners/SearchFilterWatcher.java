/*
 * Filters a list of string pairs as the user types and refreshes the adapter; afterTextChanged
 * does all the work.
 */
package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Locale;

public final class SearchFilterWatcher implements TextWatcher {
    public final ArrayList results;
    public final ArrayList source;
    public final ArrayList labels;
    public final ArrayAdapter adapter;

    public SearchFilterWatcher(ArrayList results, ArrayList labels, ArrayList source, ArrayAdapter adapter) {
        this.results = results;
        this.labels = labels;
        this.source = source;
        this.adapter = adapter;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void afterTextChanged(Editable s) {
        // The query and both strings of each pair are lower-cased with Locale.ROOT, so matching
        // ignores case and does not depend on the device locale.
        String query = s.toString().trim().toLowerCase(Locale.ROOT);
        ArrayList results = this.results;
        // results and labels are cleared and refilled together, so index i in each refers to the
        // same pair. An empty query keeps every pair, and "abc" keeps any pair whose first or
        // second string contains "ABC".
        results.clear();
        ArrayList labels = this.labels;
        labels.clear();
        for (String[] kv : (ArrayList<String[]>) this.source) {
            if (query.isEmpty() || kv[0].toLowerCase(Locale.ROOT).contains(query) || kv[1].toLowerCase(Locale.ROOT).contains(query)) {
                results.add(kv);
                // The label shows the two strings on separate lines.
                labels.add(kv[0] + "\n" + kv[1]);
            }
        }
        this.adapter.notifyDataSetChanged();
    }
}
