/*
 * Answers device-specific questions (call audio routing, whether to hide the voice bar, photo and
 * video rotation) by matching the upper-cased brand and model string against fixed keywords held
 * in the Model enum. Each is* query ORs a few isModel calls. isModel rebuilds the string through
 * getBrandModel on every call, so every check reads Build again and writes one info log line.
 * Matching is by substring, so one Model entry can cover a whole family of models.
 */
package com.evberia.woyou.ui.util;

import android.os.Build;

import com.evberia.woyou.utils.Log;

/**
 * 机型，SDK版本等辅助类
 */
public class OsBuild {

	private static final String TAG = "OsBuild";

	/**
	 * 单通 机型:
	 * MOTO ME
	 * K-touch v8
	 * 三星 GT-S6
	 * 小米1S(Xiaomi MI 1S)
	 */
	public static boolean isSingleVoice(){
		// Because matching is by substring, SAMSUNG_GT_S6 also matches a device whose brand model
		// reads SAMSUNG GT-S6102E. XIAOMI_MI_1S is also listed in isSpeakerDefault, so that model
		// answers true to both.
		if(isModel(Model.MOTOROLA_ME)
				|| isModel(Model.SAMSUNG_GT_S6)
				|| isModel(Model.KTOUCH_V8)
				|| isModel(Model.XIAOMI_MI_1S)
				){
			Log.warn(TAG, "OsBuild_该机型为单通机....");
			return true;
		}
		return false;
	}
	
	
	/**
	 * 不能使用免提: 
	 * SAMSUNG GT-S7562I
	 * MOTOROLA MB525
	 */
	public static boolean isSpeakerCannotHandsfree(){
		if(isModel(Model.SAMSUNG_GT_S7562i) 
				|| isModel(Model.MOTOROLA_MB525) 
				){
			Log.warn(TAG, "OsBuild_该机型:主叫接通后无回铃无法免提");
			return true;
		}
		return false;
	}
	
	/**
	 * 电话接通以后默认使用扬声器播放的机型:
	 * COOLPAD 7260/7019/7266/7230/5860A
	 * LENOVO A60
	 * ZTE-U V880
	 * XIAOMI MI 1S
	 */
	public static boolean isSpeakerDefault(){
		if(isModel(Model.COOLPAD_7260)
				|| isModel(Model.LENOVO_A60)
				|| isModel(Model.ZTE_U_V880)
				|| isModel(Model.COOLPAD_7019)
				|| isModel(Model.COOLPAD_7266)
				|| isModel(Model.COOLPAD_7230)
				|| isModel(Model.COOLPAD_5860A)
				|| isModel(Model.XIAOMI_MI_1S)
				){
			Log.warn(TAG, "OsBuild_电话接通以后默认扬声器播放, 需要setMode(AudioManager.MODE_IN_CAL)");
			return true;
		}
		return false;
	}
	
	
	/**
	 * 当拔上耳机时默认播放设置
	 * 耳机插上后 ,音频通道默认是扬声器, 需要马上设置为耳机
	 * 联想 3GW101
	 */
	public static boolean isSpeakerWhenHeatSetUnplugged(){
		if(isModel(Model.LENOVO_3GW101)
				
				){
			return true;
		}
		return false;
	}

	/**
	 * 拍照时缩略图是否旋转
	 * 
	 * 拍照时华为U8500成像, 缩略图竖放(原始的图片是正向的)
	 */
	public static boolean isThumbWhenTakePhoto(){
		if(isModel(Model.HUAWEI_U8500)
				){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否不显示录音条
	 * 酷派
	 * K-Touch
	 */
	public static boolean isNotShowVoiceBar(){
		if(
				isModel(Model.COOLPAD_7230) ||
				isModel(Model.COOLPAD_7019) ||
				isModel(Model.COOLPAD_7260) ||
				isModel(Model.COOLPAD_7266) ||
				isModel(Model.COOLPAD_7011) ||
				isModel(Model.KTOUCH_W760)  ||
				isModel(Model.KTOUCH_W806)
			){
			return true;
		}
		return false;
	}
	
	/**
	 * HS-U950  录制的视频旋转270°
	 */
	public static boolean isVideoRotation270(){
		if(isModel(Model.HS_U950)){
			Log.info(TAG, "isVideoRotation_270 == true");
			return true;
		}
		return false;
	}
	
	
	/**
	 * 三星 GT-S6102E  录制的视频旋转180°
	 */
	@Deprecated
	public static boolean isVideoRotation180(){
		if(isModel(Model.SAMSUNG_GT_S6102E)){
			Log.info(TAG, "isVideoRotation_180 == true");
			return true;
		}
		return false;
	}
	
	/**
	 * 获取BrandModel
	 */
	public static String getBrandModel(){
		// A null brand or model becomes empty, so the concatenation never yields the text null.
		// For example, brand samsung and model GT-S6102E give "samsung GT-S6102E", which isModel
		// then upper-cases.
		String brand = Build.BRAND;
		String model = Build.MODEL;
		if(brand == null)
			brand = "";
		if(model == null)
			model = "";
		Log.info(TAG, brand + " , " + model );
		return brand +" "+model;
	}
	
	
	/**
	 * 获取SDK版本(int类型的)
	 */
	public static int getVersionSDK(){
		return Build.VERSION.SDK_INT;
	}
	
	public static final int VERSION_SDK_14 = 14;

	/**
	 * 大写的品牌型号包含该机型的所有关键字时返回true
	 */
	public static boolean isModel(Model model){
		if(model != null){
			// The pattern splits on runs of newlines. No code value in Model contains one, so the
			// array holds the whole value as a single keyword.
			String[] codeValue = model.getCodeValue().split("\\n+?");
			String value = OsBuild.getBrandModel().toUpperCase();
			if(value != null){
				boolean rs = true;
				// Every keyword must appear, and the first missing one returns false at once. With
				// the keyword "COOLPAD 7260", a device reading "COOLPAD 7260" matches, while one
				// reading "COOLPAD 7266" does not.
				for(String code : codeValue ){
					rs = value.contains(code);
					if(rs == false) 
						return rs;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keywords are written in upper case because isModel upper-cases the device string but not the
	 * keyword, so a lower-case letter here could never match.
	 */
	public enum Model{
		
		HUAWEI_U8500("HUAWEI U8500"),XIAOMI_MI_1S("XIAOMI MI 1S"),KTOUCH_V8("K-TOUCH V8"),
		KTOUCH_W760("K-TOUCH W760"),KTOUCH_W806("K-TOUCH W806"),MOTOROLA_ME("MOTO ME"),
		MOTOROLA_MB525("MB525"),
		SAMSUNG_GT_S6("SAMSUNG GT-S6"),
		SAMSUNG_GT_S7562i("SAMSUNG GT-S7562I"),SAMSUNG_GT_S6102E("SAMSUNG GT-S6102E"),
		LENOVO_A60("LENOVO A60"),LENOVO_3GW101("LENOVO 3GW101"),ZTE_U_V880("ZTE-U V880"),
		COOLPAD_7260("COOLPAD 7260"),COOLPAD_7019("COOLPAD 7019"),COOLPAD_7266("COOLPAD 7266"),
		COOLPAD_7230("COOLPAD 7230"),COOLPAD_7011("COOLPAD 7011"),COOLPAD_5860A("COOLPAD 5860A"),
		HS_U950("HS-U950")
		
		
		;
		
		private String codeValue;
		Model(String codeValue) {
			this.codeValue = codeValue;
		}
		
		public String getCodeValue() {
			return codeValue;
		}
	}
	
	
}
