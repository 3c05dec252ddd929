/*
 * Feeds a list view with a chat history made of date header rows, voice message rows and call
 * rows, and plays voice messages in place. Callers fill it through addSectionHeaderItem and
 * addItem, which append to two parallel lists and a set of header positions. getItemViewType maps
 * each position to one of five row types, and getView inflates or reuses the matching layout. A
 * tap on a voice row goes through playAudio, which downloads the audio with Ion into a local
 * folder when it is not there yet; play then starts the one static MediaPlayer that all instances
 * share. A Handler-posted PlaybackUpdater moves the playing row's seek bar every 100 ms, and the
 * reset methods return the shared play state to idle.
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garlerex.AppUtility;
import com.garlerex.ChatListModelClass;
import com.garlerex.InternetConnection;
import com.garlerex.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The adapter itself listens to every voice row's seek bar, so one set of callbacks serves all
 * rows and acts on the shared player rather than on the row the bar belongs to.
 */
public class ChatAdapter extends BaseAdapter implements android.widget.SeekBar.OnSeekBarChangeListener {

    /**
     * View type values must stay within 0 to getViewTypeCount() - 1, because the list uses them as
     * indexes into its recycle pools; the five values here are 0 to 4.
     */
    private static final int TYPE_SEPARATOR = 4;

    private static final int CALLIN = 2;
    private static final int CALLOUT = 3;
    private static final int VOICEIN = 0;
    private static final int VOICEOUT = 1;

    /**
     * Value of mPlayingPosition when no row owns the progress updater.
     */
    private static final int NOT_PLAYING = -1;

    /**
     * Static, so one player is shared by all adapter instances; null means nothing is loaded, and
     * every stop path releases it and sets it back to null.
     */
    public static MediaPlayer mp;
    InternetConnection conn;
    public File homeDirectory;
    public String id;
    public Context context;
    public String strVoiceId = "";
    public String strCalleeId = "";
    public String strDateTime = "";
    public String strFileName = "";
    public String strOrderId = "";
    public String strFileDuration = "";
    public String strAcceptCheck = "";
    public String userName = "";
    public String Count;
    public String Service;
    public String Date;
    public String test;
    public String dateTime;
    ArrayList<Integer> pBarstateArray;
    File file;
    /**
     * Position of the row whose button was last put in the stop state, used to clear that row's
     * flag when another row starts; resetValues puts it back to 0 rather than -1.
     */
    int lastSavedIndex;
    ProgressDialog progress;
    /**
     * Holder of the row that is currently playing, so its button can be reset when playback stops
     * or another row is tapped.
     */
    ChatAdapter.ViewHolder prevoiusRef;
    /**
     * Row whose seek bar the updater drives; compared with the bound position in
     * initializeVoiceLayouts so the bar can follow recycled views.
     */
    private int mPlayingPosition = NOT_PLAYING;
    int my_Mdata_count = 0;
    /**
     * Number of addItem calls, not reset by ClearData; getItemViewType and playNewRequest branch
     * on whether it is above 1.
     */
    int counter = 0;
    int prev = -1;
    int curr = -1;
    /**
     * Position of the row whose audio is loading or playing, -1 when idle; decides what a tap does
     * and which button shows the stop icon.
     */
    private int playingAudioId = -1;
    /**
     * Set by resetControls; tells the next playAudio to drop the player reference before starting.
     */
    boolean audioComplete = false;
    private LayoutInflater mInflater;
    private PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
    private Handler mHandler = new Handler();
    /**
     * mData and adapterData grow together in addItem and addSectionHeaderItem, so the same index
     * addresses the same row in both; getItem reads mData and the rest of the adapter reads
     * adapterData.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Positions in adapterData that hold date headers.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    /**
     * Lets playNewRequest act only once per adapter, since it is only ever incremented.
     */
    private int countertoStopDoubleCall = 0;
    public ArrayList<ChatListModelClass> adapterData = new ArrayList<ChatListModelClass>();

