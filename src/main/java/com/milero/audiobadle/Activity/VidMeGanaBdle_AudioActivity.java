/*
 * Lists device music from the media store in a searchable list, cuts a preview clip of a chosen
 * track through a background service, and returns the clip path, the incoming video path and an
 * operation name to the caller. setSelectedURI registers a receiver, empties a shared text file,
 * builds an output path and starts the service. The receiver then either deletes the failed output
 * and finishes, or opens the trim dialog whose done button sets the result.
 * Constant.audioPreviewUri holds the current output path, read by the receiver and the dialog. The
 * adapter's media player is paused on pause and on selection, and released with the receiver on
 * destroy.
 */
package com.milero.audiobadle.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvania.ffmpeg.CutSongForPreview;
import com.elvania.ffmpeg.Settings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.milero.audiobadle.Adapters.SongsListAdapter;
import com.milero.audiobadle.Models.MediaControl;
import com.milero.audiobadle.Models.SongDetail;
import com.milero.audiobadle.R;
import com.milero.audiobadle.Utils.Constant;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

public class VidMeGanaBdle_AudioActivity extends AppCompatActivity
{
	/**
	 * Shared by getList and closeCursor: each query replaces it, and getSongsFromCursor closes it
	 * after reading.
	 */
	private Cursor cursor = null;
	/**
	 * Set in setSelectedURI from the chosen file's path and read by getAudioPath, so it must be
	 * assigned before the output path is built.
	 */
	public String extension;
	public int displayWidth;
	public int displayHeight;
	public String vidmeganabdle_songName;
	/**
	 * operation comes from setSelectedURI and may be overwritten by the dialog's radio group
	 * before it is returned.
	 */
	String audioUri, videoUri, operation;
	EditText editTextQuery;
	RecyclerView recyclerView;
	IntentFilter intentFilter;
	ProgressDialog progressDialog;
	RelativeLayout relative_layout_error;
	private SongsListAdapter songsListAdapter;
	private Toolbar toolbar;
	ArrayList<SongDetail> songDetailsList = new ArrayList<>();
	FFMPEGBroadcast vidmeganabdle_audioBroadcast;
	private AdView adView;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.vidmeganabdle_activity_allsongs);
		// Any failure while building or loading the banner is swallowed, so the song list still
		// loads.
		if(VidMeGanaBdle_Const.isActive_adMob){
			try{
				RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
				adView = new AdView(this,  VidMeGanaBdle_Const.FB_BANNER_AD_PUB_ID, AdSize.BANNER_320_50);
				adContainer.addView(adView);
				adView.loadAd();
			} catch (Exception e) {}
		}
		// Cleared on each launch so no earlier output path can be returned by the done button.
		Constant.audioPreviewUri = "";
		recyclerView = (RecyclerView) findViewById(R.id.recycler_allSongs);
		editTextQuery = (EditText) findViewById(R.id.edit_query);
		relative_layout_error = (RelativeLayout) findViewById(R.id.relative_layout_error);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		Display display = this.getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		// Not used here except to be forwarded unchanged to the cutting service and back in the
		// result.
		videoUri = getIntent().getStringExtra("videoUri");
		setSupportedToolBar();
		// The id and name arguments are ignored by the All branch, so -1 and "" carry no meaning.
		songDetailsList = getList(this, -1, MediaControl.SonLoadFor.All, "");
		// With no songs no adapter is set and songsListAdapter stays null; the search watcher and
		// the lifecycle methods catch the resulting exceptions.
		if (songDetailsList.size() <= 0)
		{
			relative_layout_error.setVisibility(View.VISIBLE);
		}
		else
		{
			if (songsListAdapter != null)
			{
				recyclerView.setAdapter(songsListAdapter);
			}
			else
			{
				// songsListAdapter is never assigned before this point in onCreate, so this branch
				// is the one that runs.
				songsListAdapter = new SongsListAdapter(this, songDetailsList);
				recyclerView.setAdapter(songsListAdapter);
			}
		}
		editTextQuery.addTextChangedListener(new SearchTextWatcher());
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			if (songsListAdapter.mediaPlayer != null)
			{
				// Stop before release; after release the player cannot be used again.
				songsListAdapter.mediaPlayer.stop();
				songsListAdapter.mediaPlayer.release();
			}
			if (vidmeganabdle_audioBroadcast != null)
				unregisterReceiver(vidmeganabdle_audioBroadcast);
		}
		catch (Exception e)
		{
		}
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			if (songsListAdapter.mediaPlayer != null && songsListAdapter.mediaPlayer.isPlaying())
				songsListAdapter.mediaPlayer.pause();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Runs one preview job: pauses playback, shows a progress dialog, swaps in a fresh receiver,
	 * empties the service's text file, then starts CutSongForPreview with the source, video,
	 * output path and the from and to values passed as startTime and endTime.
	 */
	public void setSelectedURI(String songName, String audioUri, String operation, String from, String to)
	{
		this.operation = operation;
		this.audioUri = audioUri;
		this.vidmeganabdle_songName = songName;
		if (songsListAdapter.mediaPlayer != null && songsListAdapter.mediaPlayer.isPlaying())
			songsListAdapter.mediaPlayer.pause();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Audio Processing...");
		progressDialog.show();
		// The receiver is registered before the service starts so the service's result broadcast
		// cannot arrive unheard. Each call makes a new receiver and keeps only the latest in the
		// field, so the one from an earlier call is unregistered first.
		if (vidmeganabdle_audioBroadcast != null)
			unregisterReceiver(vidmeganabdle_audioBroadcast);
		vidmeganabdle_audioBroadcast = new FFMPEGBroadcast();
		intentFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
		registerReceiver(vidmeganabdle_audioBroadcast, intentFilter);
		// Empties the service's text file so nothing left from a previous job is read for this
		// one.
		freeFile();
		Intent in = new Intent(this, CutSongForPreview.class);
		in.putExtra("audioUri", audioUri);
		in.putExtra("videoUri", videoUri);
		// The text after the last dot, for example "/sdcard/Music/a.b.mp3" gives "mp3"; a path
		// with no dot gives the whole trimmed path, because lastIndexOf returns -1.
		extension = audioUri.trim().substring(audioUri.trim().lastIndexOf(".") + 1, audioUri.trim().length());
		// Stored globally so the receiver can delete this file on failure and the done button can
		// return it.
		Constant.audioPreviewUri = getAudioPath();
		in.putExtra("startTime", from);
		in.putExtra("outputPath", Constant.audioPreviewUri);
		in.putExtra("endTime", to);
		startService(in);
	}

	/**
	 * Queries external audio according to sonLoadFor: All keeps rows with IS_MUSIC not 0, Artis
	 * and Album add the id to the selection with IS_MUSIC = 1, and Gener reads the genre's members
	 * URI. A null cursor yields an empty list.
	 */
	public ArrayList<SongDetail> getList(Context context, long id, MediaControl.SonLoadFor sonLoadFor, String name)
	{
		ArrayList<SongDetail> list = new ArrayList<>();
		switch (sonLoadFor)
		{
			case All:
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionSongs,
						MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
				list = getSongsFromCursor(cursor);
				break;
			case Artis:
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projectionSongs, MediaStore.Audio.Media.ARTIST_ID + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
				list = getSongsFromCursor(cursor);
				break;
			case Album:
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projectionSongs, MediaStore.Audio.Media.ALBUM_ID + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
				list = getSongsFromCursor(cursor);
				break;
			case Gener:
				cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
						projectionSongs, null, null, null);
				list = getSongsFromCursor(cursor);
				break;
		}
		return list;
	}

	/**
	 * Opening a PrintWriter on a File truncates it to zero length, creating it if absent; any
	 * error is ignored.
	 */
	public void freeFile()
	{
		try
		{
			PrintWriter printWriter = new PrintWriter(new File(CutSongForPreview.getAudioTextFilePath()));
			printWriter.print("");
			printWriter.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Columns read by getSongsFromCursor; the genre query uses the same projection.
	 */
	private final String[] projectionSongs = {BaseColumns._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DURATION};
	/**
	 * Builds one SongDetail per row in cursor order, passing the artist column twice. On an
	 * exception the rows already read are kept and returned. It closes the cursor field, which
	 * getList has just set to this same cursor.
	 */
	private ArrayList<SongDetail> getSongsFromCursor(Cursor cursor)
	{
		ArrayList<SongDetail> list = new ArrayList<>();
		if (cursor != null)
		{
			try
			{
				if (cursor.getCount() >= 1)
				{
					int idColumn = cursor.getColumnIndex(BaseColumns._ID);
					int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
					int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
					int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
					int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
					while (cursor.moveToNext())
					{
						list.add(new SongDetail(false, cursor.getInt(idColumn), cursor.getInt(albumIdIndex), cursor.getString(artistIndex),
								cursor.getString(titleIndex), cursor.getString(dataIndex), cursor.getString(displayNameIndex),
								cursor.getString(durationIndex), cursor.getString(artistIndex)));
					}
				}
			}
			catch (Exception e)
			{
				closeCursor();
				e.printStackTrace();
			}
		}
		closeCursor();
		return list;
	}

	private void closeCursor()
	{
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			catch (Exception e)
			{
				Log.e("tmessages", e.toString());
			}
		}
	}

	private void setSupportedToolBar()
	{
		toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
		setSupportActionBar(toolbar);
		// Non-null because the toolbar was installed as the action bar on the line above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("My Music");
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
	}

	class NavigationClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	}

	/**
	 * Deletes the file from disk and any audio media-store rows whose DATA equals this path.
	 */
	public void testDeleteFile(String mFileName)
	{
		File file = new File(mFileName);
		// The result of delete is ignored, so the media-store rows are removed even when no file
		// existed.
		file.delete();
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[]{mFileName});
	}

	private void setResultForAudio()
	{
		showTrimAudioDialog(vidmeganabdle_songName);
	}

	/**
	 * Shows a non-cancelable dialog with the song name. Done reuses this activity's launching
	 * intent to return RESULT_OK with the preview path, video path and current operation, then
	 * finishes. Cancel only closes the dialog, leaving the list open so another song can be
	 * picked.
	 */
	public void showTrimAudioDialog(String songName)
	{
		final Dialog dialog_audio = new Dialog(this);
		dialog_audio.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_audio.setCancelable(false);
		dialog_audio.setContentView(R.layout.dialog_trim_audio);
		Button btn_cancel = (Button) dialog_audio.findViewById(R.id.btn_cancel);
		RadioGroup radioGroup = (RadioGroup) dialog_audio.findViewById(R.id.radioGroup);
		Button btn_done = (Button) dialog_audio.findViewById(R.id.btn_done);
		TextView tv_songname = (TextView) dialog_audio.findViewById(R.id.tv_songname);
		tv_songname.setText(songName);

		dialog_audio.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog_audio.show();

		radioGroup.setOnCheckedChangeListener(new RadioCheckedListener());
		btn_done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog_audio.dismiss();
				Intent intent = getIntent();
				intent.putExtra("audioUri", Constant.audioPreviewUri);
				intent.putExtra("videoUri", videoUri);
				intent.putExtra("operation", operation);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog_audio.dismiss();
			}
		});
	}

	/**
	 * Maps the three radio buttons to "single", "multiple" and "segment"; any other id leaves
	 * operation as set by setSelectedURI.
	 */
	class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (checkedId == R.id.radioButton1)
				operation = "single";
			else if (checkedId == R.id.radioButton2)
				operation = "multiple";
			else if (checkedId == R.id.radioButton3)
				operation = "segment";
		}
	}

	class SearchTextWatcher implements TextWatcher
	{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count)
		{
			try
			{
				// The exception is caught when the list was empty and no adapter exists.
				songsListAdapter.getFilter().filter(charSequence.toString());
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
		}
	}

	@SuppressLint("NewApi")
	public String getAudioPath() {
		File folder;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
			if (!folder.exists())
				folder.mkdirs();
		} else {
			if (System.getenv("SECONDARY_STORAGE") != null) {
				folder = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle/.temp");
				// Fall back to primary external storage when secondary storage is low on space or not writable
				if(new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150 * 1000 * 1000){
					folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
					if (!folder.exists())
						folder.mkdirs();
				}
				else if (!folder.exists()) {
					// mkdirs returning false means the secondary folder could not be created, so
					// primary storage is used.
					if (!folder.mkdirs()) {
						folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
						if (!folder.exists())
							folder.mkdirs();
					}
				}
			} else {
				folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
				if (!folder.exists())
					folder.mkdirs();
			}
		}
		return folder.getAbsolutePath() + "/" + "AdToV." + extension;
	}

	/**
	 * A new instance is made for each selection, and only_once makes it act only on the first
	 * broadcast it receives. The settings flag is set to 100 on every receipt, then to 0 on
	 * failure or 1 on success.
	 */
	private class FFMPEGBroadcast extends BroadcastReceiver
	{
		public int only_once;
		private Settings settings;

		public FFMPEGBroadcast()
		{
			only_once = 0;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			settings = Settings.getSettings(context);
			settings.SetSuccessFlagVideo(100);
			if (only_once == 0)
			{
				only_once += 1;
				// Any status other than "success" is treated as a failure.
				if (!intent.getStringExtra("status").equals("success"))
				{
					// Removes the partial output and its media-store row, clears the shared path,
					// shows a message and closes the activity.
					testDeleteFile(Constant.audioPreviewUri);
					Constant.audioPreviewUri = "";
					settings.SetSuccessFlagVideo(0);

					Toast toast = Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG);
					toast.show();
					setResultCode(RESULT_CANCELED);
					if (progressDialog != null)
						progressDialog.dismiss();
					finish();
				}
				else
				{
					try
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						// The progress dialog is dismissed before the trim dialog opens; the
						// success flag is written only if that opening does not throw.
						setResultForAudio();
						settings.SetSuccessFlagVideo(1);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}
}
