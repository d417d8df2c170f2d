/*
 * Loads bundled asset files through the classes the app uses and checks their shape: every body
 * profile's parts, the tag tree's XML and parcel round trips, and which dataset attributes the
 * Patient and Series objects keep. setUp points Res at the Robolectric application's assets before
 * each test, which every load here needs.
 */
package org.dalmevex.dicompasscamera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.ArrayList;

import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Series;
import org.dalmevex.lib.Res;
import org.dalmevex.lib.persistence.xml.XMLManager;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.jdom2.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data files in assets load as the screens load them: the three body profiles, the tag tree
 * and the IOD templates that pick each level's attributes.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class DataFilesTest {

    @Before
    public void setUp() {
        Res.init(RuntimeEnvironment.getApplication().getAssets());
    }

    @Test
    public void bodyProfilesLoad() throws Exception {
        for (String profile : new String[] {"default", "university_of_miami", "cestina"}) {
            // Each profile gets its own BodyParts, and the profile name labels every assertion so
            // a failure says which file broke.
            BodyParts parts = new BodyParts();
            parts.setProfile(profile);
            parts.load();
            // More than five parts guards against a profile that parsed but came out nearly empty.
            assertTrue(profile, parts.getParts().size() > 5);
            for (BodyPart part : parts.getParts()) {
                String name = profile + " " + part.getName();
                assertNotNull(name, part.getDicom());
                // The localization string holds axes separated by semicolons: none must give zero
                // parsed localizations, and for example "a;b" must give two.
                int axes = part.getLocalization() == null ? 0 : part.getLocalization().split(";").length;
                assertEquals(name, axes, part.getLocalizations().length);
                // Both sexes need at least one rectangle, each with positive width and height
                // inside the 500 by 1300 bounds checked below.
                for (Area area : new Area[] {part.getMale(), part.getFemale()}) {
                    assertTrue(name, !area.getRects().isEmpty());
                    for (Rect r : area.getRects()) {
                        assertTrue(name, 0 <= r.getX1() && r.getX1() < r.getX2() && r.getX2() <= 500);
                        assertTrue(name, 0 <= r.getY1() && r.getY1() < r.getY2() && r.getY2() <= 1300);
                    }
                }
            }
            // For every profile the point (250, 350) on the female figure must fall in exactly one
            // part, so overlapping areas there would fail.
            assertEquals(profile, 1, parts.getBodyParts(250, 350, "F").size());
        }
    }

    @Test
    public void tagTreeLoadsSavesAndParcels() throws Exception {
        Tags tags = new Tags();
        // The root element must match the pattern ^tags$, that is, be named exactly tags;
        // XMLManager.load then fills the tree from it.
        XMLManager.load(tags, XMLManager.loadRootElement(Res.getResInputStream("tags/default.xml"), "^tags$"));
        Tags head = tags.getTags().get(0);
        assertEquals("Head", head.getId());
        assertEquals("Face", head.getTags().get(0).getId());

        // TagsActivity's user file: saved with a new tag and read back.
        Tags added = new Tags();
        added.setId("Nail");
        added.setAdded("2024-01-31");
        tags.getTags().add(added);
        Tags reloaded = new Tags();
        // save writes the tree under a new tags element and load reads that element straight back,
        // with no file in between.
        XMLManager.load(reloaded, XMLManager.save(tags, new Element("tags")));
        assertEquals(tags.getTags().size(), reloaded.getTags().size());
        // The added tag is last in the list, so its added value shows that the extra attribute
        // survives the trip.
        assertEquals("2024-01-31", reloaded.getTags().get(tags.getTags().size() - 1).getAdded());

        // The drill-down lists travel as parcels and keep their sub-tags.
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList((ArrayList<Tags>) tags.getTags());
        // Rewinding to position zero is needed before reading, or createTypedArrayList would start
        // after the written data.
        parcel.setDataPosition(0);
        ArrayList<Tags> copy = parcel.createTypedArrayList(Tags.CREATOR);
        // The check reaches a second level, so nested sub-tags must be written and rebuilt by
        // CREATOR as well.
        assertEquals("Face", copy.get(0).getTags().get(0).getId());
    }

    @Test
    public void iodTemplatesSelectTheirLevel() {
        Attributes dataset = new Attributes();
        dataset.setString(Tag.PatientID, VR.LO, "123");
        dataset.setString(Tag.PatientName, VR.PN, "Doe^John");
        dataset.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3");
        dataset.setString(Tag.Modality, VR.CS, "XC");
        dataset.setString(0x00180015, VR.CS, "HAND"); // Body Part Examined, as SaveData sets it

        Patient patient = new Patient();
        // The same dataset feeds both levels; each keeps only its own attributes, so the patient
        // drops Modality and the series drops PatientID.
        patient.loadFromDicomObject(dataset);
        assertEquals("Doe^John", patient.getAttributes().getString(Tag.PatientName));
        assertNull(patient.getAttributes().getString(Tag.Modality));

        Series series = new Series();
        series.loadFromDicomObject(dataset);
        assertEquals("HAND", series.getAttributes().getString(0x00180015));
        assertNull(series.getAttributes().getString(Tag.PatientID));
    }
}
