/*
 * Holds fixed lists of DICOM code string values for three attributes, named after the keywords
 * Modality, Sex and BodyPartExamined. They are plain public arrays with no lookup logic, so
 * callers index or scan them directly.
 */
package org.dalmevex.dicompasscamera.dicom;

public class CS {
	/**
	 * Modality code values in alphabetical order.
	 */
	public static final String[] Modality = new String[]{"AU","BDUS","BI","BMD","CD","CR","CT","DD","DG","DOC","DX","ECG","EPS","ES","GM","HC","HD","IO","IVUS","KO","LS","MG","MR","NM","OCT","OP","OPM","OPR","OPT","OPV","OT","PR","PT","PX","REG","RF","RG","RTDOSE","RTIMAGE","RTPLAN","RTRECORD","RTSTRUCT","SEG","SM","SMR","SR","ST","TG","US","XA","XC"}; 
	/**
	 * Sex codes M, F and O.
	 */
	public static final String[] Sex = new String[]{"M","F","O"};
	/**
	 * Body part terms, in mostly alphabetical order.
	 */
	public static final String[] BodyPartExamined = new String[]{"BLADDER","BRAIN","BREAST","BRONCHUS","BUTTOCK","CALCANEUS","CALF","CAROTID","CEREBELLUM","CSPINE","CTSPINE","CERVIX","CHEEK","CHEST","CHESTABDOMEN","CHESTABDPELVIS","CIRCLEOFWILLIS","CLAVICLE","COCCYX","COLON","CORNEA","CORONARYARTERY","DUODENUM","EAR","ELBOW","WHOLEBODY","ESOPHAGUS","EXTREMITY","EYE","EYELID","FACE","FEMUR","FINGER","FOOT","GALLBLADDER","HAND","HEAD","HEADNECK","HEART","HIP","HUMERUS","ILEUM","ILIUM","IAC","JAW","JEJUNUM","KIDNEY","KNEE","LARYNX","LEG","LIVER","LSPINE","LSSPINE","LUNG","JAW","MAXILLA","MEDIASTINUM","MOUTH","NECK","NECKCHEST","NECKCHESTABDOMEN","NECKCHESTABDPELV","NOSE","ORBIT","OVARY","PANCREAS","PAROTID","PATELLA","PELVIS","PENIS","PHARYNX","PROSTATE","RECTUM","RIB","SSPINE","SCALP","SCAPULA","SCLERA","SCROTUM","SHOULDER","SKULL","SPINE","SPLEEN","STERNUM","STOMACH","SUBMANDIBULAR","TMJ","TESTIS","THIGH","TSPINE","TLSPINE","THUMB","THYMUS","THYROID","TOE","TONGUE","TRACHEA","URETER","URETHRA","UTERUS","VAGINA","VULVA","WRIST","ZYGOMA"};
}