    /**
     * Any failure here is only logged, so the adapter can be left with null fields.
     */
    public ChatAdapter(final Context context, String id) {
        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.id = id;
            // Downloaded audio files are kept in this fixed folder on external storage; playAudio
            // creates it on demand.
            homeDirectory = new File(Environment.getExternalStorageDirectory() + "/ZEOZ/Online");
            conn = new InternetConnection(context);
            pBarstateArray = new ArrayList<Integer>();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getId() {
        return id;
    }

    /**
     * Appends one voice or call entry to both lists and refreshes the list; acceptCheck is stored
     * and later blocks auto-play in playNewRequest.
     */
    public void addItem(final String voiceId, final String callerId, final String dateTime, final String fileName, final String orderId, final String fileDuration, final Boolean acceptCheck, String call_name, String callStatusId, String date) {
        try {
            counter++;

            // Whole seconds of the duration, shown as "00:ss"
            String s;
            // Example: "7.25" has '.' at index 1 and becomes "00:07", while "12.5" keeps its first
            // two characters and becomes "00:12". A duration shorter than two characters throws
            // here before either list changes; the exception is only logged, so the entry is
            // dropped although counter was already increased.
            if (fileDuration.charAt(1) == '.') {
                s = "" + fileDuration.charAt(0);
            } else {
                s = fileDuration.substring(0, 2);
            }
            String s1 = "00:" + ((s.length() == 1) ? "0" + s : s);

            // The last field is always "0"; getItem returns this joined form.
            mData.add(voiceId + ";" + callerId + ";" + dateTime + ";" + fileName + ";" + orderId + ";" + s1 + ";" + acceptCheck + ";" + call_name + ";" + "0");
            ChatListModelClass tempObj = new ChatListModelClass(voiceId, callerId, dateTime, fileName, orderId, s1, acceptCheck, call_name, false, 0, callStatusId, date);
            adapterData.add(tempObj);
            notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Empties both lists and the header set. counter, the playing state and the player are left as
     * they are, so playingAudioId can still hold an index from before the clear.
     */
    public void ClearData() {
        try {
            Date=null;
            Service=null;
            Count=null;
            test=null;
            dateTime=null;

            mData.clear();
            adapterData.clear();
            sectionHeader.clear();
            my_Mdata_count = 0;
            strVoiceId = "";
            strCalleeId = "";
            strDateTime = "";
            strFileName = "";
            strOrderId = "";
            strFileDuration = "";
            strAcceptCheck = "";
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Records the header's index as the last position in adapterData, so headers and entries must
     * be added in display order.
     */
    public void addSectionHeaderItem(final String item) {
        try {
            mData.add(item);
            ChatListModelClass tempObj = new ChatListModelClass(item);
            adapterData.add(tempObj);
            sectionHeader.add(adapterData.size() - 1);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Headers are checked first. Otherwise a voiceId of "-1" marks a call row and any other id
     * marks a voice row, and the caller id picks the side: the current user's rows are CALLIN or
     * VOICEIN. Example: voiceId "-1" from another caller gives CALLOUT, but only once counter is
     * above 1. With a single addItem call so far, or with a voiceId of "0", every entry is shown
     * as a voice row.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (sectionHeader.contains(position)) {
            type = TYPE_SEPARATOR;
        } else {
            final String tempVoiceID = adapterData.get(position).getVoiceId();
            if (!tempVoiceID.equals("0") && counter > 1) {
                if (tempVoiceID.equals("-1")) {
                    if (adapterData.get(position).getCallerId().equals(AppUtility.userid)) {
                        type = CALLIN;
                    } else {
                        type = CALLOUT;
                    }
                } else {
                    if (adapterData.get(position).getCallerId().equals(AppUtility.userid)) {
                        type = VOICEIN;
                    } else {
                        type = VOICEOUT;
                    }
                }
            } else {
                if (adapterData.get(position).getCallerId().equals(AppUtility.userid)) {
                    type = VOICEIN;
                } else {
                    type = VOICEOUT;
                }
            }
        }
        return type;
    }

    /**
     * Must cover every value getItemViewType can return, 0 to 4.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getCount() {
        return adapterData.size();
    }

    /**
     * Returns the joined string from mData, not the model object.
     */
    @Override
    public String getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Header rows are inflated every time and convertView is ignored. Other types reuse
     * convertView, which the list only hands back for the same view type, so the tag is the holder
     * that type needs. Any exception is logged and the view is returned as it stands.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        try {
            final int type = getItemViewType(position);
            if (type == TYPE_SEPARATOR) {
                convertView = mInflater.inflate(R.layout.test_header, null);
                holder = new ViewHolder();
                holder.header = (TextView) convertView.findViewById(R.id.header_text);
                // Header rows keep no click or long-click handlers.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setTag(holder);
            } else if (type == VOICEIN) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.right_voice_message, null);
                    holder = new ViewHolder();
                    holder.txtTime = (TextView) convertView.findViewById(R.id.duration_text);
                    // Holder names are crossed with the view ids: txtTime holds duration_text and
                    // txtDuration holds time_text, and initializeVoiceLayouts fills them to match
                    // the ids.
                    holder.txtDuration = (TextView) convertView.findViewById(R.id.time_text);
                    holder.btnPlay = (ImageView) convertView.findViewById(R.id.imageView2);
                    holder.audioSeekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                    holder.audioSeekBar.setOnSeekBarChangeListener(this);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            } else if (type == VOICEOUT) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.left_voice_message, null);
                    holder = new ViewHolder();
                    holder.txtTime = (TextView) convertView.findViewById(R.id.duration_text);
                    holder.txtDuration = (TextView) convertView.findViewById(R.id.time_text);
                    holder.btnPlay = (ImageView) convertView.findViewById(R.id.imageView2);
                    holder.audioSeekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                    holder.audioSeekBar.setOnSeekBarChangeListener(this);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

            } else if (type == CALLIN) {

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.right_call_message, null);
                    holder = new ViewHolder();
                    holder.tv_callTime = (TextView) convertView.findViewById(R.id.tv_callTime);
                    holder.tv_DMICall = (TextView) convertView.findViewById(R.id.tv_DMICall);
                    holder.img_outGoingCall = (ImageView) convertView.findViewById(R.id.img_outGoingCall);
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

            } else if (type == CALLOUT) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.left_call_message, null);
                    holder = new ViewHolder();
                    holder.tv_callTime = (TextView) convertView.findViewById(R.id.tv_callTime);
                    holder.tv_DMICall = (TextView) convertView.findViewById(R.id.tv_DMICall);
                    holder.img_outGoingCall = (ImageView) convertView.findViewById(R.id.img_outGoingCall);
                    holder.missedCallClick = (RelativeLayout) convertView.findViewById(R.id.incom);
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }
            // Binding runs for new and recycled views alike, so each branch must set every field
            // it shows.
            if (type == TYPE_SEPARATOR) {
                holder.header.setText(adapterData.get(position).getDate());
            } else if (type == VOICEIN) {
                initializeVoiceLayouts(position, holder);
            } else if (type == VOICEOUT) {
                initializeVoiceLayouts(position, holder);
            } else if (type == CALLIN) {
                holder.tv_callTime.setText(adapterData.get(position).getDateTime());
                // callStatusId "1" marks a connected call. Any other value shows no label on the
                // user's side, with the same icon, and a missed call on the other side.
                if (adapterData.get(position).getCallStatusId().equals("1")) {
                    holder.tv_DMICall.setText("Dialled Call");
                    holder.img_outGoingCall.setImageResource(R.drawable.ilead_call_dil);
                } else {
                    holder.tv_DMICall.setText("");
                    holder.img_outGoingCall.setImageResource(R.drawable.ilead_call_dil);
                }
            } else if (type == CALLOUT) {
                holder.tv_callTime.setText(adapterData.get(position).getDateTime());
                if (adapterData.get(position).getCallStatusId().equals("1")) {
                    holder.tv_DMICall.setText("Incoming Call");
                    holder.img_outGoingCall.setImageResource(R.drawable.ilead_call_rcd);
                } else {
                    holder.tv_DMICall.setText("Missed Call");
                    holder.img_outGoingCall.setImageResource(R.drawable.ilead_call_msd);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Auto-plays the row being bound, as if its button were tapped, when its acceptCheck is false
     * and only one entry has ever been added. countertoStopDoubleCall limits this to the first
     * eligible bind per adapter; if something is already playing at that moment, that one chance
     * is used up without playing.
     */
    private void playNewRequest(int audioFileIndex, ChatAdapter.ViewHolder convertView) {
        if (!adapterData.get(audioFileIndex).getAcceptCheck() && counter <= 1) {
            try {
                if (countertoStopDoubleCall == 0) {
                    if (playingAudioId == -1) {
                        playingAudioId = audioFileIndex;
                        lastSavedIndex = audioFileIndex;
                        prevoiusRef = convertView;
                        mPlayingPosition = audioFileIndex;
                        adapterData.get(audioFileIndex).setButtonCheck(true);
                        convertView.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
                        playAudio(audioFileIndex, convertView);
                    }
                    countertoStopDoubleCall++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and frees the shared player if one exists, and does nothing when it is null.
     */
    public void resetPlayer() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the row's file exists under homeDirectory, downloading it first when needed, then
     * hands off to play. Callers set playingAudioId, the holder and the button icon beforehand.
     * Each failure path undoes them through resetProgressBar, resetControls, resetValues and the
     * row's button flag.
     */
    private void playAudio(final int audioFileIndex, final ChatAdapter.ViewHolder convertView) {
        try {
            // resetControls has already released the player, so only the reference is dropped
            // here.
            if (this.audioComplete) {
                mp = null;
                this.audioComplete = false;
            }
            try
            {
                // Releasing here means play sees a null player on this path and starts a new one,
                // unless another player is created while a download is pending.
                if (mp != null)
                {
                    mp.release();
                    mp = null;
                }
                if (prev != curr)
                {
                    if (mp != null) {
                        mp.release();
                    }
                    mp = null;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The presence test uses the row's file name, and a hit skips the network entirely.
            if (!new File(homeDirectory + "/" + adapterData.get(audioFileIndex).getFileName()).isFile()) {
                if (!homeDirectory.exists()) {
                    homeDirectory.mkdirs();
                }
                file = new File(homeDirectory, adapterData.get(audioFileIndex).getFileName());
                if (conn.haveNetworkConnection()) {

                    String url;


                    // A voiceId of "0" marks an order recording, fetched by order and user id;
                    // other rows are fetched by voice id.
                    if (adapterData.get(audioFileIndex).getVoiceId().equalsIgnoreCase("0")) {

                        url = AppUtility.webServiceUrl + "/api/UserOrder/GetOrderAudioFile?pOrderId=" + adapterData.get(audioFileIndex).getOrderId() + "&pUserId=" + AppUtility.userid;
                    } else {

                        url = AppUtility.webServiceUrl + "/api/VoiceService/GetVoiceMessage?pVoiceId=" + adapterData.get(audioFileIndex).getVoiceId();
                    }

                    progress = new ProgressDialog(context);
                    progress = new ProgressDialog(context);
                    progress = new ProgressDialog(context);
                    progress.setIndeterminate(false);
                    progress.setMax(100);
                    progress.setCanceledOnTouchOutside(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.show();

                    final File f2 = file;
                    // Ion streams the response into the file and drives the dialog's 0 to 100 bar.
                    // The callback runs later, so by then the row may have scrolled away and its
                    // holder may show another row.
                    Ion.with(context).load(url).setHeader("Auth-Token", AppUtility.token_cell).progressDialog(progress).write(f2).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File avatar) {

                            if (e == null) {

                                progress.dismiss();
                                play(convertView, audioFileIndex);
                            } else {
                                progress.dismiss();
                                // Drop the partially downloaded file
                                if (f2 != null && f2.exists() && f2.isFile()) {
                                    f2.delete();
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
                    // Without a connection nothing is fetched, and the row goes straight back to
                    // idle.
                    Toast.makeText(context, R.string.toast_no_internet_connection, Toast.LENGTH_LONG).show();
                    resetProgressBar();
                    resetControls(convertView);
                    adapterData.get(audioFileIndex).setButtonCheck(false);
                    resetValues();
                    notifyDataSetChanged();
                }
            } else {
                // play opens the row's own file name, not this field.
                file = new File(homeDirectory, AppUtility.audioFileName);
                play(convertView, audioFileIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the row's file when no player exists, or frees an existing one, so reaching this
     * method with a live player acts as a stop. prepare blocks until the local file is ready, so
     * start follows directly, and the first progress update is scheduled 100 ms later. Each of the
     * three caught failure types shows the same toast and resets the row with its seek bar value
     * set to 0.
     */
    public void play(final ViewHolder convertView, final int audioFileIndex) {

        try {
            if (mp == null) {
                mp = new MediaPlayer();
                Uri myUri = Uri.parse(new File(homeDirectory + "/" + adapterData.get(audioFileIndex).getFileName()).toString());
                mp.setDataSource(context, myUri);
                mp.prepare();
                mp.start();
                mHandler.postDelayed(mProgressUpdater, 100);
                notifyDataSetChanged();
                // On completion the row goes back to idle the same way a user stop does, including
                // freeing the player in resetControls.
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
            Toast.makeText(context, "File cannot be played.", Toast.LENGTH_SHORT).show();
            resetControls(convertView);
            adapterData.get(audioFileIndex).setButtonCheck(false);
            adapterData.get(audioFileIndex).setSeekBarValues(0);
            resetValues();
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(context, "File cannot be played.", Toast.LENGTH_SHORT).show();
            resetControls(convertView);
            adapterData.get(audioFileIndex).setButtonCheck(false);
            adapterData.get(audioFileIndex).setSeekBarValues(0);
            resetValues();
            notifyDataSetChanged();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "File cannot be played.", Toast.LENGTH_SHORT).show();
            resetControls(convertView);
            adapterData.get(audioFileIndex).setButtonCheck(false);
            adapterData.get(audioFileIndex).setSeekBarValues(0);
            resetValues();
            notifyDataSetChanged();
        }

    }

    /**
     * Frees the player, sets audioComplete and shows the play icon on the given holder.
     * prevoiusRef is cleared, so resetViewsFromActivity has nothing left to reset afterwards.
     * Exceptions, such as a null holder, are swallowed without logging.
     */
    public void resetControls(ViewHolder tempholder) {
        try {
            if (mp != null) {
                mp.pause();
                mp.release();
                mp = null;
            }
            this.audioComplete = true;
            tempholder.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
            if (prevoiusRef != null) {
                prevoiusRef = null;
            }
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Marks no row as playing.
     */
    public void resetValues() {
        this.lastSavedIndex = 0;
        this.playingAudioId = -1;
    }

    /**
     * With the bar detached and mPlayingPosition cleared, the next PlaybackUpdater run does
     * nothing and stops reposting itself.
     */
    public void resetProgressBar() {
        this.mPlayingPosition = NOT_PLAYING;
        this.mProgressUpdater.mBarToUpdate = null;
    }

    /**
     * For callers outside the adapter: shows the last started row as stopped and clears its flag,
     * without touching the player or playingAudioId.
     */
    public void resetViewsFromActivity() {
        if (prevoiusRef != null) {
            prevoiusRef.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
            prevoiusRef.audioSeekBar.setProgress(0);
            adapterData.get(lastSavedIndex).setButtonCheck(false);
        }
    }

    /**
     * Binds one voice row: picks the sender name, gives playNewRequest its chance to auto-play,
     * attaches or detaches the progress bar, installs the play/stop handler, then sets the icon
     * and texts.
     */
    private void initializeVoiceLayouts(final int position, final ViewHolder holder) {
        // Both branches give the same result: the current user's rows use the user's first name
        // and other rows use the stored call name. userName is a single field, so it keeps the
        // value of the last row bound.
        if (!adapterData.get(position).getVoiceId().equalsIgnoreCase("0") && counter > 1) {
            if (adapterData.get(position).getCallerId().equalsIgnoreCase(AppUtility.userid)) {
                userName = AppUtility.user_first_name;
            } else {
                userName = adapterData.get(position).getCall_name();

            }
        } else {
            if (adapterData.get(position).getCallerId().equalsIgnoreCase(AppUtility.userid)) {
                userName = AppUtility.user_first_name;
            } else {
                userName = adapterData.get(position).getCall_name();
            }

        }
        final ViewHolder tempHolder = holder;
        playNewRequest(position, tempHolder);
        // Views are recycled, so the bar must follow the playing position. The view now showing
        // the playing row takes over the updater, and a view that used to show it is zeroed and
        // detached.
        if (position == mPlayingPosition) {
            mProgressUpdater.mBarToUpdate = tempHolder.audioSeekBar;
            mHandler.postDelayed(mProgressUpdater, 100);
        } else {
            tempHolder.audioSeekBar.setProgress(0);
            if (mProgressUpdater.mBarToUpdate == tempHolder.audioSeekBar) {
                mProgressUpdater.mBarToUpdate = null;
            }
        }

        // The tap handler has three cases, chosen by playingAudioId. When idle, this row starts. A
        // tap on the playing row stops everything. A tap on another row stops the current one,
        // clears its flag through lastSavedIndex, then starts this one. Example: row 3 is playing
        // and row 7 is tapped, so row 3's holder gets the play icon and a false flag, and row 7
        // becomes playingAudioId, mPlayingPosition and lastSavedIndex before its audio is loaded.
        holder.btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playingAudioId == -1) {
                    resetPlayer();
                    mPlayingPosition = position;
                    playingAudioId = position;
                    prevoiusRef = tempHolder;
                    lastSavedIndex = position;
                    tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
                    adapterData.get(position).setButtonCheck(true);
                    playAudio(position, tempHolder);
                } else {
                    if (playingAudioId == position) {
                        resetProgressBar();
                        resetPlayer();
                        // prevoiusRef is the holder saved when this row started; resetControls
                        // then sets it to null.
                        resetControls(prevoiusRef);
                        adapterData.get(playingAudioId).setButtonCheck(false);
                        resetValues();
                        notifyDataSetChanged();
                    } else {
                        resetProgressBar();
                        resetPlayer();
                        resetControls(prevoiusRef);
                        adapterData.get(lastSavedIndex).setButtonCheck(false);
                        resetValues();
                        lastSavedIndex = position;
                        adapterData.get(position).setButtonCheck(true);
                        notifyDataSetChanged();
                        prevoiusRef = tempHolder;
                        tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
                        playingAudioId = position;
                        mPlayingPosition = position;
                        playAudio(position, tempHolder);
                    }
                }

            }
        });

        // The icon is set from state because a recycled holder may last have shown another row.
        if (playingAudioId == position) {
            tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_stop_ic_1);
        } else {
            tempHolder.btnPlay.setImageResource(R.drawable.zeoz_sbar_player_ic_1);
        }

        holder.txtTime.setText(adapterData.get(position).getFileDuration());
        holder.txtDuration.setText(adapterData.get(position).getDateTime());
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Removing the updater while the user drags keeps it from moving the thumb under their finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mProgressUpdater);
    }

    /**
     * The drop position is turned into milliseconds using the player's duration. When nothing is
     * playing, the drag only moves the bar, and the updater stays off until a bind or a new start
     * posts it again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mp != null && mp.isPlaying()) {
            int currentPosition = AppUtility.progressToTimer(seekBar.getProgress(), mp.getDuration());
            mp.seekTo(currentPosition);
            mHandler.postDelayed(mProgressUpdater, 100);
        }
    }

    /**
     * Runs on the adapter's Handler and reposts itself every 100 ms only while the player is
     * playing, so a pause, stop or reset ends the loop and a new post is needed to restart it.
     */
    private class PlaybackUpdater implements Runnable {
        public ProgressBar mBarToUpdate = null;

        @Override
        public void run() {
            try {
                if (mPlayingPosition != NOT_PLAYING && mBarToUpdate != null) {
                    if (mp != null && mp.isPlaying()) {
                        // Progress is a whole percentage: 4500 ms into an 18000 ms file gives
                        // 4500*100/18000 = 25. A duration of 0 throws; the exception is caught,
                        // which ends the loop.
                        mBarToUpdate.setProgress(mp.getCurrentPosition() * 100 / mp.getDuration());
                        mHandler.postDelayed(this, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * One holder type serves all layouts; each branch of getView fills only the fields its layout
     * has, and the others stay null.
     */
    public class ViewHolder {
        public ImageView btnPlay;
        SeekBar audioSeekBar;
        public ImageView img_outGoingCall;
        public TextView txtTime;
        public TextView header;
        public TextView tv_DMICall;
        public TextView tv_callTime;
        public TextView txtDuration;
        public RelativeLayout missedCallClick;

    }

}
