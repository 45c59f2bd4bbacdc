/*
 * Shows a swipeable intro with a circle indicator and links to registration and login. onCreate
 * builds the page views in order: a first page with register and login, a sending page, a
 * tablet-only page, an economy page, and a last page with register and login again. pagecount must
 * match that list. The runnable auto-advances through the pages: onResume posts it after 10
 * seconds, it reposts itself every 5 seconds, and a touch on the pager or onPause removes it. Back
 * asks for confirmation, and isclosing makes a later resume close the screen.
 */
package com.ralrarex.ralrarex_sms;

import Models.IntroPagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class IntroActivity extends Activity{
	
	ViewPager viewPager;
	/**
	 * Set when the exit dialog is confirmed; onResume finishes the activity if it is true.
	 */
	boolean isclosing = false;
	int currentPage = 0;
	boolean ifuserdrag = false;
	@SuppressWarnings("unused")
	Timer swipeTimer;
	private Handler handler = new Handler();
	/**
	 * Page index the runnable last moved to; it is kept apart from the pager, so a manual swipe
	 * does not update it.
	 */
	int position = 0;
	boolean istablet = false;
	/**
	 * 4 on phones and 5 when the tablet page is added; the runnable wraps after index pagecount
	 * minus one.
	 */
	int pagecount = 4;
	boolean istablet10 = false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		LayoutInflater inflater = LayoutInflater.from(this);
		final List<View> pages = new ArrayList<View>();
		View page = inflater.inflate(R.layout.intro_page1, null);
		Button regbtn1 = (Button)page.findViewById(R.id.regbtn1); 
		regbtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntroActivity.this, Registration.class); 
				startActivity(intent);				
			}
		});
		TextView loginlink1 = (TextView)page.findViewById(R.id.loginlink1);
		loginlink1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login replaces the intro, while the register button leaves the intro in the back
				// stack.
				Intent intent = new Intent(IntroActivity.this, AuthActivity.class);
				startActivity(intent);
				finish();				
			}
		});
		
		pages.add(page);
		// Drawable name prefix: empty on phones, "t" when portrait_only is false, "tt" when
		// tablet10 is set, which is checked second and so wins. Example: tablet10 gives
		// "ttpic_sending".
		String t = "";
		if(getResources().getBoolean(R.bool.portrait_only) == false) { 
			t = "t";
			istablet = true;
			// Keeps the runnable's wrap point in step with the extra page added below.
			pagecount = 5;
		}
		// tablet10 changes only the image prefix, not the page count.
		if(getResources().getBoolean(R.bool.tablet10)){
			istablet10 = true;
			t = "tt";
		}
		page = inflater.inflate(R.layout.intro_page2, null);
		ImageView sendingImage = (ImageView)page.findViewById(R.id.introsecondimage);
		int id = getResources().getIdentifier(t+"pic_sending", "drawable",getPackageName());
		sendingImage.setImageResource(id);
		TextView sendingText = (TextView)page.findViewById(R.id.introtextmessage); 
		sendingText.setText(getString(R.string.introtext2));
		pages.add(page);
		if(istablet){
			page = inflater.inflate(R.layout.intro_page2, null);
			TextView tabletText = (TextView)page.findViewById(R.id.introtextmessage);
			tabletText.setText(getString(R.string.introtext4));
			ImageView tabletImage = (ImageView)page.findViewById(R.id.introsecondimage);
			tabletImage.setPadding(25, 0, 0, 0);
			int tabletId = getResources().getIdentifier(t+"tablet_sms_send", "drawable",getPackageName());
			tabletImage.setImageResource(tabletId);
			pages.add(page);
		}
		page = inflater.inflate(R.layout.intro_page2, null);
		TextView economyText = (TextView)page.findViewById(R.id.introtextmessage);
		economyText.setText(getString(R.string.introtext3));
		ImageView economyImage = (ImageView)page.findViewById(R.id.introsecondimage);
		int economyId = getResources().getIdentifier(t+"pic_economy", "drawable",getPackageName());
		economyImage.setImageResource(economyId);
		pages.add(page);
		page  = inflater.inflate(R.layout.intro_page3, null);
		Button regbtn4 = (Button)page.findViewById(R.id.regbtn4); 
		regbtn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntroActivity.this, Registration.class); 
				startActivity(intent);			
			}
		});
		TextView loginlink4 = (TextView)page.findViewById(R.id.loginlink4);
		loginlink4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntroActivity.this, AuthActivity.class);
				startActivity(intent);
				finish();				
			}
		});
		pages.add(page); 
		IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(pages);
		viewPager = (ViewPager)findViewById(R.id.pager);  
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0); 
		CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
		// stop auto-scrolling once the user touches the pager
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handler.removeCallbacks(runnable);
				// Returning false lets the pager still handle the touch as a swipe.
				return false;
			}
		});
		 
		
		
		
	}
	/**
	 * Advances one page every 5 seconds and goes back to the first page after the last one.
	 */
	private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	 
        	// Example with pagecount 5: positions run 1, 2, 3, 4, then back to 0.
        	if(position >= pagecount - 1){
        		position = 0;
        	}else{
        		position++;
        	}
        	viewPager.setCurrentItem(position,true);
            // Reposting from inside run keeps a single chain going until removeCallbacks stops it.
            handler.postDelayed(runnable, 5*1000); 
        }
    };
	@Override
	protected void onResume() {
		// After the exit dialog's OK, any return to this activity closes it again.
		if(isclosing){
			finish();
		}
		super.onResume();
		// The first advance waits 10 seconds; later ones come every 5.
		handler.postDelayed(runnable, 10*1000);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		 // Back is consumed and replaced by a confirmation dialog; other keys get the default
		 // handling.
		 boolean handled = false;
	     if (keyCode==KeyEvent.KEYCODE_BACK) {
	    	 final AlertDialog ad=new AlertDialog.Builder(this).create();
	    	 ad.setCancelable(false); // This blocks the 'BACK' button
	    	 ad.setMessage(getString(R.string.confirmexitapptext));
	    	 ad.setButton("OK", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		             isclosing = true;
		             finish();                    
		         }
		   });
		   ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	 dialog.dismiss();                    
	         }
		   });
		    ad.show();
		    handled = true;
	     } else {
	    	 handled = super.onKeyDown(keyCode, event);
	     }
	     return handled;
	}  
	
	@Override
	public void onPause() {
	    super.onPause();
	    if (handler != null){
	        // Without this the runnable would keep changing pages while the activity is paused,
	        // and onResume would start a second chain.
	        handler.removeCallbacks(runnable); 
	    }
	}
}
