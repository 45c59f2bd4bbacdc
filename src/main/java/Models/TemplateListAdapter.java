/*
 * Binds template maps to rows of the templaterow layout, showing each map's "filtr" value as the
 * title, its "text" as the body and its "count" in a label. A map with exactly three entries is
 * treated as one without a count: an empty or "NULL" title is replaced by a fixed label, two
 * specific titles get a "для " prefix, and the count label is hidden. Any other map size shows the
 * label and the raw title. As in the phone adapter, the static inflater is reset by each
 * constructor call.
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

public class TemplateListAdapter extends BaseAdapter{
	
	Context context;
	ArrayList<Map> data;
    private static LayoutInflater inflater=null;
    
    public TemplateListAdapter(Context context, ArrayList<Map> data) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.templaterow, null);
        
        Map<String, String> ab= data.get(position);

        TextView cntlabl = (TextView)vi.findViewById(R.id.charcount); 
        
        String title = ab.get("filtr");
        
        // Only the entry count decides the branch, not which keys are present.
        if(ab.size() == 3){
        	// title must be non-null here, or length() throws; maps of other sizes skip these
        	// rewrites entirely.
        	if(title.length() == 0 || title.equals("NULL")){
           	 title = "Общие";
           	} 
        	 
        	if (title.equals("Неё") || title.equals("Него")){             		
        			title = "для "+title;  
        		}
        		
        	cntlabl.setVisibility(View.GONE);
        }
        else{
        	cntlabl.setVisibility(View.VISIBLE);
        }
        
        String text = ab.get("text");
        // The count text is set even when the label has just been hidden.
        cntlabl.setText(ab.get("count"));
        TextView filter = (TextView)vi.findViewById(R.id.filter); 
        filter.setText(title);
        
        TextView template_text = (TextView)vi.findViewById(R.id.templatetext); 
        template_text.setText(text);

        return vi;
    }
	
  /**
   * Colours the rowitem layout inside the given view with the selected colour; position is not
   * read.
   */
  public void selectRow(int position, View convertView) {
	  View vi = convertView;
      if(vi==null){
         vi = inflater.inflate(R.layout.templaterow, null);       
      }
     
      LinearLayout row  = (LinearLayout)vi.findViewById(R.id.rowitem);
      row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
	  
  }	
	
	
}
