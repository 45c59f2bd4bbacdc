/*
 * Lists contacts from a list of maps holding name, email and phone, with a checkbox on each row. A
 * box starts ticked only when the raw phone is in the chosen-phones list given to the constructor.
 * A click reports the row position to the context, which must be a GoogleContacts activity or the
 * cast throws ClassCastException. The adapter only reads the chosen list, so changes the activity
 * makes to it show on the next redraw.
 */
package Models;

import Classes.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.GoogleContacts;
import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Map;

public class GoogleContactAdapter extends BaseAdapter{

	 private static LayoutInflater inflater = null;
	 Context context;
	 ArrayList<Map> data; 
	 /**
	  * Membership is tested against the raw phone string, before formatting.
	  */
	 ArrayList<String>contackchosedPhones; 
	
	
	 public GoogleContactAdapter(Context context,ArrayList<Map> data,ArrayList<String>chosedphones) {
		 
	        this.context = context;
	        this.data = data;
	        this.contackchosedPhones=chosedphones;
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
	         vi = inflater.inflate(R.layout.contacts_item, null);
		
		
		
		Map<String, String> entry=data.get(position);
		
		
		
		
		String contactname=entry.get("name");
		
		// The shown name falls back from name to email, then to an empty string.
		if (contactname==null||contactname.length()==0){
			contactname=entry.get("email");
			if (contactname==null||contactname.length()==0){
				contactname="";
			}
			
			
		}
		final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkBox);
		 	
		TextView name=(TextView)vi.findViewById(R.id.name);
		name.setText(contactname);
			
		TextView phone=(TextView)vi.findViewById(R.id.phone);
		
		String contactphone=entry.get("phone");
		// A recycled row still shows another contact: reset it. A row without a number has nothing to tick.
		checkBox.setChecked(false);
		checkBox.setEnabled(contactphone!=null&&contactphone.length()>0);
		phone.setText("");
		
		if (contactphone!=null&&contactphone.length()>0){
			// A number that fails validation is still shown, unformatted, but its box stays
			// disabled and unticked after the reset above.
			if(Utils.validatephone(contactphone)){
				if (contackchosedPhones.contains(contactphone)){
					checkBox.setChecked(true);
				}
				else{
					checkBox.setChecked(false);
				}
				contactphone=Utils.formatPhonenum(contactphone);
			}
			else{
				checkBox.setEnabled(false);
			}
			
				phone.setText(contactphone);
		}
		// A new listener is set on every bind, so the captured position always matches the row now
		// shown.
		checkBox.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				((GoogleContacts)context).onContactCheked(position);
				
			}
		});
	
			return vi;
	}
	
}
