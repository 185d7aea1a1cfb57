/*
 * Groups a set of String fields with a List of FutureWeather entries. It has only the default
 * constructor and accessors, so all of its state is set and read by callers, and no method derives
 * one field from another.
 */
package com.mobile.liangfang.entity;

import java.util.List;

public class Weather {
	private String nowwen;
	private String pdriect;
	private String sd;
	private String lowwen;
	private String tweekday;
	private String weekday;
	private String daytonight;
	private String insertdate;
	private String highwen;
	private String cityname;
	private String msgcode;
	private String imgurl;
	/**
	 * This list is the only link between this class and FutureWeather. It stays null until setList
	 * is called, so readers must check for null before iterating.
	 */
	private List<FutureWeather> list;
	public String getSd() {
		return sd;
	}
	public void setSd(String sd) {
		this.sd = sd;
	}
	public String getTweekday() {
		return tweekday;
	}
	public void setTweekday(String tweekday) {
		this.tweekday = tweekday;
	}
	public String getNowwen() {
		return nowwen;
	}
	public void setNowwen(String nowwen) {
		this.nowwen = nowwen;
	}
	public String getPdriect() {
		return pdriect;
	}
	public void setPdriect(String pdriect) {
		this.pdriect = pdriect;
	}
	public String getLowwen() {
		return lowwen;
	}
	public void setLowwen(String lowwen) {
		this.lowwen = lowwen;
	}
	public String getWeekday() {
		return weekday;
	}
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	public String getDaytonight() {
		return daytonight;
	}
	public void setDaytonight(String daytonight) {
		this.daytonight = daytonight;
	}
	public String getInsertdate() {
		return insertdate;
	}
	public void setInsertdate(String insertdate) {
		this.insertdate = insertdate;
	}
	public String getHighwen() {
		return highwen;
	}
	public void setHighwen(String highwen) {
		this.highwen = highwen;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	public String getMsgcode() {
		return msgcode;
	}
	public void setMsgcode(String msgcode) {
		this.msgcode = msgcode;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public List<FutureWeather> getList() {
		return list;
	}
	/**
	 * The given list is stored as the same reference, not copied. Later changes the caller makes
	 * to it show through getList, and getList hands out that same list.
	 */
	public void setList(List<FutureWeather> list) {
		this.list = list;
	}
}
