/*
 * Describes one named body region that can be hit-tested against a point on a male or female
 * outline and linked to Localization entries. loadLocalizations turns the semicolon-separated
 * localization ids into Localization objects, and BodyParts calls it after reading its lists from
 * XML. Only the name and that raw id string go through a Parcel, so the areas, flags and resolved
 * array take their defaults on the receiving side.
 */
package org.dalmevex.dicompasscamera.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dalmevex.lib.persistence.NonPersistent;
import org.dalmevex.lib.persistence.Nullable;
import org.dalmevex.lib.persistence.xml.XMLPersistent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BodyPart implements XMLPersistent, Parcelable, Comparable<BodyPart> {
	private static final Logger log = LoggerFactory.getLogger(BodyPart.class);
	/**
	 * Marked NonPersistent, so every loaded part starts active; contains answers false while it is
	 * false.
	 */
	@NonPersistent
	private boolean active = true;
	private boolean useInDescription = true;
	/**
	 * Starts empty and stays empty until loadLocalizations runs with a non-null localization
	 * string.
	 */
	private Localization[] localizations = {};
	@Nullable
	private Area male;
	@Nullable
	private Area female;
	
	private String name;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDicom() {
		return dicom;
	}

	public void setDicom(String dicom) {
		this.dicom = dicom;
	}

	private String dicom;
	
	public BodyPart() {}
	
	/**
	 * Reads in the same order writeToParcel writes: name, then localization.
	 */
	private BodyPart(Parcel in) {
		name = in.readString();
        localization = in.readString();
	}
	
	public BodyPart(String name) {
		this.name = name;
		// Unlike the no-argument constructor, a part built by name is left out of descriptions.
		this.useInDescription = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isUseInDescription() {
		return useInDescription;
	}

	public Localization[] getLocalizations() {
		return localizations;
	}
	
	public Area getMale() {
		return male;
	}
	public void setMale(Area male) {
		this.male = male;
	}
	public Area getFemale() {
		return female;
	}
	public void setFemale(Area female) {
		this.female = female;
	}
	
	public boolean contains(float x, float y, String sex) {
		boolean found = false;
		if (isActive()) {
			// Only the exact string F selects the female area; any other value, null included,
			// uses the male one.
			if ("F".equals(sex)) {
				if (female!=null) found = female.contains(x, y);
			} else {
				if (male!=null) found = male.contains(x, y);
			}
		}
		return found;
	}
	
	private Localization findLocalization(List<Localization> localizations, String id) {
		for (Localization localization : localizations) {
			if (id.equals(localization.getId())) return localization;
		}
		return null;
	}
	
	public void loadLocalizations(List<Localization> localizations) {
		if (localization!=null) {
			List<Localization> res = new ArrayList<>();
			for (String loc : localization.split(";")) {
				Localization locFound = findLocalization(localizations, loc);
				if (locFound!=null) res.add(locFound);
				else log.warn("Localization "+loc+" not found");
			}
			// Unknown ids are skipped, so for a;b with only a defined the array holds one entry
			// and b is logged.
			this.localizations = res.toArray(new Localization[res.size()]);
		}
	}

	public static final Creator<BodyPart> CREATOR = new Creator<BodyPart>() {
		public BodyPart createFromParcel(Parcel in) {
			return new BodyPart(in);
		}

		public BodyPart[] newArray(int size) {
			return new BodyPart[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
        parcel.writeString(localization);
	}
	
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(BodyPart bodyPart) {
		// Case-sensitive String order on names, which is the order getBodyParts returns.
		return name.compareTo(bodyPart.getName());
	}

    @Nullable
    private String localization;
    public void setLocalization(String localization) {
        this.localization = localization;
    }
    public String getLocalization() {
        return this.localization;
    }
}
