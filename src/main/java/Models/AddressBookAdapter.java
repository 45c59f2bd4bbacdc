/*
 * Supplies ListView rows for address books, one row per string map in the given list. Each row
 * shows "name", shows the "phone" value as a recipient count followed by a word ending that Utils
 * picks for that number, and shows an "exceptions" count that falls back to "0" when the key is
 * absent. selectRow paints a row's background in the selected color.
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
import java.util.Map;

public class AddressBookAdapter extends BaseAdapter {

    Context context;
    ArrayList<Map> data;
    /**
     * The inflater is static, so every new adapter replaces it and all instances share the last
     * one set.
     */
    private static LayoutInflater inflater=null;

    public AddressBookAdapter(Context c, ArrayList<Map> d){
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
        // A recycled row is reused as it is. A new row is inflated without a parent.
        if(convertView==null)
            vi = inflater.inflate(R.layout.addrbookrow, null);
        
 		Map<String,String> ab = data.get(position);
 		
 		TextView text;
         text=(TextView)vi.findViewById(R.id.title);
         text.setText(ab.get("name"));
         
         
         TextView recipiantscount;
         recipiantscount=(TextView)vi.findViewById(R.id.recipiantscount);
      
         // Despite its key name, "phone" is shown as a count. It must parse as an integer below,
         // or parseInt throws NumberFormatException.
         recipiantscount.setText(ab.get("phone"));
         
         TextView recipiantstw;
         recipiantstw=(TextView)vi.findViewById(R.id.recipiantstw);
         String end = Utils.getEndofword2(Integer.parseInt(ab.get("phone")), context);
         // The label is the recipiantstemp string, then the ending Utils chose for the count, then
         // a trailing comma.
         String reciptext = context.getResources().getString(R.string.recipiantstemp)+end+",";
         
         recipiantstw.setText(reciptext);
         
         
         TextView excepioncount;excepioncount=(TextView)vi.findViewById(R.id.excepioncount);
         TextView exceptionstw;exceptionstw=(TextView)vi.findViewById(R.id.exceptionstw);
         
         String exceptions=ab.get("exceptions");
         // Without an "exceptions" key, the count shows "0" and the template is shown with no
         // ending added.
         if(exceptions!=null)
         {
        	 excepioncount.setText(exceptions);
        	 String eend = Utils.getEndofword3(Integer.parseInt(exceptions), context);
        	 
              String excepttext = context.getResources().getString(R.string.exceptiontemp)+eend;
             exceptionstw.setText(excepttext);
         }
         else
         {
        	 excepioncount.setText("0");
        	 exceptionstw.setText(context.getResources().getString(R.string.exceptiontemp));
         }
        
		return vi;
	}
	

    /**
     * Finds the rowitem layout inside the given view and sets its background to the selecetd
     * color. If convertView is null, the color is applied to a freshly inflated view instead.
     */
    public void selectRow(int position,View convertView)
    {
    	View vi = convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.addrbookrow, null);
        
        LinearLayout row = (LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd)); 
    }
    
    
    
    
}
