/*
 * Seventeen String fields, each with its own getter and setter and no other logic. Six of them
 * have a partner named the same plus index, but nothing in the code ties a pair together: setting
 * one leaves the other as it was.
 */
package com.mobile.liangfang.entity;

public class WeatherIndex {
	/**
	 * Every field starts as null because only the implicit no-argument constructor exists, and no
	 * setter rejects null or empty text.
	 */
	private String cityname;
	private String cy;
	private String cyindex;
	private String gmindex;
	private String ganmao;
	private String jtindex;
	private String clianindex;
	private String kqwrindex;
	private String shushiduindex;
	private String clian;
	private String jiaotong;
	private String sport;
	private String sportindex;
	private String shushidu;
	private String kqwr;
	private String zwx;
	private String zwxindex;

	public String getZwx() {
		return zwx;
	}

	public void setZwx(String zwx) {
		this.zwx = zwx;
	}

	public String getShushidu() {
		return shushidu;
	}

	public void setShushidu(String shushidu) {
		this.shushidu = shushidu;
	}

	public String getKqwr() {
		return kqwr;
	}

	public void setKqwr(String kqwr) {
		this.kqwr = kqwr;
	}

	public String getCy() {
		return cy;
	}

	public void setCy(String cy) {
		this.cy = cy;
	}

	public String getClian() {
		return clian;
	}

	public void setClian(String clian) {
		this.clian = clian;
	}

	public String getJiaotong() {
		return jiaotong;
	}

	public void setJiaotong(String jiaotong) {
		this.jiaotong = jiaotong;
	}

	/**
	 * ganmao and jiaotong have no field with the same stem plus index; the other two index fields
	 * are gmindex and jtindex.
	 */
	public String getGanmao() {
		return ganmao;
	}

	public void setGanmao(String ganmao) {
		this.ganmao = ganmao;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	/**
	 * Each index value is held as a String like its partner, so comparing levels numerically needs
	 * parsing by the caller.
	 */
	public String getZwxindex() {
		return zwxindex;
	}
	public void setZwxindex(String zwxindex) {
		this.zwxindex = zwxindex;
	}
	public String getShushiduindex() {
		return shushiduindex;
	}
	public void setShushiduindex(String shushiduindex) {
		this.shushiduindex = shushiduindex;
	}
	public String getKqwrindex() {
		return kqwrindex;
	}
	public void setKqwrindex(String kqwrindex) {
		this.kqwrindex = kqwrindex;
	}
	public String getCyindex() {
		return cyindex;
	}
	public void setCyindex(String cyindex) {
		this.cyindex = cyindex;
	}
	public String getClianindex() {
		return clianindex;
	}
	public void setClianindex(String clianindex) {
		this.clianindex = clianindex;
	}
	public String getJtindex() {
		return jtindex;
	}
	public void setJtindex(String jtindex) {
		this.jtindex = jtindex;
	}
	public String getGmindex() {
		return gmindex;
	}
	public void setGmindex(String gmindex) {
		this.gmindex = gmindex;
	}
	public String getSport() {
		return sport;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public String getSportindex() {
		return sportindex;
	}

	public void setSportindex(String sportindex) {
		this.sportindex = sportindex;
	}
}
