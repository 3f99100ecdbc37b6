/*
 * Builds the table of emotion display texts and drawable resource IDs once, when the class loads.
 * It serves that table as a map, as a lookup by text, and split into pages of 30 for adapters.
 * Each name in a fixed list is resolved in two ways: to a drawable field, by reflection on
 * R.drawable, and to a string resource of the same name. The text of the string resource becomes
 * the key. A name that fails either lookup is logged and skipped, so the map and the list hold
 * only resolved entries, in list order.
 */
package com.evberia.woyou.ui.emotion;

import android.content.res.Resources;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmotionManager {
	
	private static final String TAG = "EmotionManager";
	/**
	 * Caches the paged list built by getExpressionsForAdapter only while some caller still holds
	 * it strongly. Once the list is collected, the pages are rebuilt on the next call.
	 */
	private static WeakReference<List<List<Emotion>>> sExpWeakRef = null;
	private static List<String> expNameList = new ArrayList<String>();
	static {
		expNameList.add("exp_wx");
		expNameList.add("exp_dk");
		expNameList.add("exp_hx");
		expNameList.add("exp_fn");
		expNameList.add("exp_baiy");
		expNameList.add("exp_bz");
		expNameList.add("exp_toux");
		expNameList.add("exp_yun");
		expNameList.add("exp_lh");
		expNameList.add("exp_yihuo");
		expNameList.add("exp_kel");
		expNameList.add("exp_zk");
		expNameList.add("exp_jx");
		expNameList.add("exp_zhouma");
		expNameList.add("exp_yx");
		expNameList.add("exp_wunai");
		expNameList.add("exp_bs");
		expNameList.add("exp_chx");
		expNameList.add("exp_se");
		expNameList.add("exp_rn");
		expNameList.add("exp_nanwen");
		expNameList.add("exp_qq");
		expNameList.add("exp_fendou");
		expNameList.add("exp_kuk");
		expNameList.add("exp_bx");
		expNameList.add("exp_bh");
		expNameList.add("exp_ss");
		expNameList.add("exp_bb");
		expNameList.add("exp_meig");
		expNameList.add("exp_shengl");
		expNameList.add("exp_qiang");
		expNameList.add("exp_ws");
		expNameList.add("exp_huany");
		expNameList.add("exp_ai");
		expNameList.add("exp_shangx");
		expNameList.add("exp_yb");
		expNameList.add("exp_hd");
		expNameList.add("exp_qt");
		expNameList.add("exp_bq");
		expNameList.add("exp_qinw");
		expNameList.add("exp_sa");
		expNameList.add("exp_db");
		expNameList.add("exp_zht");
		expNameList.add("exp_shand");
		expNameList.add("exp_zhd");
		expNameList.add("exp_shuai");
		expNameList.add("exp_bsh");
		expNameList.add("exp_gg");
		expNameList.add("exp_cy");
		expNameList.add("exp_dy");
		expNameList.add("exp_fd");
		expNameList.add("exp_hanx");
		expNameList.add("exp_kk");
		expNameList.add("exp_kun");
		expNameList.add("exp_px");
		expNameList.add("exp_shy");
		expNameList.add("exp_dr");
		expNameList.add("exp_qr");
		expNameList.add("exp_lr");
		expNameList.add("exp_jy");
		expNameList.add("exp_kx");
		expNameList.add("exp_hy");
		expNameList.add("exp_chr");
		expNameList.add("exp_cr");
		expNameList.add("exp_pz");
		expNameList.add("exp_sq");
		expNameList.add("exp_zhm");
		expNameList.add("exp_dg");
		expNameList.add("exp_zt");
		expNameList.add("exp_lw");
		expNameList.add("exp_chifan");
		expNameList.add("exp_xig");
		expNameList.add("exp_tangy");
		expNameList.add("exp_jiaoz");
		expNameList.add("exp_hongb");
		expNameList.add("exp_ful");
		expNameList.add("exp_cygg");
		expNameList.add("exp_bianp");
		expNameList.add("exp_chunj");
		expNameList.add("exp_fdl");
		expNameList.add("exp_nnyy");
		expNameList.add("exp_qing");
		expNameList.add("exp_zgj");
		expNameList.add("exp_qings");
		expNameList.add("exp_jiez");
		expNameList.add("exp_kaf");
		expNameList.add("exp_qkl");
		expNameList.add("exp_tangg");
		expNameList.add("exp_yaos");
		expNameList.add("exp_laz");
		expNameList.add("exp_tdx");
		expNameList.add("exp_zhongj");
	}
	private static final List<Emotion> emotionLst = new ArrayList<Emotion>();
	private static WoYouApp context = WoYouApp.getContext();

	/**
	 * Written only by the static block below. The map keeps insertion order, and a repeated
	 * display text keeps the last ID, while emotionLst keeps every entry.
	 */
	private static final Map<String, Integer> EXP_AND_RESOURCES = new LinkedHashMap<String, Integer>();

	static {
		try {
			Resources res = context.getResources();
			for (String expResName : expNameList) {
				try {
					Field field = R.drawable.class
							.getDeclaredField(expResName);
					String expName = res.getString(res.getIdentifier(
							expResName, "string", context.getPackageName()));
					// The R.drawable fields are static, so they are read with a null instance.
					int resId = field.getInt(null);
					EXP_AND_RESOURCES.put(expName, resId);
					emotionLst.add(new Emotion(expName, resId));
				} catch (Exception e) {
					Log.warn(TAG, "Emotion没发现" + expResName);
				}
			}

		} catch (Exception e) {
			Log.error(TAG, "init error", e);
		}
	}

	/**
	 * 获取全部表情和图片资源
	 * 
	 * @return
	 */
	public static Map<String, Integer> getExpressionsAndResources() {
		// Returns the map itself, not a copy, so a change made by a caller affects every later
		// lookup.
		return EXP_AND_RESOURCES;
	}
	
	/**
	 * 获取表情所对应的资源ID
	 * 
	 * @param key
	 * @return
	 */
	public static int getResourceId(String key) {
		// The value -1 marks a text with no resource. String.valueOf turns a null key into "null",
		// which is then looked up like any other text.
		int id = -1;
		if (EXP_AND_RESOURCES.containsKey(String.valueOf(key))) {
			id = EXP_AND_RESOURCES.get(String.valueOf(key));
		}
		return id;
	}

	/**
	 * 获取表情集合
	 * 
	 * @return
	 */
	public static List<List<Emotion>> getExpressionsForAdapter() {
		List<List<Emotion>> list = new ArrayList<List<Emotion>>();
		if ((sExpWeakRef == null || sExpWeakRef.get() == null)) {
			sExpWeakRef = new WeakReference<List<List<Emotion>>>(list);
			// Pages hold 30 entries each. With 65 emotions the loop runs 65/30+1 = 3 times, giving
			// pages of 30, 30 and 5. With none, a single empty page is returned, and when the
			// count is a multiple of 30 the last page is empty.
			for (int i = 0; i < emotionLst.size() / 30 + 1; i++) {
				list.add(new ArrayList<Emotion>());
				int start = i * 30;
				int end = start + 30;
				if (end > emotionLst.size()) {
					end = emotionLst.size();
				}
				// The subList view is copied into each new page, so the pages do not share
				// structure with emotionLst.
				list.get(i).addAll(emotionLst.subList(start, end));
			}
		} else {
			list = sExpWeakRef.get();
		}
		return list;
	}

	/**
	 * Wraps a name in square brackets, so "x" becomes "[x]".
	 */
	public static String format(String word) {
		return "[" + word + "]";
	}
	
}
