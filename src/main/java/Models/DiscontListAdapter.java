/*
 * Shows discount tiers, one row per string map. A row with a non-empty "country" displays that
 * country and is always marked as current. Any other row displays an amount range built from "min"
 * and "max" in the row's currency, and is marked current only when "curr" is "1". Current rows
 * show a check icon and a green price, other rows show an empty mark and a gray price, and every
 * row shows "price" after Utils.roundString with 3.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrarex.ralrarex_sms.R;

import java.util.ArrayList;
import java.util.Map;

public class DiscontListAdapter extends BaseAdapter {

    Context context;
    ArrayList<Map> data;
    /**
     * The inflater is static, so every new adapter replaces it and all instances share the last
     * one set.
     */
    private static LayoutInflater inflater=null;

    public DiscontListAdapter(Context c, ArrayList<Map> d){
         context = c;
         data = d;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    
    
	@Override
	public int getCount() {
		   return data.size();
	}

	@Override
	public Object getItem(int position) {

		Map<String,String> ab = data.get(position);
		
		return ab;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.discont_row, null);
        
        
 		Map<String,String> ab = data.get(position);
 		Log.d("LOG","adapterrow "+ab);

         TextView range;
         range=(TextView)vi.findViewById(R.id.range);
         
         ImageView checkicon = (ImageView)vi.findViewById(R.id.checkmark); 
         ImageView uncheckmark = (ImageView)vi.findViewById(R.id.uncheckmark);
		 TextView pricelbl;
		 pricelbl=(TextView)vi.findViewById(R.id.pricelbl);

         // "min" and "max" are read for every row, including country rows, so both keys must be
         // present or toString throws NullPointerException.
         String min = ab.get("min").toString();
         String max = ab.get("max").toString();
         String country = ab.get("country");
         if(country!=null && country.length()>0)
         {
        	 range.setText(country);
            //set check icon
        	 checkicon.setVisibility(View.VISIBLE);
        	 uncheckmark.setVisibility(View.GONE);
        	 pricelbl.setTextColor(context.getResources().getColor(R.color.greenabrec)); 
         }
         else
         {
             // The int cast drops any fraction. For example, "1000.75" becomes 1000 and "0.0"
             // becomes 0.
             double dmin = Double.parseDouble(min); 
             int imin = (int) dmin; 
             
             double dmax = Double.parseDouble(max); 
             int imax = (int) dmax; 
             
             min = imin+"";
             max = imax+"";
             
	         String currency = ab.get("currency");
	         if(min!=null && max!=null)
	         {

	         // A lower bound of 0 is shown as 1.
	         if(min.equals("0")) {min = "1";}

	         // The currency code is looked up as a string resource name. If no resource matches,
	         // getIdentifier returns 0 and getString throws Resources.NotFoundException.
	         int resId=context.getResources().getIdentifier(
	                 currency, "string",
	                 context.getPackageName());

	         String prefix =  context.getString(resId);
	         // For RUR, RUB and UAH the currency label follows each number; for other currencies
	         // it precedes it. A max of "0" means the tier has no upper bound. For example, with
	         // RUB, min "0" and max "500", the text is "1 <label> - 500 <label>". With max "0", it
	         // is "1 <label> " followed by the andup string.
	         if(currency.equals("RUR") || currency.equals("RUB") || currency.equals("UAH"))
	         {   			 
	        	if(max.equals("0"))
	         	 {
	        		 range.setText(min+" "+prefix+" "+context.getString(R.string.andup)); 
	        	 }
	        	 else
	        		 range.setText(min+" "+prefix+" - "+max+" "+prefix);
	         }
	         else
	         {
	        	 if(max.equals("0"))
	        	 {
	        		 range.setText(prefix+min+" "+context.getString(R.string.andup)); 
	        	 }
	        	 else
	        		 range.setText(prefix+min+" - "+prefix+max);
	         }
	         
	         }

	         //set check icon
	         
	         String curr = ab.get("curr").toString();
	          if(curr!=null && curr.equals("1"))
	          {
	        	//  this item matches , set check icon
		        	 checkicon.setVisibility(View.VISIBLE);
		        	 uncheckmark.setVisibility(View.GONE);
		        	 pricelbl.setTextColor(context.getResources().getColor(R.color.greenabrec));
	          }
	          else
	          {  
	        		 checkicon.setVisibility(View.GONE);
		        	 uncheckmark.setVisibility(View.VISIBLE);
		        	 pricelbl.setTextColor(context.getResources().getColor(R.color.graymiddle));
	          }
         }
         
         String price = ab.get("price").toString();
        
         // Every row must have a "price" key. An empty price leaves the label with whatever text
         // it already had.
         if(price!=null && price.length()>0)
         {
        	 Log.d("LOG","tariffs_fragmet_price: "+price);
        	 price = Utils.roundString(price, 3);
             pricelbl.setText(price);
         }
         
        
		return vi;
	}
	

    
    
    
    
}
