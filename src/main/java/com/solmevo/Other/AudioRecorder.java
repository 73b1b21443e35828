/*
 * Records microphone audio to an .m4a file in the app's folder on external storage, lets the user
 * play it back, and returns the file's URI to the calling activity as its result. One button
 * starts and stops recording, a second starts and stops playback, and a third finishes the screen.
 * The isRecording flag, the shared recorder and player, and audioFile carry state from one click
 * to the next. Playback is enabled only after a recording has been stopped and the player prepared
 * on the new file.
 */
package com.solmevo.Other;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.solmevo.AppsBuilderApplication;
import com.solmevo.R;
import com.solmevo.Utilities;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class AudioRecorder extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener{

	private ImageButton startRecording, playRecording, finishButton;
	private MediaRecorder recorder;
	private MediaPlayer player;
	/**
	 * Created when the first recording starts and reused by later ones, so recording again
	 * overwrites the same file; null means there is nothing to return.
	 */
	private File audioFile;
	private String mediaStorageDir, LOG_TAG = "AudioRecorder";
	private boolean isRecording;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
        setTitle(getResources().getString(R.string.app_name) + " Audio Recorder");
        
        // Recordings go in an audio subfolder of a folder named after the app at the root of
        // external storage.
        mediaStorageDir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/";
        startRecording = (ImageButton) findViewById(R.id.StartRecording);
        playRecording = (ImageButton) findViewById(R.id.PlayRecording);
        finishButton = (ImageButton) findViewById(R.id.FinishButton);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        
        startRecording.setOnClickListener(this);
        playRecording.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        
        // Stays disabled until a recording is stopped and the player is prepared.
        playRecording.setEnabled(false);
        isRecording = false;
        
		JSONObject jInfos = AppsBuilderApplication.getJsonApp(this);
        
        Utilities.setLayoutLoading(this, findViewById(android.R.id.content), R.id.bg, 0, jInfos);
	}

	@Override
	public void onClick(View v){
		if(v == finishButton){
			Intent returnIntent = new Intent();
			// Stops an active recording through the same toggle branch, so the file is closed
			// before its URI is returned.
			if(isRecording) onClick(startRecording);
		    if(audioFile != null){
		    	returnIntent.setData(Uri.fromFile(audioFile));
		        setResult(RESULT_OK, returnIntent);  
			}else
		    	setResult(RESULT_CANCELED, returnIntent);

		    finish();
		}else if(v == startRecording){
			if(!isRecording){
				try{
					//Settaggi del recorder e creazione file audio
	        		recorder = new MediaRecorder();  
	        		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
	        		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	        		// Source, format and encoder are set before setOutputFile and prepare, the
	        		// order MediaRecorder requires.
	        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        		
	        		File path = new File(mediaStorageDir + "audio");
	        		//Controllo se esiste già la cartella audio sul dispositivo
	        		if(!path.exists()){path.mkdirs();}	        		
	        			
	        		//Creo un nuovo file audio solo se non già presente, altrimenti usa quello preesistente
	        		if(audioFile == null)
	        			audioFile = new File(path, "Captured_" + System.currentTimeMillis() + ".m4a");
	        		recorder.setOutputFile(audioFile.getAbsolutePath());
	        		//Set e avvio effettivo del recorder
	        		recorder.prepare();
	        		recorder.start();
	        		isRecording = true;
	        		progressBar.setVisibility(View.VISIBLE);
	        		playRecording.setEnabled(false);
	        	}catch (IllegalStateException e) {  
	        		Log.e(LOG_TAG, "IllegalStateException on MediaRecorder.prepare");
	        		// On failure the recorder is released and audioFile is cleared, so the next
	        		// press creates a new file and Finish reports a cancel.
	        		recorder.release();
	        		audioFile = null;
	        	} catch (IOException e) {  
	        		Log.e(LOG_TAG, "IOException on MediaRecorder.prepare");
	        		recorder.release();
	        		audioFile = null;
	        	}
			}else{
				// The flag and spinner are reset before stopping, so the screen leaves recording
				// mode even if stop throws.
				progressBar.setVisibility(View.GONE);
				isRecording = false;
				try{
					//Stoppo e rilascio il recorder
					try{
						recorder.stop();
					}finally{
						// Runs even when stop throws, so the recorder is always released after a
						// stop attempt.
						recorder.release();
					}
					//Impostazione del player
					if(player != null) player.release();
					player = new MediaPlayer();
					player.setOnCompletionListener(this);
					player.setDataSource(audioFile.getAbsolutePath());
					player.prepare();
					playRecording.setEnabled(true);
				}catch(java.lang.IllegalArgumentException e){
					Log.e(LOG_TAG, "Illegal Argument to MediaPlayer.setDataSource");
				}catch(java.lang.IllegalStateException e){
					Log.e(LOG_TAG, "Illegal State in MediaPlayer.setDataSource");
				}catch(IOException e){
					Log.e(LOG_TAG, "IOException in MediaPalyer.setDataSource");
				}catch(RuntimeException e){
					// The two runtime exceptions above are caught first, so this branch handles
					// other runtime errors, such as one thrown by stop; the file is deleted and
					// forgotten.
					audioFile.delete();
					audioFile = null;
				}
			}
		}else if(v == playRecording){
			// A second press pauses and seeks to 0, which acts as a stop; recording is disabled
			// while playback runs.
			if(!player.isPlaying()){
				playRecording.setImageResource(android.R.drawable.ic_media_pause);
				player.start();
				startRecording.setEnabled(false);
			}else{
				playRecording.setImageResource(android.R.drawable.ic_media_play);
				player.pause();
				player.seekTo(0);
				startRecording.setEnabled(true);
			}
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reached when playback ends by itself; restores both buttons and the play icon.
		playRecording.setEnabled(true);
		startRecording.setEnabled(true);
		playRecording.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Released here only while recording; after a stop, the toggle branch has already released
		// it.
		if(isRecording) recorder.release();
		if(player != null) player.release();
	}
}
