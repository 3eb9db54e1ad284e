/*
 * Asks the user in a yes/no dialog whether to send a crash report. On yes, it posts the stack
 * trace to the report URL; both values come from the launching intent. The two extras are read
 * once in onCreate and kept as finals, which the dialog listeners and the upload thread capture.
 * Either button finishes the activity. The upload runs on its own thread, so it can outlive the
 * activity and stays off the main thread, where Android rejects network calls.
 */
package com.zaltefen.SolAndroid.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExceptionActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exception_activity);
		
		final String stackTrace = getIntent().getStringExtra("stacktrace");
		final String reportUrl = getIntent().getStringExtra("reporturl");
		
		new AlertDialog.Builder(this)
        .setTitle("Send crash report")
        .setMessage("Your SOL app crashed. Do you want to send crash report?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Start a new thread that will post the stack trace
            	new Thread(new Runnable()
            	{
            		@Override
            		public void run() 
            		{
            			 // Any failure in building or sending the request is only logged, so the
            			 // user is never told whether the report arrived.
            			 try 
            			 {
            				 HttpClient client = new DefaultHttpClient();  
            				 HttpPost post = new HttpPost(reportUrl); 
            				 List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            				 pairs.add(new BasicNameValuePair("stacktrace", stackTrace));
            				 // The trace goes out as a single URL-encoded form field named
            				 // stacktrace.
            				 post.setEntity(new UrlEncodedFormEntity(pairs));
            				 client.execute(post);
            				 Log.w("bcl", "Crash dump sent!");
            			 } 
            			 catch(Exception e) 
            			 {
            				 Log.e ("bcl", "Exception", e);
            			 }
            		}
            	}).start();
            	
            	// The activity finishes right after the thread starts, without waiting for the
            	// post; the thread still holds the captured URL and trace.
            	finish(); 
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            { 
            	finish(); 
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
	}
}
