/*
 * Runs DatabaseManager.searchSuggestions off the main thread for the first string passed to
 * execute. It then replaces the field's adapter with a dropdown of the results on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Loads the words that match the given text (remarks, categories, subcategories, accounts, payees,
 * projects, each when its flag is set) and offers them in the autocomplete field.
 */
public class SuggestionTask extends AsyncTask<String, Void, String[]> {

    private final Context context;
    private final AutoCompleteTextView input;
    private final boolean[] flags;

    public SuggestionTask(Context context, AutoCompleteTextView input, boolean remarks,
                          boolean categories, boolean subcategories, boolean payments,
                          boolean payees, boolean projects) {
        this.context = context;
        this.input = input;
        // Packed in the parameter order of searchSuggestions; doInBackground passes them back by
        // position, so the two orders must stay aligned.
        flags = new boolean[]{remarks, categories, subcategories, payments, payees, projects};
    }

    @Override
    protected String[] doInBackground(String... text) {
        return DatabaseManager.getInstance().searchSuggestions(text[0],
                flags[0], flags[1], flags[2], flags[3], flags[4], flags[5]);
    }

    @Override
    protected void onPostExecute(String[] words) {
        // A new adapter is made on every run, so the dropdown shows only the latest results.
        input.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_dropdown_item_1line, words));
    }
}
