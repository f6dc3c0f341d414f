/*
 * Supplies suggestions to a MultiAutoCompleteTextView. SpaceTokenizer splits the typed text into
 * words at ASCII or ideographic spaces, and the filter looks up card names for the current word.
 * performFiltering runs off the UI thread, converts hiragana in the word to katakana and queries
 * the card list provider. The query combines the default regulation condition with a LIKE match on
 * the configured column. publishResults then replaces the adapter's items on the UI thread.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;

/**
 * Dropdown adapter that suggests card names containing the typed word, matched against the column
 * named by myColumn.
 */
public class MultiAutoCompleateAdapter extends ArrayAdapter<String> implements Filterable {
    private static final boolean DEBUG = true;
    private static final String TAG = "MultiAutoCompleateAdapter";

    public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            UtoolLog.LogD(DEBUG, TAG, "findTokenStart i=" + i + " + text=" + text);
            if (i > 0) {
                UtoolLog.LogD(DEBUG, TAG, "i-1=" + text.charAt(i-1) 
                        + " s=" + ' ' + " sz=" + '　');
                UtoolLog.LogD(DEBUG, TAG, 
                        "h=" + (text.charAt(i-1) != ' ')
                        + " z=" + (text.charAt(i-1) != '　'));
            }
            // Walks left until the character before i is a separator; for "ab cd" with cursor 5 it
            // stops at 3, the start of "cd", and at cursor 0 it returns 0.
            while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '　') {
                i--;
            }

            UtoolLog.LogD(DEBUG, TAG, "findTokenStart result i=" + i);
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            UtoolLog.LogD(DEBUG, TAG, "findTokenEnd i=" + i + " + text=" + text);
            // Scans right from the cursor to the first separator; for "ab cd" with cursor 0 the
            // result is 2, and with no separator it is the text length.
            while (i < len) {
                if (text.charAt(i) == ' ' || text.charAt(i) == '　') {
                    UtoolLog.LogD(DEBUG, TAG, "findTokenEnd result i=" + i);
                    return i;
                } else {
                    i++;
                }
            }
            UtoolLog.LogD(DEBUG, TAG, "findTokenEnd result len=" + len);
            return len;
        }

        /**
         * Spanned text gets a trailing ASCII space, with its spans copied onto the new string, so
         * the next token starts after it. A plain CharSequence gets the space too.
         */
        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            UtoolLog.LogD(DEBUG, TAG, "terminateToken i=" + i + " + text=" + text);
            // Example: "ab" becomes "ab ", so the next word typed starts at index 3.
            while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '　') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '　') {
                UtoolLog.LogD(DEBUG, TAG, "terminateToken result text=" + text);
                return text;
            } else {
                if (text instanceof Spanned) {
                    // Copying the spans keeps any styling or data the text view attached to the
                    // chosen suggestion.
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    UtoolLog.LogD(DEBUG, TAG, "terminateToken result sp=" + text);
                    return sp;
                } else {
                    UtoolLog.LogD(DEBUG, TAG, "terminateToken result text2=" + text);
                    return text + " ";
                }
            }
        }
    }

    /**
     * myColumn is inserted into the SQL as a column name, not as a quoted value.
     */
    protected String myColumn;
    /**
     * With a null context the lookup is skipped and the results stay empty.
     */
    protected Context myContext;
    /**
     * Holds the latest lookup result. Each filter run fills a new list and hands it out as
     * results.values, so a later run leaves earlier results as they were.
     */
    public ArrayList<String> mKeyWord = new ArrayList<String>();

    public MultiAutoCompleateAdapter(Context context, String column) {
        // Uses the platform one-line dropdown layout, so each suggestion shows as a single text
        // row.
        super (context, android.R.layout.simple_dropdown_item_1line);
        myContext = context;
        myColumn = column;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    protected Filter mFilter = new Filter() {
        // Filter runs this on a worker thread, so the provider query does not block typing.
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            mKeyWord = new ArrayList<String>();
            if (myContext != null && constraint != null) {
                Cursor c = null;
                try {
                    UtoolLog.LogD(DEBUG, TAG, "key=" + constraint
                            + " convert=" + zenkakuHiraganaToZenkakuKatakana(constraint.toString()));
                    // The limit query parameter asks for at most 30 rows. The selection is built
                    // by string concatenation with single quotes doubled, so a word like o'x
                    // becomes o''x inside the LIKE pattern. Selection args are null because the
                    // values are already in the string.
                    c = myContext.getContentResolver().query(
                            CardInfoTable.CardList.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("limit", "30")
                            .build(),
                            new String[]{"card_name"},
                            CardInfoTable.RegulationList.getDefaultRegulation().query + " AND " + myColumn
                            + " LIKE '%" + zenkakuHiraganaToZenkakuKatakana(constraint.toString()).replace("'", "''")
                            + "%'",
                            null,
                            null);
                    // Each row's first column, card_name, is added in cursor order.
                    if (c != null && c.getCount() > 0) {
                        c.move(-1);
                        while (c.moveToNext()) {
                            mKeyWord.add(c.getString(0));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on every path, including after an exception.
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                // With a null context or constraint these are never set, so values is null and
                // count is 0, and publishResults only clears the list.
                results.values = mKeyWord;
                results.count = mKeyWord.size();
            }
            return results;
        }


        // Runs on the UI thread. The suggestions are cleared first, so an empty or missing result
        // empties the list. The adapter is notified either way.
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            MultiAutoCompleateAdapter.this.setNotifyOnChange(false);
            MultiAutoCompleateAdapter.this.clear();
            MultiAutoCompleateAdapter.this.setNotifyOnChange(true);
            if (results != null) {
                ArrayList<String> filterList = (ArrayList<String>) results.values;
                if (filterList != null && filterList.size() >0) {
                    MultiAutoCompleateAdapter.this.clear();
                    for (String str : filterList) {
                        MultiAutoCompleateAdapter.this.add(str);
                    }
                }
            }
            notifyDataSetChanged();
        }
    };


    /**
     * Shifts each char in 0x3041–0x3093, the Unicode hiragana range, by 0x60 to its katakana code
     * point, so 0x3042 becomes 0x30A2. Other characters and the length are unchanged. A null
     * argument makes the StringBuffer constructor throw.
     */
    public String zenkakuHiraganaToZenkakuKatakana(String zenkaku) {
        StringBuffer buf = new StringBuffer(zenkaku);

        for (int i = 0; i < buf.length(); ++i) {
            char wrk = buf.charAt(i);

            if (wrk >= 0x3041 && wrk <= 0x3093) {
                buf.setCharAt(i, (char) (wrk - 0x3041 + 0x30a1));
            }
        }
        return buf.toString();
    }
}
