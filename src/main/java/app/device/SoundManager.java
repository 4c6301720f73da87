/*
 * Plays raw sound resources through a SoundPool and keeps one SoundItem per resource id in the
 * sounds map. Each item holds the pool sample id, a loaded flag, any pending playback request and
 * the last stream id. init must run before the other methods, because it sets the context, the
 * pool and the audio manager they use. Loading is asynchronous: playSound on a sound not yet
 * loaded only starts loading or records the request. The load-complete listener registered in init
 * then finds the item by sample id, marks it loaded and plays it if asked. playWithRetry is the
 * only caller of SoundPool.play, and stopAll stops the stream ids it recorded.
 */
package app.device;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;

import app.config.AppLogger;
import app.data.SoundItem;
import app.util.Formats;

public class SoundManager {

    /**
     * The pool stays null until init runs.
     */
    private SoundPool soundPool;

    private Context context;

    private AudioManager audioManager;

    /**
     * This is shared by every playWithRetry call and holds the last stream id returned, where 0
     * means failure.
     */
    private int streamId;

    // Current state, -1 when not set.
    protected int state = -1;

    /**
     * for log messages
     */
    protected AppLogger logger;

    // list of sound, the key is the sound resource id.
    private HashMap<Integer, SoundItem> sounds = new HashMap<>();

    /**
     * Constructor
     */
    public SoundManager() {
    }

    /**
     * Constructor
     * @param logger Logger
     */
    public SoundManager(AppLogger logger) {
		this();
		this.logger = logger;
    }

    /**
     * Play sound with some retry added to reduce failure
     * @param soundType Type of sound (resource id)
     * @param soundId SoundId
     * @param isRepeat if we playing repeat mode
     * @return Stream Id or 0 if not played
     */
    private int playWithRetry(int soundType, int soundId, boolean isRepeat) {
    	boolean alreadyRetried = false;
    	boolean cond = false;
    	// The first wait is 50 ms and every later wait is 300 ms. Six failed attempts therefore
    	// wait 50 + 5 × 300 = 1550 ms in total before giving up.
    	int retries = 50;
    	int count = 0;
    	int maxTry = 6;
    	try {
    		while (count < maxTry) {
    			// The value goes into SoundPool.play's loop argument, not its priority argument:
    			// -1 loops until stopped and 0 plays once. The real priority passed is 1.
    			int priority = isRepeat?-1:0;
    			// Volume follows the music stream's current level as a fraction of its maximum.
    			// For example, level 7 of 15 gives about 0.47 on both channels.
    			float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    			streamId = soundPool.play(soundId, volume, volume,
    					1,priority, 1.0f);
    			// SoundPool.play returns 0 when the sound could not be started, which triggers the
    			// retry.
    			cond = (streamId > 0);
    			if (!cond) {
    				if (logger != null)
    					logger.warn("SoundManager resource "
    							+ context.getResources().getResourceName(
    									soundType) + " not played."
    									+ "Occur n." + (count + 1) + ". wait " + retries
    									+ "ms to retry");
    				alreadyRetried = true;
    				// The wait also happens after the final failed attempt, before the loop ends.
    				Formats.sleepQuietly(retries);
    				// Al secondo retry aumento l'interval di ritardo
    				retries = 300;
    				count++;
    			} else
    				break;
    		}
    		// When all attempts fail, 0 is returned, so callers record no stream to stop.
    		if (streamId == 0) {
    			if (logger != null)
    				logger
    				.error("playSound without streamId for index :"
    						+ context.getResources().getResourceName(
    								soundType));
    		} else if (alreadyRetried && cond) {
    			// The success message is logged only when play worked after at least one retry.
    			if (logger != null)
    				logger
    				.info("SoundManager resource "
    						+ context.getResources().getResourceName(
    								soundType) + " played.");
    		}
    	} catch (Exception e) {
    		logger.error(e);
    	}
    	return streamId;
    }

    /**
     * Load a sound.
     * @param resourceId The resource id
     */
    public void loadSound(int resourceId) {
    	try {
    		// The sample is not playable yet. Its loaded flag is set later by the load-complete
    		// listener when the pool reports this id.
    		int id = soundPool.load(context, resourceId, 1);
    		SoundItem soundItem = new SoundItem(resourceId, id);
    		sounds.put(resourceId, soundItem);
    	} catch (Throwable ex) {
    		if (logger != null)
    			logger.error("SoundManager", ex);
    	}
    }

    public void release() {
    	try {
    		soundPool.release();
    	} catch (Exception e) {
    		logger.error(e);
    	}
    }

    public void logLoadedSounds() {
    	try {
    		Iterator<Integer> it = sounds.keySet().iterator();
    		while (it.hasNext()) {
    			int tone = it.next();
    			SoundItem soundItem = sounds.get(tone);
    			if (logger != null)
    				logger.debug("SoundManager "
    						+ context.getResources().getResourceName(tone) + " :"
    						+ soundItem.toString());
    		}
    	} catch (Exception e) {
    		logger.error(e);
    	}

    }

    /**
     * Gets the state.
     * @return the state
     */
    public int getState() {
    	return state;
    }

