/*
 * An EditText that, after the normal handling of a copy or paste context-menu action, calls
 * startAmode on its Context, so that Context must be a TemplateTextEditor or a ClassCastException
 * follows. The superclass result is returned unchanged.
 */
package Models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralrarex.ralrarex_sms.TemplateTextEditor;

public class TemplateEditTextMonitor extends EditText {

	private final Context mcontext;
	public TemplateEditTextMonitor(Context context) {
		super(context);
		mcontext = context;
	}

	public TemplateEditTextMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
	}

	public TemplateEditTextMonitor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mcontext = context;
	}
		
    /**
     * Other menu ids, such as cut or select-all, get only the default handling.
     */
    public boolean onTextContextMenuItem(int id) {  
        boolean consumed = super.onTextContextMenuItem(id);  
        switch (id) {  
        case android.R.id.copy:  
            onTextCopy();  
            break;  
        case android.R.id.paste:  
            onTextCopy();  
            break;  
        }  
        return consumed;  
    }  
	
	
    public void onTextCopy() {
    	((TemplateTextEditor)mcontext).startAmode(); 
    }
}
