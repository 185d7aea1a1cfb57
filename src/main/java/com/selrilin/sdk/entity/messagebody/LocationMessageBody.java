/*
 * Location body: coordinates, address and a map snapshot handled as a file. CMMessage types it as
 * TYPE_LOCATION because it is checked before FileMessageBody.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 位置消息体：经纬度、地址描述和一张地图截图（发送时截图为本地文件）。
 * 不继承ImageMessageBody，否则会被当作图片处理
 */
public class LocationMessageBody extends FileMessageBody {

	private double latitude;
	private double longitude;
	private String address;
	/**
	 * Width and height stay 0 until set.
	 */
	private int width;
	private int height;

	public LocationMessageBody(double latitude, double longitude, String address, File snapshot) {
		// A null snapshot leaves the file fields empty while keeping the coordinates.
		super(snapshot);
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
