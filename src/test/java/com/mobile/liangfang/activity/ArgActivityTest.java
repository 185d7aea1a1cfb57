/*
 * Walks the farming screens opened from the ArgActivity grid against the running servers:
 * cascading region spinners, paged lists, keyword search, detail screens, a popup, text-to-speech
 * and a service order. AutoListView-style lists carry a header and a footer, so data rows start at
 * position 1 and rows() subtracts both. offline() points the HTTP proxy at a closed port, runs an
 * action, waits for the network-error toast and always restores the servers through
 * StandInRule.start(); emptiedByFailedRefresh uses it to check that a failed refresh empties a
 * list.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static com.mobile.liangfang.activity.ActionActivityTest.clickItem;
import static com.mobile.liangfang.activity.ActionActivityTest.next;
import static com.mobile.liangfang.activity.ActionActivityTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.xlistview.AutoListView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The farming screens reached from 农耕助手 (ArgActivity). */
@RunWith(RobolectricTestRunner.class)
public class ArgActivityTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.start();
	}

	/** 首页 → 农耕助手 → 第 position 格 */
	private static <T extends android.app.Activity> T open(int position, Class<T> cls) {
		// Every call builds a fresh home screen; position picks the cell in the farming grid.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_ny).performClick();
		ArgActivity arg = next(main, ArgActivity.class);
		clickItem((GridView) arg.findViewById(R.id.gridView), position);
		return next(arg, cls);
	}

	/** 列表的数据行数 (不算页头页脚) */
	private static int rows(ListView list) {
		// For example, a count of 22 with one header and one footer means 20 data rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String name(Adapter adapter, int i) {
		// Items are maps, and a missing "name" entry throws a NullPointerException here.
		return ((Map<?, ?>) adapter.getItem(i)).get("name").toString();
	}

	private static void waitRows(final ListView list, final int n) throws Exception {
		waitFor(() -> rows(list) == n);
	}

	/** 点页脚 "点击加载更多" */
	private static void loadMore(ListView list) {
		// The footer is at the last position; the adapter's view for it is clicked directly.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	/** 在列表顶上下拉后松开 */
	private static void pullToRefresh(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y=10, a move to y=1000 and up there: a long downward drag that starts at the top
		// of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	/** 级联的三个下拉框, 查询出分类格子 */
	private static GridView cascadeAndSearch(ZjActivity zj) throws Exception {
		final Spinner s1 = (Spinner) zj.findViewById(R.id.spinner1), s2 = (Spinner) zj.findViewById(R.id.spinner2),
				s3 = (Spinner) zj.findViewById(R.id.spinner3);
		// The second and third spinners load after the first, so the test waits until each holds 4
		// entries.
		waitFor(() -> s3.getCount() == 4 && s2.getCount() == 4);
		assertEquals("长春市", name(s1.getAdapter(), 0));
		assertEquals("农安县", name(s2.getAdapter(), 0));
		// Choosing another city must reload both dependent spinners, seen in the first county name
		// and countyNo. Going back to index 0 restores them before the search.
		s1.setSelection(1);
		waitFor(() -> "永吉县".equals(name(s2.getAdapter(), 0)) && "220221".equals(
				((Map<?, ?>) s3.getAdapter().getItem(0)).get("countyNo")));
		s1.setSelection(0);
		waitFor(() -> "农安县".equals(name(s2.getAdapter(), 0)) && "220122".equals(
				((Map<?, ?>) s3.getAdapter().getItem(0)).get("countyNo")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		zj.findViewById(R.id.search).performClick();
		final GridView grid = (GridView) zj.findViewById(R.id.gridView);
		// The search fills the category grid with 3 cells, and cell 0 is the one opened.
		waitFor(() -> grid.getCount() == 3);
		assertEquals("玉米", name(grid.getAdapter(), 0));
		return grid;
	}

	@Test
	public void expertGuidanceQuestionsSearchPagingAndSpeech() throws Exception {
		ZjActivity zj = open(0, ZjActivity.class);
		assertEquals("专家指导", ((TextView) zj.findViewById(R.id.ivTitleName)).getText().toString());
		clickItem(cascadeAndSearch(zj), 0);
		DetailTaskOne detail = next(zj, DetailTaskOne.class);
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// First page 20 rows, load more adds 3 for 23. After the failed refresh, a pull brings
		// back only the first 20.
		waitRows(list, 20);
		loadMore(list);
		waitRows(list, 23);
		emptiedByFailedRefresh(list);
		pullToRefresh(list);
		waitRows(list, 20);
		((EditText) detail.findViewById(R.id.editor)).setText("玉米螟");
		detail.findViewById(R.id.search).performClick();
		waitRows(list, 1);
		// Position 1 is the first data row, after the header.
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("玉米螟怎么防治？", title.getText().toString());

		list.getAdapter().getView(1, null, list).findViewById(R.id.bn_speech).performClick();
		waitToast("开始播放");
		// One minute of main-looper time lets playback finish without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("播放完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void priceQuotesListSearchPagingAndPopup() throws Exception {
		ZjActivity zj = open(1, ZjActivity.class);
		assertEquals("价格行情", ((TextView) zj.findViewById(R.id.ivTitleName)).getText().toString());
		clickItem(cascadeAndSearch(zj), 0);
		JgDetail jg = next(zj, JgDetail.class);
		AutoListView list = (AutoListView) jg.findViewById(R.id.listView);
		waitRows(list, 20);
		loadMore(list);
		// 20 rows plus a second page of 5.
		waitRows(list, 25);
		emptiedByFailedRefresh(list);
		((EditText) jg.findViewById(R.id.editor)).setText("农安");
		jg.findViewById(R.id.search).performClick();
		waitRows(list, 5);
		// The row's map is read before the click, so the popup's date can be compared with it.
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(1);
		clickItem(list, 1);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View v = pop.getContentView();
		assertEquals("长春市", ((TextView) v.findViewById(R.id.name)).getText().toString());
		assertEquals("粮食作物", ((TextView) v.findViewById(R.id.content1)).getText().toString());
		assertEquals("玉米", ((TextView) v.findViewById(R.id.content2)).getText().toString());
		assertEquals(row.get("date"), ((TextView) v.findViewById(R.id.content3)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.content4)).getText().toString().contains("农安"));
	}

	@Test
	public void soilTestByPhone() throws Exception {
		SoilTest soil = open(2, SoilTest.class);
		AutoListView list = (AutoListView) soil.findViewById(R.id.listView);
		EditText phone = (EditText) soil.findViewById(R.id.phone);
		phone.setText("13800000001");
		soil.findViewById(R.id.bnSearch).performClick();
		waitRows(list, 3);
		// Position 1 is the first data row.
		assertEquals("玉米", ((Map<?, ?>) list.getItemAtPosition(1)).get("varieties"));
		emptiedByFailedRefresh(list);
		phone.setText("13900000000");
		soil.findViewById(R.id.bnSearch).performClick();
		waitToast("查询结果为空");
		// An empty result shows a toast and leaves no data rows.
		assertEquals(0, rows(list));
	}

	@Test
	public void expertLibraryLevelAndNameSearchThenDetail() throws Exception {
		ZjKu zjku = open(3, ZjKu.class);
		final Spinner level = (Spinner) zjku.findViewById(R.id.spiner1);
		AutoListView list = (AutoListView) zjku.findViewById(R.id.listView);
		// The level spinner loads asynchronously and must offer 4 levels before searching.
		waitFor(() -> level.getCount() == 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		zjku.findViewById(R.id.search).performClick();
		waitRows(list, 4);
		((EditText) zjku.findViewById(R.id.editor)).setText("赵"); // 筛选按钮也按输入的姓名查
		zjku.findViewById(R.id.searchBn).performClick();
		waitRows(list, 1);
		emptiedByFailedRefresh(list);
		level.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) zjku.findViewById(R.id.editor)).setText("刘");
		zjku.findViewById(R.id.search).performClick();
		waitRows(list, 1);
		clickItem(list, 1);
		ZjKuDetial detail = next(zjku, ZjKuDetial.class);
		assertEquals("刘德胜", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		for (int id : new int[] { R.id.ptitle, R.id.exportTypes, R.id.pgood, R.id.company, R.id.birthday,
				R.id.experience, R.id.hireTime, R.id.post, R.id.schools, R.id.industry, R.id.level }) {
			assertTrue(((TextView) detail.findViewById(id)).getText().length() > 0);
		}
		final ImageView photo = (ImageView) detail.findViewById(R.id.image);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		// The photo arrives asynchronously; its width comes from the image the backend serves.
		assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	/** 后台连不上 (代理指向已关闭的端口) 时做 action, 等到出错提示后恢复 */
	static void offline(Runnable action) throws Exception {
		int port;
		// Binding port 0 picks a free port, and the socket closes at once, so the proxy then
		// points at a port nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Resetting first keeps an earlier error toast from ending waitToast too early.
		ShadowToast.reset();
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			action.run();
			waitToast("网络异常，加载数据失败");
		} finally {
			// In finally, so the proxy points back at the backend even when the action or the wait
			// fails.
			StandInRule.start();
		}
	}

	/** 刷新失败: 旧行不再显示, 页头之后就是页脚 */
	private static void emptiedByFailedRefresh(ListView list) throws Exception {
		offline(() -> pullToRefresh(list));
		// With no data rows, position 1 is the footer, and the adapter must hand back the very
		// view shown there.
		waitFor(() -> rows(list) == 0 && list.getChildAt(1) == list.getAdapter().getView(1, null, list));
	}

	@Test
	public void categoryServiceSearchDetailAndOpen() throws Exception {
		FenLeiSer ser = open(4, FenLeiSer.class);
		AutoListView list = (AutoListView) ser.findViewById(R.id.listView);
		// The first page of this list holds 8 entries, and a refresh after the failure brings them
		// back.
		waitRows(list, 8);
		emptiedByFailedRefresh(list);
		pullToRefresh(list);
		waitRows(list, 8);
		((EditText) ser.findViewById(R.id.editor)).setText("天气");
		ser.findViewById(R.id.search).performClick();
		waitRows(list, 1);
		clickItem(list, 1);
		FenLeiDetail detail = next(ser, FenLeiDetail.class);
		assertEquals("天气预警短信", ((TextView) detail.findViewById(R.id.ivTitleName)).getText().toString());
		assertEquals("2元/月", ((TextView) detail.findViewById(R.id.content2)).getText().toString());
		detail.findViewById(R.id.bnGet).performClick();
		FenLeiDo fdo = next(detail, FenLeiDo.class);
		((EditText) fdo.findViewById(R.id.phone)).setText("13800000003");
		fdo.findViewById(R.id.bnGet).performClick();
		// Without a business type chosen, the screen refuses locally, so no wait is needed.
		assertEquals("请选择要办理的业务类型", ShadowToast.getTextOfLatestToast());
		((RadioButton) fdo.findViewById(R.id.radio2)).performClick();
		((RadioButton) fdo.findViewById(R.id.radio5)).performClick();
		fdo.findViewById(R.id.bnGet).performClick();
		waitToast("目前接口数据未放开，不能办理此业务");
		// 办理已到达后台: 同一号码再开通同一业务被拒绝
		JSONObject again = new JSONObject(new JSONObject(HttpRequest.getRequest("http://203.0.113.10/shlf.mobile/action/"
				+ "client/interfaces/businessServiceOpenCancel?code=SV002&feeType=02&name=x&type=0&mobile=13800000003"))
				.getString("result"));
		// The reply's "result" field is itself JSON text, so it is parsed a second time before its
		// status is read.
		assertEquals("1004", again.getString("response_status"));
	}
}
