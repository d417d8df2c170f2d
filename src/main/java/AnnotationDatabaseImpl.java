/*
 * Fills caller-supplied collections with string names: for the InjectView annotation, which
 * classes carry annotated fields and what those fields are called; which classes hold any
 * injection point; and which view and framework types can be bound. Nothing is read back and the
 * class holds no state, so each method works only on its argument and the methods can be called in
 * any order. The method and constructor hooks add nothing, so only fields are recorded. Repeating
 * a call leaves the same content, except that the two flag checks at the end of the bindable-type
 * list are read again on each call.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Holds no fields; every answer is a string literal written into the collection passed in, so one
 * instance can serve any number of calls. Each argument must be non-null, since every method calls
 * it directly.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
    /* (non-Javadoc)
     * @see com.google.inject.AnnotationDatabase#fillAnnotationClassesAndFieldsNames(java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        // The outer map is keyed by the annotation's fully qualified class name as a plain string.
        // A lookup under any other spelling would not find the field sets added below, and nothing
        // here would report it.
        String annotationClassName = "roboguice.inject.InjectView";
        // Get-or-create: if the caller's map already holds an inner map for this annotation, for
        // instance from an earlier call, the classes below are added to that same inner map. A
        // null outer map throws NullPointerException on this line.
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get( annotationClassName );
        if (mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            // The new inner map is stored before it is filled. Every later put goes into this same
            // object and so reaches the caller's map without a second put at the end.
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }

        // Each class gets its own new set. Because a HashSet keeps no order and drops repeated
        // names, the order of the adds below carries no meaning.
        Set<String> settingConnectionFragmentFields = new HashSet<String>();
        settingConnectionFragmentFields.add( "storeFlash" );
        settingConnectionFragmentFields.add( "localPort" );
        settingConnectionFragmentFields.add( "hl7Port" );
        settingConnectionFragmentFields.add( "sameAsArchive" );
        settingConnectionFragmentFields.add( "useHl7" );
        settingConnectionFragmentFields.add( "storeArchive" );
        settingConnectionFragmentFields.add( "hl7Host" );
        settingConnectionFragmentFields.add( "mwlSortByName" );
        settingConnectionFragmentFields.add( "hl7App" );
        settingConnectionFragmentFields.add( "localAet" );
        // storageSpinner is also listed for SettingAppFragment. The inner map is keyed by class
        // name, so the two entries sit under different keys and do not collide.
        settingConnectionFragmentFields.add( "storageSpinner" );
        settingConnectionFragmentFields.add( "dontStoreVideos" );
        // put replaces any field set already stored under this class name instead of merging with
        // it. If the inner map held a set with one other name under this key, afterwards it holds
        // exactly these twelve names.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.SettingConnectionFragment", settingConnectionFragmentFields);

        Set<String> buyActivityFields = new HashSet<String>();
        buyActivityFields.add( "lic1m" );
        buyActivityFields.add( "buyBtn" );
        buyActivityFields.add( "lic1y" );
        // Same pattern as above: a fresh three-name set replaces whatever was stored for this
        // class.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.BuyActivity", buyActivityFields);

        Set<String> settingMetaDataFragmentFields = new HashSet<String>();
        settingMetaDataFragmentFields.add( "mnameShow" );
        settingMetaDataFragmentFields.add( "mnameReq" );
        settingMetaDataFragmentFields.add( "additionTags" );
        settingMetaDataFragmentFields.add( "sexShow" );
        settingMetaDataFragmentFields.add( "bdayReq" );
        settingMetaDataFragmentFields.add( "sexReq" );
        settingMetaDataFragmentFields.add( "accnoShow" );
        settingMetaDataFragmentFields.add( "addRcSlash" );
        settingMetaDataFragmentFields.add( "filterToDate" );
        settingMetaDataFragmentFields.add( "filterModalityValue" );
        settingMetaDataFragmentFields.add( "pidCodePrefix" );
        settingMetaDataFragmentFields.add( "addRcSlashWhileTyping" );
        settingMetaDataFragmentFields.add( "filterModality" );
        settingMetaDataFragmentFields.add( "allowMwl" );
        settingMetaDataFragmentFields.add( "filterStatus" );
        settingMetaDataFragmentFields.add( "searchInArchive" );
        settingMetaDataFragmentFields.add( "outputModality" );
        settingMetaDataFragmentFields.add( "filterToAet" );
        settingMetaDataFragmentFields.add( "searchApi" );
        settingMetaDataFragmentFields.add( "bdayShow" );
        settingMetaDataFragmentFields.add( "randomFilenames" );
        settingMetaDataFragmentFields.add( "accnoReq" );
        settingMetaDataFragmentFields.add( "dontStorePatientMeta" );
        settingMetaDataFragmentFields.add( "gnameShow" );
        settingMetaDataFragmentFields.add( "allowManual" );
        settingMetaDataFragmentFields.add( "fnameShow" );
        settingMetaDataFragmentFields.add( "fnameReq" );
        settingMetaDataFragmentFields.add( "gnameReq" );
        settingMetaDataFragmentFields.add( "numericPid" );
        settingMetaDataFragmentFields.add( "parseRc" );
        settingMetaDataFragmentFields.add( "genNewStudyUid" );
        settingMetaDataFragmentFields.add( "asciify" );
        settingMetaDataFragmentFields.add( "apiServer" );
        // Thirty-three field names for this class, the largest set in the map. As with the others,
        // a later put under the same class name would discard this set, not extend it.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.SettingMetaDataFragment", settingMetaDataFragmentFields);

        Set<String> cameraFragmentFields = new HashSet<String>();
        cameraFragmentFields.add( "shutterBtn" );
        cameraFragmentFields.add( "cameraView" );
        cameraFragmentFields.add( "zoomOutBtn" );
        cameraFragmentFields.add( "doneBtn" );
        cameraFragmentFields.add( "grayscaleState" );
        cameraFragmentFields.add( "flashBtn" );
        cameraFragmentFields.add( "zoomInBtn" );
        // CameraFragment ends up keyed to seven field names.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.CameraFragment", cameraFragmentFields);

        Set<String> settingCategFragmentFields = new HashSet<String>();
        settingCategFragmentFields.add( "btnSelNone" );
        settingCategFragmentFields.add( "seriesDescr" );
        settingCategFragmentFields.add( "bodyProfileSpinner" );
        settingCategFragmentFields.add( "studyDescrSame" );
        settingCategFragmentFields.add( "seriesDescrMode" );
        settingCategFragmentFields.add( "pathologies" );
        settingCategFragmentFields.add( "btnSelAll" );
        settingCategFragmentFields.add( "studyDescr" );
        settingCategFragmentFields.add( "btnSelInvert" );
        settingCategFragmentFields.add( "bodyParts" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.SettingCategFragment", settingCategFragmentFields);

        Set<String> tagsActivityFields = new HashSet<String>();
        tagsActivityFields.add( "numberOfCharsView" );
        tagsActivityFields.add( "autoCompleteTextView" );
        tagsActivityFields.add( "tagsView" );
        tagsActivityFields.add( "addTagButton" );
        // Field names are plain strings, so any rename of these fields must be reflected here by
        // hand, or the names will no longer match.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.TagsActivity", tagsActivityFields);

        Set<String> settingAppFragmentFields = new HashSet<String>();
        settingAppFragmentFields.add( "lockApi" );
        settingAppFragmentFields.add( "ldapSslTrustAll" );
        settingAppFragmentFields.add( "slaves" );
        settingAppFragmentFields.add( "clearLogBtn" );
        settingAppFragmentFields.add( "pinEdit" );
        settingAppFragmentFields.add( "sendLogBtn" );
        settingAppFragmentFields.add( "openLogBtn" );
        settingAppFragmentFields.add( "autostart" );
        settingAppFragmentFields.add( "ldapPort" );
        settingAppFragmentFields.add( "ldapHost" );
        settingAppFragmentFields.add( "storageSpinner" );
        settingAppFragmentFields.add( "ldapDomain" );
        settingAppFragmentFields.add( "ldapSsl" );
        settingAppFragmentFields.add( "authLdap" );
        settingAppFragmentFields.add( "allowedRemotes" );
        settingAppFragmentFields.add( "lockSettings" );
        settingAppFragmentFields.add( "activateApiServer" );
        settingAppFragmentFields.add( "lockApp" );
        settingAppFragmentFields.add( "authPin" );
        settingAppFragmentFields.add( "testBtn" );
        settingAppFragmentFields.add( "remoteFullscreen" );
        settingAppFragmentFields.add( "masterName" );
        settingAppFragmentFields.add( "allowOrigin" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.SettingAppFragment", settingAppFragmentFields);

        Set<String> categActivityFields = new HashSet<String>();
        // A class with a single annotated field still gets a set, so every value in the inner map
        // has the same type.
        categActivityFields.add( "bodyFigure" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.CategActivity", categActivityFields);

        Set<String> settingImageFragmentFields = new HashSet<String>();
        settingImageFragmentFields.add( "imageFormat" );
        settingImageFragmentFields.add( "flashAirPasswd" );
        settingImageFragmentFields.add( "grayscaleFilter" );
        settingImageFragmentFields.add( "recordAudio" );
        settingImageFragmentFields.add( "imageRes" );
        settingImageFragmentFields.add( "recHotkey" );
        settingImageFragmentFields.add( "maxFileSize" );
        settingImageFragmentFields.add( "flashAirDir" );
        settingImageFragmentFields.add( "cameraDriver" );
        settingImageFragmentFields.add( "videoFps" );
        settingImageFragmentFields.add( "videoBitrate" );
        settingImageFragmentFields.add( "flashAirDelete" );
        settingImageFragmentFields.add( "imageSource" );
        settingImageFragmentFields.add( "flashAirUser" );
        settingImageFragmentFields.add( "flashAirIp" );
        settingImageFragmentFields.add( "shutterHotkey" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.SettingImageFragment", settingImageFragmentFields);

        Set<String> imageCropActivityFields = new HashSet<String>();
        imageCropActivityFields.add( "cropImageView" );
        // One-name set, stored the same way as the larger ones.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.ImageCropActivity", imageCropActivityFields);

        Set<String> listSelectionFragmentFields = new HashSet<String>();
        listSelectionFragmentFields.add( "screen" );
        listSelectionFragmentFields.add( "list" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.ListSelectionFragment", listSelectionFragmentFields);

        Set<String> consoleActivityFields = new HashSet<String>();
        consoleActivityFields.add( "execBtn" );
        consoleActivityFields.add( "consoleView" );
        consoleActivityFields.add( "consoleScroll" );
        consoleActivityFields.add( "cmd" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.ConsoleActivity", consoleActivityFields);

        Set<String> flashAirFragmentFields = new HashSet<String>();
        flashAirFragmentFields.add( "startStopBtn" );
        flashAirFragmentFields.add( "instructionsView" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.FlashAirFragment", flashAirFragmentFields);

        Set<String> aboutActivityFields = new HashSet<String>();
        aboutActivityFields.add( "licId" );
        aboutActivityFields.add( "versionLbl" );
        aboutActivityFields.add( "licExp" );
        aboutActivityFields.add( "activateBtn" );
        aboutActivityFields.add( "androidId" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.AboutActivity", aboutActivityFields);

        Set<String> patientImagesActivityFields = new HashSet<String>();
        patientImagesActivityFields.add( "preview" );
        patientImagesActivityFields.add( "galleryFrame" );
        patientImagesActivityFields.add( "cropBtn" );
        patientImagesActivityFields.add( "gallery" );
        patientImagesActivityFields.add( "deleteBtn" );
        // The key is the fully qualified class name as a string; the field names beside it are
        // bare, without any class prefix.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.PatientImagesActivity", patientImagesActivityFields);

        Set<String> homeActivityFields = new HashSet<String>();
        homeActivityFields.add( "sendingPg" );
        homeActivityFields.add( "flashMemoryText" );
        homeActivityFields.add( "flashMemoryPg" );
        homeActivityFields.add( "queuePg" );
        homeActivityFields.add( "startBtn" );
        homeActivityFields.add( "memoryText" );
        homeActivityFields.add( "sendingSpeed" );
        homeActivityFields.add( "memoryPg" );
        homeActivityFields.add( "flashMemoryStats" );
        homeActivityFields.add( "queueText" );
        homeActivityFields.add( "info" );
        // Eleven names for HomeActivity, all stored under its own key.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.HomeActivity", homeActivityFields);

        Set<String> patientManualFragmentFields = new HashSet<String>();
        patientManualFragmentFields.add( "patientSex" );
        patientManualFragmentFields.add( "study" );
        patientManualFragmentFields.add( "reqBDate" );
        patientManualFragmentFields.add( "birthDateSwitch" );
        patientManualFragmentFields.add( "reqSex" );
        patientManualFragmentFields.add( "patientId" );
        patientManualFragmentFields.add( "givenName" );
        patientManualFragmentFields.add( "accNo" );
        patientManualFragmentFields.add( "reqGName" );
        patientManualFragmentFields.add( "barcodeBtn" );
        patientManualFragmentFields.add( "confirmBtn" );
        patientManualFragmentFields.add( "reqMName" );
        patientManualFragmentFields.add( "birthDate" );
        patientManualFragmentFields.add( "reqAccno" );
        patientManualFragmentFields.add( "familyName" );
        patientManualFragmentFields.add( "middleName" );
        patientManualFragmentFields.add( "reqFName" );
        // Seventeen names for this class. The same get-or-create inner map receives every class in
        // turn.
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.PatientManualFragment", patientManualFragmentFields);

        Set<String> recorderFragmentFields = new HashSet<String>();
        recorderFragmentFields.add( "videoBtn" );
        // shutterBtn and doneBtn are also listed for CameraFragment. Each set belongs to one class
        // key, so repeating a name across classes is expected. This is the last of 18 classes
        // written into the inner map.
        recorderFragmentFields.add( "shutterBtn" );
        recorderFragmentFields.add( "doneBtn" );
        recorderFragmentFields.add( "displayStub" );
        mapClassWithInjectionNameToFieldSet.put("org.dalmevex.dicompasscamera.activity.RecorderFragment", recorderFragmentFields);
    }

    /* (non-Javadoc)
     * @see com.google.inject.AnnotationDatabase#fillAnnotationClassesAndMethods(java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
    }

    /* (non-Javadoc)
     * @see com.google.inject.AnnotationDatabase#fillAnnotationClassesAndConstructors(java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
    }

    /* (non-Javadoc)
     * @see com.google.inject.AnnotationDatabase#fillClassesContainingInjectionPointSet(java.util.HashSet)
     */
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        // Adds 20 class names. Eighteen of them are exactly the keys given field sets above.
        // SettingActivity and PatientActivity appear only here, with no InjectView field set in
        // this class. Adding a name already present, for example on a repeated call, leaves the
        // set unchanged.
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingConnectionFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.BuyActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingMetaDataFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.CameraFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingCategFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.PatientActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.TagsActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingAppFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.CategActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.SettingImageFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.ImageCropActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.ListSelectionFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.ConsoleActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.FlashAirFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.AboutActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.PatientImagesActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.HomeActivity" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.PatientManualFragment" );
        classesContainingInjectionPointsSet.add( "org.dalmevex.dicompasscamera.activity.RecorderFragment" );
    }

    /**
     * Records types rather than members. The caller's HashSet drops duplicates, so the 23 fixed
     * names below give the same content however often this runs.
     */
    @Override
    public void fillBindableClasses( java.util.HashSet<String> injectedClasses) {
        injectedClasses.add("android.view.ViewStub");
        injectedClasses.add("android.widget.LinearLayout");
        // Custom view classes from the app's own ui package sit beside the framework widget
        // classes in one flat set, all written as fully qualified names.
        injectedClasses.add("org.dalmevex.dicompasscamera.ui.TextAwesome");
        injectedClasses.add("android.widget.ProgressBar");
        injectedClasses.add("android.widget.RadioButton");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("android.widget.FrameLayout");
        injectedClasses.add("org.dalmevex.dicompasscamera.ui.CameraView");
        injectedClasses.add("org.dalmevex.dicompasscamera.ui.ButtonAwesome");
        injectedClasses.add("android.widget.AutoCompleteTextView");
        injectedClasses.add("android.widget.DatePicker");
        injectedClasses.add("android.widget.Spinner");
        injectedClasses.add("android.widget.HorizontalScrollView");
        injectedClasses.add("android.widget.TextView");
        injectedClasses.add("android.widget.CheckBox");
        injectedClasses.add("android.widget.ScrollView");
        injectedClasses.add("org.dalmevex.dicompasscamera.ui.CropImageView");
        injectedClasses.add("android.widget.Button");
        // The base view class is listed alongside its subclasses. Each type counts only under its
        // exact name, so every concrete widget class still needs its own entry.
        injectedClasses.add("android.view.View");
        injectedClasses.add("android.widget.ImageSwitcher");
        injectedClasses.add("android.widget.ListView");
        injectedClasses.add("android.widget.EditText");
        injectedClasses.add("org.dalmevex.dicompasscamera.ui.TagsView");

        // These two adds depend on boolean flags on FragmentUtil that are read each time this
        // method runs. The set ends up with 23, 24 or 25 names depending on which flags are true
        // at that moment.
        if (FragmentUtil.hasNative)
          injectedClasses.add("android.app.FragmentManager");

        // Checked independently of the flag above, so both fragment manager types can be added in
        // the same call.
        if (FragmentUtil.hasSupport)
          injectedClasses.add("android.support.v4.app.FragmentManager");
    }

}
