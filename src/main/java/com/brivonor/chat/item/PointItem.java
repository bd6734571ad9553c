/*
 * Plain holder for one point-history row, with private fields behind getter/setter pairs and no
 * other logic.
 */
package com.brivonor.chat.item;

public class PointItem {

	public PointItem() {
	}

	private String po_memo;
	private String po_wdate;
	/**
	 * An int, so an unset item reads 0. PointFr colours rows by its sign and formats it with digit
	 * grouping.
	 */
	private int po_point;
	/**
	 * PointFr's loader fills the memo, point and date, plus user_sno, user_name, user_sex,
	 * user_age and user_thum. It never sets bang_sno, bang_memo, bang_udate, user_image or noread,
	 * so these stay null.
	 */
	private String bang_sno;
	private String user_sno;
	private String user_sex;
	private String user_name;
	private String user_age;
	private String bang_memo;
	private String bang_udate;
	private String user_image;
	private String user_thum;
	/**
	 * A String here, while BangItem keeps noread as an int.
	 */
	private String noread;

	
	public String getPoMemo() {
		return po_memo;
	}

	public void setPoMemo(String po_memo) {
		this.po_memo = po_memo;
	}
	
	public String getPoWdate() {
		return po_wdate;
	}

	public void setPoWdate(String po_wdate) {
		this.po_wdate = po_wdate;
	}
	
	public int getPoPoint() {
		return po_point;
	}

	public void setPoPoint(int po_point) {
		this.po_point = po_point;
	}
	
	public String getBangSno() {
		return bang_sno;
	}

	public void setBangSno(String bang_sno) {
		this.bang_sno = bang_sno;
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

	public String getNoread() {
		return noread;
	}

	public void setNoread(String noread) {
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
