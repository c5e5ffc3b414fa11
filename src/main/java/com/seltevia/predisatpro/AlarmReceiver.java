package com.seltevia.predisatpro;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.seltevia.predisatlib.Event;

import java.util.HashMap;
import java.util.Locale;

public class AlarmReceiver extends com.seltevia.predisatlib.AlarmReceiver {

	private AudioManager audioMan;
	private TelephonyManager telephony;

	@Override
	protected Common newCommon() {
		return new Common(context);
	}

	/**
	 * Service that speaks the alerts. It stops itself after the utterance of its newest start
	 * finishes, or when the engine or US English is unavailable.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.DONUT)
	public static class TTS extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
		private TextToSpeech mTts;
		private Event event;
		private String count;
		private int startId;
		private boolean isInit = false;

		@Override
		public void onCreate() {
			mTts = new TextToSpeech(this, this);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// The extras are stored here; speaking starts from onInit once the engine is ready, or
			// here for an alert that comes when it already is.
			event = (Event) intent.getSerializableExtra("event");
			count = intent.getStringExtra("count");
			this.startId = startId;
			if (isInit) sayMessage();
			// A restart after the process is killed gets the intent again, never a null one.
			return START_REDELIVER_INTENT;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onDestroy() {
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
			super.onDestroy();
		}

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				int result = mTts.setLanguage(Locale.US);
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e(Common.TAG, "Language is not available.");
					stopSelf();
				} else {
					isInit = true;
					sayMessage();
				}
			} else {
				Log.e(Common.TAG, "Could not initialize TextToSpeech.");
				stopSelf();
			}
		}

		@Override
		public void onUtteranceCompleted(String uttId) {
			// The utterance ID is the start ID set in sayMessage. An alert cut off by a newer one
			// also ends here, and stopSelf(int) stops only at the newest start.
			stopSelf(Integer.parseInt(uttId));
		}

		private void sayMessage() {
			mTts.setOnUtteranceCompletedListener(this);
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(startId));
			// QUEUE_FLUSH drops any speech still queued, so a new alert interrupts an older one.
			mTts.speak(formatMessage(event, count, this), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
	}

	/**
	 * Constructing this starts the TTS service with the current event and the lower-cased count.
	 */
	private class initTTS {
		private initTTS() {
			Intent intentTTS = new Intent(context, TTS.class);
			intentTTS.putExtra("event", event);
			intentTTS.putExtra("count", count.toLowerCase());
			context.startService(intentTTS);
		}
	}

	@Override
	protected void tts() {
		audioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Speech is skipped when the ringer is silent or on vibrate, or a call is active or
		// ringing.
		if (audioMan.getRingerMode() == AudioManager.RINGER_MODE_SILENT | audioMan.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			Log.i(Common.TAG, "TTS not speaking due to device in silent or vibrate mode");
		} else if (telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK | telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			Log.i(Common.TAG, "TTS not speaking due to active or ringing call");
		} else {
			new initTTS();
		}
	}
}
