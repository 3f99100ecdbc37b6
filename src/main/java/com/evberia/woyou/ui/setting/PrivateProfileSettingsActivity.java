package com.evberia.woyou.ui.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.HeadSettingBasicActivtiy;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 编辑个人资料。
 * <p>
 * Started from SettingsActivity with "from_set" true and the current "user_profile", or from
 * ContactDetailsActivity with "from_set" false and no profile; a missing profile is read from the
 * database, and fetched with UserManager action 9 when there is none or the login has not
 * refreshed it yet ("need_updata"). Each change is sent at once with action 16; once the server
 * answers with a LastUpdate the profile row is written. The photo is chosen through
 * HeadSettingBasicActivtiy, the bound phone and email are changed in BindMailAndPhoneActivity.
 * Every exit returns RESULT_OK with the profile as "user_profile".
 */
public class PrivateProfileSettingsActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "PrivateProfileSettingsActivity";

	private static final int REQUEST_HEAD = 1;
	private static final int REQUEST_BIND = 2;

	/** 性别：1 女，2 男；0 为未设置 */
	private static final int GENDER_FEMALE = 1;
	private static final int GENDER_MALE = 2;
	/** 性别选项（R.array.profile_gender_items 的顺序）对应的值 */
	private static final int[] GENDER_CODES = { GENDER_MALE, GENDER_FEMALE };

	/** 各项文字的最大长度（中文算 2） */
	private static final int MAX_NICKNAME_LENGTH = 20;
	private static final int MAX_SIGNATURE_LENGTH = 100;
	private static final int MAX_TEXT_LENGTH = 60;

	/** 按年份算生肖时，公元 4 年为鼠年 */
	private static final int ZODIAC_BASE_YEAR = 4;
	/** 每月中后一个星座开始的日子（1 月 20 日水瓶座开始，……） */
	private static final int[] ASTRO_START_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	/** R.array.message_province 各省对应的城市列表 */
	private static final int[] PROVINCE_CITIES = { R.array.message_beijin, R.array.message_tianjin,
			R.array.message_shanghai, R.array.message_chongqing, R.array.message_xinjiang,
			R.array.message_xizang, R.array.message_ninxia, R.array.message_neimenggu,
			R.array.message_guangxi, R.array.message_heilongjiang, R.array.message_jilin,
			R.array.message_liaonin, R.array.message_hebei, R.array.message_shandong,
			R.array.message_jiangsu, R.array.message_anhui, R.array.message_zhejiang,
			R.array.message_fujian, R.array.message_guangdong, R.array.message_hainan,
			R.array.message_yunnan, R.array.message_guizhou, R.array.message_sichuan,
			R.array.message_hunan, R.array.message_hubei, R.array.message_henan,
			R.array.message_shanxi_jin, R.array.message_shanxi_shan, R.array.message_gansu,
			R.array.message_qinghai, R.array.message_jiangxi, R.array.message_taiwan,
			R.array.message_xianggang, R.array.message_aomen };

	private ImageView mHeadImage;
	private TextView mNickname;
	private TextView mGender;
	private TextView mBirthday;
	private TextView mAge;
	private TextView mZodiac;
	private TextView mAstro;
	private TextView mBlood;
	private TextView mRegion;
	private TextView mSignature;
	private TextView mHobby;
	private TextView mCompany;
	private TextView mSchool;
	private TextView mIntroduction;
	private TextView mPhone;
	private TextView mEmail;

	private ContactInfoModel mUser;
	private String mUserSysId;
	/** 头像改过、服务器尚未确认 */
	private boolean mFaceChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_private_profile_new);
		findView();

		mUserSysId = Config.getInstance().getUserid();
		boolean fromSet = getIntent().getBooleanExtra(Constants.EXTRA_FROM_SET, false);
		if (fromSet) {
			mUser = (ContactInfoModel) getIntent().getSerializableExtra(Constants.EXTRA_USER_PROFILE);
		}
		if (mUser == null) {
			mUser = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);
		}
		// SettingsActivity passes an empty model while its own action 9 is still running; that one
		// has no system id yet.
		boolean needUpdate = getSharedPreferences().getBoolean(Constants.EXTRA_NEED_UPDATA, false);
		if (mUser == null || StringUtil.isNullOrEmpty(mUser.getFriendSysId()) || needUpdate) {
			if (mUser == null) {
				mUser = new ContactInfoModel();
			}
			new UserManager(this).send(this, this, UserManager.GET_MYPROFILE, null);
		}
		setData();
	}

	private void findView() {
		((TextView) findViewById(R.id.title)).setText(R.string.private_profile_title);
		findViewById(R.id.left_button).setOnClickListener(this);

		mHeadImage = (ImageView) findViewById(R.id.profile_head);
		mNickname = (TextView) findViewById(R.id.profile_nickname);
		mGender = (TextView) findViewById(R.id.profile_gender);
		mBirthday = (TextView) findViewById(R.id.profile_birthday);
		mAge = (TextView) findViewById(R.id.profile_age);
		mZodiac = (TextView) findViewById(R.id.profile_zodiac);
		mAstro = (TextView) findViewById(R.id.profile_astro);
		mBlood = (TextView) findViewById(R.id.profile_blood);
		mRegion = (TextView) findViewById(R.id.profile_region);
		mSignature = (TextView) findViewById(R.id.profile_signature);
		mHobby = (TextView) findViewById(R.id.profile_hobby);
		mCompany = (TextView) findViewById(R.id.profile_company);
		mSchool = (TextView) findViewById(R.id.profile_school);
		mIntroduction = (TextView) findViewById(R.id.profile_introduction);
		mPhone = (TextView) findViewById(R.id.profile_phone);
		mEmail = (TextView) findViewById(R.id.profile_email);

		int[] rows = { R.id.profile_head_layout, R.id.profile_nickname_layout,
				R.id.profile_gender_layout, R.id.profile_birthday_layout,
				R.id.profile_blood_layout, R.id.profile_region_layout,
				R.id.profile_signature_layout, R.id.profile_hobby_layout,
				R.id.profile_company_layout, R.id.profile_school_layout,
				R.id.profile_introduction_layout, R.id.profile_phone_layout,
				R.id.profile_email_layout };
		for (int row : rows) {
			findViewById(row).setOnClickListener(this);
		}
	}

	/**
	 * 显示资料内容
	 */
	private void setData() {
		showFace();
		setText(mNickname, mUser.getNickName());
		int genderIndex = getGenderIndex(mUser.getGender());
		setText(mGender, genderIndex < 0 ? null
				: getResources().getStringArray(R.array.profile_gender_items)[genderIndex]);
		setText(mBirthday, mUser.getBirthday());
		setText(mAge, mUser.getAge() > 0 ? String.valueOf(mUser.getAge()) : null);
		setText(mZodiac, BaseContactUtil.getZodiac(this, mUser.getZodiac()));
		setText(mAstro, BaseContactUtil.getAstro(this, mUser.getAstro()));
		setText(mBlood, BaseContactUtil.getBlood(this, mUser.getBlood()));
		setText(mRegion, (StringUtil.getString(mUser.getProvince()) + " "
				+ StringUtil.getString(mUser.getCity())).trim());
		setText(mSignature, mUser.getSignature());
		setText(mHobby, mUser.getHobby());
		setText(mCompany, mUser.getCompany());
		setText(mSchool, mUser.getSchool());
		setText(mIntroduction, mUser.getDescription());
		setBindText(mPhone, mUser.getPrimaryMobile());
		setBindText(mEmail, mUser.getPrimaryEmail());
	}

	private void setText(TextView text, String content) {
		if (!StringUtil.isNullOrEmpty(content)) {
			text.setText(content);
		} else {
			text.setText(R.string.not_fill_in);
		}
	}

	private void setBindText(TextView text, String bound) {
		if (!StringUtil.isNullOrEmpty(bound)) {
			text.setText(bound);
		} else {
			text.setText(R.string.unbound);
		}
	}

	/**
	 * A system head comes from the bundled images; a photo from the model's bytes or, failing
	 * that, from the stored thumbnail (SettingsActivity downloads and keeps it, keyed by the
	 * account).
	 */
	private void showFace() {
		int resId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(mUser.getFaceUrl());
		if (resId != -1) {
			mHeadImage.setImageResource(resId);
			return;
		}
		byte[] faceBytes = mUser.getFaceBytes();
		if (faceBytes == null && !StringUtil.isNullOrEmpty(mUser.getFaceUrl())) {
			FaceThumbnailModel ft = FaceThumbnailDbAdapter.getInstance(this).queryByFaceId(
					Config.getInstance().getUserAccount());
			if (ft != null && StringUtil.equals(ft.getFaceUrl(), mUser.getFaceUrl())) {
				faceBytes = ft.getFaceBytes();
			}
		}
		if (faceBytes != null && faceBytes.length > 0) {
			ImageUtil.drawRoundCorner(faceBytes, 100, 100, 10, mHeadImage);
		} else {
			mHeadImage.setImageResource(R.drawable.default_contact_icon);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.profile_head_layout:
			intent.setClass(this, HeadSettingBasicActivtiy.class);
			intent.putExtra(HeadSettingBasicActivtiy.SYSTEM_HEAD_MODE, 1);
			startActivityForResult(intent, REQUEST_HEAD);
			break;
		case R.id.profile_gender_layout:
			chooseGender();
			break;
		case R.id.profile_birthday_layout:
			chooseBirthday();
			break;
		case R.id.profile_blood_layout:
			chooseBlood();
			break;
		case R.id.profile_region_layout:
			chooseProvince();
			break;
		case R.id.profile_phone_layout:
			bind(Constants.SettingType.PHONE_NUMBER);
			break;
		case R.id.profile_email_layout:
			bind(Constants.SettingType.EMAL_ADDRESS);
			break;
		case R.id.profile_nickname_layout:
		case R.id.profile_signature_layout:
		case R.id.profile_hobby_layout:
		case R.id.profile_company_layout:
		case R.id.profile_school_layout:
		case R.id.profile_introduction_layout:
			inputText(v.getId());
			break;
		default:
			break;
		}
	}

	private void bind(int bindType) {
		Intent intent = new Intent(this, BindMailAndPhoneActivity.class);
		intent.putExtra(Constants.SettingType.BIND_TYPE, bindType);
		intent.putExtra(Constants.EXTRA_USER_PROFILE, mUser);
		startActivityForResult(intent, REQUEST_BIND);
	}

	/**
	 * Edits one text field in a dialog. An unchanged text sends nothing, and the nickname cannot
	 * be emptied.
	 */
	private void inputText(final int row) {
		final LimitedEditText editText = new LimitedEditText(this);
		editText.setMaxCharLength(row == R.id.profile_nickname_layout ? MAX_NICKNAME_LENGTH
				: row == R.id.profile_signature_layout ? MAX_SIGNATURE_LENGTH : MAX_TEXT_LENGTH);
		final String old = StringUtil.getString(getTextField(row));
		editText.setText(old);
		editText.selectAll();
		new AlertDialog.Builder(this)
			.setTitle(getTextTitle(row))
			.setView(editText)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String text = editText.getText() != null ? editText.getText().toString().trim() : "";
					if (text.equals(old) || (row == R.id.profile_nickname_layout && text.length() == 0)) {
						return;
					}
					setTextField(row, text);
					saveProfile();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private String getTextField(int row) {
		switch (row) {
		case R.id.profile_nickname_layout:
			return mUser.getNickName();
		case R.id.profile_signature_layout:
			return mUser.getSignature();
		case R.id.profile_hobby_layout:
			return mUser.getHobby();
		case R.id.profile_company_layout:
			return mUser.getCompany();
		case R.id.profile_school_layout:
			return mUser.getSchool();
		default:
			return mUser.getDescription();
		}
	}

	private void setTextField(int row, String text) {
		switch (row) {
		case R.id.profile_nickname_layout:
			// DisplayName is sent from the nickname, and action 9 fills both from it.
			mUser.setNickName(text);
			mUser.setDisplayName(text);
			break;
		case R.id.profile_signature_layout:
			mUser.setSignature(text);
			break;
		case R.id.profile_hobby_layout:
			mUser.setHobby(text);
			break;
		case R.id.profile_company_layout:
			mUser.setCompany(text);
			break;
		case R.id.profile_school_layout:
			mUser.setSchool(text);
			break;
		default:
			mUser.setDescription(text);
			break;
		}
	}

	private int getTextTitle(int row) {
		switch (row) {
		case R.id.profile_nickname_layout:
			return R.string.profile_nickname;
		case R.id.profile_signature_layout:
			return R.string.set_signature;
		case R.id.profile_hobby_layout:
			return R.string.profile_hobby;
		case R.id.profile_company_layout:
			return R.string.company;
		case R.id.profile_school_layout:
			return R.string.profile_school;
		default:
			return R.string.profile_introduction;
		}
	}

	/**
	 * 性别在 R.array.profile_gender_items 中的位置，未设置为 -1
	 */
	private static int getGenderIndex(int gender) {
		for (int i = 0; i < GENDER_CODES.length; i++) {
			if (GENDER_CODES[i] == gender) {
				return i;
			}
		}
		return -1;
	}

	private void chooseGender() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.profile_gender)
			.setSingleChoiceItems(R.array.profile_gender_items, getGenderIndex(mUser.getGender()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mUser.getGender() != GENDER_CODES[which]) {
								mUser.setGender(GENDER_CODES[which]);
								saveProfile();
							}
						}
					})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void chooseBlood() {
		// Blood codes are 1-based positions in R.array.blood.
		new AlertDialog.Builder(this)
			.setTitle(R.string.blood)
			.setSingleChoiceItems(R.array.blood, mUser.getBlood() - 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mUser.getBlood() != which + 1) {
								mUser.setBlood(which + 1);
								saveProfile();
							}
						}
					})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void chooseProvince() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.profile_province)
			.setItems(R.array.message_province, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					chooseCity(getResources().getStringArray(R.array.message_province)[which],
							PROVINCE_CITIES[which]);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void chooseCity(final String province, final int citiesId) {
		final String[] cities = getResources().getStringArray(citiesId);
		new AlertDialog.Builder(this)
			.setTitle(province)
			.setItems(cities, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!province.equals(mUser.getProvince()) || !cities[which].equals(mUser.getCity())) {
						mUser.setProvince(province);
						mUser.setCity(cities[which]);
						saveProfile();
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * The picker opens on the stored birthday, or on 1990-01-01 when there is none or it cannot be
	 * read.
	 */
	private void chooseBirthday() {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(1990, Calendar.JANUARY, 1);
		if (!StringUtil.isNullOrEmpty(mUser.getBirthday())) {
			try {
				synchronized (Constants.MyDateFormat.BIRTHDAY_DF) {
					calendar.setTime(Constants.MyDateFormat.BIRTHDAY_DF.parse(mUser.getBirthday()));
				}
			} catch (ParseException e) {
				Log.error(TAG, "birthday: " + mUser.getBirthday());
			}
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
				String birthday;
				synchronized (Constants.MyDateFormat.BIRTHDAY_DF) {
					birthday = Constants.MyDateFormat.BIRTHDAY_DF.format(calendar.getTime());
				}
				if (birthday.equals(mUser.getBirthday())) {
					return;
				}
				setBirthday(birthday, year, monthOfYear, dayOfMonth);
				saveProfile();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Sets the birthday and what follows from it: the age in whole years today (negative, so not
	 * sent, for a date still to come), the zodiac animal of the year (by calendar year, 1 = 鼠)
	 * and the star sign (1 = 白羊座 from 3-21, ... 12 = 双鱼座), the codes of R.array.zodiac and
	 * R.array.astro.
	 */
	private void setBirthday(String birthday, int year, int month, int day) {
		mUser.setBirthday(birthday);

		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;
		if (today.get(Calendar.MONTH) < month
				|| (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		mUser.setAge(age);

		mUser.setZodiac(((year - ZODIAC_BASE_YEAR) % 12 + 12) % 12 + 1);

		// Each month holds the end of one sign and the start of the next, e.g. January: 摩羯座
		// (10) before the 20th, 水瓶座 (11) from it.
		mUser.setAstro(day < ASTRO_START_DAYS[month] ? (month + 9) % 12 + 1 : (month + 10) % 12 + 1);
	}

	/**
	 * 显示修改后的资料并发送给服务器
	 */
	private void saveProfile() {
		setData();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("contactInfoModel", mUser);
		new UserManager(this).send(this, this, UserManager.UPDATE_MYPROFILE, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_HEAD:
			if (resultCode == RESULT_OK && data != null
					&& data.getBooleanExtra(HeadSettingBasicActivtiy.HAVADATA, false)) {
				int headMode = data.getIntExtra(HeadSettingBasicActivtiy.HEAD_MODE, 0);
				if (headMode == HeadSettingBasicActivtiy.HEAD_SYSTEM) {
					mUser.setFaceUrl(data.getStringExtra(HeadSettingBasicActivtiy.INDEX));
					mUser.setFaceBytes(null);
				} else if (headMode == HeadSettingBasicActivtiy.IMAGE_PHOTO) {
					mUser.setFaceUrl(data.getStringExtra(HeadSettingBasicActivtiy.URL));
					mUser.setFaceBytes(data.getByteArrayExtra(HeadSettingBasicActivtiy.PHOTOBYTES));
				} else {
					break;
				}
				Log.debug(TAG, "new face: " + mUser.getFaceUrl());
				mFaceChanged = true;
				saveProfile();
			}
			break;
		case REQUEST_BIND:
			// The portal changes the server's profile itself; here only the local copy follows.
			if (data != null) {
				ContactInfoModel user = (ContactInfoModel) data
						.getSerializableExtra(Constants.EXTRA_USER_PROFILE);
				if (user != null) {
					mUser = user;
					if (!StringUtil.isNullOrEmpty(mUser.getFriendSysId())) {
						updateUser();
					}
					setData();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(int action, Response response) {
		if (response.getResponseCode() == Response.ResponseCode.Succeed) {
			switch (action) {
			case UserManager.GET_MYPROFILE:
				// UserManager has already stored the profile it returns.
				ContactInfoModel model = (ContactInfoModel) response.getObj();
				if (model != null) {
					mUser = model;
					setData();
				}
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean(Constants.EXTRA_NEED_UPDATA, false);
				editor.commit();
				break;
			case UserManager.UPDATE_MYPROFILE:
				String lastUpdate = (String) response.getObj();
				if (!StringUtil.isNullOrEmpty(lastUpdate)) {
					mUser.setLastUpdate(lastUpdate);
					updateUser();
					if (mFaceChanged) {
						updateFaceThumbnail();
						mFaceChanged = false;
					}
				}
				break;
			default:
				break;
			}
		} else {
			switch (action) {
			case UserManager.GET_MYPROFILE:
				GlobalErrorShowerUtil.getInstance().showToast(this, response,
						GlobalErrorShowerUtil.ErrorToastAction.GET_MYPROFILE);
				break;
			case UserManager.UPDATE_MYPROFILE:
				GlobalErrorShowerUtil.getInstance().showToast(this, response,
						GlobalErrorShowerUtil.ErrorToastAction.UPDATE_MYPROFILE);
				// The screen goes back to what the server last accepted.
				ContactInfoModel stored = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);
				if (stored != null) {
					mUser = stored;
					mFaceChanged = false;
					setData();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the own-profile row, inserting it the first time.
	 */
	private void updateUser() {
		if (StringUtil.isNullOrEmpty(mUser.getFriendSysId())) {
			mUser.setFriendSysId(mUserSysId);
			mUser.setFriendUserId(Config.getInstance().getUserAccount());
		}
		ContactInfoDbAdapter adapter = ContactInfoDbAdapter.getInstance(this);
		if (adapter.queryMyProfile(mUserSysId) != null) {
			adapter.updateByFriendSysId(mUserSysId, mUserSysId, mUser);
		} else {
			adapter.insertContactInfo(mUserSysId, mUser);
		}
	}

	/**
	 * 保存自己的头像缩略图 (keyed by the account, as SettingsActivity reads it)
	 */
	private void updateFaceThumbnail() {
		String account = Config.getInstance().getUserAccount();
		FaceThumbnailModel ft = new FaceThumbnailModel();
		ft.setFaceBytes(mUser.getFaceBytes());
		ft.setFaceUrl(mUser.getFaceUrl());
		ft.setFaceId(account);
		FaceThumbnailDbAdapter adapter = FaceThumbnailDbAdapter.getInstance(this);
		if (adapter.queryByFaceId(account) == null) {
			adapter.insertFaceThumbnail(ft);
		} else {
			adapter.updateByFaceId(account, ft);
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra(Constants.EXTRA_USER_PROFILE, mUser);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
