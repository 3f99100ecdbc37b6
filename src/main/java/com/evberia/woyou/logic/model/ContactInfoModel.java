package com.evberia.woyou.logic.model;

import com.evberia.woyou.utils.StringUtil;

import java.util.List;

/**
 * A friend, stranger or the user's own profile (table ContactInfo, one row per friendSysId of a
 * user). The face and the section name come from joined tables.
 * Columns named otherwise: primaryMobile -> bindedMobile, primaryEmail -> bindedEmail,
 * toBeBindPrimaryEmail -> toBeBindEmail, memoPhones -> memoPhone, memoEmails -> memoEmail,
 * deparment -> department.
 */
public class ContactInfoModel extends BaseContactModel implements Cloneable {

	private static final long serialVersionUID = 1L;
	//好友系统ID
	private String friendSysId;
	//好友用户ID(账号)
	private String friendUserId;
	//0:好友 2:陌生人 3:黑名单
	private int friendType;
	//昵称
	private String nickName;
	//中间名
	private String middleName;
	//姓
	private String lastName;
	//绑定手机
	private String primaryMobile;
	//绑定邮箱
	private String primaryEmail;
	//签名
	private String signature;
	//个人介绍
	private String description;
	//备注名
	private String memoName;
	//备注电话
	private List<String> memoPhones;
	//备注邮箱
	private List<String> memoEmails;
	//待绑定手机
	private String toBeBindPrimaryMobile;
	//待绑定邮箱
	private String toBeBindPrimaryEmail;
	//等级
	private int level;
	//生日
	private String birthday;
	//性别
	private int gender;
	//婚姻状况
	private int marriageStatus;
	//年龄
	private int age;
	//生肖
	private int zodiac;
	//星座
	private int astro;
	//血型
	private int blood;
	//爱好
	private String hobby;
	//公司
	private String company;
	//部门
	private String deparment;
	//职位
	private String title;
	//学校
	private String school;
	//专业
	private String course;
	//届
	private String batch;
	//国家
	private String country;
	//省
	private String province;
	//城市
	private String city;
	//街道
	private String street;
	//地址
	private String address;
	//邮编
	private String postalCode;
	//楼宇
	private String building;
	//资料最后更新时间
	private String lastUpdate;
	//显示名称拼音, 如 "zhang san"
	private String displaySpellName;
	//显示名称全拼, 如 "zhangsan"
	private String spellName;
	//显示名称首字母, 如 "zs"
	private String initialName;
	//1:本地
	private int homeLocation;
	//所在分组ID
	private String contactSectionId;
	//所在分组名称 (查询时关联)
	private String contactSectionName;
	//头像URL (头像表)
	private String faceUrl;
	//头像数据 (头像表)
	private byte[] faceBytes;
	//加好友权限
	private int friendPrivacy;
	//自动确认好友
	private int autoConfirmFriend;
	//黑名单类型
	private int blackListType;
	//在线状态
	private int online;
	//推荐类型
	private int srsType;
	//共同好友数/距离
	private int srsCommonNum;

