/*
 * Mutable state for one sound: a resource id fixed at construction, sound and stream ids set later
 * through setters, and flags for whether it is loaded, whether it should play once loaded, and
 * whether it should play forever.
 */
package app.data;

public class SoundItem {
	private int resourceId;
	private int soundId;
	private int streamId;
	private boolean loaded;
	private boolean loadAndPlay;
	private boolean playForever;

	public SoundItem(int _resourceId, int _soundId) {
		resourceId = _resourceId;
		soundId = _soundId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getSoundId() {
		return this.soundId;
	}

	public int getStreamId() {
		return streamId;
	}

	public boolean isLoadAndPlay() {
		return loadAndPlay;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isPlayForever() {
		return playForever;
	}

	public void setLoadAndPlay(boolean _loadAndPlay) {
		loadAndPlay = _loadAndPlay;
	}

	/**
	 * Sets both playback flags in one call, whereas setLoadAndPlay changes only the first and
	 * leaves playForever as it was.
	 */
	public void setPlaybackFlags(boolean _loadAndPlay, boolean _playForever) {
		loadAndPlay = _loadAndPlay;
		playForever = _playForever;
	}

	public void setLoaded(boolean bool) {
		loaded = bool;
	}

	public void setSoundId(int _soundId) {
		this.soundId = _soundId;
	}

	public void setStreamId(int _streamId) {
		this.streamId = _streamId;
	}

	public String toString() {
		return "SoundItem{resourceId=" + this.resourceId + ", soundId="
				+ this.soundId + ", streamId=" + this.streamId + ", loaded="
				+ this.loaded + ", loadAndPlay=" + this.loadAndPlay
				+ ", playForever=" + this.playForever + "}";
	}
}
