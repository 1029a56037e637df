/*
 * A mutable, Parcelable track record. ASSET is played from the app's assets, URL is a remote file
 * that may be cached, and STREAM is a live stream. URL and STREAM both count as remote. Artist,
 * album and year are not constructor arguments and are set afterwards.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET("asset"), URL("url"), STREAM("stream");

		/**
		 * The name used in track-types entries, matched ignoring case.
		 */
		final String token;

		Type(String token) {
			this.token = token;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named by a track-types array entry, or null for one that is no single track. */
		static Type fromToken(String token) {
			for (Type type : values()) {
				if (type.token.equalsIgnoreCase(token)) {
					return type;
				}
			}
			// Any other token gives null, including null itself, since equalsIgnoreCase(null) is
			// false.
			return null;
		}
	}

	/**
	 * Returned by every empty() call, so callers must not change its public fields.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

	/** Asset path under the playlist folder, or the URL of a remote file or stream. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** The asset's path under the playlist folder. */
	public String assetPath(String folder) {
		// Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder gives
		// the uri alone.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file, which may be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	/** Played from the network, so the share text carries its address. */
	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM;
	}

	public boolean isSameTrack(AudioItem other) {
		// Description, artist, album and year are ignored. A null uri never matches, while two
		// null titles do.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Gives false for a null first item without calling it; isSameTrack handles a null second
		// one.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The field order must match createFromParcel. The type must not be null, since name() is
		// called on it.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf restores the enum from its name and throws on an unknown one.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
