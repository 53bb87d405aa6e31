package codec2;

import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.player.IMediaPlayerModel;
import com.quanoria.uv.media.player.IRemoteMediaPlayerModel;
import com.quanoria.uv.media.player.JMediaPlayer;

import java.util.concurrent.CyclicBarrier;

public class MediaPlayerImpl extends JMediaPlayer
{
	private final RemoteListener remoteListener = new RemoteListener();

	private volatile int     frameRateScale =  1;
	private volatile long    playbackSkew   =  0;
	private volatile float   playbackSpeed  =  1.0F;

	private volatile IMediaPlayerModel model = null;

	private volatile boolean playing        = false      , // playback started indicator
	                         paused         = false      , // suspended playback and/or seeking in progress
	                                                       // (used by both audio/video threads)
	                         live           = false      , // remote track is live stream
	                         initialized    = false      ; // audio/video playback threads synchronized

	private volatile long    seekTarget     = -1;         // seek position in remote track (-1 = none)
	private volatile long    playbackStart  = 0;          // nano time of synchronized playback start

	private long             vTimestamp     = -1;         // video frame timestamp at synchronized playback start

	private volatile AudioFrame aFrame    = null;
	private volatile VideoFrame vFrame    = null;

	private CyclicBarrier cbInitialization = null;
	private CyclicBarrier cbPause          = null;

	public MediaPlayerImpl(final IMediaPlayerModel model) {
		setModel(model);
	}


	@Override
	public final IMediaPlayerModel getModel() {
		return model;
	}

	/**
	 * The listener is detached from the old model first, so only the current model delivers
	 * events.
	 */
	@Override
	public final void setModel(final IMediaPlayerModel model) {
		if (this.model != null)
			this.model.removeListener(remoteListener);

		this.model = model;

		if (this.model != null)
			this.model.addListener   (remoteListener);
	}

	@Override
	public final boolean isLive() {
		return live;
	}

	@Override
	public final boolean isRemote() {
		return model instanceof IRemoteMediaPlayerModel;
	}

	@Override
	public final long getPlaybackSkew() {
		return playbackSkew;
	}

	@Override
	public final void setPlaybackSkew(final long value) {
		playbackSkew = value;
	}

	@Override
	public final float getPlaybackSpeed() {
		return playbackSpeed;
	}

	@Override
	public final void setPlaybackSpeed(final float value) {
		if (playbackSpeed == value) return;

		// Changing speed sends both playback threads through the pause barrier. seekTarget 0 makes
		// its action resume them at once, and timing then restarts from the initialization barrier
		// at the new speed.
		playbackSpeed     = value;
		paused            = true;
		seekTarget        = 0;
	}

	@Override
	public final boolean startPlayback() {
		// A second start is ignored and returns false.
		if (playing)
			return false;

		playing = true;

		listener.onPlaybackStart(model.getSource() ,
				this.isRemote()   );

		if (isRemote()) listener.onEvent("remote.connecting", null);
		model.start();
		return true;
	}

	@Override
	public final boolean isPaused() {
		return paused;
	}

	@Override
	public final boolean isPlaying() {
		return playing;
	}

	@Override
	public final void pause(final boolean paused) {
		this.paused = paused;
		try {
			model.invoke("pause", paused);
		}
		catch (Exception e) {
			logFailure("pause", e, Boolean.valueOf(paused));
		}
	}

	@Override
	public final void seek(final long offset) {
		if (offset < 0) return;

		// Like a speed change, this meets both threads at the pause barrier, whose action resumes
		// them because a seek target is set. The local model's calls lock the model, so holding it
		// makes the target and the model's seek one step: no frame from before the seek comes
		// after it. The remote model's calls lock a private object instead, and its seek goes to
		// the stream reader.
		synchronized (model) {
			paused     = true;
			seekTarget = offset;

			try {
				model.invoke("seek", offset);
			}
			catch (Exception e) {
				logFailure("seek", e, Long.valueOf(offset));
			}
		}
	}

	@Override
	public final boolean stopPlayback() {
		if (!playing)
			return false;

		// Clearing playing lets both playback loops exit at their next check; clearing paused
		// releases them from the pause barrier first.
		paused  = false;
		playing = false;

		listener.onPlaybackStop(model.getSource(),
				this.isRemote()     );

		model.release();
		return true;
	}

	private boolean awaitInitialization()
	{
		// Returns true only when the caller actually waited. Barrier failures are logged, and the
		// caller proceeds.
		if (initialized)
			return false;
		
		try {
			cbInitialization.await();
		} catch (Exception e) {
			logger.log(2, "cbInitialization#await()", e);
		}
		
		return true;
	}

