/*
 * Drives a sectioned contact list. mData holds a flat sequence of row keys: header rows contain
 * the section text, and item rows contain "section_index" keys that point into data, a map from
 * section name to a list of contact maps. sectionHeader records which positions are headers, so
 * addSectionHeaderItem and addItem must be called in display order. getView draws headers as text
 * and contacts as name, formatted phone and checkbox. A contact whose "valid" is "0" gets a
 * disabled, unchecked box. Other contacts reflect "checked" and report clicks to the hosting
 * activity, either Recipiants or AddressBookRecipiants depending on the rtype setting.
 */
package Models;

import Classes.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.AddressBookRecipiants;
import com.ralrarex.ralrarex_sms.Main;
import com.ralrarex.ralrarex_sms.R;
import com.ralrarex.ralrarex_sms.Recipiants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactsAdapter extends BaseAdapter {
	   
    /**
     * The default is a TreeMap in reverse key order. addData replaces it with the caller's map, so
     * after that the ordering is whatever the caller supplied.
     */
    public Map<String,ArrayList> data;
    Context context;
    
    /**
     * A typical sequence is "A", "A_0", "A_1", "B", "B_0", where the single letters are headers
     * and the rest are item keys.
     */
    private ArrayList<String> mData = new ArrayList<String>(); 
    /**
     * Holds the mData positions of header rows. getItemViewType checks membership here.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    private LayoutInflater mInflater;
    
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    
	public ContactsAdapter( Context c)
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
        // The recorded index is the position of the row just added. For example, a header added
        // after two items is recorded at 2.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
	

	  /**
	   * Two view types let the list recycle a view only into a row of the same type. That is what
	   * allows getView to trust the ViewHolder fields it reads from the tag.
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
	 * Returns null for header positions. For an item key such as "B_3", it returns
	 * data.get("B").get(3). Section names must not contain an underscore, because only the first
	 * two parts of the split are used.
	 */
	public Map<String,String> getContact(int position)
	{
		int rowType = getItemViewType(position);	 
    	Map<String,String> contact = null;
    	switch(rowType)
    	{
    	case TYPE_ITEM:
    		String datatring = mData.get(position);
    		
    		String[] lindata = datatring.split("_");
    		String section = lindata[0];
    		int pos = Integer.parseInt(lindata[1]);
    		    ArrayList<Map> listdata = new ArrayList<Map>();
    			 listdata = data.get(section);
    		
    			 contact = new HashMap<String,String>();
    			 contact = listdata.get(pos);
    			
    			 
    		break;
    	case TYPE_SEPARATOR:
    	    break;
    	}
		
		return contact;
	}

	  @SuppressLint("InflateParams") 
	public View getView(int position, View convertView, ViewGroup parent) {
	     
    	ViewHolder holder = null;
	        int rowType = getItemViewType(position);
	 
	        // A holder is made only when a view is inflated. A recycled view brings its holder
	        // back through the tag.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            switch (rowType) {
	                case TYPE_ITEM:
	                    convertView = mInflater.inflate(R.layout.contacts_item, null);
	                    holder.name = (TextView)convertView.findViewById(R.id.name);
	                    holder.phone = (TextView)convertView.findViewById(R.id.phone);
	                    holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
	                    break;
	                case TYPE_SEPARATOR:
	                    convertView = mInflater.inflate(R.layout.contact_section_header, null);
	                    holder.sectionHeader = (TextView)convertView.findViewById(R.id.textSeparator);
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
			        
			        Map<String,String> contact = new HashMap<String,String>();
			        contact = listdata.get(pos);
		            
		            String username = contact.get("name");
		            String userphone = contact.get("phone");
		            // This keeps the unformatted number for the click callback, while the
		            // displayed text is passed through Utils.formatPhonenum.
		            String usernativephone = contact.get("phone");
		            userphone = Utils.formatPhonenum(userphone);
		            
		            holder.name.setText(username);
		            holder.phone.setText(userphone);
		            
		            String valid = contact.get("valid");
		            // The box is reset first because a recycled row may still carry the state of
		            // another contact.
		            holder.checkBox.setChecked(false);
		            // Every contact map must have a "valid" key, and enabled ones also need
		            // "checked", or equals throws NullPointerException.
		            if(valid.equals("0"))
		            {
		            	holder.checkBox.setEnabled(false);
		            	holder.checkBox.setChecked(false);
		            	Log.d("LOG", "not checked "+userphone);
		            }
		            else {  
		            	holder.checkBox.setEnabled(true);
		            	String checked = contact.get("checked");
		            	if(checked.equals("1")){
		            		holder.checkBox.setChecked(true); 
		            	}
		            	else
		            		holder.checkBox.setChecked(false);
		            	
		            	final String finalphone = usernativephone;
		             	 
		            	 // A new listener is attached on every bind of an enabled row, replacing
		            	 // one left from an earlier position. The callback receives the section,
		            	 // the index and the unformatted phone number.
		            	 holder.checkBox.setOnClickListener(new View.OnClickListener() {
		     				
		     				   @Override
		     				   public void onClick(View v) {
		     					   // When rtype is "sms", the adapter's context must be a
		     					   // Recipiants. Otherwise it must be an AddressBookRecipiants.
		     					   // Any other context makes the cast throw ClassCastException.
		     					   String rtype = Main.mSettings.getString("rtype", "");
		     					
		     					   
		     					  if (rtype.equals("sms"))
		                          {
		                            ((Recipiants) context).onContactCheked(section,pos,finalphone);
		                          }
		     					  else
		     					  {
		     						 ((AddressBookRecipiants) context).onContactCheked(section,pos,finalphone); 
		     					  }
		     				   }
		            	 });
		             }
		            
	                
	                break;
	            case TYPE_SEPARATOR:
	            	
	            	// A header row displays its mData entry directly as its text.
	            	String Header = mData.get(position);
	            	
	            	holder.sectionHeader.setText(Header);
	            	
	                break;
	        }
	        return convertView;
	    }
	  
	  //viewholder pattern
	  public static class ViewHolder {
	        public TextView sectionHeader;
	        public TextView name;
	        public TextView phone;
	        public CheckBox checkBox;
	}
}
