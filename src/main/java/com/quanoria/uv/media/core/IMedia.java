/*
 * Defines the media object shared by readers, with a container, an id and invocation by name, plus
 * the sample types they yield. Samples expose track, id, rtime, timestamp, size and key flag;
 * concrete samples store these in narrowed int or short fields and widen them back as unsigned.
 * Wrappers add a payload or an offset while delegating every other getter to the wrapped sample.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

public interface IMedia extends IInvocable {

	abstract static class AbstractTrackSample implements ITrackSample {

		public MediaTrackInfo track;

		public AbstractTrackSample() {

		}

		public AbstractTrackSample(MediaTrackInfo track) {
			this.track = track;
		}

		@Override
		public MediaTrackInfo getTrack() {
			return this.track;
		}

		/**
		 * Samples are key unless a subclass says otherwise; AudioTrackSample keeps this default.
		 */
		@Override
		public boolean isKey() {
			return true;
		}

	}

	public static class AudioTrackSample extends AbstractTrackSample
			implements ITrackSample {

		public final int id, rtime, timestamp;

		public final short size;

		/**
		 * Narrows its inputs: id and timestamp keep 32 bits and size 16, so size 40000 is stored
		 * as -25536 and getSize returns 40000 again, while 70000 comes back as 4464.
		 */
		public AudioTrackSample(MediaTrackInfo track, long id, int rtime,
				long timestamp, long size) {
			super(track);

			this.id = (int) id;
			this.rtime = rtime;
			this.timestamp = (int) timestamp;
			this.size = (short) size;
		}

		@Override
		public long getId() {
			return id & 0xFFFFFFFFL;
		}

		@Override
		public int getRtime() {
			return rtime;
		}

		@Override
		public long getTimestamp() {
			return timestamp & 0xFFFFFFFFL;
		}

		@Override
		public long getSize() {
			return size & 0xFFFFL;
		}

		@Override
		public String toString() {
			return "AudioTrackSample [id=" + (id & 0xFFFFFFFFL) + ",rtime="
					+ rtime + ",timestamp=" + timestamp + ",size=" + getSize()
					+ ",key=" + true + ",track=" + track + "]";
		}

	}

	/**
	 * Extends the base names with calls for properties and header.
	 */
	public static class Method extends IInvocable.Method {

		public final static String GET_PROPERTIES = "getProperties";
		public final static String GET_HEADER = "getHeader";

	}

	/**
	 * Keys for media properties, inherited by IMediaReader.Property.
	 */
	public static class Property {

		public final static String ID = "id", APP = "app",
				CREATION_TIME = "creationTime",
				TITLE = "title", UID = "uid";

	}

	public static class TrackSample extends AbstractTrackSample implements
			ITrackSample {

		public final int id, rtime, timestamp, size;

		public final boolean key;

		/**
		 * Keeps 32 bits of id, timestamp and size; getters mask them back unsigned, so a size of
		 * 3000000000 survives the int cast.
		 */
		public TrackSample(MediaTrackInfo track, long id, int rtime,
				long timestamp, long size, boolean key) {
			super(track);

			this.id = (int) id;
			this.rtime = rtime;
			this.timestamp = (int) timestamp;
			this.size = (int) size;
			this.key = key;
		}

		@Override
		public long getId() {
			return id & 0xFFFFFFFFL;
		}

		@Override
		public int getRtime() {
			return rtime;
		}

		@Override
		public long getTimestamp() {
			return timestamp & 0xFFFFFFFFL;
		}

		@Override
		public long getSize() {
			return size & 0xFFFFFFFFL;
		}

		@Override
		public boolean isKey() {
			return key;
		}

		@Override
		public String toString() {
			return "TrackSample [id=" + (id & 0xFFFFFFFFL) + ",rtime=" + rtime
					+ ",timestamp=" + timestamp + ",size=" + size + ",key="
					+ key + ",track=" + track + "]";
		}

	}

	public final static class TrackSampleWithPayload implements ITrackSample {

		public final ByteArray payload;

		private final ITrackSample sample;

		/**
		 * Adds a payload to any sample; every getter delegates to the wrapped sample, so size
		 * comes from it, not from the payload.
		 */
		public TrackSampleWithPayload(ITrackSample sample, ByteArray payload) {
			this.sample = sample;
			this.payload = payload;
		}

		/**
		 * Builds the sample from the data, taking its size from the slice's length.
		 */
		public TrackSampleWithPayload(MediaTrackInfo track, long id, int rtime,
				long timestamp, boolean key, ByteArray data) {
			this(new TrackSample(track, id, rtime, timestamp, data.length, key),
					data);
		}

		@Override
		public MediaTrackInfo getTrack() {
			return this.sample.getTrack();
		}

		@Override
		public long getId() {
			return this.sample.getId();
		}

		@Override
		public int getRtime() {
			return this.sample.getRtime();
		}

		@Override
		public long getTimestamp() {
			return this.sample.getTimestamp();
		}

		@Override
		public long getSize() {
			return this.sample.getSize();
		}

		@Override
		public boolean isKey() {
			return this.sample.isKey();
		}

		@Override
		public String toString() {
			return this.sample.toString();
		}

	}

	public final static class TrackSampleXWithOffset implements ITrackSampleX {

		private final ITrackSample sample;

		/**
		 * Offset added by this wrapper, 0 until set.
		 */
		private long offset = 0;

		public TrackSampleXWithOffset(ITrackSample sample) {
			this.sample = sample;
		}

		public final void setOffset(long offset) {
			this.offset = offset;
		}

		@Override
		public final MediaTrackInfo getTrack() {
			return this.sample.getTrack();
		}

		@Override
		public final long getId() {
			return this.sample.getId();
		}

		@Override
		public final int getRtime() {
			return this.sample.getRtime();
		}

		@Override
		public final long getTimestamp() {
			return this.sample.getTimestamp();
		}

		@Override
		public final long getSize() {
			return this.sample.getSize();
		}

		@Override
		public final boolean isKey() {
			return this.sample.isKey();
		}

		/**
		 * Sums offsets through nested wrappers: a wrapper at 20 around one at 100 reports 120; a
		 * plain sample contributes 0.
		 */
		@Override
		public final long getOffset() {
			return this.offset
					+ (this.sample instanceof ITrackSampleX ? ((ITrackSampleX) this.sample)
							.getOffset() : 0);
		}

		@Override
		public final String toString() {
			return this.sample.toString();
		}

	}

	/**
	 * Common view of a sample, implemented directly or through the wrappers above.
	 */
	public interface ITrackSample {

		public MediaTrackInfo getTrack();

		public long getId();

		public int getRtime();

		public long getTimestamp();

		public long getSize();

		public boolean isKey();

	}

	/**
	 * Samples that also report an offset.
	 */
	public interface ITrackSampleX extends ITrackSample {

		public long getOffset();

	}

	public MediaContainer getContainer();

	public String id();

}
