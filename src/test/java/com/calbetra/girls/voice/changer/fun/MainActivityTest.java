/*
 * Drives MainActivity under Robolectric the way a user would, asserting on its views, its files,
 * its database and what reaches the speaker. Each test starts from a wiped storage folder, cleared
 * speaker lists and a freshly set-up activity. A take is recorded through a scripted microphone,
 * and later steps tap voices, save, list, delete and press back. Microphone reads and speaker
 * writes happen while the test thread waits, so helpers poll real time with waitFor, while idle
 * advances the main looper's clock for posted UI work. Helpers must be used in order: startTake
 * before stopTake, and a take recorded before save.
 */
package com.calbetra.girls.voice.changer.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import database.MyDataBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each feature of MainActivity, driven through its views and dialogs as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Speaker.class)
public class MainActivityTest {

	/** The speaker: keeps each track's sample rate and the samples written to it, and whether any came from the UI thread. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Shared by every track and thread, and synchronized because the activity writes from
		 * other threads while the test thread reads the size in waitFor.
		 */
		static final List<Integer> rates = Collections.synchronizedList(new ArrayList<>());
		static final List<short[]> played = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Only ever ORed to true, so one clip written from the main thread among many still shows;
		 * launch resets it.
		 */
		static volatile boolean onUiThread;
		/**
		 * The shadowed track itself, read on each write for the sample rate it was built with.
		 */
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short (short[] data, int offset, int size, int format, boolean blocking) {
			onUiThread |= Looper.getMainLooper().isCurrentThread();
			rates.add(track.getSampleRate());
			played.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	/** MainActivity keeps the storage folder it first sees in a static field: one folder serves the run. */
	private static final File STORAGE = new File("target/sdcard").getAbsoluteFile();
	/**
	 * Where named saves land; the cancelled-save test checks that it is never created.
	 */
	private static final File SAVED = new File(STORAGE, "GirlVoiceChanger");
	/**
	 * VOICES, SAVES and RATES are index-aligned: voice or save i goes with RATES[i], so save index
	 * 2 stores 22000 and index 7 stores 10000.
	 */
	private static final int[] VOICES = {R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7, R.id.v8, R.id.v9};
	private static final int[] SAVES = {R.id.save1, R.id.save2, R.id.save3, R.id.save4, R.id.save5, R.id.save6, R.id.save7, R.id.save8, R.id.save9};
	private static final int[] RATES = {14500, 20000, 22000, 16000, 13000, 15000, 13000, 10000, 21000};
	/**
	 * Two takes with different lengths and slopes, so a file or clip shows which take it came
	 * from.
	 */
	private static final short[] TAKE = take(3000, 7);
	private static final short[] OTHER_TAKE = take(1200, -13);

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Linear ramp from -9000: TAKE ends at 2999*7-9000 = 11993 and OTHER_TAKE at -1199*13-9000 =
	 * -24587, both within short range, so the cast never wraps.
	 */
	private static short[] take (int length, int step) {
		short[] samples = new short[length];
		for (int i = 0; i < length; i++) {
			samples[i] = (short) (i * step - 9000);
		}
		return samples;
	}

	@Before
	public void launch () throws IOException {
		if (STORAGE.exists()) {
			// Reverse order deletes children before their folders, since File.delete fails on a
			// folder that is not empty.
			Files.walk(STORAGE.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		STORAGE.mkdirs();
		// Set before buildActivity so the activity sees this folder, mounted, from its first use.
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The speaker lists are static and outlive each test, so they are cleared here.
		Speaker.rates.clear();
		Speaker.played.clear();
		Speaker.onUiThread = false;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private <T extends View> T view (int id) {
		return activity.findViewById(id);
	}

	/**
	 * Runs main-looper tasks falling due within millis of simulated time; idle(0) runs only those
	 * already due.
	 */
	private void idle (long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps and lets any slide animation run to its end. */
	private void tap (int id) {
		view(id).performClick();
		idle(500);
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then asserts, so a timeout fails the
	 * test instead of returning quietly.
	 */
	private static void waitFor (BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits until this many clips have reached the speaker, none of them written from the UI thread. */
	private static void hear (int clips) throws InterruptedException {
		// Exact count, so an extra clip also makes the wait fail.
		waitFor(() -> Speaker.played.size() == clips);
		assertFalse(Speaker.onUiThread);
	}

	private static int drawableId (ImageView image) {
		// The resource the drawable was made from, which tells mice_on from mice_off.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Starts recording; the microphone then gives samples until it has given them all. */
	private AtomicInteger startTake (short[] samples) {
		AtomicInteger given = new AtomicInteger();
		// Installed before the tap, so the recorder that startstop creates reads from samples;
		// given is the read position, and reads return 0 once it is drained.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray (short[] buffer, int offset, int size, boolean blocking) {
				// With a 1024-sample buffer and 3000 samples, reads give 1024, 1024, 952, then 0.
				int count = Math.min(size, samples.length - given.get());
				System.arraycopy(samples, given.get(), buffer, offset, count);
				given.addAndGet(count);
				return count;
			}
		});
		// No idle here, so a caller can check the recording state before stopping.
		view(R.id.startstop).performClick();
		return given;
	}

	/** Waits for the microphone to be drained, taps stop and waits for test.pcm to be closed. */
	private void stopTake (AtomicInteger given, short[] samples) throws InterruptedException {
		waitFor(() -> given.get() == samples.length);
		tap(R.id.startstop);
		// Two bytes per sample, so 3000 samples need a 6000-byte file; the full length shows every
		// sample reached test.pcm.
		waitFor(() -> testPcm().length() == 2L * samples.length);
	}

	private void record (short[] samples) throws InterruptedException {
		stopTake(startTake(samples), samples);
	}

	private static File testPcm () {
		return new File(STORAGE, "test.pcm");
	}

	private static short[] read (File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// DataInputStream reads big-endian shorts, so the assertions also pin test.pcm's byte
			// order; an odd trailing byte is left unread.
			short[] samples = new short[(int) (file.length() / 2)];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = in.readShort();
			}
			return samples;
		}
	}

	private AlertDialog dialog (String title) {
		// The newest dialog shown; the title check catches a step that opened the wrong one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog;
	}

	private void answer (AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the button's handler posted to the main looper.
		idle(0);
	}

	private void save (int voice, String name) {
		tap(SAVES[voice]);
		AlertDialog dialog = dialog("FILE NAME");
		((EditText) shadowOf(dialog).getView()).setText(name);
		answer(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private ListView list () {
		return view(R.id.lvGroups);
	}

	/** The list's rows as they read, in order. */
	private List<String> rows () {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so the text is exactly
			// what ListAdapter sets.
			names.add(((TextView) list().getAdapter().getView(i, null, list())).getText().toString());
		}
		return names;
	}

	private int row (String fileName) {
		// Rows are found by name because the order of the listing is never asserted.
		int position = rows().indexOf(fileName);
		assertTrue(fileName + " is listed", position >= 0);
		return position;
	}

	@Test
	public void startsOnTheMicButtonWithPanelsHiddenAndTheBanner () {
		assertEquals(View.VISIBLE, view(R.id.startstop).getVisibility());
		assertEquals(R.drawable.mice_on, drawableId(view(R.id.startstop)));
		assertEquals(View.GONE, view(R.id.VoiceChangeListLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.recordDataLayout).getVisibility());
		LinearLayout adLayout = view(R.id.adLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void recordsTheMicrophoneToTestPcmWhileTheFramesTalk () throws Exception {
		AtomicInteger given = startTake(TAKE);
		assertEquals(R.drawable.mice_off, drawableId(view(R.id.startstop)));
		ImageView frames = view(R.id.animation);
		assertEquals(View.VISIBLE, frames.getVisibility());
		// Six frames 100 ms apart and then back to the first, so the animation loops while
		// recording.
		int[] expected = {R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4, R.drawable.a5, R.drawable.a6, R.drawable.a1};
		for (int frame : expected) {
			idle(100);
			assertEquals(frame, shadowOf(frames.getBackground()).getCreatedFromResId());
		}
		stopTake(given, TAKE);
		// The file holds exactly the microphone's samples, in order.
		assertArrayEquals(TAKE, read(testPcm()));
		assertEquals(R.drawable.mice_on, drawableId(view(R.id.startstop)));
		assertEquals(View.GONE, frames.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.VoiceChangeListLayout).getVisibility());

		record(OTHER_TAKE);
		// A second take replaces test.pcm rather than adding to it.
		assertArrayEquals(OTHER_TAKE, read(testPcm()));

		// Destroying the screen, as a rotation does, ends a running take and the frame loop.
		AtomicInteger drained = startTake(TAKE);
		waitFor(() -> drained.get() == TAKE.length);
		controller.pause().stop().destroy();
		waitFor(() -> testPcm().length() == 2L * TAKE.length);
		idle(100);
		// No task remains scheduled on the main looper, so the frame loop stopped posting.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void eachVoicePlaysTheRecordingAtItsRate () throws Exception {
		record(TAKE);
		for (int i = 0; i < VOICES.length; i++) {
			tap(VOICES[i]);
			hear(i + 1);
		}
		// One rate per tap, in the order the voices were tapped.
		assertEquals(Arrays.stream(RATES).boxed().toList(), Speaker.rates);
		for (short[] played : Speaker.played) {
			assertArrayEquals(TAKE, played);
		}
	}

	@Test
	public void saveCopiesTheTakeAndStoresItsRateAndCancelSavesNothing () throws Exception {
		record(TAKE);
		tap(R.id.save1);
		answer(dialog("FILE NAME"), AlertDialog.BUTTON_NEGATIVE);
		// Cancel creates no folder and shows no toast.
		assertFalse(SAVED.exists());
		assertNull(ShadowToast.getTextOfLatestToast());

		save(2, "chipmunk");
		assertArrayEquals(TAKE, read(new File(SAVED, "chipmunk.pcm")));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Opens the activity's database by the same file name and version 1 to read what the save
		// stored.
		MyDataBase db = new MyDataBase(activity, "girlVoiceChanger.db", null, 1);
		try (Cursor rows = db.getReadableDatabase().query("voice_table", new String[] {"name", "frequency"}, null, null, null, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals("chipmunk", rows.getString(0));
			assertEquals(22000, rows.getInt(1));
		}
	}

	@Test
	public void backFromOptionsGivesBackTheMicAndTheMenu () throws Exception {
		record(TAKE);
		assertFalse(view(R.id.menu).isClickable());
		tap(R.id.back_from_options);
		assertEquals(View.GONE, view(R.id.VoiceChangeListLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.startstop).getVisibility());
		assertTrue(view(R.id.startstop).isClickable());
		assertTrue(view(R.id.menu).isClickable());
	}

	@Test
	public void menuListsEverySavedRecordingSubfoldersToo () throws Exception {
		record(TAKE);
		save(0, "lady");
		save(7, "slow");
		File inner = new File(SAVED, "old");
		inner.mkdirs();
		// A .pcm file in a subfolder must be listed, while notes.txt, which is not .pcm, must not.
		Files.write(new File(inner, "kept.pcm").toPath(), new byte[4]);
		Files.write(new File(SAVED, "notes.txt").toPath(), new byte[4]);
		tap(R.id.menu);
		assertEquals(View.VISIBLE, view(R.id.recordDataLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.back_from_recordings).getVisibility());
		assertEquals(Set.of("lady.pcm", "slow.pcm", "kept.pcm"), new HashSet<>(rows()));
	}

	@Test
	public void tappingARowPlaysThatFileAtItsSavedRate () throws Exception {
		record(TAKE);
		save(1, "baby");
		record(OTHER_TAKE);
		save(7, "slow");
		tap(R.id.menu);
		list().performItemClick(null, row("slow.pcm"), 0);
		hear(1);
		// The later save plays at its own stored rate, not at that of the first save.
		assertEquals(List.of(10000), Speaker.rates);
		assertArrayEquals(OTHER_TAKE, Speaker.played.get(0));
	}

	@Test
	public void longPressDeletesOnYesAndKeepsOnNo () throws Exception {
		record(TAKE);
		save(0, "lady");
		save(1, "baby");
		tap(R.id.menu);
		// The long-click listener is called directly, as a long press would call it.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, row("lady.pcm"), 0);
		answer(dialog("Confirm Delete File..."), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(SAVED, "lady.pcm").exists());

		list().getOnItemLongClickListener().onItemLongClick(list(), null, row("lady.pcm"), 0);
		answer(dialog("Confirm Delete File..."), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(SAVED, "lady.pcm").exists());
		// After deleting, the list is rebuilt and shows only the remaining file.
		assertEquals(List.of("baby.pcm"), rows());
	}

	@Test
	public void backClosesTheListThenTheOptionsThenLeaves () throws Exception {
		tap(R.id.menu);
		tap(R.id.back_from_recordings);
		assertEquals(View.GONE, view(R.id.recordDataLayout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.back_from_recordings).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());

		record(TAKE);
		tap(R.id.menu);
		// Both halves of a hardware back press, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(500);
		assertEquals(View.GONE, view(R.id.recordDataLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.VoiceChangeListLayout).getVisibility());

		// Each back closes one layer: the list, then the voice panel, and only then does the
		// activity finish.
		activity.onBackPressed();
		idle(500);
		assertEquals(View.GONE, view(R.id.VoiceChangeListLayout).getVisibility());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listCopesWithNoFolderAndWithAFileThatHasNoRate () throws Exception {
		tap(R.id.menu);
		// With no saved folder yet, the list gets no adapter at all.
		assertNull(list().getAdapter());

		record(TAKE);
		SAVED.mkdirs();
		// A .pcm file saved without going through save has no database row.
		Files.copy(testPcm().toPath(), new File(SAVED, "stray.pcm").toPath());
		tap(R.id.menu);
		list().performItemClick(null, row("stray.pcm"), 0);
		hear(1);
		// Such a file plays at rate 0.
		assertEquals(List.of(0), Speaker.rates);
	}
}
