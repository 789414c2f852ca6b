package com.privomex.jetcam2.NewView;

public class MultiPbDVRFileInfo {
	public int id; // file id
	public int dir;
	public int type;
	public String fileName;
	public boolean isItemSelected;
	public String order;

	public int section;
	public int folderType;

	public String responseIndex;

	private String TAG = "MultiPbDVRFileInfo";

	/**
	 * section defaults to 1 and folderType to 0 in every constructor. Here responseIndex stays
	 * null.
	 */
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

	// formats the four digits before and after the first '_' as "xx/xx xx:xx"
	public String getTimeStr() {
		// fileName needs at least 4 characters before and 4 after its first '_'. Otherwise
		// substring throws StringIndexOutOfBoundsException. Example: "X1234_5678" gives "12/34
		// 56:78".
		StringBuilder sb = new StringBuilder();
		sb.append(fileName.substring(fileName.indexOf("_") - 4,
				fileName.indexOf("_") - 2)).append("/");
		sb.append(
				fileName.substring(fileName.indexOf("_") - 2,
						fileName.indexOf("_"))).append(" ");
		sb.append(
				fileName.substring(fileName.indexOf("_") + 1,
						fileName.indexOf("_") + 3)).append(":");
		sb.append(fileName.substring(fileName.indexOf("_") + 3,
				fileName.indexOf("_") + 5));

		return sb.toString();
	}

	public int getFileId() {
		return this.id;
	}

	public String getFileDate() {
		return "unknown1";
	}

	/**
	 * Expects digits in the form YYYYMMDD, 'T', hhmmss, and returns "" for null. Example:
	 * "12345678T901234" gives "1234-56-78 90:12:34". Input without 'T' throws.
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
