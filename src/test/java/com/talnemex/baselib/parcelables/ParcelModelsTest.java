/*
 * Checks that the parcelable models, a cast map and the parcel helpers write and read back in
 * step, and also checks the image, gender and email rules. trip() puts a value in a Bundle,
 * marshals it to bytes and reads it back from a fresh Parcel, so every field goes through real
 * serialization. bytes() captures a model's own writeToParcel output, and equal bytes for an
 * original and its copy show that no field was lost. One test follows the feedback page's event
 * from the app's intent, through a trip, to the send-log broadcast it fires.
 */
package com.talnemex.baselib.parcelables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.mediacontent.CastMember;
import com.talnemex.baselib.mediacontent.ImagesWrapper;
import com.talnemex.baselib.mediacontent.Person;
import com.talnemex.baselib.mediacontent.simple.SimpleCertificationRating;
import com.talnemex.baselib.mediacontent.simple.SimpleCountry;
import com.talnemex.baselib.mediacontent.simple.SimpleGenre;
import com.talnemex.baselib.mediacontent.simple.SimpleLanguage;
import com.talnemex.baselib.mediacontent.simple.SimplePerson;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The models travel through a marshalled Parcel, as a Bundle between processes carries them. */
@RunWith(RobolectricTestRunner.class)
public class ParcelModelsTest {

	@Test
	public void modelsSurviveAParcelRoundTrip() {
		SimpleCertificationRating rating = new SimpleCertificationRating("18+");
		// The id is set after construction, so a field outside the constructor is checked as well.
		rating.id = "r1";
		List<Parcelable> models = Arrays.<Parcelable>asList(
				new Action(Action.TYPE_LOCAL_BROADCAST, "filter", "value", 3),
				new Event(Event.TYPE_URL_PATTERN, "/done/", new Action(1, "f", null, 0)),
				new Event(Event.TYPE_NONE, null, null),
				new ParcelableCollection<Parcelable>(Arrays.<Parcelable>asList(new SimpleCountry("Norway", "no", "NO"),
						new SimpleGenre("g1", "Drama"))),
				new SimpleUrlImage("http://localhost/a.png"),
				new SimpleLanguage("ru"), new SimplePerson("Ann Lee", "p7"), rating,
				new ImagesWrapper(Arrays.asList(new SimpleUrlImage("http://localhost/1.png"), new SimpleUrlImage("http://localhost/2.png"))),
				Gender.getFemale(), new Email("user@example.com"));
		// Each copy must be a new object of the same class whose written bytes match the
		// original's exactly.
		for (Parcelable model : models) {
			Parcelable copy = trip(model);
			assertNotSame(model, copy);
			assertEquals(model.getClass(), copy.getClass());
			assertArrayEquals(model.toString(), bytes(model), bytes(copy));
		}
		// The event also compares equal to its copy after a trip.
		assertEquals(models.get(1), trip(models.get(1)));

		// A cast (role -> people) goes as a map and comes back in role order.
		HashMap<String, List<Person>> cast = new CastMember.Builder().addDirector("Jo Doe")
				.addActor("Ann Lee", "p7").addActor("Bo Kim").build();
		Parcel parcel = Parcel.obtain();
		parcel.writeMap(cast);
		parcel.setDataPosition(0);
		// Reading the map back needs the test's class loader to rebuild the Person lists.
		HashMap<String, List<Person>> back = parcel.readHashMap(getClass().getClassLoader());
		parcel.recycle();
		// Names come out in the order they were added, joined by a comma and a space, and a role
		// with nobody gives the empty string.
		assertEquals("Ann Lee, Bo Kim", CastMember.Extractor.getNamesByRole(CastMember.ACTOR, back));
		assertEquals("Jo Doe", CastMember.Extractor.getNamesByRole(CastMember.DIRECTOR, back));
		assertEquals("p7", back.get(CastMember.ACTOR).get(0).getId());
		assertEquals("", CastMember.Extractor.getNamesByRole(CastMember.WRITER, back));
	}

	@Test
	public void sparseArraysItemListsAndEmptyLanguagesReadBackInStep() {
		SparseArray<String> names = new SparseArray<>();
		names.put(3, "three");
		names.put(7, "seven");
		Parcel parcel = Parcel.obtain();
		// Three writes in a row and then a sentinel string; the "end" read below shows each read
		// consumed exactly its own bytes.
		BaseParcelable.writeSparseArray(names, parcel);
		BaseItem.writeParcelableList(parcel, Arrays.<Parcelable>asList(new SimpleUrlImage("http://localhost/a.png"), new AdTracking()), 0);
		parcel.writeString("end");
		parcel.setDataPosition(0);
		SparseArray<String> back = BaseParcelable.readStringSparseArray(parcel);
		List<Parcelable> items = new ArrayList<>();
		BaseItem.readParcelableList(parcel, items);
		String end = parcel.readString();
		parcel.recycle();
		assertEquals("three", back.get(3));
		assertEquals("seven", back.get(7));
		assertNull(items.get(0));
		assertTrue(items.get(1) instanceof AdTracking);
		assertEquals("end", end);
		// The empty language keeps an empty name after a trip.
		assertEquals("", trip(SimpleLanguage.EMPTY).getName());
	}