	public String getFriendSysId() {
		return friendSysId;
	}
	public void setFriendSysId(String friendSysId) {
		this.friendSysId = friendSysId;
	}

	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}

	public int getFriendType() {
		return friendType;
	}
	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}

	public String getNickName() {
		return nickName;
	}
	/**
	 * A contact known only by its nick (a group member offered for removal) is also shown by it.
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
		// setDisplayName is reached only while getDisplayName gives null. If a display name is
		// already present, the nick is stored but does not take its place. A null nick passes
		// through as null.
		if (getDisplayName() == null) {
			setDisplayName(nickName);
		}
	}

	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPrimaryMobile() {
		return primaryMobile;
	}
	public void setPrimaryMobile(String primaryMobile) {
		this.primaryMobile = primaryMobile;
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}
	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getMemoName() {
		return memoName;
	}
	public void setMemoName(String memoName) {
		this.memoName = memoName;
	}

	public List<String> getMemoPhones() {
		return memoPhones;
	}
	/**
	 * The list is kept as passed, not copied. Later changes by the caller, or through
	 * getMemoPhones, change this contact. Null stays null.
	 */
	public void setMemoPhones(List<String> memoPhones) {
		this.memoPhones = memoPhones;
	}

	public List<String> getMemoEmails() {
		return memoEmails;
	}
	/**
	 * As with memoPhones, the list is shared with the caller and may be null.
	 */
	public void setMemoEmails(List<String> memoEmails) {
		this.memoEmails = memoEmails;
	}

	public String getToBeBindPrimaryMobile() {
		return toBeBindPrimaryMobile;
	}
	public void setToBeBindPrimaryMobile(String toBeBindPrimaryMobile) {
		this.toBeBindPrimaryMobile = toBeBindPrimaryMobile;
	}

	public String getToBeBindPrimaryEmail() {
		return toBeBindPrimaryEmail;
	}
	public void setToBeBindPrimaryEmail(String toBeBindPrimaryEmail) {
		this.toBeBindPrimaryEmail = toBeBindPrimaryEmail;
	}

	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getMarriageStatus() {
		return marriageStatus;
	}
	public void setMarriageStatus(int marriageStatus) {
		this.marriageStatus = marriageStatus;
	}

	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

	public int getZodiac() {
		return zodiac;
	}
	public void setZodiac(int zodiac) {
		this.zodiac = zodiac;
	}

	public int getAstro() {
		return astro;
	}
	public void setAstro(int astro) {
		this.astro = astro;
	}

	public int getBlood() {
		return blood;
	}
	public void setBlood(int blood) {
		this.blood = blood;
	}

	public String getHobby() {
		return hobby;
	}
	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}

	public String getDeparment() {
		return deparment;
	}
	public void setDeparment(String deparment) {
		this.deparment = deparment;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getSchool() {
		return school;
	}
	public void setSchool(String school) {
		this.school = school;
	}

	public String getCourse() {
		return course;
	}
	public void setCourse(String course) {
		this.course = course;
	}

	public String getBatch() {
		return batch;
	}
	public void setBatch(String batch) {
		this.batch = batch;
	}

	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getBuilding() {
		return building;
	}
	public void setBuilding(String building) {
		this.building = building;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getDisplaySpellName() {
		return displaySpellName;
	}
	/**
	 * spellName is this value without spaces, and initialName is its first letters: "zhang san" ->
	 * "zhangsan" -> "zs". Each of the three setters is independent, so set all three together.
	 */
	public void setDisplaySpellName(String displaySpellName) {
		this.displaySpellName = displaySpellName;
	}

	public String getSpellName() {
		return spellName;
	}
	public void setSpellName(String spellName) {
		this.spellName = spellName;
	}

	public String getInitialName() {
		return initialName;
	}
	public void setInitialName(String initialName) {
		this.initialName = initialName;
	}

	public int getHomeLocation() {
		return homeLocation;
	}
	public void setHomeLocation(int homeLocation) {
		this.homeLocation = homeLocation;
	}

	public String getContactSectionId() {
		return contactSectionId;
	}
	public void setContactSectionId(String contactSectionId) {
		this.contactSectionId = contactSectionId;
	}

	public String getContactSectionName() {
		return contactSectionName;
	}
	public void setContactSectionName(String contactSectionName) {
		this.contactSectionName = contactSectionName;
	}

	public String getFaceUrl() {
		return faceUrl;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public byte[] getFaceBytes() {
		return faceBytes;
	}
	/**
	 * The array is stored and returned without a copy, so writing into it changes the face held
	 * here.
	 */
	public void setFaceBytes(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}

	public int getFriendPrivacy() {
		return friendPrivacy;
	}
	public void setFriendPrivacy(int friendPrivacy) {
		this.friendPrivacy = friendPrivacy;
	}

	public int getAutoConfirmFriend() {
		return autoConfirmFriend;
	}
	public void setAutoConfirmFriend(int autoConfirmFriend) {
		this.autoConfirmFriend = autoConfirmFriend;
	}

	public int getBlackListType() {
		return blackListType;
	}
	public void setBlackListType(int blackListType) {
		this.blackListType = blackListType;
	}

	public int getOnline() {
		return online;
	}
	public void setOnline(int online) {
		this.online = online;
	}

	public int getSrsType() {
		return srsType;
	}
	public void setSrsType(int srsType) {
		this.srsType = srsType;
	}

	public int getSrsCommonNum() {
		return srsCommonNum;
	}
	public void setSrsCommonNum(int srsCommonNum) {
		this.srsCommonNum = srsCommonNum;
	}

	/**
	 * Whether the profile fields (those the server's profile carries) are all the same as in the
	 * given model. A null model is never equal.
	 */
	public boolean profileEquals(ContactInfoModel other) {
		if (other == null) {
			return false;
		}
		// Not compared: friendSysId, friendUserId, friendType, middleName, lastName, the memo
		// fields, the spell names, homeLocation, the section, the face, privacy, auto-confirm,
		// black list, online and the srs fields. A difference only there still gives true.
		// lastUpdate is compared, so a new update time alone gives false. Ints are compared with
		// ==, and strings through StringUtil.equals. A new profile field needs a line here, or
		// changes to it go unnoticed.
		return StringUtil.equals(nickName, other.nickName)
				&& StringUtil.equals(signature, other.signature)
				&& StringUtil.equals(description, other.description)
				&& StringUtil.equals(primaryMobile, other.primaryMobile)
				&& StringUtil.equals(primaryEmail, other.primaryEmail)
				&& StringUtil.equals(toBeBindPrimaryMobile, other.toBeBindPrimaryMobile)
				&& StringUtil.equals(toBeBindPrimaryEmail, other.toBeBindPrimaryEmail)
				&& level == other.level
				&& StringUtil.equals(birthday, other.birthday)
				&& gender == other.gender
				&& marriageStatus == other.marriageStatus
				&& age == other.age
				&& zodiac == other.zodiac
				&& astro == other.astro
				&& blood == other.blood
				&& StringUtil.equals(hobby, other.hobby)
				&& StringUtil.equals(company, other.company)
				&& StringUtil.equals(deparment, other.deparment)
				&& StringUtil.equals(title, other.title)
				&& StringUtil.equals(school, other.school)
				&& StringUtil.equals(course, other.course)
				&& StringUtil.equals(batch, other.batch)
				&& StringUtil.equals(country, other.country)
				&& StringUtil.equals(province, other.province)
				&& StringUtil.equals(city, other.city)
				&& StringUtil.equals(street, other.street)
				&& StringUtil.equals(address, other.address)
				&& StringUtil.equals(postalCode, other.postalCode)
				&& StringUtil.equals(building, other.building)
				&& StringUtil.equals(lastUpdate, other.lastUpdate);
	}
}
