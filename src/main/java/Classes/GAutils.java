/*
 * Wraps a Google Analytics tracker and sends screen views, UI events and transactions through it,
 * logging each send. The constructor builds the tracker that all three send methods share, so an
 * instance must exist before anything is sent. The nested AnalyticsApplication keeps a separate
 * tracker that it creates on first request.
 */
package Classes;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAutils {

	public Context context;
    Tracker mGaTracker;
	public GAutils (Context appcontext)
	{
		context = appcontext;

        // Each GAutils instance creates its own tracker here, and every send method on that
        // instance goes through it.
        mGaTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
	}
	
	
	public void setscreen(String screenname)
	{     //track screens with google
        mGaTracker.setScreenName(screenname);
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.d("LOG", "Send screen to google "+screenname);
	}
	
	/**
	 * The category is fixed to "ui_action". The eventname argument becomes the label, and action
	 * and value are passed through unchanged.
	 */
	public void sendEvent(String eventname,String action,Long value)
	{
        //track events with google
        mGaTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction(action).setLabel(eventname).setValue(value).build());

        Log.d("LOG", "Send Event to google "+eventname);
	}

    
    public class AnalyticsApplication extends Application {
        private Tracker mTracker;

        /**
         * Gets the default {@link Tracker} for this {@link Application}.
         * @return tracker
         */
        synchronized public Tracker getDefaultTracker() {
            // The tracker is created only on the first call and then reused. Because the method is
            // synchronized, two threads calling at once cannot each create a tracker.
            if (mTracker == null) {
                mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
            }
            return mTracker;
        }
    }

    /**
     * Revenue comes from order and the currency code is used as given. Only Affiliation is written
     * to the log, not the transaction ID or the amount.
     */
    public void sendTransaction(String tid,String Affiliation,double order,String currency)
    {  HitBuilders.TransactionBuilder tb = new HitBuilders.TransactionBuilder().setTransactionId(tid).setAffiliation(Affiliation).setRevenue(order).setCurrencyCode(currency);
      //track transactions with google
      mGaTracker.send(tb.build());
      Log.d("LOG", "Send Transaction to google "+Affiliation);
    }
	
	
}
