/*
 * Lists groups from a list of maps, showing only each entry's "title". getItem returns the whole
 * map for a position. selectRow sets the selected background colour on a given row view.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Map;

public class GoogleGroupsAdapter extends BaseAdapter{

	 /**
	  * Static and replaced by each constructor call, so all instances share one inflater.
	  */
	 private static LayoutInflater inflater = null;
	 Context context;
	 ArrayList<Map> data; 
	
	
	 public GoogleGroupsAdapter(Context context,ArrayList<Map> data) {
		 
	        this.context = context;
	        this.data = data;
			 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	 
	@Override
	public int getCount() {
		
		int listcount=data.size();
		return listcount;
	}

	@Override
	public Object getItem(int position) {
		
		Map<String, String> entry=data.get(position);
			
		return entry;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (vi == null)
	         vi = inflater.inflate(R.layout.googlegoruprow, null);
		
		Map<String, String> entry=data.get(position);
		
		final TextView text=(TextView)vi.findViewById(R.id.title);
		
		// A missing "title" key gives null to setText.
		text.setText(entry.get("title"));
		
		
			
		
		
		return vi;
	}
	public void selectRow(int position,View convertView){
		View vi = convertView;

		// The fallback inflates addrbookrow, so that layout, like any view passed in, must hold a
		// LinearLayout with id rowitem. Otherwise findViewById returns null and setBackgroundColor
		// throws.
		if (vi == null)
	         vi = inflater.inflate(R.layout.addrbookrow, null);
		LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
		row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
		
	}

}