	private boolean awaitPause()
	{
		if (!paused)
			return false;
		
		try {
			cbPause.await();
		} catch (Exception e) {
			logger.log(2, "cbPause#await()", e);
		}
		
		return true;
	}

	final class RemoteListener implements IRemoteMediaPlayerModel.IListener
	{
		@Override
		public final void onEvent (final String type, final Object data) {
			listener.onEvent (type, data);
		}

		@Override
		public final void onOpenSuccess (Object input) {
			listener.onEvent ("remote.open.success", input);
		}

		@Override
		public final void onOpenFailure(final Object input) {
			listener.onEvent ("remote.open.failure", input);
			// An open failure, like a close, ends playback.
			stopPlayback()   ;
		}

		@Override
		public final void onClose (final Object input)  {
			listener.onEvent ("remote.closed", input);
			stopPlayback()   ;
		}

		@Override
		public final void onTracks (final boolean sizeChanged, final MediaTrackInfo[] tracks, final MediaTrackInfo[] videoTracks) {
			live               = sizeChanged;
			listener.onTracks(tracks, videoTracks);
			final MediaTrackInfo aInfo = MediaTrackInfo.findFirstTrack(tracks, 0);
			final MediaTrackInfo vInfo = MediaTrackInfo.findFirstTrack(tracks, 1);

			// With no tracks, no barriers or threads are created.
			int socketCount    = 0;
			// The audio thread runs, and takes part in the barriers, only with an IAudioPlayback.
			if (aInfo != null && audioPlayback != null) socketCount++;
			if (vInfo != null) socketCount++;
			if (socketCount    == 0) return;

			// barriers synchronize the audio/video playback threads
			cbInitialization   = new CyclicBarrier(socketCount, new Runnable() {
				public final void run() {
					initialized    = true;
					// vTimestamp and playbackStart form the clock zero for video scheduling.
					vTimestamp     =     vFrame == null ? -1 : vFrame.timestamp;
					playbackStart  = System.nanoTime();
				}
			});

			cbPause            = new CyclicBarrier(socketCount, new Runnable() {
				private final int[] stats          = new int[4];
				public final void run() {
					// With a seek or speed change pending, resume at once. Otherwise hold both
					// threads here until pause(false), showing one video frame per new seek
					// target.
					if (seekTarget >= 0) paused = false;
					else {
						long seekPosition = -1; // accept video frame once for each seek target
						while (paused) { // entering pause mode
							if (seekTarget >= 0 && seekPosition != seekTarget) {
								seekPosition  = seekTarget;
								final VideoFrame frame= model.nextVideoFrame(stats);
								// past the end there is no frame to show
								if (frame != null) listener.onVideoFrame(frame, stats);
							}
							sleepMillis(10L);
						}
					}
					// reset synchronization state; a pause or seek that comes later stays pending
					seekTarget    = -1;
					initialized   = false;
					aFrame    = null;
					vFrame    = null;
				}
			});

			if (aInfo != null) {
				if (MediaPlayerImpl.this.audioPlayback == null) {
					logger.log(2, "IAudioPlayback instance is not set", null);
				} else {
					final Thread t = new Thread(  new AudioPlaybackTask   (aInfo),
							"audio-playback-"+model.getSource()
							);
					t.setPriority(Thread.NORM_PRIORITY);
					t.start();
				}
			}
			if (vInfo != null) {
				final Thread t = new Thread(  new VideoPlaybackTask   (vInfo),
						"video-playback-"+model.getSource()
						);
				t.setPriority(Thread.NORM_PRIORITY);
				t.start();
			}

		}

		@Override
		public final void onTrackEnd(final MediaTrackInfo track) {
		}
	}

	final class VideoPlaybackTask implements Runnable {
		private MediaPlayerImpl owner = MediaPlayerImpl.this;

		private final MediaTrackInfo trackInfo;
		/**
		 * True means the end has not yet been reported. onTrackEnd fires once per run of missing
		 * frames and re-arms on the next frame.
		 */
		private boolean trackEnded = true;

		public VideoPlaybackTask(MediaTrackInfo trackInfo) {
			this.trackInfo = trackInfo;
		}

