/*
 * Backs a list of reviews. Each row shows the reviewer name, date, audio length, a five-star image
 * rating and a play button. addItem appends a ReviewModel to adapterData and a semicolon-joined
 * string to mData. getView binds each row and wires its play button. A tap downloads the review's
 * audio with Ion into a file under external storage, showing a progress dialog, and then play()
 * starts the static MediaPlayer. playingAudioId, mPlayingPosition, lastSavedIndex and prevoiusRef
 * track the active row, and the reset methods clear them after a stop, a completion or a failure,
 * while a PlaybackUpdater posted on the handler moves the active row's seek bar.
 */
package com.garlerex.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

public class ReviewsAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	public Context context;
	public String id;
	int lastSavedIndex;
	/**
	 * Sentinel for mPlayingPosition, meaning that no row's seek bar is being driven by the
	 * updater.
	 */
	private static final int NOT_PLAYING = -1;
	private int mPlayingPosition = NOT_PLAYING;
	File file;
	public String userName;

	ProgressDialog progress;
	
	/**
	 * One packed string per added item, in the same order as adapterData because addItem appends
	 * to both and ClearData empties both; getItem reads from here.
	 */
	private ArrayList<String> mData = new ArrayList<String>();

	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	int my_Mdata_count=0;
	int counter=0;
	int prev=-1, curr=-1;

	public File homeDirectory;
	ViewHolder prevoiusRef;
	/**
	 * -1 means nothing is playing; the play button listener uses it to choose between start, stop
	 * and switch.
	 */
	private int playingAudioId = -1;
	/**
	 * Static, so a single player is shared by every instance of this adapter; each release path
	 * sets it back to null.
	 */
	public static MediaPlayer mp;
	public ArrayList<ReviewModel> adapterData=new ArrayList<ReviewModel>();
	/**
	 * Set by resetControls so that the next playAudio call drops the old player reference before
	 * starting.
	 */
	boolean audioComplete = false;
	
	
	private PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * builds the adapter; that must be the UI thread for the updater to touch views.
	 */
	private Handler mHandler = new Handler();
    InternetConnection conn;

	/**
	 * Any exception is only printed, which leaves fields such as mInflater or conn null for later
	 * calls.
	 */
	public ReviewsAdapter(Context c, String id) {
		try {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = c;
			this.id = id;

	        homeDirectory = new File(Environment.getExternalStorageDirectory() + "/ZEOZ/Online");

			conn = new InternetConnection(context);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * The duration is padded into a minutes-and-seconds form: "5" becomes "05" and then "00:05",
	 * and "12" becomes "00:12". A null duration throws here, so the item is skipped after counter
	 * has already been incremented.
	 */
	public void addItem(final String rowId, final String orderId, final String serviceId,
			final String serviceName, final String orderBy, final String review_From,
			final String reviewerName, final String review_To, final String rating,
			String reviewAudioFileDuration, final String remarks, final String dateConvertedd) {

		try {
			counter++;
			if (reviewAudioFileDuration.length() == 1) {
				reviewAudioFileDuration = "0" + reviewAudioFileDuration;
			}

			reviewAudioFileDuration = "00:" + reviewAudioFileDuration;

			// The field layout is rowId;date;;;orderId;duration;;reviewerName;0, where the empty
			// fields are kept as placeholders.
			mData.add(rowId + ";" + dateConvertedd + ";;;"+orderId+";"+reviewAudioFileDuration+";;"+reviewerName+";0");

			// New rows start with both flags false and a seek value of 0, so they are displayed as
			// not playing.
			ReviewModel tempObj=new ReviewModel(rowId, orderId, serviceId, serviceName, orderBy, review_From, reviewerName, review_To, rating,
					reviewAudioFileDuration, remarks, false, false, 0, dateConvertedd);

			adapterData.add(tempObj);

			notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ClearData() {
		try {
			mData.clear();
			adapterData.clear();
			sectionHeader.clear();
			notifyDataSetChanged();
			my_Mdata_count = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return adapterData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int audioFileIndex, View convertView, ViewGroup parent) {
		try {

			final ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reviews_adapter_item, null);
				holder = new ViewHolder();
				holder.txtTime = (TextView) convertView.findViewById(R.id.textView1);
				holder.txtDuration = (TextView) convertView.findViewById(R.id.time_text);
				holder.txtUser = (TextView) convertView.findViewById(R.id.textView2);
				holder.btnPlay = (ImageView) convertView.findViewById(R.id.imageView2);
				holder.audioSeekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
				holder.ratingBar1 = (ImageView) convertView.findViewById(R.id.rating_img1);
				holder.ratingBar2 = (ImageView) convertView.findViewById(R.id.rating_img2);
				holder.ratingBar3 = (ImageView) convertView.findViewById(R.id.rating_img3);
				holder.ratingBar4 = (ImageView) convertView.findViewById(R.id.rating_img4);
				holder.ratingBar5 = (ImageView) convertView.findViewById(R.id.rating_img5);
				
				convertView.setTag(holder);


			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every branch assigns the row's reviewer name to the shared userName field, which is
			// shown in txtUser below.
			if(!adapterData.get(audioFileIndex).getRowId().equalsIgnoreCase("0")){

				if(counter > 1){
					userName = adapterData.get(audioFileIndex).getReviewerName();				
				}else{
					userName = adapterData.get(audioFileIndex).getReviewerName();
				}

			}else{

				userName = adapterData.get(audioFileIndex).getReviewerName();
			}

			final ViewHolder tempHolder = holder;
			
			// Only the playing row hands its seek bar to the updater; the first tick is posted
			// after 100 ms.
			if(audioFileIndex == mPlayingPosition){	
                
				mProgressUpdater.mBarToUpdate = tempHolder.audioSeekBar;
				mHandler.postDelayed(mProgressUpdater,100);			
			}  
			
			else{	
                
				tempHolder.audioSeekBar.setProgress(0);
				
				// A recycled view may still own the bar the updater holds, so the reference is
				// dropped to keep a non-playing row's bar from moving.
				if(mProgressUpdater.mBarToUpdate == tempHolder.audioSeekBar)
					mProgressUpdater.mBarToUpdate = null;
			}
			
			// The listener is set on every bind so that it captures this row's index and holder.
			holder.btnPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Nothing is playing, so this row becomes the active one and its download
					// starts.
					if(playingAudioId == -1){
						resetPlayer();
						mPlayingPosition = audioFileIndex;
						playingAudioId = audioFileIndex;
						prevoiusRef = tempHolder;
						lastSavedIndex = audioFileIndex;
						tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
						adapterData.get(audioFileIndex).setButtonCheck(true);
						playAudio(audioFileIndex,tempHolder);
					}else{

						// A tap on the row that is already playing stops it and clears all
						// playback state.
						if(playingAudioId == audioFileIndex){
							resetProgressBar();
							resetPlayer();
							resetControls(prevoiusRef);
							adapterData.get(playingAudioId).setButtonCheck(false);
							resetValues();
							notifyDataSetChanged();
						}else{
							resetProgressBar();
							resetPlayer();
							resetControls(prevoiusRef);
							adapterData.get(lastSavedIndex).setButtonCheck(false);
							resetValues();

							lastSavedIndex = audioFileIndex;
							adapterData.get(audioFileIndex).setButtonCheck(true);
							notifyDataSetChanged();

							prevoiusRef = tempHolder;
							tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
							playingAudioId = audioFileIndex;
							mPlayingPosition = audioFileIndex;
							playAudio(audioFileIndex,tempHolder);
						}
						
					}
			}

		});

			holder.txtUser.setText(userName); 

			// The icon is chosen from playingAudioId on every bind, so recycled views never keep a
			// stale stop icon.
			if(playingAudioId == audioFileIndex){

				tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
			}
			else{

				tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
			}

			holder.txtTime.setText(adapterData.get(audioFileIndex).getDateTime());
			holder.txtDuration.setText(adapterData.get(audioFileIndex).getReviewAudioFileDuration());

			try{

				// A rating that is not numeric throws here; the inner catch leaves the star images
				// as the recycled view had them.
				float rating = Float.parseFloat(adapterData.get(audioFileIndex).getRating());

				// show the rating as full and half stars
				if(rating <= 1){
					// Full stars cover each whole point and a half star covers the next 0.5 step.
					// For example, 3.2 falls in (3, 3.5] and shows three full stars plus a half
					// fourth. Any value of 1 or less, including 0, shows one full star.
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
					holder.ratingBar2.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
				}
				else if(rating > 1 && rating <= 1.5){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_half_1);
                    holder.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
					
				}
				else if(rating > 1.5 && rating <= 2){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
					
				}
				else if(rating > 2 && rating <= 2.5){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_half_1);
                    holder.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
				}
				else if(rating > 2.5 && rating <= 3){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
					
				}
				else if(rating > 3 && rating <= 3.5){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.selected_star_half_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
					
					
				}
				else if(rating > 3.5 && rating <= 4){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.not_selected_star_1);
					
				}
				else if(rating > 4 && rating <= 4.5){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.selected_star_half_1);
					
				}
				else if(rating > 4.5){
					holder.ratingBar1.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar2.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar3.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar4.setImageResource(R.drawable.selected_star_1);
                    holder.ratingBar5.setImageResource(R.drawable.selected_star_1);
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Sets the bar to the percentage played, for example 15000 ms of 60000 gives 25. It reposts
	 * itself every 500 ms and stops rescheduling once playback stops, the bar is cleared or the
	 * position resets. A zero duration throws, and the loop ends.
	 */
	private class PlaybackUpdater implements Runnable {
		public ProgressBar mBarToUpdate = null;

		@Override
		public void run() {
			try {
				if (mPlayingPosition != NOT_PLAYING && mBarToUpdate != null && mp != null &&
						mp.isPlaying()) {
					mBarToUpdate.setProgress(((mp.getCurrentPosition() * 100 / mp.getDuration())));
					mHandler.postDelayed(PlaybackUpdater.this,500);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	 
	
	public class ViewHolder {
		public TextView txtTime;
		public TextView txtDuration;
		public TextView txtUser;
		public ImageView btnPlay;
		SeekBar audioSeekBar;
		ImageView ratingBar1, ratingBar2, ratingBar3, ratingBar4, ratingBar5;
	}

/**
 * Stops the player if it is running, releases it and clears the static reference so that the next
 * play() builds a new one.
 */
public void resetPlayer(){
	try{
		if(mp != null){
			if(mp.isPlaying()){
				mp.stop();
			}
			mp.release();
			mp=null;
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}

	// Downloads the review audio file and plays it once the download completes
	private void playAudio(final int audioFileIndex,final ViewHolder convertView) {
		try {

			// resetControls has already released the player, so only the flag is cleared and the
			// reference is nulled again.
			if(audioComplete){
				mp = null;
				audioComplete = false;
			}			
			
			// Any leftover player is released before a new download, so two MediaPlayers never
			// hold the audio at once.
			try{
				if(mp != null){
					mp.release();
					mp = null;
				}
				if(prev != curr){
					if(mp != null){
						mp.release();
					}
					mp = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}


			if (!homeDirectory.exists()){
		            homeDirectory.mkdirs();
		        }

			// The file is named by the row id and overwritten on every download, which is the same
			// path play() later reads.
			file = new File(homeDirectory, adapterData.get(audioFileIndex).getRowId());

			if (conn.haveNetworkConnection()) {

				// The row id is passed as the pRowId query parameter, and the request carries the
				// Auth-Token header from AppUtility.
				String url1 = AppUtility.webServiceUrl + "/API/UserOrder/GetReviewAudioFile?pRowId="+ adapterData.get(audioFileIndex).getRowId();	


				final File f2 = file;

				// A horizontal dialog on a 0 to 100 scale, which Ion advances as the download
				// proceeds.
				progress = new ProgressDialog(context);

				progress.setIndeterminate(false);
				progress.setMax(100);
				progress.setCanceledOnTouchOutside(false);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.show();	

				Ion.with(context).load(url1)
				.setHeader("Auth-Token", AppUtility.token_cell)
				.progressDialog(progress).write(f2)

				.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {
						// On success the dialog closes and playback begins. On failure any partial
						// file is deleted, a toast is shown, and the row is reset the same way as
						// a manual stop.
						if(e == null){
							progress.dismiss();
							play(convertView, audioFileIndex);
						}else{
							progress.dismiss();

							if (f2 != null) {
								if (f2.exists()) {
									if (f2.isFile()) {
										f2.delete();
									}
								}
							}
							
							Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
							resetProgressBar();
							resetControls(convertView);
							adapterData.get(audioFileIndex).setButtonCheck(false);
							resetValues();
							notifyDataSetChanged();
						}
					}


					});
			

			} else {
				// Without a network connection no download is attempted; the row is reset right
				// away.
				Toast.makeText(context, R.string.toast_no_internet_connection, Toast.LENGTH_LONG).show();
				resetProgressBar();
				resetControls(convertView);
				adapterData.get(audioFileIndex).setButtonCheck(false);
				resetValues();
				notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * Plays the downloaded file from homeDirectory/rowId. If no player exists, it builds one,
	 * prepares it synchronously, starts it and schedules the seek-bar updater. If a player exists,
	 * the call instead acts as a stop. Argument, state and IO errors show a toast and reset the
	 * row.
	 */
	public void play(final ViewHolder convertView, final int audioFileIndex) {
		try {

			if(mp == null){
				mp = new MediaPlayer();

				// The URI is parsed from a plain file path with no scheme.
				Uri myUri = Uri.parse(new File(homeDirectory+"/"+adapterData.get(audioFileIndex).getRowId()).toString());


				mp.setDataSource(context, myUri);
				mp.prepare();
				mp.start();

				mHandler.postDelayed(mProgressUpdater, 500); 

				notifyDataSetChanged();


				// When playback ends, the row is returned to its idle icon and the shared indices
				// are cleared, the same as a manual stop.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						try {

							resetProgressBar();
							resetControls(convertView);

							adapterData.get(audioFileIndex).setButtonCheck(false);

							resetValues();
							notifyDataSetChanged();
							
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			} else {
				// An existing player means the row was already playing, so this branch tears it
				// down instead of starting.
				mp.release();
				mp = null;
				resetControls(convertView);

				adapterData.get(audioFileIndex).setButtonCheck(false);

				adapterData.get(audioFileIndex).setSeekBarValues(0); 
				resetValues();
				notifyDataSetChanged();
			}

		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
			resetControls(convertView);

			adapterData.get(audioFileIndex).setButtonCheck(false);

			adapterData.get(audioFileIndex).setSeekBarValues(0); 
			resetValues();
			notifyDataSetChanged();

		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();

			resetControls(convertView);

			adapterData.get(audioFileIndex).setButtonCheck(false);
			adapterData.get(audioFileIndex).setSeekBarValues(0); 
			resetValues();
			notifyDataSetChanged();

		} catch (IOException e) {
			
			e.printStackTrace();
			Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();

			resetControls(convertView);

			adapterData.get(audioFileIndex).setButtonCheck(false);
			adapterData.get(audioFileIndex).setSeekBarValues(0); 
			resetValues();
			notifyDataSetChanged();
		}

	}

	/**
	 * Pauses and releases any player, marks audioComplete, and shows the play icon on the given
	 * holder. A null holder throws after the player is already released, and the empty catch then
	 * leaves prevoiusRef as it was.
	 */
	public void resetControls(ViewHolder tempholder){
		try{
			if(mp != null){
				mp.pause();
				mp.release();
				mp = null;

			}
			
			audioComplete = true;
			
			tempholder.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
			
			if(prevoiusRef != null)
				prevoiusRef = null;

			notifyDataSetChanged();
		}catch(Exception e){}
	}

	/**
	 * Returns the indices to their idle values; lastSavedIndex falls back to 0, not -1.
	 */
	public void resetValues(){

		lastSavedIndex = 0;
		playingAudioId=-1;

	}

	/**
	 * The updater stops on its next run because its mPlayingPosition check then fails.
	 */
	public void resetProgressBar(){
		mPlayingPosition = NOT_PLAYING;
		mProgressUpdater.mBarToUpdate = null;
	}

	/**
	 * Resets the last active row's icon, bar and flag for the host screen; it does not touch mp or
	 * playingAudioId.
	 */
	public void resetViewsFromActivity(){
		if(prevoiusRef != null) {
			prevoiusRef.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
			prevoiusRef.audioSeekBar.setProgress(0);
			adapterData.get(lastSavedIndex).setButtonCheck(false);
			
		}
	}

}
