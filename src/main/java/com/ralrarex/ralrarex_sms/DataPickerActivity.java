/*
 * Lets the user choose when a message is sent: immediately (first row or radio button) or at a
 * moment set on date and time pickers that the second option reveals. The choice is kept in the
 * "AtomParksettings" preferences as "sendeddate" in epoch milliseconds, with 0 meaning immediate,
 * and it is written only when the action mode started in onCreate is destroyed, which also closes
 * the screen. On opening, a stored moment not yet passed is restored into the pickers and label.
 * Picker listeners rebuild newdate and the chosen-time label through showFormatedDate, and the
 * month in every label is swapped for the text of a string resource.
 */
package com.ralrarex.ralrarex_sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DataPickerActivity extends ActionBarActivity {
	 public static final String APP_PREFERENCES = "AtomParksettings";
	TextView currtime;
	TextView chosedtime;
	LinearLayout dateform;
	TimePicker time; 
	DatePicker date;
	RadioButton rb1;
	RadioButton rb2;
	/**
	 * Last moment built from the pickers, with seconds dropped; it stays null until a picker
	 * listener fires.
	 */
	Date newdate=null;
	SharedPreferences mSettings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_picker);
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.mainico); 
		if(getResources().getBoolean(R.bool.portrait_only)){
		     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		prepereInterface();
		startSupportActionMode(mCallback);
	}
	@SuppressLint("NewApi")
	public void prepereInterface(){
		LinearLayout row1=(LinearLayout) findViewById(R.id.row1);
		LinearLayout row2=(LinearLayout) findViewById(R.id.row2);
		dateform=(LinearLayout) findViewById(R.id.date_form);
		currtime=(TextView) findViewById(R.id.currtime);
		chosedtime=(TextView) findViewById(R.id.chosedtime);
		time=(TimePicker) findViewById(R.id.timePicker1);
		date=(DatePicker) findViewById(R.id.datePicker1);
		rb1=(RadioButton) findViewById(R.id.radioButton1);
		rb2=(RadioButton) findViewById(R.id.radioButton2);
		row1.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				setNemedlenno();
			}
		});
		row2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChoseTime();
			}
		});
		rb1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNemedlenno();
			}
		});
		rb2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChoseTime();
			}
		});
		final GregorianCalendar  calendar = new GregorianCalendar();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later the picker refuses days before today; the minimum is one
			// second before now so that today stays selectable.
			date.setMinDate( System.currentTimeMillis() - 1000 );
		}
		final int minYear=calendar.get(GregorianCalendar.YEAR);
		final int minMonth=calendar.get(GregorianCalendar.MONTH);
		final int minDay=calendar.get(GregorianCalendar.DAY_OF_MONTH);
		date.init(minYear, minMonth, minDay, new DatePicker.OnDateChangedListener() { 
			@Override
			public void onDateChanged(DatePicker view, int year, int month,int day) {
				Calendar newDate = Calendar.getInstance();
		        newDate.set(year, month, day);
		        // calendar holds the opening time and newDate keeps the current time of day, so
		        // picking today passes (newDate is slightly later) while any earlier day fails;
		        // before Honeycomb that resets the picker to today.
		        if (calendar.after(newDate)) {
		            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
		            	view.init(minYear, minMonth, minDay, this);
		            }
		        } else {
		        	// The label combines the picked day with the time picker's current hour and
		        	// minute.
		        	int h = time.getCurrentHour();
					int m = time.getCurrentMinute(); 
					showFormatedDate(year, month, day, h, m);
		        }
			}
		});
		time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					int h = time.getCurrentHour();
					int m = time.getCurrentMinute();
					// A time change reads the date picker, so both listeners yield the same full
					// moment for showFormatedDate.
					int day = date.getDayOfMonth();
					int month = date.getMonth();
					int year = date.getYear(); 
					showFormatedDate(year, month, day, h, m);
				}
		});
		setCurrDate();
		chekifdatechesed();
	}
	public void chekifdatechesed(){
		// Zero, the default, means immediate sending and leaves the immediate option in place.
		long senddatemillis=mSettings.getLong("sendeddate", 0);
		if(senddatemillis>0){
			Date sendDate=new Date(senddatemillis);
			Date currdate=new Date();
			if(!currdate.after(sendDate)){
				// "_MM" leaves a token such as "_03". The month in Latin digits is looked up as the
				// string resource of that name, and the token is replaced by the month text it holds.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd _MM yyyy, HH:mm");
				String datetime = dateFormat.format(sendDate); 
				// mm uses the same default locale as the full pattern, so the token it rebuilds
				// matches the formatted text digit for digit.
				SimpleDateFormat dateFormatm = new SimpleDateFormat("MM");
				String mm = dateFormatm.format(sendDate); 
				int strID=getResources().getIdentifier("_"+new SimpleDateFormat("MM", Locale.US).format(sendDate), "string", getPackageName());
				String month = getString(strID);
				datetime=datetime.replace("_"+mm, month);
				chosedtime.setText(datetime);
				setChoseTime();
				// Calendar.MONTH is zero-based, the same convention updateDate expects, so no
				// adjustment is needed.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(senddatemillis);
				int year = calendar.get(Calendar.YEAR);
				int calMonth = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				int h = calendar.get(Calendar.HOUR_OF_DAY);
				int m = calendar.get(Calendar.MINUTE);
				date.updateDate(year,calMonth,day);
				time.setCurrentHour(h);
				time.setCurrentMinute(m);
			}
		}
	}
	public void setNemedlenno(){
		rb1.setChecked(true);
		rb2.setChecked(false);
		dateform.setVisibility(LinearLayout.GONE);
		// Choosing immediate sending resets the chosen-time label to its prompt text.
		chosedtime.setText(getResources().getString(R.string.chosetime));
	}
	public void setChoseTime(){
		rb2.setChecked(true);
		rb1.setChecked(false);
		dateform.setVisibility(LinearLayout.VISIBLE);
	}
	public void setCurrDate(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd _MM yyyy, HH:mm");
		Date currdate=new Date();
		String datetime = dateFormat.format(currdate); 
	    
		SimpleDateFormat dateFormatm = new SimpleDateFormat("MM");
		String mm = dateFormatm.format(currdate); 
		int strID=getResources().getIdentifier("_"+new SimpleDateFormat("MM", Locale.US).format(currdate), "string", getPackageName());
		String month = getString(strID);
		datetime=datetime.replace("_"+mm, month);
		currtime.setText(datetime);
	}
	/**
	 * The deprecated Date constructor takes years since 1900 and a zero-based month, so month 2
	 * formats as token "_03" and shows the resource named "_03".
	 */
	public void showFormatedDate(int year, int month,int day, int h, int minute){
		  SimpleDateFormat sdf = new SimpleDateFormat("dd _MM yyyy, HH:mm");
			String formatedDate = sdf.format(new Date(year-1900, month, day, h, minute));
			try {
				// Parsing the formatted text back stores the moment with zero seconds in newdate.
				newdate=sdf.parse(formatedDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat dateFormatm = new SimpleDateFormat("MM");
			String mm = dateFormatm.format(newdate); 
			int strID=getResources().getIdentifier("_"+new SimpleDateFormat("MM", Locale.US).format(newdate), "string", getPackageName());
			String monthstring = getString(strID);
			formatedDate=formatedDate.replace("_"+mm, monthstring);
			chosedtime.setText(formatedDate);
			// The current-time label is refreshed on every pick so it stays comparable with the
			// chosen one.
			setCurrDate();
	}
	private ActionMode.Callback mCallback = new ActionMode.Callback() {  
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Gives the action mode a white title; returning false reports the menu as unchanged.
			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getResources().getString(R.string.timeofsending)+"</font>"));
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Date currdate=new Date();
			SharedPreferences.Editor editor = mSettings.edit();
			// A timed choice is stored only if newdate lies in the future; otherwise, or with the
			// immediate option, 0 is stored, so a past pick falls back to immediate sending.
			if(rb2.isChecked()){
				Log.d("QUERY", "date1 "+newdate);
				if(newdate!=null && newdate.after(currdate)){
					Log.d("QUERY", "date2 ");
					editor.putLong("sendeddate", newdate.getTime());
				}
				else{
					editor.putLong("sendeddate", 0);
				}
	        	editor.commit();	
			}
			else{
				editor.putLong("sendeddate", 0);
	        	editor.commit();
	        	Log.d("LOG", "quiteraase");
			}
			finish();
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
		    inflater.inflate(R.menu.main, menu);
		    return true;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean clicked=false;
	    	if(item.getItemId() == R.id.action_settings){
	    		showPopup(R.id.action_settings);
	    	} 
			return clicked;
		}
	};
	/**
	 * Opens a popup anchored to the settings action item; its discard entry closes the screen.
	 */
	public void showPopup(int id) {
		View v = findViewById(id);
		PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
		 @Override
		 public boolean onMenuItemClick(MenuItem item) {
			 @SuppressWarnings("unused")
		     String curr_page=mSettings.getString("curr_page", "");
		     switch (item.getItemId()) {
			 case R.id.discard:
				 finish();
				 break;
		     }
		     return true;
		  }
		});
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
		popupMenu.show();
	}
}
