/*
 * Holds twelve String values, each behind a getter and setter pair, with only the implicit default
 * constructor and no validation or conversion. A caller fills it through the setters and reads it
 * back through the getters, and nothing in the class links one field to another.
 */
package com.mobile.liangfang.entity;

public class AirQuality {
	/**
	 * Every field is stored as the String it was given, even ones that look numeric. A caller that
	 * needs a number must parse it and handle null or non-numeric text itself, and an unset field
	 * reads as null.
	 */
	private String quallity;
	private String co24h;
	private String pm1024h;
	private String tmes;
	private String so224h;
	private String aqi;
	private String o324h;
	private String pm2524h;
	private String timepoint;
	private String cityname;
	private String no224h;
	private String tin;
	public String getQuallity() {
		return quallity;
	}
	public void setQuallity(String quallity) {
		this.quallity = quallity;
	}
	public String getCo24h() {
		return co24h;
	}
	public void setCo24h(String co24h) {
		this.co24h = co24h;
	}
	public String getPm1024h() {
		return pm1024h;
	}
	public void setPm1024h(String pm1024h) {
		this.pm1024h = pm1024h;
	}
	public String getTmes() {
		return tmes;
	}
	public void setTmes(String tmes) {
		this.tmes = tmes;
	}
	public String getSo224h() {
		return so224h;
	}
	public void setSo224h(String so224h) {
		this.so224h = so224h;
	}
	public String getAqi() {
		return aqi;
	}
	public void setAqi(String aqi) {
		this.aqi = aqi;
	}
	public String getO324h() {
		return o324h;
	}
	public void setO324h(String o324h) {
		this.o324h = o324h;
	}
	public String getPm2524h() {
		return pm2524h;
	}
	public void setPm2524h(String pm2524h) {
		this.pm2524h = pm2524h;
	}
	public String getTimepoint() {
		return timepoint;
	}
	public void setTimepoint(String timepoint) {
		this.timepoint = timepoint;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	public String getNo224h() {
		return no224h;
	}
	public void setNo224h(String no224h) {
		this.no224h = no224h;
	}
	public String getTin() {
		return tin;
	}
	public void setTin(String tin) {
		this.tin = tin;
	}
}
