/*
 * Builds the ordered lists of SettingMenu rows for a settings screen, one list per menu ID,
 * through one shared instance. getList maps an ID to a builder method. Each builder empties and
 * refills the same settingMenuList field and returns it, so once the list exists every call
 * returns the same object and overwrites what an earlier call returned. Sub-menus start with a
 * "subSetting_title" row followed by "subSetting" option rows tagged with their menu ID, while the
 * custom menu mixes section header rows with entries. The custom menu's content also depends on
 * the DVR model and country held statically in DVRInitialCommunication, so those must be set
 * before it is built.
 */
package com.privomex.jetcam2.Model;

import com.privomex.jetcam2.Beans.SettingMenu;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.R;

import java.util.LinkedList;

public class UIDisplaySource {
	
	/**
	 * Menu IDs passed to getList and stored as the third constructor argument of sub-menu rows.
	 * CAPTURE_SETTING_MENU, VIDEO_SETTING_MENU and TIMELAPSE_SETTING_MENU have no case in getList,
	 * so asking for them yields null.
	 */
	public static final int CAPTURE_SETTING_MENU = 1;
	public static final int VIDEO_SETTING_MENU = 2;
	public static final int TIMELAPSE_SETTING_MENU = 3;
	public static final int CUSTOM_SETTING_MENU = 4;
	public static final int VIDEO_LOOP_TIME_MENU = 5;
	public static final int RESOLUTION_MENU = 6;
	public static final int VOLUME_MENU = 7;
	public static final int GSENSOR_SENSITIVITY = 8;
	public static final int PARKINGMODE_GSENSOR_SENSITIVITY = 9;
	public static final int PARKINGMODE_RECORD_LOOP_TIME = 10;
	public static final int PARKINGMODE_BYPASS_TIME = 11;
	public static final int VOLUME_LANGUAGE_MENU = 12;
	public static final int SPEED_CAMERA_DETECTION = 13;

	/**
	 * One list shared by every builder. A caller still holding an earlier result sees its contents
	 * replaced by the next build.
	 */
	private LinkedList<SettingMenu> settingMenuList;
	/**
	 * Singleton created lazily by getinstance or replaced outright by createInstance.
	 */
	private static UIDisplaySource uiDisplayResource;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards, until
	 * createInstance swaps it.
	 */
	public static UIDisplaySource getinstance(){
		if(uiDisplayResource == null)
		{
			uiDisplayResource = new UIDisplaySource();
		}
		return uiDisplayResource;
	}
	
	/**
	 * Always replaces the singleton with a fresh instance whose list is null. References already
	 * held to the old instance or its list keep pointing at the old objects.
	 */
	public static void createInstance(){
		uiDisplayResource = new UIDisplaySource();
	}
	
	/**
	 * Returns null for any ID without a case, such as 1, 2, 3 or an unknown value. For example,
	 * getList(6) reaches getForResolutionSettingMenu and returns three rows: the title, then high
	 * and standard.
	 */
	public LinkedList<SettingMenu> getList(int listID){
		LinkedList<SettingMenu> returnList = null;
		switch(listID){
		case CUSTOM_SETTING_MENU:
			returnList = getForCustomSettingMenu();
			break;
		case VIDEO_LOOP_TIME_MENU:
			returnList = getForVideoLoopTimeSettingMenu();
			break;
		case RESOLUTION_MENU:
			returnList = getForResolutionSettingMenu();
			break;
		case VOLUME_LANGUAGE_MENU:
			returnList = getForLanguageSettingMenu();
			break;
		case VOLUME_MENU:
			returnList = getForVolumeSettingMenu();
			break;
		case GSENSOR_SENSITIVITY:
			returnList = getForGSensorSettingMenu();
			break;
		case PARKINGMODE_GSENSOR_SENSITIVITY:
			returnList = getForParkingGSensorSettingMenu();
			break;
		case PARKINGMODE_RECORD_LOOP_TIME:
			returnList = getForParkingLoopTimeSettingMenu();
			break;
		case PARKINGMODE_BYPASS_TIME:
			returnList = getForParkingBypassTimeSettingMenu();
			break;
		case SPEED_CAMERA_DETECTION:
			returnList = getForSpeedCameraSettingMenu();
			break;
		}
		return returnList;
	}
	
	public LinkedList<SettingMenu> getForVideoLoopTimeSettingMenu(){
		
		// The first call allocates the list. Later calls clear it so rows from the previously
		// built menu do not remain; without the clear, each build would append to the old rows.
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		
		// The title row takes index 0, so the options sit at indices 1 to 3, with one minute at
		// index 1 and three minutes at index 3.
		settingMenuList.add(new SettingMenu(R.string.setting_loop_record_time, "subSetting_title", UIDisplaySource.VIDEO_LOOP_TIME_MENU));	
		settingMenuList.add(new SettingMenu(R.string.setting_one_min, "subSetting", UIDisplaySource.VIDEO_LOOP_TIME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_two_min, "subSetting", UIDisplaySource.VIDEO_LOOP_TIME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_three_min, "subSetting", UIDisplaySource.VIDEO_LOOP_TIME_MENU));
		return settingMenuList;
	}
	
