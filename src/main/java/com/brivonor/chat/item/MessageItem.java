/*
 * Plain holder for one message's values: each is a private field with a getter/setter pair, and
 * there is no other logic.
 */
package com.brivonor.chat.item;

public class MessageItem {

	/**
	 * Creates an item with every field null; values are filled in afterwards through the setters.
	 */
	public MessageItem() {
	}

	// 시간
	private String mess_clock;
	// Bang 시퀀스
	private String bang_sno;
	// 인증
	private String user_auth;
	// 구분
	private String mess_gubun;
	// 메시지 내용
	private String mess_mess;
	// 메시지에 대한 isMe 설정
	private Boolean is_me;
	// 메시지 시퀀스
	private String mess_sno;
	// 성별
	private String user_sex;
	// 이름
	private String user_name;
	// 이미지
	private String user_image;
	// 썸네일
	private String user_thum;
	// 나와의 거리
	private String user_distance;
	// 보낸사람
	private String user_sno;
	// 보냄 시간.
	private String mess_wdate;
	// 수정한 시간.
	private String user_udate;
	// 자기 소개
	private String user_subject;
	// 추가 기능1
	private String mess_add1;
	// 추가 기능2
	private String mess_add2;
	// 추가 기능3
	private String mess_add3;
	
	
	/**
	 * Each getter returns exactly what its setter stored; no default, trimming or parsing is
	 * applied.
	 */
	public String getMessClock() {
		return mess_clock;
	}

	public void setMessClock(String mess_clock) {
		this.mess_clock = mess_clock;
	}

	public String getUserAuth() {
		return user_auth;
	}

	public void setUserAuth(String user_auth) {
		this.user_auth = user_auth;
	}

	public String getMessGubun() {
		return mess_gubun;
	}

	public void setMessGubun(String mess_gubun) {
		this.mess_gubun = mess_gubun;
	}

	public String getMessMess() {
		return mess_mess;
	}

	public void setMessMess(String mess_mess) {
		this.mess_mess = mess_mess;
	}

	/**
	 * Returns a Boolean object that is null until setIsMe is called, so using it directly in an if
	 * unboxes null and throws NullPointerException. Boolean.TRUE.equals(getIsMe()) treats the
	 * unset case as false.
	 */
	public Boolean getIsMe() {
		return is_me;
	}

	public void setIsMe(Boolean is_me) {
		this.is_me = is_me;
	}

	public String getMessSno() {
		return mess_sno;
	}

	public void setMessSno(String mess_sno) {
		this.mess_sno = mess_sno;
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

	public String getMessWdate() {
		return mess_wdate;
	}

	public void setMessWdate(String mess_wdate) {
		this.mess_wdate = mess_wdate;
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

	public String getUserDistance() {
		return user_distance;
	}

	public void setUserDistance(String user_distance) {
		this.user_distance = user_distance;
	}

	public String getUserUdate() {
		return user_udate;
	}

	public void setUserUdate(String user_udate) {
		this.user_udate = user_udate;
	}

	public String getUserSubject() {
		return user_subject;
	}

	public void setUserSubject(String user_subject) {
		this.user_subject = user_subject;
	}

	/**
	 * The three mess_add fields are independent Strings, and nothing in this class ties them to
	 * mess_gubun or to each other.
	 */
	public String getMessAdd1() {
		return mess_add1;
	}

	public void setMessAdd1(String mess_add1) {
		this.mess_add1 = mess_add1;
	}

	public String getMessAdd2() {
		return mess_add2;
	}

	public void setMessAdd2(String mess_add2) {
		this.mess_add2 = mess_add2;
	}

	public String getMessAdd3() {
		return mess_add3;
	}

	public void setMessAdd3(String mess_add3) {
		this.mess_add3 = mess_add3;
	}
}
