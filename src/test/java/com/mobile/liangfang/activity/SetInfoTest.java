/*
 * Exercises SetInfoActivity, reached from the IM home's layRight2 button, for a user seeded with a
 * signature and a 12x12 JPEG avatar. It checks the loaded nick, signature and avatar, then edits
 * the signature through a dialog. It changes the avatar twice, first by picking a picture and
 * cropping it, then with the camera while external storage is mounted. Each change is confirmed by
 * decoding the bytes stored on the UserStore record. Logging out must clear the session at once,
 * and Login must open once the main looper has advanced four seconds.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.XMPPConnectionManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.UserStore;

/** Personal info shows nick, avatar and signature; the signature and avatar are changed; logout. */
@RunWith(RobolectricTestRunner.class)
public class SetInfoTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void infoShowsAndChangesThenLogsOut() throws Exception {
		String me = "13914140301";
		UserStore.User u = UserStore.get().add(me, "冯二", "01");
		u.memo = "勤劳致富";
		u.pic = jpeg(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
		// A shared helper in FriendsGroupsTest logs this user in and returns the IM home.
		MsgFragActivity home = FriendsGroupsTest.login(me);
		home.findViewById(R.id.layRight2).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SetInfoActivity.class.getName(), next.getComponent().getClassName());
		SetInfoActivity info = Robolectric.buildActivity(SetInfoActivity.class, next).setup().get();
		TextView sign = (TextView) info.findViewById(R.id.sign);
		ImageView image = (ImageView) info.findViewById(R.id.image);
		// The signature and avatar load asynchronously, so the wait lasts until both are shown.
		waitFor(() -> "勤劳致富".equals(sign.getText().toString()) && image.getDrawable() != null);
		assertEquals("冯二", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals(12, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// edit the signature
		sign.performClick();
		// The latest dialog is the one the signature click opened. groupName is its text field and
		// dail_bn1 confirms it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.groupName)).setText("科学种田");
		dialog.findViewById(R.id.dail_bn1).performClick();
		waitFor(() -> "科学种田".equals(sign.getText().toString()));
		// Checking the UserStore record, not only the view, shows the new signature reached the
		// backend.
		assertEquals("科学种田", u.memo);

		// change the avatar: pick a picture, crop it, upload it
		image.performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt1).performClick();
		ShadowActivity shadow = shadowOf(info);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A media URI is fed back as the picked picture, after which the activity must ask for a
		// crop.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result carries the bitmap in the "data" extra. Its 150-pixel width lets both
		// the shown and the uploaded image be told apart from the seeded 12-pixel one.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 150);
		Bitmap uploaded = BitmapFactory.decodeByteArray(u.pic, 0, u.pic.length);
		assertEquals(150, uploaded.getWidth());

		// take one with the camera: SD card mounted, 拍照, the photo file is cropped and uploaded
		String storage = Environment.getExternalStorageState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			image.performClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt2).performClick();
			ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// The photo must be written to a file URI. Its name is checked for ':' on the next
			// line.
			Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertEquals("file", photo.getScheme());
			assertFalse(photo.getPath(), photo.getLastPathSegment().contains(":")); // FAT takes no ':'
			// The camera result has no data, since the photo is in the EXTRA_OUTPUT file, so the
			// crop must target that same URI.
			shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
			crop = shadow.getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
			assertEquals(photo, crop.intent.getData());
			Bitmap shot = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			shot.eraseColor(Color.BLUE);
			shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
			// A width of 120 after decoding tells this upload apart from the earlier 150-pixel
			// one.
			waitFor(() -> BitmapFactory.decodeByteArray(u.pic, 0, u.pic.length).getWidth() == 120);
		} finally {
			ShadowEnvironment.setExternalStorageState(storage);
		}

		// log out: IM session closed, first login again, Login opens
		info.findViewById(R.id.exitlogin).performClick();
		// The logout effects are checked right after the click, before the looper is advanced.
		assertFalse(HttpRequest.isLogin);
		assertTrue(PushApplication.getInstance().getSpUtil().getIsFirstLogin());
		assertTrue(XMPPConnectionManager.getInstance().getConnection() == null
				|| !XMPPConnectionManager.getInstance().getConnection().isConnected());
		// Advancing the main looper's clock four seconds runs the delayed work, and only after
		// that is Login expected among the started activities.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(Login.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	/**
	 * Encodes the bitmap as JPEG at quality 90 into a byte array, the form in which the user's
	 * picture is seeded in UserStore.
	 */
	static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
