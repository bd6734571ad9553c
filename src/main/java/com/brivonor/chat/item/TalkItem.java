/*
 * Holds one entry's data as plain mutable fields, with a getter and setter per field and nothing
 * else. There is no validation, copying or defaulting beyond Java's own, so unset strings read
 * back as null and gift_point reads back as 0. Fields fall into user, ad and talk prefix groups
 * plus one int. Accessor names drop the underscore and capitalize each part, so user_nation is
 * read by getUserNation. Whatever fills an instance decides which groups are set, since nothing
 * here ties them together.
 */
package com.brivonor.chat.item;

public class TalkItem {

    /**
     * User group: every value, including user_age and user_distance, is kept as a String, so
     * callers that compare or sort them as numbers must parse them and handle null themselves.
     */
    private String user_sno;
    private String user_name;
    private String user_age;
    private String user_sex;
    private String user_image;
    private String user_thum;
    private String user_grade;
    private String user_admin;
    private String user_distance;
    private String user_subject;
    private String user_udate;
    private String user_nation;
    private String user_auth;

    /**
     * Ad group: four strings with no logic linking them, and an instance may carry them alongside
     * the user and talk groups or instead of them.
     */
    private String ad_img;
    private String ad_title;
    private String ad_memo;
    private String ad_url;

    /**
     * Talk group: also all strings, so talk_distance and talk_udate are stored exactly as given
     * and never converted here.
     */
    private String talk_sno;
    private String talk_memo;
    private String talk_image;
    private String talk_thum;
    private String talk_udate;
    private String talk_distance;

    /**
     * The only primitive field, so it can never be null and stays 0 until setGiftPoint is called.
     */
    private int gift_point;

    public String getUserNation() {
        return user_nation;
    }
    public void setUserNation(String nation) {
        this.user_nation = nation;
    }

    public String getUserAuth() {
        return user_auth;
    }
    public void setUserAuth(String auth) {
        this.user_auth = auth;
    }

    public String getAdImg() {
        return ad_img;
    }
    public void setAdImg(String val) {
        this.ad_img = val;
    }

    public String getAdTitle() {
        return ad_title;
    }
    public void setAdTitle(String val) {
        this.ad_title = val;
    }

    public String getAdMemo() {
        return ad_memo;
    }
    public void setAdMemo(String val) {
        this.ad_memo = val;
    }

    public String getAdUrl() {
        return ad_url;
    }
    public void setAdUrl(String val) {
        this.ad_url = val;
    }

    public String getUserGrade() {
        return this.user_grade;
    }
    public void setUserGrade(String val) {
        this.user_grade = val;
    }

    public String getUserAdmin() {
        return this.user_admin;
    }
    public void setUserAdmin(String val) { this.user_admin = val; }

    public String getTalkSno() {
        return this.talk_sno;
    }
    public void setTalkSno(String val) {
        this.talk_sno = val;
    }

    public String getUserAge() {
        return this.user_age;
    }
    public void setUserAge(String val) {
        this.user_age = val;
    }

    public String getUserSex() {
        return this.user_sex;
    }
    public void setUserSex(String val) {
        this.user_sex = val;
    }

    public String getUserName() {
        return this.user_name;
    }
    public void setUserName(String val) {
        this.user_name = val;
    }

    public String getUserSno() {
        return this.user_sno;
    }
    public void setUserSno(String val) {
        this.user_sno = val;
    }

    public String getTalkMemo() {
        return this.talk_memo;
    }
    public void setTalkMemo(String val) {
        this.talk_memo = val;
    }

    public String getTalkImage() {
        return talk_image;
    }
    public void setTalkImage(String val) {
        this.talk_image = val;
    }

    public String getTalkThum() {
        return talk_thum;
    }
    public void setTalkThum(String val) {
        this.talk_thum = val;
    }

    public String getUserImage() { return this.user_image;
    }
    public void setUserImage(String val) {
        this.user_image = val;
    }

    public String getUserThum() {
        return this.user_thum;
    }
    public void setUserThum(String val) {
        this.user_thum = val;
    }

    public String getTalkUdate() {
        return this.talk_udate;
    }
    public void setTalkUdate(String val) { this.talk_udate = val;
    }

    public String getTalkDistance() {
        return this.talk_distance;
    }
    public void setTalkDistance(String val) {
        this.talk_distance = val;
    }

    public String getUserDistance() {
        return this.user_distance;
    }
    public void setUserDistance(String val) {
        this.user_distance = val;
    }

    public String getUserUdate() {
        return this.user_udate;
    }
    public void setUserUdate(String val) {
        this.user_udate = val;
    }

    public String getUserSubject() {
        return user_subject;
    }
    public void setUserSubject(String val) {
        this.user_subject = val;
    }

    public int getGiftPoint() {
        return gift_point;
    }
    /**
     * Stores the value unchecked, so negative numbers are kept as they are.
     */
    public void setGiftPoint(int val) {
        this.gift_point = val;
    }

}