	/** The feedback page's event, after its trip, sends the log hash that its URL carries. */
	@Test
	public void feedbackEventActionSendsItsHashAfterTheTrip() {
		// The bundle is tripped first, so the event and its action are rebuilt from the parcel.
		Bundle bundle = trip(ApplicationBase.getInstance().getFeedbackIntent().getBundleExtra("bundle"));
		ArrayList<Event> events = bundle.getParcelableArrayList("items");
		final List<String> got = new ArrayList<>();
		BroadcastReceiver host = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getStringExtra(Action.KEY_VALUE));
			}
		};
		TvLocalBroadcastManager.getInstance().registerReceiver(host, new IntentFilter(ApplicationInitBase.INTENT_FILTER_SEND_LOG));

		// The rebuilt action's perform() returns true and sends one SEND_LOG broadcast whose value
		// is the hash at the end of the href.
		assertTrue(events.get(0).getAction().perform());
		shadowOf(Looper.getMainLooper()).idle();
		TvLocalBroadcastManager.getInstance().unregisterReceiver(host);
		assertEquals(1, got.size());
		assertTrue(bundle.getString("href").endsWith("/" + got.get(0)));
		// An action built with type 1 returns false from perform().
		assertFalse(new Action(1, "f", "v", 0).perform());
	}

	@Test
	public void imagesWrapperPicksAtRandomThenTheClosestAspect() {
		List<SizedImage> images = Arrays.asList(new SizedImage("4x3", 400, 300), new SizedImage("16x9", 1600, 900),
				new SizedImage("none", 0, 0));
		Set<String> picked = new HashSet<>();
		// Each new wrapper picks again, and over 200 wrappers all three images must turn up, so
		// the pick is random per wrapper.
		for (int i = 0; i < 200; i++) {
			picked.add(new ImagesWrapper(images).getImageUrl());
		}
		assertEquals(3, picked.size());

		ImagesWrapper wrapper = new ImagesWrapper(images);
		// A 160x90 request matches the 16x9 image exactly, and the no-argument call afterwards
		// returns that same image.
		assertEquals("16x9", wrapper.getImageUrl(160, 90));
		assertEquals("16x9", wrapper.getImageUrl());
		// A zero height still gives 16x9.
		assertEquals("16x9", wrapper.getImageUrl(50, 0));
		// 100x80 is a ratio of 1.25, closer to 4x3's 1.33 than to 16x9's 1.78.
		assertEquals("4x3", wrapper.getImageUrl(100, 80));
		// The original height is now the 4x3 image's 300, the last one picked.
		assertEquals(300, wrapper.getOriginalHeight());
	}

	@Test
	public void genderAndEmailRules() {
		// Parsing ignores surrounding spaces and case; both "not specified" and null give the very
		// same not-specified object.
		assertTrue(Gender.parse(" MALE ").isMale());
		assertSame(Gender.getNotSpecified(), Gender.parse("not specified"));
		assertSame(Gender.getNotSpecified(), Gender.parse(null));
		assertEquals(Gender.getFemale(), Gender.parse(Gender.getFemale().toString()));
		ApplicationBase app = ApplicationBase.getInstance();
		assertEquals("Female", Gender.getFemale().getGenderLocalized(app.getResources()));
		// The not-specified gender is shown as Other.
		assertEquals("Other", Gender.getNotSpecified().getGenderLocalized(app.getResources()));

		// Surrounding spaces are trimmed both for validation and in toString.
		Email email = new Email(" user@example.com ");
		assertTrue(email.isValid());
		assertEquals("user@example.com", email.toString());
		assertFalse(new Email("user@").isValid());
		assertFalse(Email.getInvalidEmail().isValid());
		// The feedback URL carries the address only when it is valid.
		assertTrue(app.getFeedbackURL("t/$HASH$", "h", null, email).endsWith("t/h/email/user@example.com"));
		// With an invalid address, $HASH$ is still replaced by the hash but nothing is appended.
		assertEquals("t/h", app.getFeedbackURL("t/$HASH$", "h", null, new Email("user@")));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> T trip(T value) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("v", value);
		Parcel out = Parcel.obtain();
		out.writeBundle(bundle);
		byte[] data = out.marshall();
		out.recycle();
		Parcel in = Parcel.obtain();
		in.unmarshall(data, 0, data.length);
		in.setDataPosition(0);
		Bundle back = in.readBundle(ParcelModelsTest.class.getClassLoader());
		in.recycle();
		return (T) back.getParcelable("v");
	}

	/**
	 * The model's own writeToParcel output only, without a Bundle around it, so originals and
	 * copies can be compared byte for byte.
	 */
	private static byte[] bytes(Parcelable value) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();
		parcel.recycle();
		return data;
	}

	/** An image of a known size, as a server's image entity reports it. */
	private static class SizedImage extends SimpleUrlImage {
		/**
		 * Returned as the original size, so aspect matching can be tested with fixed numbers.
		 */
		private final int mWidth;
		private final int mHeight;

		SizedImage(String url, int width, int height) {
			super(url);
			mWidth = width;
			mHeight = height;
		}

		@Override
		public int getOriginalWidth() {
			return mWidth;
		}

		@Override
		public int getOriginalHeight() {
			return mHeight;
		}
	}
}