	public LinkedList<SettingMenu> getForResolutionSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		
		// Two options follow the title: high at index 1 and standard at index 2.
		settingMenuList.add(new SettingMenu(R.string.setting_resolution, "subSetting_title", UIDisplaySource.RESOLUTION_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_high, "subSetting", UIDisplaySource.RESOLUTION_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_standard, "subSetting", UIDisplaySource.RESOLUTION_MENU));
		return settingMenuList;
	}
	
	public LinkedList<SettingMenu> getForVolumeSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		// Seven rows: the title, then levels from setting_zero_off at index 1 up to setting_five
		// at index 6.
		settingMenuList.add(new SettingMenu(R.string.setting_warning_voice, "subSetting_title", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_zero_off, "subSetting", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_one, "subSetting", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_two, "subSetting", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_three, "subSetting", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_four, "subSetting", UIDisplaySource.VOLUME_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_five, "subSetting", UIDisplaySource.VOLUME_MENU));
		return settingMenuList;
		
	}
	
	public LinkedList<SettingMenu> getForGSensorSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		// Five levels, one through five, at indices 1 to 5. Unlike the volume list, there is no
		// off entry.
		settingMenuList.add(new SettingMenu(R.string.setting_gsensor_sensitivity, "subSetting_title", UIDisplaySource.GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_one, "subSetting", UIDisplaySource.GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_two, "subSetting", UIDisplaySource.GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_three, "subSetting", UIDisplaySource.GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_four, "subSetting", UIDisplaySource.GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_five, "subSetting", UIDisplaySource.GSENSOR_SENSITIVITY));
		return settingMenuList;
		
	}
	
	public LinkedList<SettingMenu> getForParkingGSensorSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		// Reuses the same level strings as the G-sensor list but has its own title. Tagging the
		// rows with PARKINGMODE_GSENSOR_SENSITIVITY (9) instead of 8 keeps the two lists
		// distinguishable.
		settingMenuList.add(new SettingMenu(R.string.setting_parking_record_sensitivity, "subSetting_title", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_one, "subSetting", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_two, "subSetting", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_three, "subSetting", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_four, "subSetting", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		settingMenuList.add(new SettingMenu(R.string.setting_five, "subSetting", UIDisplaySource.PARKINGMODE_GSENSOR_SENSITIVITY));
		return settingMenuList;
		
	}
	
	public LinkedList<SettingMenu> getForParkingLoopTimeSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		// Three duration options follow the title: ten seconds, half a minute and sixty seconds.
		settingMenuList.add(new SettingMenu(R.string.setting_parking_record_time, "subSetting_title", UIDisplaySource.PARKINGMODE_RECORD_LOOP_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_ten_sec, "subSetting", UIDisplaySource.PARKINGMODE_RECORD_LOOP_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_half_min, "subSetting", UIDisplaySource.PARKINGMODE_RECORD_LOOP_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_sixty_sec, "subSetting", UIDisplaySource.PARKINGMODE_RECORD_LOOP_TIME));
		return settingMenuList;
		
	}
	
	public LinkedList<SettingMenu> getForParkingBypassTimeSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		// The bypass options are one, three and five minutes, at indices 1 to 3.
		settingMenuList.add(new SettingMenu(R.string.setting_parking_mode_bypass_time, "subSetting_title", UIDisplaySource.PARKINGMODE_BYPASS_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_one_min, "subSetting", UIDisplaySource.PARKINGMODE_BYPASS_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_three_min, "subSetting", UIDisplaySource.PARKINGMODE_BYPASS_TIME));
		settingMenuList.add(new SettingMenu(R.string.setting_five_min, "subSetting", UIDisplaySource.PARKINGMODE_BYPASS_TIME));
		return settingMenuList;
		
	}
	
	public LinkedList<SettingMenu> getForCustomSettingMenu() {

		if (settingMenuList == null) {
			settingMenuList = new LinkedList<SettingMenu>();
		} else {
			settingMenuList.clear();
		}
		
		// Section header rows pass R.string.setting with an empty type string and name the section
		// through a string resource in the third argument. In this list, that third argument mixes
		// resource IDs such as setting_type_general with the constant CUSTOM_SETTING_MENU, so code
		// reading it compares values of both kinds.
		settingMenuList.add(new SettingMenu(R.string.setting, "", R.string.setting_recording));
		settingMenuList.add(new SettingMenu(R.string.setting_loop_record_time, "", R.string.setting_type_general));
		settingMenuList.add(new SettingMenu(R.string.setting_microphone, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		
		// Sound section: a header plus two entries.
		settingMenuList.add(new SettingMenu(R.string.setting, "", R.string.setting_sound));
		settingMenuList.add(new SettingMenu(R.string.setting_boot_up_voice, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_warning_voice, "", R.string.setting_type_general));
		
		// G-sensor section: a header plus three entries, two of which match the titles of the
		// G-sensor sub-menus built above.
		settingMenuList.add(new SettingMenu(R.string.setting, "", R.string.setting_gsensor));
		settingMenuList.add(new SettingMenu(R.string.setting_gsensor_warning_voice, "", R.string.setting_type_general));
		settingMenuList.add(new SettingMenu(R.string.setting_gsensor_sensitivity, "", R.string.setting_type_general));
		settingMenuList.add(new SettingMenu(R.string.setting_parking_record_sensitivity, "", R.string.setting_type_general));

		// Parking mode section: a header plus four entries.
		settingMenuList.add(new SettingMenu(R.string.setting, "",R.string.setting_parking_mode));
		settingMenuList.add(new SettingMenu(R.string.setting_parking_mode, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_parking_record_time, "", R.string.setting_type_general));
		settingMenuList.add(new SettingMenu(R.string.setting_parking_mode_bypass_time, "", R.string.setting_type_general));
		settingMenuList.add(new SettingMenu(R.string.setting_parking_record_trigger_message, "", UIDisplaySource.CUSTOM_SETTING_MENU));

		// System section. Counting every section, the list has 21 rows when neither
		// country-specific row below is added and 22 when one of them is.
		settingMenuList.add(new SettingMenu(R.string.setting, "", R.string.setting_system));
		settingMenuList.add(new SettingMenu(R.string.setting_language, "", R.string.setting_language));
		// Both conditions test the same mModelCountry field against different values, so at most
		// one of the two extra rows is added on a given build.
		if(DVRInitialCommunication.mDvrModel==DVRInitialCommunication.DVR_MODEL.RY24&&DVRInitialCommunication.mModelCountry==DVRInitialCommunication.RY24_COUNTRY.TW){
			settingMenuList.add(new SettingMenu(R.string.setting_speed_camera_detection, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		}
		if(DVRInitialCommunication.mDvrModel==DVRInitialCommunication.DVR_MODEL.RY24&&DVRInitialCommunication.mModelCountry==DVRInitialCommunication.RY24_COUNTRY.THAILAND){
			settingMenuList.add(new SettingMenu(R.string.setting_sync_rtc_time, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		}
		// These four system rows are added regardless of model or country and always end the list.
		settingMenuList.add(new SettingMenu(R.string.setting_gsensor_calibration, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_format, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_factory_setting, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_set_wifi_ssid_and_password, "", UIDisplaySource.CUSTOM_SETTING_MENU));
		
		return settingMenuList;

	}
	
	public LinkedList<SettingMenu> getForLanguageSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		
		// Two language options, English and Chinese, at indices 1 and 2, tagged with
		// VOLUME_LANGUAGE_MENU (12).
		settingMenuList.add(new SettingMenu(R.string.setting_language, "subSetting_title", UIDisplaySource.VOLUME_LANGUAGE_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_english, "subSetting", UIDisplaySource.VOLUME_LANGUAGE_MENU));
		settingMenuList.add(new SettingMenu(R.string.setting_chinese, "subSetting", UIDisplaySource.VOLUME_LANGUAGE_MENU));
		return settingMenuList;
		
	}
	public LinkedList<SettingMenu> getForSpeedCameraSettingMenu(){
		
		if(settingMenuList == null){
			settingMenuList = new LinkedList<SettingMenu>();
		}
		else{
			settingMenuList.clear();
		}
		
		// Speed camera options follow the title: off at index 1, voice at index 2 and sound
		// effects at index 3.
		settingMenuList.add(new SettingMenu(R.string.setting_speed_camera_detection, "subSetting_title", UIDisplaySource.SPEED_CAMERA_DETECTION));
		settingMenuList.add(new SettingMenu(R.string.setting_speed_camera_detection_off, "subSetting", UIDisplaySource.SPEED_CAMERA_DETECTION));
		settingMenuList.add(new SettingMenu(R.string.setting_speed_camera_detection_voice, "subSetting", UIDisplaySource.SPEED_CAMERA_DETECTION));
		settingMenuList.add(new SettingMenu(R.string.setting_speed_camera_detection_sound_effects, "subSetting", UIDisplaySource.SPEED_CAMERA_DETECTION));
		return settingMenuList;
		
	}
}
