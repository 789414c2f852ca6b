/*
 * Holds one recorded file's entry from the device: a numeric id, directory and type codes, the
 * file name and the index string from the response. Every constructor sets section to 1, and
 * folderType to 0 unless the third constructor is given one. The other methods derive display text
 * from the file name or from a date string.
 */
package com.privomex.jetcam2.NewView;

public class MultiPbDVRFileInfo {
	public int id; // file id
	public int dir;
	public int type;
	public String fileName;
	/**
	 * isItemSelected and order are set by callers, not by any constructor, and isItemSelected
	 * starts false.
	 */
	public boolean isItemSelected;
	public String order;

	public int section;
	public int folderType;

	public String responseIndex;

	private String TAG = "MultiPbDVRFileInfo";

	public MultiPbDVRFileInfo(int id, int dir, int type, String fileName) {
		this.id = id;
		this.dir = dir;
		this.type = type;
		this.fileName = fileName;
		this.section = 1;
		this.folderType = 0;
	}

	public MultiPbDVRFileInfo(int id, int dir, int type, String fileName,
			String index) {
		this.id = id;
		this.dir = dir;
		this.type = type;
		this.fileName = fileName;
		this.responseIndex = index;
		this.section = 1;
		this.folderType = 0;
	}

	public MultiPbDVRFileInfo(int id, int dir, int type, String fileName, String index, int folderType) {
		this.id = id;
		this.dir = dir;
		this.type = type;
		this.fileName = fileName;
		this.responseIndex = index;
		this.section = 1;
		this.folderType = folderType;
	}

	public int getSection() {
		return this.section;
	}

	// formats the four digits before and after the '_' that follows the 8-digit date as "xx/xx xx:xx"
	public String getTimeStr() {
		// The date opens the name (R600 "20250314_081502RM.MP4") or follows a prefix (RY24
		// "REC_20250314_0815_1_RM.mp4"), so its '_' is the first from index 8 on; both give
		// "03/14 08:15".
		StringBuilder sb = new StringBuilder();
		sb.append(fileName.substring(fileName.indexOf("_", 8) - 4,
				fileName.indexOf("_", 8) - 2)).append("/");
		sb.append(
				fileName.substring(fileName.indexOf("_", 8) - 2,
						fileName.indexOf("_", 8))).append(" ");
		sb.append(
				fileName.substring(fileName.indexOf("_", 8) + 1,
						fileName.indexOf("_", 8) + 3)).append(":");
		sb.append(fileName.substring(fileName.indexOf("_", 8) + 3,
				fileName.indexOf("_", 8) + 5));

		return sb.toString();
	}

	public int getFileId() {
		return this.id;
	}

	public String getFileDate() {
		return "unknown1";
	}

	/**
	 * Expects "yyyyMMdd" and "HHmmss" joined by 'T' and builds "yyyy-MM-dd HH:mm:ss" from fixed
	 * substrings; null gives an empty string. Characters after the sixth following the 'T' are
	 * dropped.
	 */
	public String dateFormatTransform(String date) {
		if (null == date)
			return "";
		String d1 = date.substring(0, date.indexOf("T"));
		String t = date.substring(date.indexOf("T") + 1);
		return d1.substring(0, 4) + "-" + d1.substring(4, 6) + "-"
				+ d1.substring(6, 8) + " " + t.substring(0, 2) + ":"
				+ t.substring(2, 4) + ":" + t.substring(4, 6);

	}
}
