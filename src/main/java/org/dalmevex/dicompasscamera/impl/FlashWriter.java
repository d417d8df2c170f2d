/*
 * copies a captured image or video into a tree of patient, study and series directories under
 * storagePath, and keeps one XML metadata file per series directory. write picks the image or
 * video path by type. Both paths build the directory chain patientDir, studyDir, seriesDir from
 * the attributes given at construction, creating each directory if needed. They then take the next
 * free numbered file name, copy the bytes with a sync to disk, and write the metadata file only
 * when the series directory has none yet.
 */
package org.dalmevex.dicompasscamera.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.lib.persistence.xml.XMLManager;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashWriter
{
  /**
   * name of the per-series metadata file; once a file with this name exists in a series directory,
   * it is not written again.
   */
  private static final String                 META_FILE_NAME      = "metafile.xml";

  public static final int                     TYPE_VIDEO          = 1;

  public static final int                     TYPE_IMAGE          = 2;

  private static final Logger                 log                 = LoggerFactory.getLogger(FlashWriter.class);

  /**
   * root under which the patient directories are created.
   */
  private File                                storagePath;



  private Attributes                          patientAttrs;



  private Attributes                          studyAttrs;



  private Attributes                          seriesAtributes;

  public File getStoragePath()
  {
    return storagePath;
  }

  public FlashWriter(File storagePath, Attributes patientAttrs, Attributes studyAttrs, Attributes seriesAttributes)
  {
    this.storagePath = storagePath;
    this.patientAttrs = patientAttrs;
    this.studyAttrs = studyAttrs;
    this.seriesAtributes = seriesAttributes;
  }

  /**
   * a type other than TYPE_VIDEO or TYPE_IMAGE throws IllegalArgumentException before any
   * directory is created or file copied.
   */
  public void write(File fileName, int type) throws IOException
  {
    switch (type)
    {
    case TYPE_VIDEO:
      writeVideo(fileName);
      break;
    case TYPE_IMAGE:
      writeImage(fileName);
      break;
    default:
      throw new IllegalArgumentException("Type must be TYPE_VIDEO or TYPE_IMAGE, was: " + type);
    }
  }

  private String pathSafe(String val)
  {
    // turns a value into one path component: StringUtils maps it to ASCII and escapes it for
    // paths, then each pair of underscores is collapsed to one in a single pass, so "____" becomes
    // "__".
    return StringUtils.pathEscape(StringUtils.utf2ascii(val)).replaceAll("__", "_");
  }

  private void createDirs(File dir)
  {
    // a plain file with the same name also takes this branch; mkdirs then fails and the write
    // aborts with a RuntimeException, as it does for any other failure to create the directory.
    if (!dir.exists() || !dir.isDirectory())
    {
      if (!dir.mkdirs())
      {
        throw new RuntimeException("Unable to create directory: " + dir.getAbsolutePath());
      }
    }
  }

  private File patientDir(File root)
  {
    // the directory name is "<PatientID>-<formatted name>" after pathSafe, so two patients share a
    // folder only when both parts match.
    File res = new File(root,
        pathSafe(patientAttrs.getString(Tag.PatientID) + "-" + PN.parse(patientAttrs.getString(Tag.PatientName)).toString()));
    createDirs(res);
    return res;
  }

  private File studyDir(File root)
  {
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    // the name is built from the optional study date and description: both together give
    // "yyyy-MM-dd_Description", either one alone gives just that part, and neither gives "Study".
    String name = "";
    Date studyDate = studyAttrs.getDate(Tag.StudyDateAndTime);
    if (studyDate != null)
    {
      name += df.format(studyDate);
    }
    String studyDescription = studyAttrs.getString(Tag.StudyDescription);
    if (studyDescription != null && !studyDescription.isEmpty())
    {
      if (!name.isEmpty())
      {
        name += "_";
      }
      name += studyDescription;
    }
    if (name.isEmpty())
    {
      name = "Study";
    }

    File res = new File(root, pathSafe(name));
    createDirs(res);
    return res;
  }

  private void createMetaFile(File metaFile) throws IOException
  {
    MetaFile mf = new MetaFile();
    mf.setPatientId(patientAttrs.getString(Tag.PatientID));
    mf.setIssuerOfPatientId(patientAttrs.getString(Tag.IssuerOfPatientID));
    mf.setPatientName(patientAttrs.getString(Tag.PatientName));
    mf.setPatientSex(patientAttrs.getString(Tag.PatientSex));
    mf.setPatientBirthDate(patientAttrs.getDate(Tag.PatientBirthDate));
    mf.setStudyDate(studyAttrs.getDate(Tag.StudyDateAndTime));
    mf.setStudyDescription(studyAttrs.getString(Tag.StudyDescription));
    mf.setStudyId(studyAttrs.getString(Tag.StudyID));
    mf.setAccessionNumber(studyAttrs.getString(Tag.AccessionNumber));
    mf.setSeriesDescription(seriesAtributes.getString(Tag.SeriesDescription));

    FileOutputStream fos = new FileOutputStream(metaFile);
    
    // XMLManager.save fills a "MetaFile" root element from the bean; the document is written
    // pretty-printed as UTF-8.
    Document doc = new Document(XMLManager.save(mf, new Element("MetaFile")));
    XMLOutputter serializer = new XMLOutputter();
    OutputStreamWriter writer = null;
    try
    {
      writer = new OutputStreamWriter(fos, "UTF-8");
      Format format = Format.getPrettyFormat();
      serializer.setFormat(format);
      serializer.output(doc, writer);
    }
    finally
    {
      if (writer != null)
      {
        writer.flush();
        // flush moves the buffered text into fos and sync forces it to the device before close, so
        // the file is on disk once this method returns.
        fos.getFD().sync();
        writer.close();
      }
    }
  }

  private File seriesDir(File root)
  {
    // a missing or empty series description falls back to "Series".
    String seriesDescr = seriesAtributes.getString(Tag.SeriesDescription);
    if (seriesDescr == null || seriesDescr.isEmpty())
    {
      seriesDescr = "Series";
    }
    File res = new File(root, pathSafe(seriesDescr));
    createDirs(res);
    return res;
  }

  /**
   * scans numbers from 1 upward on each call and returns the first name that does not exist, e.g.
   * with image_0001.jpg and image_0002.jpg present it returns image_0003.jpg; a deleted lower
   * number is reused, and the file itself is not created here.
   */
  private File file(File dir, String type, String extension)
  {
    int counter = 1;
    File res;
    do
    {
      // only the numbers 0001 to 9999 are tried; when all of them exist, the write fails.
      if (counter > 9999)
      {
        throw new RuntimeException("To much files in one directory " + dir.getAbsolutePath());
      }
      res = new File(dir, String.format("%s_%04d.%s", type, counter, extension));
      counter++;
    }
    while (res.exists());
    return res;
  }

  private void writeImage(File file) throws IOException
  {
    log.info("Write image: " + file.getAbsolutePath() + " size: " + StringUtils.bytes(file.length()));
    File dir = seriesDir(studyDir(patientDir(storagePath)));
    File dstFile = file(dir, "image", "jpg");
    copyFile(file, dstFile);
    File metaFile = new File(dir, META_FILE_NAME);
    // only the first file that lands in a series directory writes the metadata; later images or
    // videos leave it unchanged.
    if (!metaFile.exists())
    {
      createMetaFile(metaFile);
    }
  }

  /**
   * write video file into flash and create description meta-data file
   */
  private void writeVideo(File file) throws IOException
  {
    log.info("Write video: " + file.getAbsolutePath() + " size: " + StringUtils.bytes(file.length()));

    File dir = seriesDir(studyDir(patientDir(storagePath)));
    File dstFile = file(dir, "video", "mp4");
    File metaFile = new File(dir, META_FILE_NAME);

    // the copy runs before the metadata check, so a failed copy writes no metadata file, although
    // the directories already exist.
    copyFile(file, dstFile);

    if (!metaFile.exists())
    {
      createMetaFile(metaFile);
    }

  }

  private void copyFile(File inFile, File outFile) throws IOException
  {
    // copies in 4096-byte chunks until read returns -1; the output is flushed and synced before it
    // is closed, and the input is closed even if opening or writing the output fails.
    FileInputStream fis = new FileInputStream(inFile);
    BufferedInputStream bis = new BufferedInputStream(fis);
    try
    {
      FileOutputStream fos = new FileOutputStream(outFile);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      try
      {
        byte[] buf = new byte[4096];

        int read;
        while ((read = bis.read(buf)) > 0)
        {
          bos.write(buf, 0, read);
        }
      }
      finally
      {
        bos.flush();
        fos.getFD().sync();
        bos.close();
      }
    }
    finally
    {
      bis.close();
    }
  }
}
