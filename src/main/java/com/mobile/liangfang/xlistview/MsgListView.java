package com.mobile.liangfang.xlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天消息列表: 下拉加载更早的消息(onRefresh), 上拉加载更多(onLoadMore, 可关闭)
 */
public class MsgListView extends AutoListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setXListViewListener(final IXListViewListener listener) {
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
		setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				listener.onLoadMore();
			}
		});
	}

	/** 是否可以上拉加载更多(关闭时隐藏页脚) */
	public void setPullLoadEnable(boolean enable) {
		setFooterEnable(enable);
		if (enable)
			setResultSize(PAGE_SIZE);
	}

	/** 下拉加载结束 */
	public void stopRefresh() {
		onRefreshComplete();
	}
}
