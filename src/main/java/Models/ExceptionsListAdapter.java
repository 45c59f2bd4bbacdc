/*
 * Lists exception entries, one map per row, showing the formatted phone and a lock icon. getCount
 * and getItem read straight from the list passed in, so changes to that list show once the list
 * view is redrawn. selectRow paints a row view with the selected colour.
 */
package Models;

import Classes.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Map;

public class ExceptionsListAdapter extends BaseAdapter{

	 /**
	  * Static, so every instance uses the inflater set by the last constructor call.
	  */
	 private static LayoutInflater inflater = null;
	 Context context;
	 ArrayList<Map> data; 
	
	 
	
	 public ExceptionsListAdapter(Context context,ArrayList<Map> data) {
		 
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
	         vi = inflater.inflate(R.layout.exceptrow, null);
		
		Map<String, String> entry=data.get(position);
		
		final TextView phone=(TextView)vi.findViewById(R.id.phonenum);
		
		String phonenum=entry.get("phone");
		phonenum=Utils.formatPhonenum(phonenum);
		
		phone.setText(phonenum);
		ImageView lockicon=(ImageView)vi.findViewById(R.id.lockincon);
		// The lock shows only for "1". Both branches set visibility, so a recycled row never keeps
		// the previous row's icon. A missing key throws NullPointerException.
		if (entry.get("candalete").equals("1")){
			lockicon.setVisibility(View.VISIBLE);
		}
		else{
			lockicon.setVisibility(View.GONE);
		}
		
		return vi;
	}
	public void selectRow(int position,View convertView){
		View vi = convertView;

		// With a null view, a fresh row is inflated and coloured but neither attached nor
		// returned, so only a view passed in changes on screen.
		if (vi == null)
	         vi = inflater.inflate(R.layout.exceptrow, null);
		LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
		row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
		
	}

}
