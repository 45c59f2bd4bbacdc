/*
 * Drives a sectioned list of countries with prices. mData holds a flat sequence of header texts
 * and "section_index" item keys that point into data, a map from section name to a list of country
 * maps. sectionHeader records which positions are headers, so rows must be added in display order.
 * Item rows show the country name and its price after Utils.roundString with 3. Header rows show
 * the section text and a cost label ending in currencyval, and a header whose text is "1" is
 * hidden entirely.
 */
package Models;

import Classes.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CountryesAdapter extends BaseAdapter  {
	   
    /**
     * The default is a reverse-ordered TreeMap, but addData replaces it with the caller's map.
     */
    public Map<String,ArrayList> data;
    Context context;
    
    private ArrayList<String> mData = new ArrayList<String>(); 
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    private LayoutInflater mInflater;
    
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;//for section header
    /**
     * This value is appended to every visible header's cost label. Changing it does not call
     * notifyDataSetChanged, so headers that are already drawn keep the old value until they are
     * bound again.
     */
    public String currencyval = "";

	public CountryesAdapter( Context c)
    {       data = new TreeMap<String,ArrayList>(Collections.reverseOrder());
		   context = c;

           mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public void addData(Map<String, ArrayList> oal)
	{    
		data = oal;
    }

	public void addItem(final String item) {
        mData.add(item);
        notifyDataSetChanged();
    }
    
	public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // The stored index is the position the header now holds in mData.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
	public void setCurrency(String currency)
	{
		this.currencyval = currency;
	}
	

	  /**
	   * Two view types keep header and item views from being recycled into each other's rows, so
	   * the ViewHolder fields read from the tag match the layout.
	   */
	  public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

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
	 * Returns null for header positions. For an item key such as "E_2", it returns
	 * data.get("E").get(2).
	 */
	public Map<String,String> getCountry(int position)
	{
		int rowType = getItemViewType(position);	 
    	Map<String,String> country = null;
    	switch(rowType)
    	{
    	case TYPE_ITEM:
    		String datatring = mData.get(position);
    		
    		String[] lindata = datatring.split("_");
    		String section = lindata[0];
    		int pos = Integer.parseInt(lindata[1]);
    		    ArrayList<Map> tmpdata = new ArrayList<Map>();
    			 tmpdata = data.get(section);
    		
    			 country = new HashMap<String,String>();
    			 country = tmpdata.get(pos);
    			
    			 
    		break;
    	case TYPE_SEPARATOR:
    	    break;
    	}
		
		return country;
	}

	  @SuppressLint("InflateParams") 
	public View getView(int position, View convertView, ViewGroup parent) {
	     
    	ViewHolder holder = null;
	        int rowType = getItemViewType(position);
	 
	        // A holder is created only on inflation. Header holders also keep headrow so its
	        // visibility can be toggled.
	        if (convertView == null) { 
	            holder = new ViewHolder();
	            switch (rowType) {
	                case TYPE_ITEM:
	                    convertView = mInflater.inflate(R.layout.country_item, null);
	                    holder.cname = (TextView)convertView.findViewById(R.id.cname);
	                    holder.cprice = (TextView)convertView.findViewById(R.id.cprice);
	   
	                    break;
	                case TYPE_SEPARATOR:
	                	//second headers
	                    convertView = mInflater.inflate(R.layout.country_section_header, null);
	                    holder.headrow = (LinearLayout)convertView.findViewById(R.id.headrow);
	                    holder.sectionHeader = (TextView)convertView.findViewById(R.id.textSeparator);
	                    holder.costbysms = (TextView)convertView.findViewById(R.id.costbysms);
	                    
	                    break;
	            }
	            convertView.setTag(holder);
	        } else {  
	            holder = (ViewHolder)convertView.getTag();
	        } 	 
	        switch (rowType) {
	            case TYPE_ITEM:
	            	
	        		String datatring = mData.get(position);
	        		
	        		String[] lindata = datatring.split("_");
	        		final String section = lindata[0];
		    		final int pos = Integer.parseInt(lindata[1]);
		    		ArrayList<Map> listdata = new ArrayList<Map>();
			        listdata = data.get(section);
			        
			        // An empty section list skips binding. A non-empty one still needs pos to fall
			        // within its range.
			        if(listdata.size()>0)
			        {
			        
			        Map<String,String> country = new HashMap<String,String>();
			        country = listdata.get(pos);
		            
		            String cname = country.get("name");
		            String cprice = country.get("price");
		            
		            
		            
		            // Rows with a missing price or a price of "0" are left blank.
		            if(cprice!=null && !cprice.equals("0"))
		            {
		            // A price that passes the check is shown after Utils.roundString with 3.
		            cprice = Utils.roundString(cprice, 3);
		             
		            holder.cname.setText(cname);
		            holder.cprice.setText(cprice);
		            }
		            else
		            {
		            // The name is cleared too, so a country with no price, or a price of "0",
		            // shows as an empty row.
		            holder.cname.setText("");
		            holder.cprice.setText("");
		            }

			        }
                
	                break;
	            case TYPE_SEPARATOR:
	            	
	            	String Header = mData.get(position);
	            	
	            	// A header text of "1" marks a section without a title. GONE collapses the
	            	// header so it takes no space.
	            	if(Header.equals("1"))
	            	{    
	            		holder.headrow.setVisibility(View.GONE);
	            		
	            	}
	            	else
	            	{
	            	// VISIBLE is set again because a recycled header view may have been hidden by
	            	// a "1" row.
	            	holder.headrow.setVisibility(View.VISIBLE);
	            	holder.sectionHeader.setText(Header);
	            	// The label reads as the cenazasms string, a space, then currencyval, for
	            	// example with currencyval "USD".
	            	holder.costbysms.setText(context.getString(R.string.cenazasms) + " "+ currencyval);
	            	}
	            	
	                break;
	        }
	        return convertView;
	    }
	  
	  //viewholder pattern
	  public static class ViewHolder {
		    public LinearLayout headrow;
	        public TextView sectionHeader;
	        public TextView costbysms;
	        public TextView cname;
	        public TextView cprice;
	}
}
