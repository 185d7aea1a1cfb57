/*
 * Seven String fields with plain accessors and no logic. Weather keeps a List of these, so each
 * instance is one element of that list.
 */
package com.mobile.liangfang.entity;

/**
 * Only the implicit no-argument constructor exists, so every field stays null until its setter is
 * called.
 */
public class FutureWeather {
	private String weekday;
	private String highwen;
	private String weninfo;
	private String lowwen;
	private String wind;
	private String imgurl;
	private String cityname;

	public String getWeekday() {
		return weekday;
	}
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	/**
	 * The image value is kept as the raw String; nothing here checks or loads it.
	 */
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	public String getHighwen() {
		return highwen;
	}
	public void setHighwen(String highwen) {
		this.highwen = highwen;
	}
	public String getWeninfo() {
		return weninfo;
	}
	public void setWeninfo(String weninfo) {
		this.weninfo = weninfo;
	}
	public String getLowwen() {
		return lowwen;
	}
	public void setLowwen(String lowwen) {
		this.lowwen = lowwen;
	}
	public String getWind() {
		return wind;
	}
	public void setWind(String wind) {
		this.wind = wind;
	}
}
