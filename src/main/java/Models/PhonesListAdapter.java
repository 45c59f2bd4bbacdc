/*
 * Binds a list of phone-entry maps to rows of the phonesrow layout for a ListView, reusing a
 * recycled row when one is passed in. Each map is read by key: "phone" is formatted for display,
 * and "type" and "status" decide whether the exception marker shows. The row background comes from
 * the hosting activity's removelist, so the Context given to the constructor must be an
 * ABPhonesList or getView throws ClassCastException. The inflater is a static field reassigned by
 * each constructor call, so all instances share the one set last.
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

import com.ralrarex.ralrarex_sms.ABPhonesList;
import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Map;

public class PhonesListAdapter extends BaseAdapter{
	
	Context context;
	ArrayList<Map> data;
    private static LayoutInflater inflater=null;
    
    public PhonesListAdapter(Context context, ArrayList<Map> data) {
        this.context = context;
        this.data = data;
        inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
    	Map<String, String> ab= data.get(position);
        return ab;
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever entries are removed from data and the
        // list is reloaded.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.phonesrow, null);
        
      Map<String, String> ab= data.get(position);
      
        TextView phone = (TextView)vi.findViewById(R.id.phonenum); 
        String phonenum = ab.get("phone");
        phonenum = Utils.formatPhonenum(phonenum);
        
        phone.setText(phonenum);
        // A recycled row may come painted with another position's selection; the context is the
        // ABPhonesList that holds the selected positions.
        int bg = ((ABPhonesList) context).removelist.contains(position) ? R.color.selecetd : R.color.white;
        vi.setBackgroundColor(context.getResources().getColor(bg));
        
        ImageView lockicon = (ImageView)vi.findViewById(R.id.lockincon); 
        String status = ab.get("status");
        // Every row hides the lock icon; nothing in this method makes it visible again.
        lockicon.setVisibility(View.GONE);
        
        // The exception marker is shown only for locked recipients
        TextView ineception = (TextView)vi.findViewById(R.id.ineception); 
        // "type" must be present, and "status" too for recipient rows, or equals throws
        // NullPointerException. Example: a recipient with status "0" hides the marker, one with
        // "2" shows it, and an "exception" row always hides it.
        if(ab.get("type").equals("recipiants")){
          if(!status.equals("0")){
            ineception.setVisibility(View.VISIBLE);  
          }else{
        	ineception.setVisibility(View.GONE); 
          }
        }else{
            ineception.setVisibility(View.GONE);  
        }

        return vi;
    }
	
  /**
   * Colours the rowitem layout inside the given view with the selected colour; position is not
   * read.
   */
  public void selectRow(int position, View convertView) {
	  View vi = convertView;
      if(vi==null){
         vi = inflater.inflate(R.layout.phonesrow, null);       
      }
     
      LinearLayout row  = (LinearLayout)vi.findViewById(R.id.rowitem);
      row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
	  
  }	
	
	
}
