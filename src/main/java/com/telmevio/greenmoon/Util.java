package com.telmevio.greenmoon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.telmevio.greenmoon.exception.GenericException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;

public class Util {

	/** Longest side of a thumbnail decoded from the camera file, in pixels */
	private static final int thumbSize = 512;

	/**
	 * The one preferences file that holds all of the app's data.
	 */
	public static SharedPreferences getSavePref(Context context) {
		return context.getSharedPreferences("com.telmevio.greenmoon.save", Context.MODE_PRIVATE);
	}

	/**
	 * Made once and kept. Ids are joined with ',' and '~', so it holds neither.
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences pref = getSavePref(context);
		String deviceId = pref.getString(Consts.deviceId, "");
		if (deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString().substring(0, 8);
			pref.edit().putString(Consts.deviceId, deviceId).commit();
		}
		return deviceId;
	}

	public static void saveFile(Context context, String name, String data) throws IOException {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	public static String loadFile(Context context, String name) throws IOException {
		FileInputStream in = context.openFileInput(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * The colour name of a category, used as the drawable "circle_" + colour. "Other" and unknown
	 * categories are beige.
	 */
	public static String categoryToColor(String category) {
		String[] categories = {"Produce", "Dairy", "Meat", "Bakery", "Frozen", "Drinks", "Household"};
		String[] colors = {"green", "blue", "red", "orange", "teal", "purple", "grey"};
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equalsIgnoreCase(category)) {
				return colors[i];
			}
		}
		return "beige";
	}

	/**
	 * Returns a copy of array with text inserted at index.
	 */
	public static String[] insertString(String[] array, String text, int index) {
		String[] result = new String[array.length + 1];
		System.arraycopy(array, 0, result, 0, index);
		result[index] = text;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	/**
	 * The manifest's versionCode, or 0 when it can't be read.
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Lowercase hex SHA-256 of the pairs written name=value and joined with '&', in the order sent.
	 */
	public static String generateRequestSignature(List<NameValuePair> pairs) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < pairs.size(); i++) {
			if (i > 0) {
				text.append('&');
			}
			text.append(pairs.get(i).getName()).append('=').append(pairs.get(i).getValue());
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file the camera writes an item's picture to.
	 */
	public static File getPictureFile(Context context, String id) throws GenericException {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new GenericException("No picture folder.");
		}
		return new File(dir, Consts.imagePrefix + id + ".jpg");
	}

	public static String encodeBitmapBase64(Context context, Bitmap bitmap) throws GenericException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
			throw new GenericException("Unable to compress bitmap.");
		}
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Decodes the image at path scaled down by a power of two so neither side is much over
	 * thumbSize. Returns null when the file isn't an image.
	 */
	public static Bitmap decodeBitmapThumb(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= thumbSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Deletes the camera file of an item.
	 */
	public static void deleteItemImage(Context context, String id) {
		try {
			getPictureFile(context, id).delete();
		} catch (GenericException ignore) {
			// no folder, nothing to delete
		}
	}
}
