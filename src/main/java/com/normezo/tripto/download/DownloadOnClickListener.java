/*
 * Handles a tap on a channel's download control: it makes the channel the application's current
 * channel, checks the connection, and then shows an alert, asks for confirmation, or starts the
 * download. downloadContents opens a progress dialog and runs FetchImageTask, whose background
 * step passes handler to ContentDownloader.download. The handler applies progress, message,
 * maximum and finish updates to the shared progressDialog field. Cancelling that dialog calls
 * stop, which swaps in a non-cancellable dialog that the task's onCancelled later dismisses.
 */
package com.normezo.tripto.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.Channels;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.model.Channel;

public class DownloadOnClickListener implements View.OnClickListener {
	
	private Context context;
	private Channel channel;
	/**
	 * Created anew by each downloadContents call; the progress dialog's cancel listener stops
	 * whichever task was started last.
	 */
	FetchImageTask task;
	private ProgressDialog progressDialog;
	TourApplication application;
	
	public DownloadOnClickListener(Context context, Channel channel, TourApplication application){
		this.context=context;
		this.channel=channel;
		this.application=application;
	}

	public void onClick(View v) {
		
		// The channel becomes current before any check. Only onPostExecute or onCancelled resets
		// it to null, after a download ends.
		application.setCurrentChannel(channel);
		
		int internet_connection = application.checkInternetConnection();
		
		
		// Zero or less means no download: -1 adds one hint and shows a plain alert, while 0 adds
		// another and shows the alert from buildAlertMessageNoConnectionSettings.
		if(internet_connection<=0){
			String error=context.getResources().getString(R.string.check_connection_channel_toast);
			if(internet_connection==-1)
			{
				error+=context.getResources().getString(R.string.check_connection);
				ContentDownloader.buildAlertMessageNoConnection(context,error);
			}
			else if(internet_connection==0)
			{
				error+=context.getResources().getString(R.string.off_line_error);
				ContentDownloader.buildAlertMessageNoConnectionSettings(context,error);
			}
		}
		else{
			
			// The connection is checked again: a result of exactly 2 starts the download at once,
			// and any other positive value first asks the user through buildAlertMessage.
			if(application.checkInternetConnection()==2)
				downloadContents();
			else
				buildAlertMessage();
		}
		
	}
	
	/**
	 * Called by the handler on a finish message; the cast requires context to be a Channels
	 * activity.
	 */
	public void updateProgress()
	{
		((Channels)context).updateProgress();
	}
	
	public void downloadContents()
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) {
				task.stop();
				
			}

			
		});
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(context.getResources().getString(R.string.download_log_dialog));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		// With a known item count the bar resumes where the channel left off, e.g. max 40 and
		// progress 12 if the channel reports 12 of 40 downloaded; otherwise it stays indeterminate
		// until a total message arrives.
		if(channel.getChannelConfiguration().getTotalItems()>0){
			progressDialog.setMax(channel.getTotalItems());
			progressDialog.setProgress(channel.getDownloadedItems());
		}
		else
			progressDialog.setIndeterminate(true);
		
		task=new FetchImageTask(context);
		task.execute();
	}
	
	
	private class FetchImageTask extends AsyncTask<Void,Integer,Boolean>{
		ContentDownloader downloader;
		
		public FetchImageTask(Context context){
			this.downloader=new ContentDownloader(context,channel);
		}
		
		/**
		 * cancel(true) interrupts the background thread, and downloader.stop asks the download
		 * itself to end; the replacement dialog cannot be cancelled and stays until onCancelled
		 * runs, which happens only after doInBackground returns.
		 */
		public void stop(){
			this.cancel(true);
			progressDialog.dismiss();
			progressDialog=new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(R.string.download_indeterminate_dialog));
			progressDialog.setCancelable(false);
			progressDialog.show();
			downloader.stop();
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
	
			// The handler is passed so the downloader can post progress messages back to the
			// dialog.
			return downloader.download("json channel",channel,handler,application.getUseDefaultLanguage());
		}
		
		protected void onPostExecute(Boolean result){
			progressDialog.dismiss();
			// Only a false result shows the error alert; the current channel is cleared either
			// way.
			if(result==false)
				buildErrorMessage();
			application.setCurrentChannel(null);
			
		}
		
		// A cancelled task gets this call in place of onPostExecute.
		protected void onCancelled(){
			progressDialog.dismiss();
			application.setCurrentChannel(null);
		}
	}
	
	
	
	@SuppressLint("HandlerLeak")
	final Handler handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
        
        	if(msg.getData().containsKey("progress1")){
        		progressDialog.setProgress(msg.getData().getInt("progress1"));
        		progressDialog.setSecondaryProgress(msg.getData().getInt("progress2"));
        	}
        	else if(msg.getData().containsKey("text")){
        		progressDialog.setMessage(msg.getData().getString("text"));
        	}
        	else if(msg.getData().containsKey("indeterminate")){
        		progressDialog.setIndeterminate(msg.getData().getBoolean("indeterminate"));
        	}
        	else if(msg.getData().containsKey("total")){
        		progressDialog.setIndeterminate(false);
        		progressDialog.setMax(msg.getData().getInt("total"));
        	}else if (msg.getData().containsKey("finish")){
        		progressDialog.dismiss();
        		updateProgress();
        		
        	}
        }
	};
	
	/**
	 * setCancelable(true) on the created dialog takes effect over the builder's false, so back and
	 * outside taps close it just as Ok does.
	 */
	private void buildErrorMessage() {
		String message=context.getResources().getString(R.string.download_error_dialog);

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(message)
    	       .setCancelable(false)
    	       .setNeutralButton("Ok",new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       }).setTitle(R.string.warning);
    	AlertDialog alert = builder.create();
    	alert.setCancelable(true);
    	alert.setCanceledOnTouchOutside(true);
    	alert.show();
    }
	
/**
 * Yes starts downloadContents; No, back or an outside tap close the dialog without downloading.
 */
private void buildAlertMessage() {
	String message=context.getResources().getString(R.string.download_advice_dialog);

	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setMessage(message).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.but_yes), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                downloadContents();
	           }
	       }).setNegativeButton(context.getResources().getString(R.string.but_no), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       }).setTitle(R.string.download_button);
	AlertDialog alert = builder.create();
	alert.setCancelable(true);
	alert.setCanceledOnTouchOutside(true);
	alert.show();
	}
}
