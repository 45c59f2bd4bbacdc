/*
 * An EditText that calls startAmode on the TextEditorActivity it was created with after handling
 * copy or paste from the text context menu. The context given to any constructor must be that
 * activity, or the cast in onTextCopy throws.
 */
package Models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralrarex.ralrarex_sms.TextEditorActivity;

public class EditTextMonitor extends EditText {

    private final Context mcontext;


	public EditTextMonitor(Context context) {
		super(context);
		mcontext = context;
	}

	public EditTextMonitor(Context context, AttributeSet attrs)
	  {
	      super(context, attrs);
	      mcontext = context;
	  }

	  public EditTextMonitor(Context context, AttributeSet attrs, int defStyle)
	  {
	      super(context, attrs, defStyle);
	      mcontext = context;
	  }


	  /**
	   * super runs first, so the copy or paste is finished before the activity is notified, and
	   * its result is returned unchanged. Paste also calls onTextCopy.
	   */
	  public boolean onTextContextMenuItem (int id)
	  {
	      boolean consumed = super.onTextContextMenuItem(id);
	      switch (id){
	          case android.R.id.copy:
	                   onTextCopy();    
	                   break;
	          case android.R.id.paste:
                       onTextCopy();
	      }
	      return consumed;
	  }


	public void onTextCopy() { 
		((TextEditorActivity) mcontext).startAmode();
	}
	 
}
