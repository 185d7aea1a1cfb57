/*
 * One entry in a list of recent conversations, identified by its flag plus either a group id or a
 * user name. equals decides whether two entries are the same conversation, and compareTo orders
 * them by time, newest first. The other members only store values.
 */
package com.mobile.liangfang.entity;

public class RecentMsgItem implements Comparable<RecentMsgItem>  {
	
	private String loginUser;
	private String userName;
	private String nick;
	private String groupId;
	private String groupName;
	private String headImg;//头像
	private String newsfrom;// 从哪里发过来的
	private String message;//消息
	private int newNum;//未读数
	private long time;//时间
	private int flag;
	private int isTop; //置顶
	private int isNotice; //屏蔽通知
	public RecentMsgItem() {
	}
	
	public RecentMsgItem(String userName,String nick,String groupId,String groupName,String headImg,String newsfrom,
					String message,int newNum,long time,int flag,String loginUser,int isTop,int isNotice){
		this.userName = userName;
		this.nick = nick;
		this.groupId = groupId;
		this.groupName = groupName;
		this.headImg = headImg;
		this.newsfrom = newsfrom;
		this.message = message;
		this.newNum = newNum;
		this.time = time;
		this.flag = flag;
		this.loginUser = loginUser;
		this.isTop = isTop;
		this.isNotice = isNotice;
	}
	
	/**
	 * Sets only the identifying fields, loginUser, isTop and isNotice. The text fields stay null
	 * and newNum and time stay 0, so such an entry sorts after any entry with a positive time.
	 */
	public RecentMsgItem(String userName,String groupId,int flag,String loginUser,int isTop,int isNotice){
		this.userName = userName;
		this.groupId = groupId;
		this.flag = flag;
		this.loginUser = loginUser;
		this.isTop = isTop;
		this.isNotice = isNotice;
	}
	public int getIsTop() {
		return isTop;
	}
	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}
	public int getIsNotice() {
		return isNotice;
	}
	public void setIsNotice(int isNotice) {
		this.isNotice = isNotice;
	}
	
	
	public String getLoginUser() {
		return loginUser;
	}
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getNewsfrom() {
		return newsfrom;
	}
	public void setNewsfrom(String newsfrom) {
		this.newsfrom = newsfrom;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public String getHeadImg() {
		return headImg;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getNewNum() {
		return newNum;
	}
	public void setNewNum(int newNum) {
		this.newNum = newNum;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
    /**
     * A null or foreign argument gives false. loginUser, time, message and the counts take no
     * part, so a refreshed entry for the same conversation still equals the old one.
     * String.valueOf turns a null key into the text null, so two entries with the same flag and
     * both keys null are equal.
     */
    public  boolean equals(Object obj){
        boolean result=false;
        if (obj!=null) {
            if(obj==this) result=true;
            else if (obj instanceof RecentMsgItem) {
                RecentMsgItem o = (RecentMsgItem) obj;
                // The same conversation: a group (flag 1) by groupId, a one-to-one chat by userName.
                result = flag == o.flag && String.valueOf(flag == 1 ? groupId : userName)
                        .equals(String.valueOf(flag == 1 ? o.groupId : o.userName));
            }
        }       
        return result;
    }

	/**
	 * The arguments are swapped to sort in descending time. With times 200 and 100, the 200 entry
	 * compares as smaller and comes first. Long.compare avoids the overflow that subtracting two
	 * longs could cause.
	 */
	@Override
	public int compareTo(RecentMsgItem another) {
		return  Long.compare(another.time, time);
	}
}