    /**
     * Initializes the sound pool and the audio manager
     */
    public void init(Context context) {
        try {
        	this.context = context;
        	// Both branches allow up to 10 simultaneous streams on music audio. The builder form
        	// is used from Lollipop on.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		soundPool = new SoundPool.Builder()
        				.setAudioAttributes(
        						new AudioAttributes.Builder()
        						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        						.setUsage(AudioAttributes.USAGE_GAME)
        						.build())
        						.setMaxStreams(10)
        						.build();
        	} else {
        		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        	}
        	// OnLoadCompleted
        	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        		@Override
        		public void onLoadComplete(SoundPool soundPool, int sampleId,
        				int status) {
        			// The item is found by sample id, not by map key. The scan stops at the first
        			// match.
        			Iterator<Integer> it = sounds.keySet().iterator();
        			while (it.hasNext()) {
        				int type = it.next();
        				SoundItem soundItem = sounds.get(type);
        				if (soundItem.getSoundId() == sampleId) {
        					soundItem.setLoaded(true);
        					// A playback request recorded before loading finished is honoured here
        					// with its stored loop mode. The request is then cleared so a later
        					// reload does not replay the sound.
        					if (soundItem.isLoadAndPlay()) {
        						int streamId = playWithRetry(soundItem.getResourceId(), soundItem.getSoundId(), soundItem.isPlayForever());
        						soundItem.setStreamId(streamId);
        						soundItem.setLoadAndPlay(false);
        					}
        					sounds.put(type, soundItem);
        					break;
        				}
        			}
        		}
        	});
        	audioManager = (AudioManager) this.context
        			.getSystemService(Context.AUDIO_SERVICE);
        	if (logger != null && logger.isDebugEnabled()) {
        		logger.debug("SoundManager initSound");
        	}

        } catch (Exception e) {
        	logger.error(e);
        }
    }

    /**
     * Play a sound with a loop
     * @param soundType the type of sound
     */
    public void playLoop(int soundType) {
    	playSound(soundType, true);
    }

    /**
     * Play a sound, optionally with a loop
     * @param soundType The type of sound
     * @param forever Play forever
     */
    public void playSound(int soundType, boolean forever) {
    	try {
    		if (logger != null && logger.isDebugEnabled()) {
    			logger
    			.debug("SoundManager playSingleSound "
    					+ context.getResources().getResourceName(soundType));
    			logLoadedSounds();
    		}
    		// The first request for an unknown resource only starts loading and records the
    		// request. The sound actually plays from the load-complete listener.
    		SoundItem soundItem = sounds.get(soundType);
    		if (soundItem == null) {
    			int soundId = soundPool.load(context, soundType, 1);
    			soundItem = new SoundItem(soundType, soundId);
    			soundItem.setPlaybackFlags(true, forever);
    			// immagazzino sound
    			sounds.put(soundType, soundItem);
    		} else {
    			// playa solo se caricato
    			if (soundItem.isLoaded()) {
    				// The forever argument of this call, not any flag stored on the item, decides
    				// whether it loops.
    				int streamId = playWithRetry(soundItem.getResourceId(), soundItem.getSoundId(), forever);
    				soundItem.setStreamId(streamId);
    			} else {
    				if (logger != null) {
    					logger
    					.warn("SoundManager sound "
    							+ context.getResources()
    							.getResourceName(soundType)
    							+ " not loaded yet.Converted in Load&Play");
    					logLoadedSounds();
    				}
    				// A sound that is still loading takes the latest playback request, which the
    				// listener will act on.
    				soundItem.setPlaybackFlags(true, forever);
    				sounds.put(soundType, soundItem);
    			}
    		}

    	} catch (Exception e) {
    		logger.error(e);
    	}
    }

    /**
     * Play a sound
     * @param resourceId The resource id
     */
    public void playOnce(int resourceId) {
    	playSound(resourceId, false);
    }

    /**
     * Reload loaded Sounds
     */
    public void reloadSounds() {
    	try {
    		Iterator<Integer> it = sounds.keySet().iterator();
    		while (it.hasNext()) {
    			int type = it.next();
    			SoundItem soundItem = sounds.get(type);
    			// Each sound is loaded again and the new sample id replaces the old one, so
    			// load-complete events match the reloaded samples.
    			int sampleId = soundPool.load(context, type, 1);
    			soundItem.setSoundId(sampleId);
    			sounds.put(type, soundItem);
    		}
    	} catch (Throwable ex) {
    		if (logger != null)
    			logger.error("SoundManager", ex);
    	}
    }

    /**
     * refresh sound
     */
    public void refresh() {
    	reloadSounds();

    }

    /**
     * Sets the state.
     * @param state the new state
     */
    public void setState(int state) {
    	this.state = state;
    }

    /**
     * Set speaker on
     */
    public void setSpeakerOn() {
    	try {
    		// The audio mode changes to in-communication only when a state has been set. The
    		// speakerphone is turned on either way.
    		if (getState() != -1) {
    			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    		}
    		audioManager.setSpeakerphoneOn(true);
    	} catch (Throwable ex) {
    		logger.error(ex);
    	}

    }


    /**
     * Stop all soundPool
     */
    public void stopAll() {
        try {
    	   Iterator<Integer> it = sounds.keySet().iterator();
    	   while (it.hasNext()) {
    	      int soundType = it.next();
    	      SoundItem soundItem = sounds.get(soundType);
    	      // Items that never started, or whose play failed, have no positive stream id and are
    	      // skipped. Stopped stream ids are not cleared afterwards.
    	      if (soundItem == null || soundItem.getStreamId()<=0)
    	  		continue;
    	      soundPool.stop(soundItem.getStreamId());
    	   }
        } catch (Throwable ex) {
            if (logger != null)
                logger.error("SoundManager Error", ex);
        }

    }

}
