/*
 * Shows send history as a sectioned list: header rows name a month and year, and item rows show
 * one send task. Callers first call addHistoryData, which clears all rows and stores a map from a
 * key to a list of task maps. They then add rows in display order with addSectionHeaderItem and
 * addItem. Item strings have the form "key_index" and point into historydata, while header strings
 * have the form "year-month". getItemViewType tells the two apart by the recorded header
 * positions, and getView and getHistoryItem both look item rows up through historydata.
 */
package Models;

import Classes.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class HistoryAdapter extends BaseAdapter {

    /**
     * Two view types, matching getViewTypeCount, so the list recycles a view only into rows of the
     * same type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;


    /**
     * One string per row, in display order; the list positions are indexes into this list.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Indexes in mData that hold headers; all other indexes are items.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    /**
     * Keys sort in reverse until addHistoryData swaps in the caller's map, whose own ordering then
     * applies.
     */
    public Map<String, ArrayList> historydata = new TreeMap<String, ArrayList>(Collections.reverseOrder());

    private LayoutInflater mInflater;

    public HistoryAdapter(Context context) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must come before any addItem or addSectionHeaderItem calls, since it clears the rows and
     * headers added so far. The caller's map object is kept by reference.
     */
    public void addHistoryData(Map<String, ArrayList> history) {
        mData.clear();
        sectionHeader.clear();
        this.historydata = history;

    }

    public void addItem(final String item) {
        mData.add(item);

    }

    /**
     * The header's position is the index it was just added at. For example, a header, two items
     * and a header give header positions 0 and 3.
     */
    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        sectionHeader.add(mData.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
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

    /**
     * Returns null for a header. For "42_1" it returns historydata.get("42").get(1). A string with
     * no underscore throws ArrayIndexOutOfBoundsException, a non-numeric index throws
     * NumberFormatException, and an unknown key throws NullPointerException.
     */
    public Map<String, String> getHistoryItem(int position) {
        int rowType = getItemViewType(position);
        Map historyitem = null;
        if (rowType == TYPE_ITEM) {
            String ind = mData.get(position);
            String[] id_index = ind.split("_");
            String id = id_index[0];
            int index = Integer.parseInt(id_index[1]);

            ArrayList<Map> historytmpdata = new ArrayList<Map>();
            historytmpdata = historydata.get(id);

            Map<String, String> dataitem = new HashMap<String, String>();
            dataitem = historytmpdata.get(index);
            historyitem = dataitem;
        }

        return historyitem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        // A new view gets a holder filled for its type. A recycled one reuses the holder in its
        // tag, which fits because recycling keeps to the same type.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.history_item, null);
                    holder.taskname = (TextView) convertView.findViewById(R.id.taskname);
                    holder.body = (TextView) convertView.findViewById(R.id.body);
                    holder.begindate = (TextView) convertView.findViewById(R.id.begindate);
                    holder.statico = (ImageView) convertView.findViewById(R.id.staticon);
                    holder.statustext = (TextView) convertView.findViewById(R.id.statustext);
                    holder.compaignrecipiants = (TextView) convertView.findViewById(R.id.compaignrecipiants);
                    holder.block1 = (LinearLayout) convertView.findViewById(R.id.block1);
                    holder.block2 = (LinearLayout) convertView.findViewById(R.id.block2);
                    holder.block3 = (LinearLayout) convertView.findViewById(R.id.block3);
                    holder.errorsrow = (LinearLayout) convertView.findViewById(R.id.errorsrow);
                    holder.errorscount = (TextView) convertView.findViewById(R.id.errorscount);
                    holder.errorstitle = (TextView) convertView.findViewById(R.id.errorstitle);
                    holder.sentcnt = (TextView) convertView.findViewById(R.id.sentcnt);
                    holder.deliveredcnt = (TextView) convertView.findViewById(R.id.deliveredcnt);
                    holder.costprice = (TextView) convertView.findViewById(R.id.costprice);
                    holder.currencyvaluta = (TextView) convertView.findViewById(R.id.currencyvaluta);
                    holder.currencyvaluta1 = (TextView) convertView.findViewById(R.id.currencyvaluta1);
                    holder.hitem = (LinearLayout) convertView.findViewById(R.id.hitem);

                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_header, null);
                    holder.sectionHeader = (TextView) convertView.findViewById(R.id.textSeparator);

                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Binding runs for new and recycled views alike, so every field a row shows is set again
        // here.
        switch (rowType) {
            case TYPE_SEPARATOR:
                String Header = mData.get(position);
                Log.d("LOG", "header " + Header);
                // The month part, such as "07", is looked up as the string resource "_07".
                // getIdentifier returns 0 when there is no such resource, and getString(0) then
                // throws Resources.NotFoundException.
                String[] hsplit = Header.split("-");
                String monthNumber = hsplit[1];
                String year = hsplit[0];
                int strId = mInflater.getContext().getResources().
                        getIdentifier("_" + monthNumber, "string", mInflater.getContext().getPackageName());

                String month = mInflater.getContext().getString(strId);
                holder.sectionHeader.setText(month + " " + year);
                break;
            case TYPE_ITEM:
                if (mData.size() != 0) {
                    if (mData.size() >= position) {
                        String in = mData.get(position);
                        String[] id_index = in.split("_");

                        String id = id_index[0];
                        int index = Integer.parseInt(id_index[1]);

                        ArrayList<Map> historytmpdata = new ArrayList<Map>();
                        historytmpdata = historydata.get(id);

                        Map<String, String> dataitem = new HashMap<String, String>();
                        dataitem = historytmpdata.get(index);

                        // toString on a missing key throws NullPointerException, so each of these
                        // fields must be present.
                        String bid = dataitem.get("id");
                        String bdate = dataitem.get("begindate").toString();
                        String notd = dataitem.get("notdelivered").toString();
                        String deliv = dataitem.get("delivered").toString();
                        String sentitems = dataitem.get("sent").toString();


                        // On a parse failure strDate stays null, and that null is what is later
                        // given to begindate.
                        SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = null;
                        String strDate = null;
                        try {
                            date = inputformat.parse(bdate);
                            SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy");
                            strDate = outupformat.format(date);
                        } catch (ParseException e) {

                            e.printStackTrace();

                        }
                        String status = dataitem.get("status").toString();
                        int statuscolor;
                        Drawable statusicon;
                        // Status "3", "2" or "9" shows green with the ok icon. "1", "4", "6" or
                        // "7" shows red with the danger icon. Any other value shows yellow with
                        // the pending icon. All three block backgrounds are set each time, so a
                        // recycled row takes the new colours.
                        if (status.equals("3") || status.equals("2") || status.equals("9")) {
                            statuscolor = mInflater.getContext().getResources().getColor(R.color.gstatus);
                            statusicon = mInflater.getContext().getResources().getDrawable(R.drawable.i_status_ok);

                            holder.block1.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.green1));
                            holder.block2.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.green2));
                            holder.block3.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.green3));

                        } else if (status.equals("1") || status.equals("4") || status.equals("6") || status.equals("7")) {
                            statuscolor = mInflater.getContext().getResources().getColor(R.color.rstatus);
                            statusicon = mInflater.getContext().getResources().getDrawable(R.drawable.i_status_danger);
                            holder.block1.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.red1));
                            holder.block2.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.red2));
                            holder.block3.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.red3));
                        } else {
                            statuscolor = mInflater.getContext().getResources().getColor(R.color.ystatus);
                            statusicon = mInflater.getContext().getResources().getDrawable(R.drawable.i_status_pending);
                            holder.block1.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow1));
                            holder.block2.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow2));
                            holder.block3.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow3));
                        }
                        double d_delivered = deliv.length() == 0 ? 0 : Double.parseDouble(deliv);
                        double d_sent = Double.parseDouble(sentitems);
                        // With 100 sent, the threshold is 75. Then 75 or fewer delivered turns a
                        // status "3" row yellow with the errors icon. No other status is changed.
                        // An empty delivered count reads as 0; sent must parse as a number, or
                        // NumberFormatException is thrown.
                        double dprocent = d_sent * 0.75;
                        if (d_delivered <= dprocent) {
                            if (status.equals("3")) {
                                statuscolor = mInflater.getContext().getResources().getColor(R.color.ystatus);
                                statusicon = mInflater.getContext().getResources().getDrawable(R.drawable.i_status_some_erorrs_x);

                                holder.block1.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow1));
                                holder.block2.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow2));
                                holder.block3.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.yelow3));
                            }
                        }
                        holder.statico.setImageDrawable(statusicon);
                        String task = dataitem.get("taskname").toString();
                        // A task name that passes validatephone is shown as the singlesms text,
                        // and the recipient becomes "+" plus that name. Otherwise an empty
                        // recipients value is replaced by the grouprecipiants text.
                        if (Utils.validatephone(task)) {
                            task = mInflater.getContext().getResources().getString(R.string.singlesms);
                        }
                        String recip = dataitem.get("recipiants").toString();
                        if (Utils.validatephone(dataitem.get("taskname").toString())) {
                            recip = "+" + dataitem.get("taskname").toString();
                        } else {
                            if (recip.length() > 0) {

                            } else {
                                recip = mInflater.getContext().getResources().getString(R.string.grouprecipiants);
                            }
                        }
                        holder.compaignrecipiants.setText(recip);
                        holder.sentcnt.setText(sentitems);
                        // Integer.parseInt here, unlike parseDouble above, throws on a value such
                        // as "5.0". With no deliveries, block2 stays visible only for status "3"
                        // or "5".
                        if (deliv.length() == 0 || Integer.parseInt(deliv) == 0) {
                            holder.deliveredcnt.setText("0");
                            if (status.equals("3") || status.equals("5")) {
                                holder.block2.setVisibility(View.VISIBLE);
                            } else {
                                holder.block2.setVisibility(View.GONE);
                            }

                        } else {
                            holder.block2.setVisibility(View.VISIBLE);
                            holder.deliveredcnt.setText(deliv);
                        }
                        String cost = dataitem.get("price").toString();


                        cost = Utils.roundString(cost, 3);

                        holder.costprice.setText(cost);

                        String currency = dataitem.get("currency").toString();
                        // The currency code itself names the string resource, so "UAH" reads
                        // R.string.UAH. A code with no such resource gives id 0, and getString
                        // then throws Resources.NotFoundException.
                        int strId2 = mInflater.getContext().getResources().
                                getIdentifier(currency, "string", mInflater.getContext().getPackageName());

                        String currencyres = mInflater.getContext().getResources().getString(strId2);
                        // UAH, RUB and RUR get a trailing period and use currencyvaluta. Other
                        // codes use currencyvaluta1. Each branch shows the view it uses and hides
                        // the other, as a recycled row may come with either hidden.
                        if (currency.equals("UAH") || currency.equals("RUB") || currency.equals("RUR")) {
                            currencyres = currencyres + ".";
                            holder.currencyvaluta.setText(currencyres);
                            holder.currencyvaluta.setVisibility(View.VISIBLE);
                            holder.currencyvaluta1.setVisibility(View.GONE);
                        } else {
                            holder.currencyvaluta1.setText(currencyres);
                            holder.currencyvaluta1.setVisibility(View.VISIBLE);
                            holder.currencyvaluta.setVisibility(View.GONE);
                        }

                        // The errors row shows only when notdelivered is a positive integer, such
                        // as "4". An empty value or "0" hides it.
                        if (notd == null || notd.length() <= 0 || Integer.parseInt(notd) <= 0) {
                            holder.errorsrow.setVisibility(View.GONE);
                        } else {
                            holder.errorsrow.setVisibility(View.VISIBLE);
                            holder.errorstitle.setText(mInflater.getContext().getResources().getString(R.string.errorofdelivery) + ":");
                            holder.errorscount.setText(notd);
                        }
                        Log.d("LOG", "status: " + status);
                        // The status text comes from the resource named "s" plus the status, so
                        // "3" reads R.string.s3. An id of 0 makes setText(int) throw
                        // Resources.NotFoundException.
                        holder.statustext.setText(mInflater.getContext().getResources().
                                getIdentifier("s" + status, "string", mInflater.getContext().getPackageName()));
                        holder.statustext.setTextColor(statuscolor);
                        holder.begindate.setTextColor(statuscolor);
                        holder.taskname.setText(task);

                        holder.body.setText(dataitem.get("body").toString());


                        holder.begindate.setText(strDate);
                    }
                }
                break;
            default:

                break;
        }
        return convertView;
    }


    /**
     * Item rows fill every field except sectionHeader, and header rows fill only sectionHeader.
     */
    public static class ViewHolder {
        public TextView taskname;
        public TextView body;
        public TextView begindate;
        public ImageView statico;
        public TextView statustext;
        public TextView compaignrecipiants;
        public LinearLayout block1;
        public LinearLayout block2;
        public LinearLayout block3;
        public LinearLayout errorsrow;
        public TextView errorscount;
        public TextView errorstitle;
        public TextView sentcnt;
        public TextView deliveredcnt;
        public TextView costprice;
        public TextView currencyvaluta;
        public TextView currencyvaluta1;
        public TextView sectionHeader;
        public LinearLayout hitem;

    }

}