		public final void run() {
			final int[] stats = new int[4];

			while (owner.playing) {
				// suspend playback thread while paused
				owner.awaitPause();

				// take rate scaling and playback speed values 'snapshot'
				final int   max       = owner.frameRateScale ;
				final float speed     = owner.playbackSpeed       ;

				final VideoFrame vFrame= owner.model.nextVideoFrame(stats);
				// A frame met by a pause or seek after the start barrier is not timed or shown:
				// the pause barrier comes first, and a seek's frames are timed from the start
				// barrier after it.
				if (owner.paused && owner.initialized) continue;
				if (vFrame == null) {
					if (trackEnded) {
						trackEnded = false;
						owner.listener.onTrackEnd(trackInfo);
					}
					// A track without frames still meets the other thread at the start barrier.
					owner.awaitInitialization();
					sleepMillis(10L);
					continue;
				} else {
					owner.vFrame = vFrame;
					trackEnded       = true;
				}

				// Blocks only on the first frame after start, pause or seek, so vFrame is already
				// set when the barrier action reads it.
				owner.awaitInitialization();
				// A barrier met without a frame leaves the clock unset: it starts at this frame.
				if (vTimestamp < 0) {
					vTimestamp    = vFrame.timestamp;
					playbackStart = System.nanoTime();
				}

				// warning: use nano seconds to calculate real replay timestamp
				final long replayTimestamp = (System.nanoTime   () - playbackStart) / 1000000L
						+  playbackSkew;

				// Milliseconds until the frame is due, negative when late. With max 1 and speed 2,
				// a frame 1000 ms past vTimestamp after 400 ms elapsed gives (1000 - 800) / 2 =
				// 100.
				final int duration =  (int) ( (max * ((vFrame.timestamp        -  vTimestamp))
						-  (replayTimestamp * speed))
						/  speed);

				sleepMillis(duration);

				if (owner.paused) continue;
				owner.listener.onVideoFrame(vFrame, isSilent(stats) ? null : stats);
			}
		}
	}

	final class AudioPlaybackTask implements Runnable {
		private MediaPlayerImpl owner = MediaPlayerImpl.this;

		private final MediaTrackInfo trackInfo;
		private AudioTrackInfo audioTrack = null;
		private AudioFrame initFrame = null;
		private boolean trackEnded = true;

		public AudioPlaybackTask(MediaTrackInfo trackInfo) {
			this.trackInfo = trackInfo;
		}

		public final void run() {
			try {
				while (owner.playing) {
					owner.awaitPause();

					final AudioFrame aFrame= owner.model.nextAudioFrame();
					if (aFrame == null) {
						if (trackEnded) {
							trackEnded = false;
							owner.listener.onTrackEnd(trackInfo);
						}
						// A track without frames still meets the other thread at the start barrier.
						owner.awaitInitialization();
						sleepMillis(10L);
						continue;
					}

					// restart audio playback if audio frame parameters change
					if (owner.audioPlayback.isStarted()) {
						// Output runs at rate times speed, e.g. 44100 at 1.5 gives 66150, so a
						// speed or channel change forces a restart.
						final int sampleRate = (int) (aFrame.rate * owner.playbackSpeed);
						if (audioTrack != null && (audioTrack.rate != sampleRate
								|| audioTrack.channels != aFrame.getChannels())) {
							owner.audioPlayback.stop();
						}
					}
					// start audio playback
					if (!owner.audioPlayback.isStarted()) {
						audioTrack = new AudioTrackInfo((int) (aFrame.rate * owner.playbackSpeed), aFrame.getChannels());
						owner.audioPlayback.start(audioTrack, 32768);
					}

					owner.aFrame = aFrame;
					trackEnded       = true;
					// initializing?
					if (owner.awaitInitialization()) this.initFrame = aFrame;
					// apply audio processor to raw fragment data if set
					owner.audioPlayback.write(owner.audioProcessor == null
							? aFrame.pcm
									: owner.audioProcessor.process(aFrame.pcm));

					if (owner.aFrame == initFrame) {
						// Aligns the clock with the first audio frame: audio at 1040 ms and video
						// at 1000 ms move playbackStart 40 ms earlier.
						owner.playbackStart = System.nanoTime() - 1000000L * (owner.vFrame == null
								? 0 : (owner.aFrame.timestamp - owner.vFrame.timestamp));
					}

					owner.listener.onAudioFrame(aFrame);
				}
				// stop audio playback when playing ends
				owner.audioPlayback.stop();
			} catch (Exception e) {
				// Any exception ends audio output after being logged; the thread still meets the
				// video thread at the barriers until playback ends.
				owner.logger.log(3, "Audio playback failure", e);
				try {
					if (owner.audioPlayback.isStarted()) owner.audioPlayback.stop();
				} catch (Exception ex) {
					owner.logger.log(3, "Audio playback failure", ex);
				}
				while (owner.playing) {
					owner.awaitPause();
					owner.awaitInitialization();
					sleepMillis(10L);
				}
			}
		}
	}

}
