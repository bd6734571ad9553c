/*
 * Plain holder for one entry's values: String, int and JSONArray fields behind getter/setter
 * pairs, with no other logic.
 */
package com.brivonor.chat.item;

import org.json.JSONArray;

public class G5Item {
	private String mb_id;
	private String wr_id;
	private String wr_subject;
	private String wr_category;
	private String wr_id2;
	private String wr_content;
	private String wr_datetime;
	private String wr_name;
	private String image;
	private String link;
	private String profile;
	/**
	 * reply_count and reply are separate ints, each 0 until set; setting one leaves the other
	 * unchanged.
	 */
	private int reply_count;
	/**
	 * The JSONArray fields keep the very array the setter was given, without a copy. A change made
	 * through the array a getter returns is seen by every holder of that array, and each field
	 * stays null until set.
	 */
	private JSONArray more;
	private JSONArray words;
	private String is_del;
	private String ca_name;
	private String wr_10;
	private int reply;
	private JSONArray comment;
	private JSONArray images;
	private JSONArray answer;
	
	public G5Item(){
	}

	/**
	 * Several accessor names differ from their fields: getMbid reads mb_id, getId reads wr_id,
	 * getId2 reads wr_id2, getCaname reads ca_name and getWr10 reads wr_10. Search by the accessor
	 * name when tracing where a field is used.
	 */
	public String getMbid() {
		return mb_id;
	}

	public void setMbid(String mb_id) {
		this.mb_id = mb_id;
	}

	public String getId() {
		return wr_id;
	}

	public void setId(String wr_id) {
		this.wr_id = wr_id;
	}

	public String getSubject() {
		return wr_subject;
	}

	public void setSubject(String wr_subject) {
		this.wr_subject = wr_subject;
	}

	public String getCategory() {
		return wr_category;
	}

	public void setCategory(String wr_category) {
		this.wr_category = wr_category;
	}

	public String getId2() {
		return wr_id2;
	}

	public void setId2(String wr_id2) {
		this.wr_id2 = wr_id2;
	}

	public String getContent() {
		return wr_content;
	}

	public void setContent(String wr_content) {
		this.wr_content = wr_content;
	}

	public String getDatetime() {
		return wr_datetime;
	}

	public void setDatetime(String wr_datetime) {
		this.wr_datetime = wr_datetime;
	}

	public String getName() {
		return wr_name;
	}

	public void setName(String wr_name) {
		this.wr_name = wr_name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public int getReplyCount() {
		return reply_count;
	}

	public void setReplyCount(int reply_count) {
		this.reply_count = reply_count;
	}

	public JSONArray getWords() {
		return words;
	}

	public void setWords(JSONArray words) {
		this.words = words;
	}

	public String getIsDel() {
		return is_del;
	}

	public void setIsDel(String is_del) {
		this.is_del = is_del;
	}

	public String getWr10() {
		return wr_10;
	}

	public void setWr10(String wr_10) {
		this.wr_10 = wr_10;
	}

	public String getCaname() {
		return ca_name;
	}

	public void setCaname(String ca_name) {
		this.ca_name = ca_name;
	}

	public int getReply() {
		return reply;
	}

	public void setReply(int reply) {
		this.reply = reply;
	}

	public JSONArray getComment() {
		return comment;
	}

	public void setComment(JSONArray comment) {
		this.comment = comment;
	}

	public JSONArray getImages() {
		return images;
	}

	public void setImages(JSONArray images) {
		this.images = images;
	}

	public JSONArray getAnswer() {
		return answer;
	}

	public void setAnswer(JSONArray answer) {
		this.answer = answer;
	}

	public JSONArray getMore() {
		return more;
	}

	public void setMore(JSONArray more) {
		this.more = more;
	}
}
