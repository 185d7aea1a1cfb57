/*
 * Serializable value object of four Strings, built either empty and filled by setters or in one
 * call through the four-argument constructor; the accessors only read and write the fields.
 */
package com.mobile.liangfang.entity;

import java.io.Serializable;

public class ChooseLei implements Serializable {
	private static final long serialVersionUID = 1L;
	private String areaNo;// 街道编号
	private String name;// 事情分类
	private String countyNo;// 街道编号
	private String oneTypeId;// 分类编号
	/**
	 * Arguments come in the order name, area, countyNo, oneTypeId rather than the field order, so
	 * the second argument lands in areaNo.
	 */
	public ChooseLei(String name, String area, String countyNo, String oneTypeId) {
		super();
		this.name = name;
		this.areaNo = area;
		this.countyNo = countyNo;
		this.oneTypeId = oneTypeId;
	}
	public ChooseLei() {
	}
	public String getAreaNo() {
		return areaNo;
	}

	public void setAreaNo(String areaNo) {
		this.areaNo = areaNo;
	}

	public String getName() {
		return name;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getCountyNo() {
		return countyNo;
	}
	public void setCountyNo(String countyNo) {
		this.countyNo = countyNo;
	}
	public String getOneTypeId() {
		return oneTypeId;
	}
	public void setOneTypeId(String oneTypeId) {
		this.oneTypeId = oneTypeId;
	}
}
