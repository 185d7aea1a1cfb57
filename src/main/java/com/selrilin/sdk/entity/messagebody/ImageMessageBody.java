/*
 * Holds an image attachment's local file facts, three remote URIs and its pixel size, and lets
 * Android pass it between components as a Parcel. CREATOR sends unparcelling to the private Parcel
 * constructor, which reads the fields back in exactly the order writeToParcel writes them. The
 * File constructor fills only the local fields, and the URI constructor fills only the name and
 * the remote URIs. Width and height stay 0 in both cases until their setters are called.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ImageMessageBody extends FileMessageBody implements Parcelable {
	
	private String middleUri;
	private String smallUri;
	
	private int width;
	private int height;
	
	
	/**
	 * Reads must follow writeToParcel field for field. A field added to one method but not the
	 * other shifts every later read, so values land in the wrong fields.
	 */
	private ImageMessageBody(Parcel in) {

		 localPath = in.readString();
		 fileName = in.readString();
	     fileLength = in.readLong();
         originalUri = in.readString();
		 middleUri = in.readString();
         smallUri = in.readString();
		 width = in.readInt();
		 height = in.readInt();

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 dest.writeString(localPath);
		 dest.writeString(fileName);
	     dest.writeLong(fileLength);
		 dest.writeString(originalUri);
         dest.writeString(middleUri);
		 dest.writeString(smallUri); 
		 dest.writeInt(width);
		 dest.writeInt(height);
	}
	

	/**
	 * With a null file no field is assigned, so the body carries no local path, name or length.
	 */
	public ImageMessageBody(File file) {
		if(file != null){
			localPath = file.getAbsolutePath();
			fileName = file.getName();
			fileLength = file.length();
		}
	}
	
	/**
	 * Builds a body for a remote image with no local file. The local path and length are left
	 * unset here.
	 */
	public ImageMessageBody(String fileName,String originalUri,String middleUri,String smallUri){
		this.fileName = fileName;
		this.originalUri = originalUri;
		this.middleUri = middleUri;
		this.smallUri = smallUri;
	}
	
	
	public static final Creator<ImageMessageBody> CREATOR = new Creator<ImageMessageBody>() {
		
		@Override
		public ImageMessageBody createFromParcel(Parcel in) {

			return new ImageMessageBody(in);
		}

		@Override
		public ImageMessageBody[] newArray(int size) {

			return new ImageMessageBody[size];
		}
	};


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


	public String getMiddleUri() {
		return middleUri;
	}


	public void setMiddleUri(String middleUri) {
		this.middleUri = middleUri;
	}

	public String getSmallUri() {
		return smallUri;
	}


	public void setSmallUri(String smallUri) {
		this.smallUri = smallUri;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String getContent() {

		// The message content is the local path, not any of the URIs.
		return getLocalPath();
	}
	
}
