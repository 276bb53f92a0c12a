/*
 * Records microphone audio to a raw 16-bit file and plays it back at a chosen sample rate, so the
 * same take sounds higher or lower depending on the rate picked. A tap on the record button starts
 * a background thread that writes samples until a volatile flag is cleared. Stopping slides in a
 * panel of voice buttons, each pair either playing the take at a fixed rate or saving a copy under
 * a typed name. Saved copies are listed in a second panel, and each name's rate is kept in a
 * SQLite table so the list replays it at the same pitch.
 */
package com.calbetra.girls.voice.changer.fun;

import adapters.ListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import database.MyDataBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

	
	/**
	 * Appended to the external storage root to form the folder that saved copies go to; on the
	 * internal fallback it is appended to the app's files directory instead.
	 */
	private static String newFolder = "/GirlVoiceChanger";
	/**
	 * Read once when the class loads, not on each save.
	 */
	private static String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	
	/**
	 * UI-side flag that onClick checks to decide whether the record button starts or stops a take;
	 * the recording thread reads the volatile recording field instead.
	 */
	private boolean isRecording = false;
			
	private ImageView playYoungLady;
	private ImageView small_baby;
	private ImageView popupMenu;
	private ImageView startStop;
	
	private ImageView save1;
	private ImageView save2;
	private ImageView save3;
	private ImageView save4;
	
	private ImageView save5;
	private ImageView save6;
	private ImageView save7;
	private ImageView save8;
	private ImageView save9;
	
	
	private ImageView v3;
	private ImageView v4;
	private ImageView v5;
	private ImageView v6;
	private ImageView v7;
	private ImageView v8;
	private ImageView v9;
	
	
	private ImageView back;
	private ImageView back_menu;
	/**
	 * volatile so the background loop in startRecord sees the UI thread's false promptly and
	 * leaves its read loop.
	 */
	private volatile boolean recording;
	/**
	 * Read by the speakAnim tick on each pass; only the frame changes depend on it, and the loop
	 * itself keeps running either way.
	 */
	private boolean animate = false;
	/**
	 * isOptionsOpenend and isListOpened tell onBackPressed which panel to close first.
	 */
	private boolean isOptionsOpenend = false;
	private boolean isListOpened = false;
	RelativeLayout recordListView;
	RelativeLayout rl;
	
	
	RelativeLayout optionsListView;
	private ImageView anim;
	private AlertDialog.Builder alertDialog;
	/**
	 * Parallel to files: getListFiles appends one rate per .pcm file it adds, so entry i belongs
	 * to file i.
	 */
	ArrayList<Integer> frequencies;
	AudioRecord audioRecord;
	
	AudioTrack audioTrack;
	/**
	 * Releases a track when its head reaches the marker that playRecord and playRecordData set at
	 * the clip's last sample, once the clip has played out.
	 */
	private AudioTrack.OnPlaybackPositionUpdateListener releaseWhenPlayed = new AudioTrack.OnPlaybackPositionUpdateListener() {
		public void onMarkerReached(AudioTrack track) {
			track.release();
		}
		public void onPeriodicNotification(AudioTrack track) {
		}
	};
	private SQLiteDatabase db = null;
	
	private MyDataBase mdb = null;
	
	private ListView list;
	/**
	 * The saved clips in listing order, rebuilt by initListView and after each delete.
	 */
	List <File> files;
	private ListAdapter adapter;
	/**
	 * Frame counter for speakAnim, running 1 to 6 and then wrapping to 0; it keeps its value while
	 * animation is paused, so the next take resumes mid-cycle.
	 */
	private int countalk = 0;
	/**
	 * Created with the activity on the UI thread, so speakAnim's run() may change views directly.
	 * onDestroy removes the frame loop's pending tick.
	 */
	private Handler handler = new Handler();
	private AlertDialog.Builder alert;
	
	/**
	 * The same folder as extStorageDirectory plus newFolder, with a trailing slash; the
	 * saved-clips list is built only from this path.
	 */
	String saveFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GirlVoiceChanger/";

	/**
	 * Shared cursor for getFrequencyFromDb, which closes it in its finally block on every call.
	 */
	private Cursor c = null;
	
	private AdView adview;
	private LinearLayout adLayout;	
	private StartAppAd startAppAd;
	
	

	/**
	 * Builds the screen, routes every button to onClick, opens the database helper, starts the
	 * frame loop and fills the saved-clips list.
	 */
	@Override
	protected void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		StartAppAd.showSplash(this, savedInstanceState);

		setContentView(R.layout.activity_main);
		
		
		rl = findViewById (R.id.AddRelativeLayout);
		
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID"); 

	
		//*****ADMob******
		adview = new AdView (this);
		adview.setAdSize(AdSize.BANNER);
		adview.setAdUnitId(getString(R.string.adMobId));
		adLayout = findViewById(R.id.adLayout);
		adLayout.addView(adview);		
		adview.loadAd(new AdRequest.Builder().build());
		//*****ADMob******

		
		rl.setVisibility(RelativeLayout.VISIBLE);
		rl.bringToFront();
		// startAppAd has to exist before onPause and onResume forward to it, which holds because
		// onCreate always runs first.
		initAds ();
		

	    // Helper for the file holding voice_table at schema version 1; the database itself is
	    // opened on each use through getWritableDatabase.
	    mdb = new MyDataBase (getApplicationContext(), "girlVoiceChanger.db", null, 1);
		
		// Each save button pairs with the v button of the same number, and onClick gives both one
		// fixed sample rate.
		save2 = findViewById (R.id.save2);
		save3 = findViewById (R.id.save3);
		save4 = findViewById (R.id.save4);
		
		save5 = findViewById (R.id.save5);
		save6 = findViewById (R.id.save6);
		save7 = findViewById (R.id.save7);
		save8 = findViewById (R.id.save8);
		save9 = findViewById (R.id.save9);
		
		save2.setOnClickListener(this);
		save3.setOnClickListener(this);
		save4.setOnClickListener(this);
		
		save5.setOnClickListener(this);
		save6.setOnClickListener(this);
		save7.setOnClickListener(this);
		save8.setOnClickListener(this);
		save9.setOnClickListener(this);
		
		v3 = findViewById (R.id.v3);
		v4 = findViewById (R.id.v4);
		v5 = findViewById (R.id.v5);
		v6 = findViewById (R.id.v6);
		v7 = findViewById (R.id.v7);
		v8 = findViewById (R.id.v8);
		v9 = findViewById (R.id.v9);
		
		
		
		v3.setOnClickListener(this);
		v4.setOnClickListener(this);
		v5.setOnClickListener(this);
		v6.setOnClickListener(this);
		v7.setOnClickListener(this);
		v8.setOnClickListener(this);
		v9.setOnClickListener(this);
		
		
		
		
		popupMenu = findViewById (R.id.menu);
		popupMenu.setOnClickListener(this);
		
		anim = findViewById (R.id.animation);
		
		
		
		back_menu = findViewById (R.id.back_from_recordings);
		back_menu.setOnClickListener(this);
		
		recordListView = findViewById (R.id.recordDataLayout);
	
		save1 = findViewById (R.id.save1);
		save1.setOnClickListener(this);
		
		playYoungLady = findViewById (R.id.v1);
		playYoungLady.setOnClickListener(this);
		
		small_baby = findViewById (R.id.v2);
		small_baby.setOnClickListener(this);
		
		
		
		optionsListView = findViewById (R.id.VoiceChangeListLayout);
		
		
		back = findViewById (R.id.back_from_options);
		back.setOnClickListener(this);
		
		
		startStop = findViewById (R.id.startstop);
		startStop.setOnClickListener(this);
		// Called once; the loop reposts itself from then on.
		speakAnim();
		
		// Shows clips saved in earlier runs right away.
		initListView();
		
	}
	
	/**
	 * Runs on the worker thread started by onClick and streams microphone samples into test.pcm at
	 * the external storage root until recording turns false. Each sample goes out as a big-endian
	 * short with no header, so the file holds exactly 2 bytes per sample and its length gives the
	 * sample count the players compute. A new take overwrites the last one, since FileOutputStream
	 * truncates the file.
	 */
	private void startRecord () 
	{
		File file = new File (Environment.getExternalStorageDirectory(), "test.pcm");
	
		
		try 
		{
	        file.createNewFile();
	        
	        OutputStream outputSteam = new FileOutputStream(file);
	        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputSteam);
	        DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
	        
			 // Every playback rate is measured against this capture rate: playing at 22000 runs
			 // about 22000/11025 ≈ 2 times faster and roughly an octave higher, while 10000 runs
			 // at about 0.91 speed and lower.
			 int sampleFreq = 11025;
			 int minimumBufferSize = AudioRecord.getMinBufferSize(sampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	         short shortBuff[] = new short[minimumBufferSize];

	         AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minimumBufferSize);
	        
		  
	         audioRecord.startRecording();
	     
	         int shortsRead;
	          while (recording) {
	       	   // read blocks until samples arrive and returns how many it filled, which bounds the
	       	   // copy loop below; a negative error code skips the copy for that pass.
	       	   shortsRead =  audioRecord.read(shortBuff, 0, minimumBufferSize);
	                 for(int i = 0; i < shortsRead; i++){
	                     dataOutputStream.writeShort(shortBuff[i]);
	                 }
	           }
	      
	         // Reached only after the flag clears; releasing frees the microphone, and the next
	         // take builds its own AudioRecord.
	         audioRecord.stop();
	         audioRecord.release();
	         dataOutputStream.close();
	       
	    }
		catch (IOException E) 
		{
			// On an IO failure the take just ends, and the UI is not told.
			E.printStackTrace();
		}
		
	}
	

	

	/**
	 * Slides layout in with the translate animation; at the animation's start it reveals and
	 * raises the panel and hides V, so the panel takes the button's place for the whole slide.
	 */
	public void showOptions (final ImageView V, final RelativeLayout layout) { 

		Animation animTranslate = AnimationUtils.loadAnimation(this,
		        R.anim.translate);
		animTranslate.setAnimationListener(new AnimationListener() {

		    @Override
		    public void onAnimationStart(Animation arg0) {
		        layout.setVisibility(RelativeLayout.VISIBLE);
		        layout.setClickable(true);
		        layout.bringToFront();
		        V.setVisibility(View.GONE);
		        V.setClickable(false);
		        
		    }

		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }

		    @Override
		    public void onAnimationEnd(Animation arg0) {
		    }
		});

		layout.startAnimation(animTranslate);
	
		
	}

	/**
	 * Reverse of showOptions: the button is raised at the start, but the panel stays visible and
	 * clickable until the slide-out ends, and only then does the button become visible and
	 * clickable again.
	 */
	public void hideOptions (final RelativeLayout layout, final ImageView button) {
		 
		
		Animation animTranslate = AnimationUtils.loadAnimation (this, R.anim.backtranslate);
		animTranslate.setAnimationListener(new AnimationListener() {

		    @Override
		    public void onAnimationStart(Animation arg0) {
		    	
		    	button.bringToFront();
		    }

		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }

		    @Override
		    public void onAnimationEnd(Animation arg0) { 
		    	
		        layout.setVisibility(RelativeLayout.GONE);
		        layout.setClickable(false);
		        button.setVisibility(View.VISIBLE);
		        button.setClickable(true);
		        
		    }
		});

		layout.startAnimation(animTranslate);
		
	}
	
	
	/**
	 * Only plays the slide-in; the caller has already made the layout visible and clickable, and
	 * button is not used here.
	 */
	public void showVoiceRecordingd (final RelativeLayout layout, final ImageView button) {
		
		
		Animation animTranslate = AnimationUtils.loadAnimation(this,
		        R.anim.record_translate);
		animTranslate.setAnimationListener(new AnimationListener() {

		    @Override
		    public void onAnimationStart(Animation arg0) {
		        
		        
		    }

		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }

		    @Override
		    public void onAnimationEnd(Animation arg0) {
		        
		       
		    }
		});

		layout.startAnimation(animTranslate);
	}
	
	
	/**
	 * Slides the layout out and, at the end, hides it and restores button, which onClick made
	 * invisible when the list opened.
	 */
	public void hideVoiceRecordingd (final RelativeLayout layout, final ImageView button) {
	
		Animation animTranslate = AnimationUtils.loadAnimation(this,
		        R.anim.record_backtranslate);
		animTranslate.setAnimationListener(new AnimationListener() {

		    @Override
		    public void onAnimationStart(Animation arg0) {
		    	
		    	
		    }

		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }

		    @Override
		    public void onAnimationEnd(Animation arg0) { 
		    	
		    	layout.setVisibility(RelativeLayout.GONE);
		    	button.setVisibility(View.VISIBLE);
		    	button.bringToFront();
		    	button.setClickable(true);
		    
		        
		    }
		});

		layout.startAnimation(animTranslate);
	}
	
	// Cycles the talking frames every 100 ms while recording
	private void speakAnim () {
	
		// Each tick reposts the same method whether or not animate is set, so the one call from
		// onCreate keeps the loop alive for the activity's life; six frames make a 600 ms cycle.
		handler.postDelayed(new Runnable (){
			
			@Override
			public void run () 
			{
				if (animate) 
				{
					countalk++;
				if (countalk == 1) {
					anim.setBackgroundResource(R.drawable.a1);
				} else if (countalk == 2) {
					anim.setBackgroundResource(R.drawable.a2);
				} else if (countalk == 3) {
					anim.setBackgroundResource(R.drawable.a3);
				}else if (countalk == 4) {
					anim.setBackgroundResource(R.drawable.a4);
				} else if (countalk == 5) {
					anim.setBackgroundResource(R.drawable.a5);
				} else if (countalk == 6) {
					
					anim.setBackgroundResource(R.drawable.a6);
					countalk = 0;
				}
				}
					// Outside the if, so paused ticks still schedule the next one.
					speakAnim();
				
				
			}
			}, 100);
	}
	
	/**
	 * Dispatches every button: the menu and back buttons swap panels, startstop toggles recording,
	 * and each v and save button plays or saves the current take at its own rate.
	 */
	@Override
	public void onClick (View V) {
		
		switch (V.getId()) {
		case R.id.menu:
			recordListView.setVisibility(RelativeLayout.VISIBLE);
			recordListView.bringToFront();
			startStop.setVisibility(View.INVISIBLE);
			startStop.setClickable(false);
			popupMenu.setVisibility(View.INVISIBLE);
			popupMenu.setClickable(false);
			back_menu.setVisibility(View.VISIBLE);
			back_menu.setClickable(true);
			// Cleared so initListView builds both lists fresh from the folder and picks up clips
			// saved since the list was last opened.
			files = null;
			frequencies = null;
			initListView();
			recordListView.setClickable(true);
			showVoiceRecordingd(recordListView, startStop);
			isListOpened = true;
			break;
		case R.id.startstop:
			if (isRecording) 
			{
				startStop.setImageResource(R.drawable.mice_on);
				isRecording = false;
				// Clearing the volatile flag ends the worker's read loop, which then stops the
				// recorder and closes test.pcm.
				recording = false;
				anim.setVisibility(View.GONE);
				animate = false;
				// The options panel opens right after each take so the voices can be tried on it.
				isOptionsOpenend = true;
				showOptions(startStop, optionsListView);
			} 
			else
			{
				// Set before the thread starts, so a stop tapped before it runs still ends the take.
				recording = true;
				Thread recordThread = new Thread(new Runnable() {
	                public void run() {
	                    startRecord();
	                    
	                }
	            });
	            recordThread.start();
				isRecording = true;
				startStop.setImageResource(R.drawable.mice_off);
				anim.setVisibility(View.VISIBLE);
				// The list button stays disabled until the options panel is closed by
				// back_from_options or the back key.
				popupMenu.setClickable(false);
				animate = true;
				
			}
			break;
		
		case R.id.back_from_options:
			hideOptions(optionsListView, startStop);
			isOptionsOpenend = false;
			popupMenu.setClickable(true);
			
			break;
			
		// Each voice uses one rate for both saving and playing, so a saved clip replays in the
		// list at the pitch it was heard with; save5 and save7 share 13000.
		case R.id.save1:
			showPopUp (14500);
		    break;
		
		case R.id.v1:
			playRecord (14500);
			break;
			
		case R.id.save2:
			showPopUp (20000);
		    break;
		    
		case R.id.v2:
			playRecord (20000);
			break;
			
		case R.id.save3:
			showPopUp (22000);
		    break;
		case R.id.v3:
			playRecord (22000);
			break;
			
		case R.id.save4:
			showPopUp (16000);
		    break;
		    
		case R.id.v4:
			playRecord (16000);
			break;
			
		case R.id.save5:
			showPopUp (13000);
		    break;
		case R.id.v5:
			playRecord (13000);
			
		    break;
		    
		case R.id.save6:
			showPopUp (15000);
		    break;
		case R.id.v6:
			playRecord (15000);
			break;
			
		case R.id.save7:
			showPopUp (13000);
		    break;
		case R.id.v7:
			playRecord (13000);
			break;
		case R.id.save8:
			showPopUp (10000);
		    break;
		case R.id.v8:
			playRecord (10000);
			break;
		case R.id.save9:
			showPopUp (21000);
		    break;
		case R.id.v9:
			playRecord (21000);
			break;
		case R.id.back_from_recordings:
			popupMenu.setVisibility(View.VISIBLE);
			popupMenu.setClickable(true);
			back_menu.setVisibility(View.INVISIBLE);
			back_menu.setClickable(false);
			recordListView.setClickable(false);
			hideVoiceRecordingd(recordListView, startStop);
			isListOpened = false;
		default:
			break;
		}
	}

	/**
	 * Plays the latest take, test.pcm, at sampleFreq. The whole file is read into memory first as
	 * file.length()/2 shorts; a 2-second take of 22050 samples fills 44100 bytes. Each call builds
	 * its own AudioTrack, so quick repeated taps play overlapping copies, each released by
	 * releaseWhenPlayed.
	 */
	private void playRecord (int sampleFreq) {
		    
		File file = new File (Environment.getExternalStorageDirectory(), "test.pcm");
	    int shortSizeInBytes = Short.SIZE / Byte.SIZE;
	    
	    int sampleCount = (int) (file.length()/shortSizeInBytes);
	    short[] audioData = new short[sampleCount];
	     
	    try 
	    {
	         InputStream inputStream = new FileInputStream(file);
	         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
	         DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
	         
	         int i = 0;
	         
	         // available() serves as the end test; readShort pairs with writeShort in startRecord,
	         // so the byte order matches.
	         while (dataInputStream.available() > 0)
	         {
	             audioData[i] = dataInputStream.readShort();
	             i++;
	         }
	         
	         dataInputStream.close();

	         // Mono 16-bit like the recording, so only the rate differs, and the rate alone sets
	         // speed and pitch.
	         AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleCount, AudioTrack.MODE_STREAM);
	         // Released when the head reaches the last sample, once the clip has played out.
	         audioTrack.setNotificationMarkerPosition(sampleCount);
	         audioTrack.setPlaybackPositionUpdateListener(releaseWhenPlayed);

	         audioTrack.play();
	         // write blocks until the whole clip is queued, so it runs off the UI thread.
	         new Thread(new Runnable() {
	             public void run() {
	                 audioTrack.write(audioData, 0, sampleCount);
	             }
	         }).start();
	     }
	     catch (FileNotFoundException e) 
	     {
	         e.printStackTrace();
	     }
	     catch (IOException e) 
	     {
	         e.printStackTrace();
	     }
	     
	}
	
	/**
	 * Asks for a file name and, on Ok, saves the current take under it with frequency; Cancel just
	 * closes. The name is passed to saveFile exactly as typed, including an empty or repeated one.
	 */
	private void showPopUp (final int frequency) {
		alert  = new AlertDialog.Builder(this);
		
		
		
      final EditText input = new EditText(this);
      
      alert.setView(input);
      alert.setTitle("FILE NAME");
      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
      {
          public void onClick(DialogInterface dialog, int whichButton)
          {
        	  String value = input.getText().toString();
        	  try {
				saveFile (value, frequency);
				
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException from the copy lands here, and saveInDb is then skipped, so no
				// row is written.
				Toast.makeText(getApplicationContext(), "Not saved", Toast.LENGTH_SHORT).show();
			}
        	  
          }
      });

   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {
           dialog.cancel();
       }
   });
   alert.show(); 
	}
	
	/**
	 * Picks the destination folder, creating it if needed, then copies test.pcm there as Filename
	 * plus ".pcm". With storage mounted the folder is the one the list reads; otherwise it goes
	 * under the app's files directory. The source is the external test.pcm in both branches.
	 */
	private void saveFile (String Filename, final int frequency) throws IOException 
	{

		String _location;

		if (isSdPresent()) {
			File folder = new File(extStorageDirectory + newFolder);

			if (!folder.exists()) {
				folder.mkdirs();
			}
			_location = extStorageDirectory + newFolder;
		} else {
			try {
				File myNewFolder = new File(getFilesDir() + newFolder);
				if (!myNewFolder.exists()) {
					myNewFolder.mkdir();
				}
			} catch (Exception e) {
				Toast.makeText(this, "Desire folder in sd card not found",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			_location = getFilesDir() + newFolder;
		}
		
		File Deafaultfile = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		// A name "a" becomes a.pcm; getFrequencyFromDb strips the suffix again to find the row
		// stored under "a".
		File Destfile = new File(_location + "/" + Filename + ".pcm");
		copy(Deafaultfile, Destfile, Filename, frequency);
		
	}
	private boolean isSdPresent() {

		// True only when external storage is mounted read-write; the read-only state counts as
		// absent.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Copies src to dst in 1024-byte chunks, truncating any existing dst. The name and rate are
	 * recorded only after both streams close, so a copy that throws leaves the table untouched.
	 */
	public void copy(File src, File dst, String FileName, int frequency) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of file, which ends the loop.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		saveInDb(FileName, frequency);

	}
	

	/**
	 * name and frequency form the pair that getFrequencyFromDb reads back. Saving an existing name
	 * replaces its row, as the copy replaces its file.
	 */
	private void saveInDb (String Filename, final int frequency) {
	 
		db = mdb.getWritableDatabase();
		// getFrequencyFromDb reads only the first matching row, so one row per name makes it find
		// the rate of the latest save.
		db.delete("voice_table", "name=?", new String[] {Filename});
		ContentValues cv = new ContentValues ();
		String id = null;
		cv.put("id", id);
		cv.put("name", Filename);
		cv.put("frequency", frequency);
		db.insert("voice_table", null, cv);
		Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
	}
	
	
	 
	 
	 /**
	  * Walks parentDir recursively and returns every .pcm file, appending each one's stored rate
	  * to frequencies in the same order; callers must reset frequencies first. listFiles returns
	  * null when parentDir is missing or not a directory, and the loop then throws, which
	  * initListView catches.
	  */
	 private List<File> getListFiles(File parentDir) {
	        ArrayList<File> inFiles = new ArrayList<File>();
	        File[] files = parentDir.listFiles();
	        for (File file : files) {
	            if (file.isDirectory()) {
	                inFiles.addAll(getListFiles(file));
	            } 
	            else {
	                if(file.getName().endsWith(".pcm")){
	                	frequencies.add(getFrequencyFromDb (file.getName()));
	                    inFiles.add(file);
	                }
	            }
	        }
	        return inFiles;
	    }
	 
	
	 /**
	  * Rebuilds files and frequencies from the saveFile folder, binds them to the list and
	  * installs the tap and long-press handlers. If listing fails, for example because the folder
	  * does not exist yet, it returns before the adapter is set, so the list keeps what it showed
	  * before.
	  */
	 private void initListView () {
		 
		 list = findViewById(R.id.lvGroups);
		 try {
			frequencies = new ArrayList<Integer>();
			 files = getListFiles(new File(saveFile));
			 
		} catch (Exception e) {
			return;
		}
		 
	     adapter = new ListAdapter(this, files);
		 list.setAdapter(adapter);
		
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The row position indexes both lists.
            	playRecordData (files.get(position), frequencies.get(position));
             }
         }); 
		 
		 list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


             @Override
             public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
             {
                   AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                   // Setting Dialog Title
                   alertDialog.setTitle("Confirm Delete File...");
                   // Setting Dialog Message
                   alertDialog.setMessage("Are you sure you want to delete this file?");
                   // Setting Positive "Yes" Button
                   alertDialog.setPositiveButton("YES",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {

                                	   // Only the file on disk is deleted; its row in voice_table
                                	   // stays and is replaced if the name is saved again.
                                	   File file = new File (files.get(position).getAbsolutePath());
                                    
                                	   file.delete();
                                	   
                                	   files = null;
                                	   // Reset before the rescan because getListFiles appends to
                                	   // it, which keeps both lists in step.
                                	   frequencies = new ArrayList<Integer>();
                                	   files = getListFiles(new File(saveFile));
                                	   adapter = new ListAdapter(getApplicationContext(), files);
                                	   list.setAdapter(adapter);
                                	   
                                	   
                                   }
                               });
                   // Setting Negative "NO" Button
                   alertDialog.setNegativeButton("NO",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.cancel();
                                   }
                               });

                                 alertDialog.show();

                   // Consumed, so the press does not also play the row.
                   return true;
             }
       });
		
		
	}
	 /**
	  * Returns the rate stored for a listed file's name. When no row matches, moveToFirst fails
	  * and getInt throws, so the catch leaves the result at 0; a failed query also returns 0.
	  */
	 private int getFrequencyFromDb (String FileName) {
			int frequency = 0;

			// Removes only the ".pcm" suffix: "a.pcm.pcm" becomes "a.pcm", the name it was saved under.
			FileName =  FileName.replaceAll("\\.pcm$", "");
		    db = mdb.getWritableDatabase();
		 
				try 
				{
				    String col[] = {"id", "name", "frequency"};
				    c = db.query("voice_table", col, "name=?", new String[] {FileName}, null, null, null);
					c.getCount();
					
					if (c != null ) {
						 
					       c.moveToFirst();
					       // With several matches only the first row is read.
					       frequency = c.getInt(c.getColumnIndex("frequency"));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				    return frequency;
			}
	 /**
	  * Works like playRecord, but on a saved clip at the rate read from voice_table; a clip saved
	  * from save3, for example, plays at 22000.
	  */
	 private void playRecordData (File file, int sampleFreq) {
		 
		    
		    int shortSizeInBytes = Short.SIZE / Byte.SIZE;
		     
		    int sampleCount = (int) (file.length()/shortSizeInBytes);
		    short[] audioData = new short[sampleCount];
		     
		    try 
		    {
		         InputStream inputStream = new FileInputStream(file);
		         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		         DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
		         
		         int i = 0;
		         
		         while (dataInputStream.available() > 0)
		         {
		             audioData[i] = dataInputStream.readShort();
		             i++;
		         }
		         
		         dataInputStream.close();

		         AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleCount, AudioTrack.MODE_STREAM);
		         audioTrack.setNotificationMarkerPosition(sampleCount);
		         audioTrack.setPlaybackPositionUpdateListener(releaseWhenPlayed);

		         audioTrack.play();
		         new Thread(new Runnable() {
		             public void run() {
		                 audioTrack.write(audioData, 0, sampleCount);
		             }
		         }).start();
		     }
		     catch (FileNotFoundException e) 
		     {
		         e.printStackTrace();
		     }
		     catch (IOException e) 
		     {
		         e.printStackTrace();
		     }
	 }
	 
	 
	 /**
	  * Back closes the recordings list first, then the options panel, and leaves the activity only
	  * when neither is open. If both flags are set, the list closes and the options panel waits
	  * for the next press.
	  */
	 @Override
	 	public void onBackPressed() {
			if (isListOpened) {
				
				popupMenu.setVisibility(View.VISIBLE);
				popupMenu.setClickable(true);
				back_menu.setVisibility(View.INVISIBLE);
				back_menu.setClickable(false);
				hideVoiceRecordingd(recordListView, startStop);
				isListOpened = false;
				
			} else if (isOptionsOpenend) {
				hideOptions(optionsListView, startStop);
				isOptionsOpenend = false;
				popupMenu.setClickable(true);
			} else {
				super.onBackPressed();
				// The ad object hears of the back press after the default handling.
				startAppAd.onBackPressed();
			}
	 }
				 
				 
				  /**
				   * Creates the ad object and calls its onResume directly; the lifecycle onResume
				   * that follows calls it again.
				   */
				  private void initAds () 
					{
				    	startAppAd = new StartAppAd (this);
				    	startAppAd.onResume();
					}
					
					/**
					 * Forwards each pause to the ad object, matching the resume forwarding below.
					 */
					@Override
					protected void onPause () 
					{
						super.onPause();
						startAppAd.onPause();
					}
						
					
					@Override
					protected void onResume () 
					{
						super.onResume();
						startAppAd.onResume();
					}
			
					@Override
					protected void onDestroy()
					{
						super.onDestroy();
						handler.removeCallbacksAndMessages(null);
						// Ends a running take, whose thread would otherwise read the microphone forever.
						recording = false;
					}
			}
