/*
 * Lists congratulation categories under header rows, in the order they were appended. Header rows
 * show their own text. Item rows are keys ending in "_" plus an index, and getView turns that
 * index into a name from data. Both the rows and the names list must be filled before the list is
 * drawn.
 */
package Models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Congratulation categories with a header row, in the row scheme of CountryesAdapter: headers are
 * plain text rows and items are "category_index" keys into data.
 */
public class TemplatesCategoryAdapter extends BaseAdapter {

    /**
     * Display names, looked up by the number after the last "_" of an item key. addData replaces
     * this list as a whole.
     */
    public ArrayList<String> data = new ArrayList<String>();

    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Positions in mData that are headers. A position is recorded when its row is appended, and
     * nothing here reorders or removes rows, so recorded positions stay valid.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    private LayoutInflater mInflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public TemplatesCategoryAdapter(Context c) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addData(ArrayList<String> categories) {
        data = categories;
    }

    public void addItem(final String item) {
        mData.add(item);
    }

    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // The new row's position is the size minus one: a header added to an empty list records 0,
        // and a header added after three rows records 3.
        sectionHeader.add(mData.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types the list recycles a header view only for another header, so
        // getView's convertView always has the layout that its branch expects.
        return 2;
    }

    /** The header row takes no taps. */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label;
        if (getItemViewType(position) == TYPE_SEPARATOR) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.section_header, null);
            label = (TextView) convertView.findViewById(R.id.textSeparator);
            label.setText(mData.get(position));
        } else {
            if (convertView == null)
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            label = (TextView) convertView.findViewById(android.R.id.text1);
            // The index follows the last "_", since a category name may hold "_" itself.
            String item = mData.get(position);
            int index = Integer.parseInt(item.substring(item.lastIndexOf('_') + 1));
            // For "New_Year_2" the parsed index is 2, so the label shows data.get(2); the suffix
            // must be a number that is a valid index into data.
            label.setText(data.get(index));
        }
        return convertView;
    }
}
