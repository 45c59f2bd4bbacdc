package com.ralrarex.ralrarex_sms;

import Classes.Notifications;
import Classes.Utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles GCM intents on the IntentService worker thread. Only a regular message whose "type"
 * extra is "1" can produce a notification.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
    public Notifications notificationsHelper;    
    
	static final String TAG = "GCMDemo";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 * получаем gcm через extras
		 */
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * проверка типа сообщения. В этом примере мы проверяем только тип GCM. 
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				sendNotification(extras,intent);
				Log.i(TAG, "GOOd Received: " + extras.toString());
			}
		}
		// Every message, shown or not, releases the wake lock the receiver took.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/* 
	 * создаем обработчики уведомлений в соответствии с типом полученого
	 * уведомления (используется поле type).
	 */
	private void sendNotification(Bundle extras, Intent intent) {
		notificationsHelper = new Notifications(getApplicationContext());	
		
		Map<String, String> notification = new HashMap<String, String>();
		
		// "type" must be present, because getString returns null and equals would then fail.
		String type = extras.getString("type");		
		String regid = notificationsHelper.getRegistrationId();  //получить reg_id устройства
		
		if(type.equals("1")){	//завершена рассылка
			// regid must not be null. isEmpty and length()>0 test the same thing.
			if (!regid.isEmpty() && regid.length()>0 && !regid.equals("1")){	//если получен регид от аккаунта, обработать пуш и показать в центре уведомлений
				showCampaingSendedNotifi(extras, intent);
			}
		}	
	}
		
		
    public void showCampaingSendedNotifi(Bundle extras, Intent intent){
		if(Main.isActive==false){ //если приложение неактивно, то вывожу сообщение о ходе рассылке в центр уведомлений.			
			String title = getResources().getString(R.string.smssendingsent);  //рассылка завершена!
			String subtitle = extras.getString("subtitle");
			String recipiants_count = extras.getString("recipiants_count");
			// recipiants_count must be decimal integer text, otherwise parseInt throws
			// NumberFormatException.
			String formatedend = Utils.getEndofwordnomer(Integer.parseInt(recipiants_count),this);
			
			// The text is assembled as "<yoursmssending> <subtitle> <sented> <na> <count>
			// <nomer><ending>".
			String message = getResources().getString(R.string.yoursmssending)+" "+subtitle+" "+getResources().getString(R.string.sented)+" "+getResources().getString(R.string.na);
		    message = message + " "+recipiants_count+" "+getResources().getString(R.string.nomer)+formatedend;
			
			
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 
 
			int icon = R.drawable.ic_launcher;
			Intent mainintent = new Intent(this, Main.class);	//указываем класс приложения, который хотим вызвать 
			mainintent.putExtra("notification_sms", "1");		//помечаем что он вызван из пуша
			// SINGLE_TOP with CLEAR_TOP reuses a running Main instead of stacking a new one on
			// top.
			mainintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of any pending intent
			// from an earlier push.
			PendingIntent contentIntent = PendingIntent.getActivity(this,0,mainintent,PendingIntent.FLAG_UPDATE_CURRENT);
	 
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			    .setSmallIcon(icon)
			    .setContentTitle(title)
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			    .setContentText(subtitle);
			
			mBuilder.setContentIntent(contentIntent);

			// The fixed id means each new notification replaces the previous one instead of adding
			// another.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}	
    }
    
}
