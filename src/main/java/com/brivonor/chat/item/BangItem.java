/*
 * Plain holder for one row's values: private fields that are set and read only through
 * getter/setter pairs, with no checks, conversion or other logic.
 */
package com.brivonor.chat.item;

public class BangItem {

	public BangItem() {
	}

	private String bang_sno;
	private String user_sno;
	private String user_sex;
	private String user_name;
	/**
	 * isFriend and isBlock are held as Strings, not booleans, so callers must compare their text.
	 */
	private String isFriend;
	private String isBlock;
	private String user_age;
	private String bang_memo;
	private String bang_udate;
	private String user_image;
	private String user_thum;
	/**
	 * An int, so it reads 0 until set, while the String fields stay null; PointItem keeps its
	 * noread as a String instead.
	 */
	private int noread;
	private String user_distance; //내 위치와의 거리.
	private String user_auth;
	
	
	/**
	 * Accessors use camel-case forms of the underscored field names, so getUserAuth reads
	 * user_auth, and they do nothing beyond the field access.
	 */
	public String getUserAuth() {
		return user_auth;
	}

	public void setUserAuth(String user_auth) {
		this.user_auth = user_auth;
	}

	public String getUserDistance() {
		return user_distance;
	}

	public void setUserDistance(String user_distance) {
		this.user_distance = user_distance;
	}

	public String getBangSno() {
		return bang_sno;
	}

	public void setBangSno(String bang_sno) {
		this.bang_sno = bang_sno;
	}

	public String getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(String isFriend) {
		this.isFriend = isFriend;
	}

	public String getIsBlock() {
		return isBlock;
	}

	public void setIsBlock(String isBlock) {
		this.isBlock = isBlock;
	}

	public String getUserAge() {
		return user_age;
	}

	public void setUserAge(String user_age) {
		this.user_age = user_age;
	}

	public String getUserSex() {
		return user_sex;
	}

	public void setUserSex(String user_sex) {
		this.user_sex = user_sex;
	}

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String user_name) {
		this.user_name = user_name;
	}

	public String getUserSno() {
		return user_sno;
	}

	public void setUserSno(String user_sno) {
		this.user_sno = user_sno;
	}

	public int getNoread() {
		return noread;
	}

	public void setNoread(int noread) {
		this.noread = noread;
	}

	public String getUserImage() {
		return user_image;
	}

	public void setUserImage(String user_image) {
		this.user_image = user_image;
	}

	public String getUserThum() {
		return user_thum;
	}

	public void setUserThum(String user_thum) {
		this.user_thum = user_thum;
	}

	public String getBangUdate() {
		return bang_udate;
	}

	public void setBangUdate(String bang_udate) {
		this.bang_udate = bang_udate;
	}

	public String getBangMemo() {
		return bang_memo;
	}

	public void setBangMemo(String bang_memo) {
		this.bang_memo = bang_memo;
	}
}
