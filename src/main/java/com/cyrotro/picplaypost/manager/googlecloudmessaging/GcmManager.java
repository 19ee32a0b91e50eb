/*
 * Registers the device for push messages while no token is stored. register checks a private
 * SharedPreferences file for a saved token. If none is found, an AsyncTask gets a GCM token,
 * creates an Amazon SNS platform endpoint for it through sendRegistrationIdToBackend, and then
 * saves the token under TOKEN. Any exception in that chain is logged and swallowed, so no token is
 * stored.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

import timber.log.Timber;

public class GcmManager {
	
	public static final String PREFERENCES_NAME = "google_cloud_messaging";
	public static final String TOKEN = "token";
	
	private final String tag = GcmManager.class.getSimpleName();
	
	/**
	 * Used for preferences, system services, resources and the GCM and Cognito clients, and held
	 * for the object's lifetime.
	 */
	Context context;
	
	public GcmManager(Context context) {
		Timber.tag(tag);
		this.context = context;
	}
	
	public void register() {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(TOKEN, "");
		// A stored non-empty token means registration already succeeded, so nothing runs.
		if (registrationId == null || registrationId.length() <= 0) {
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected void onPostExecute(String result) {
				}
				
				@Override
				protected String doInBackground(Void... params) {
					
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						String Token = gcm.register("YOUR_GCM_SENDER_ID");
						
						Timber.e("New GCM Token received");
						
						if (Token != null ) {
							sendRegistrationIdToBackend(Token);
							
							//Save Token To SharedPreferences
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(TOKEN, Token);
							// The token is saved only once the endpoint is created, so if that step
							// fails a later call to register retries it.
							editor.commit();
						}
						
					} catch (Exception e){
						Timber.e(e, "Exception @Registration");
					}
					
					return null;
				}
			}.execute(null, null, null);
		}
	}
	
	/**
	 * Runs on the calling thread and makes a blocking network call; here it is invoked from
	 * doInBackground.
	 */
	final void sendRegistrationIdToBackend(String token) {
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String device = "Phone";
		// A device whose phone type is NONE counts as a tablet; any other device counts as a
		// phone.
		if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			device = "Tablet";
		}
		
		String language = Locale.getDefault().getLanguage();
		
		// For example, English, a phone and country US give en,Phone,OS:<release>,
		// <manufacturer>(<model>),topic=en,countryUS.
		String customUserData = language +","+ device +
				",OS:"+ Build.VERSION.RELEASE +
				", "+ Build.MANUFACTURER +"("+ Build.MODEL +")" +
				",topic="+ Locale.getDefault().getLanguage() +
				",country"+ context.getResources().getConfiguration().locale.getCountry();
		
		//Register this device as an SNS platform endpoint
		CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
		request.setCustomUserData(customUserData);
		request.setToken(token);
		request.setPlatformApplicationArn("arn:aws:sns:us-east-1:000000000000:app/GCM/YOUR_PLATFORM_APPLICATION");
		
		// Cognito supplies the AWS credentials for the SNS client, and both the provider and the
		// client are built anew on each call.
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
				"YOUR_IDENTITY_POOL_ID", // Identity Pool ID
				Regions.US_EAST_1 // Region
		);
		
		AmazonSNSClient sns = new AmazonSNSClient(credentialsProvider);
		sns.createPlatformEndpoint(request);
	}
}
