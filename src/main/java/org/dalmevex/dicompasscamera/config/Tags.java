package org.dalmevex.dicompasscamera.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.dalmevex.lib.persistence.List;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

/**
 * A node of the tag tree: its id (the tag text), the date it was added by the user, and its
 * sub-tags. In XML the root is {@code <tags>} and each node a {@code <tag id="..">} holding its
 * sub-tags.
 */
public class Tags implements XMLPersistent, Parcelable {
	private String id;
	private String added;
	@List(type = "java.util.ArrayList", item = "tag")
	private java.util.List<Tags> tags = new ArrayList<>();

	public Tags() {
	}

	private Tags(Parcel in) {
		id = in.readString();
		added = in.readString();
		// createTypedArrayList yields an ArrayList, the same type the field gets by default.
		tags = in.createTypedArrayList(CREATOR);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdded() {
		return added;
	}

	/**
	 * Date as yyyy-MM-dd.
	 */
	public void setAdded(String added) {
		this.added = added;
	}

	public java.util.List<Tags> getTags() {
		return tags;
	}

	public void setTags(java.util.List<Tags> tags) {
		// Stored as given, so the caller's list becomes this node's sub-tag list.
		this.tags = tags;
	}

	/**
	 * Shown by list and autocomplete adapters.
	 */
	@Override
	public String toString() {
		return id;
	}

	public static final Creator<Tags> CREATOR = new Creator<Tags>() {
		public Tags createFromParcel(Parcel in) {
			return new Tags(in);
		}

		public Tags[] newArray(int size) {
			return new Tags[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The field order here must match the Parcel constructor.
		parcel.writeString(id);
		parcel.writeString(added);
		// writeTypedList writes each sub-tag through its own writeToParcel, so the whole subtree
		// travels recursively.
		parcel.writeTypedList(tags);
	}
}
