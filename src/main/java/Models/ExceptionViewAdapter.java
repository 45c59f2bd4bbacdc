/*
 * Shows one exception entry, a single map of string fields, as a short fixed list of
 * label-and-value rows. getCount gives three rows when "candalete" is "1" and four otherwise, so
 * the red delete row at position 3 appears only in the second case. getView picks each row's
 * content from its position: the formatted phone, the description with a pencil icon, the "date"
 * field shifted by the device's raw zone offset, then the delete text. getItem returns the same
 * entry id for every position.
 */
package Models;

import Classes.Utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ExceptionViewAdapter extends BaseAdapter{

	
	 /**
	  * Static and reassigned by each constructor call, so all instances share the inflater from
	  * the most recently built adapter.
	  */
	 private static LayoutInflater inflater = null;
	 Context context;
	 Map<String, String> data; 
	
	 public ExceptionViewAdapter(Context context,Map<String, String> data) {
		 
	        this.context = context;
	        this.data = data;
			 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	 
	@Override
	public int getCount() {
		int countitemlist=0;
		// Throws NullPointerException if the map has no "candalete" key.
		if (data.get("candalete").equals("1")){
			countitemlist=3;
		}
		else{
			countitemlist=4;
		}
		return countitemlist;
	}

	@Override
	public Object getItem(int position) {
		String id=data.get("id");
		return id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (vi == null)
	         vi = inflater.inflate(R.layout.exception, null);
        final TextView title=(TextView)vi.findViewById(R.id.title);
        TextView item=(TextView)vi.findViewById(R.id.item);
        // Each position fills the same title and item views from a different field of the one map.
        switch (position) {
		case 0:
			title.setText(context.getString(R.string.phoneofexception));
			String phone=data.get("phone");
			phone=Utils.formatPhonenum(phone);
			item.setText(phone);
			break;
		case 1:
			title.setText(context.getString(R.string.reasonforunsubscribing));
			final ImageView pencil=(ImageView)vi.findViewById(R.id.pencil);
			pencil.setVisibility(View.VISIBLE);
			item.setText(data.get("description"));
			item.setHint(context.getString(R.string.description));
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
				}
			});
			pencil.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				
				}
			});
			break;
		case 2:
			// The stored text must match this pattern exactly. A parse failure is caught and
			// leaves strDate null, so the item text is then not set.
			SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 Date date = null;
			 String strDate = null;
			 TimeZone mTimeZone = new GregorianCalendar().getTimeZone();
			 int mGMTOffset = mTimeZone.getRawOffset();
		    Log.d("LOG", "GMT offset is  hours "+TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS)+" name "+mTimeZone.getDisplayName());
			try {
				date = inputformat.parse(data.get("date"));
				SimpleDateFormat outupformat=new SimpleDateFormat("dd.MM.yyyy HH:mm");
				strDate = outupformat.format(date);
				Date ndate;
				try {
					// Formatting and reparsing drops the seconds before the offset is added in
					// whole hours.
					ndate = outupformat.parse(strDate);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(ndate);
				    // TimeUnit.convert truncates: a raw offset of 7,200,000 ms adds 2 hours, so
				    // 14:30 shows as 16:30, and a 5.5-hour offset adds only 5.
				    calendar.add(Calendar.HOUR,(int)(TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS)));
				    Log.d("LOG", "newdate "+calendar.getTime().toGMTString());
				    strDate = outupformat.format(calendar.getTime());
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
	        } catch (ParseException e) {

	            e.printStackTrace();
	            
	        }
			
			title.setText(context.getString(R.string.added));
			if (strDate!=null){
				item.setText(strDate);
			}
			break;
		case 3:
			
			// This case has no break and falls into default, which only breaks, so nothing else
			// runs.
			title.setText(context.getString(R.string.delfromexceptions));
			title.setTextColor(context.getResources().getColor(R.color.red));
			
			String exeptiondeltext=context.getString(R.string.exeptiondeltext);
			item.setText(exeptiondeltext);
			title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
				}
			});
		default:
			break;
		}
		
		
		return vi;
	}

}
