package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;
import com.briroto.android.ui.GDrawableExt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Holds a decoded bitmap, an encoded byte buffer, or both. compress() builds the buffer from the
 * bitmap, and decompress() rebuilds the bitmap from the buffer.
 */
class CompressibleDrawable implements GDrawableExt, GDrawablePrivate
{
	/**
	 * Public constructor.
	 *
	 * @param filePath File path or content URI of the source image.
	 * @param rotation Rotation degrees.
	 */
	public CompressibleDrawable(String filePath, int rotation)
	{
		// This must be set before loadBitmap runs, because loading from a media-store URI can
		// replace it with the stored orientation.
		m_rotation = rotation;
		m_bitmap = loadBitmap(filePath, true);
	}

	/**
	 * Static create function.  Instantiates a new CompressibleDrawable and checks to see
	 * if it represents a real image.  This function returns null if it cannot instantiate
	 * a valid image.
	 *
	 * @param filePath File path or content URI of the source image.
	 * @param rotation Rotation degrees.
	 *
	 * @return Drawable instance or null.
	 */
	public static GDrawable create(String filePath, int rotation)
	{
		CompressibleDrawable drawable = new CompressibleDrawable(filePath, rotation);
		return (drawable.m_bitmap != null) ? (GDrawable)drawable : null;
	}

	/**
	 * Constructor.
	 *
	 * @param drawable Drawable whose bitmap is associated with this wrapper.
	 */
	public CompressibleDrawable(BitmapDrawable drawable)
	{
		m_bitmap = drawable.getBitmap();
	}

	/**
	 * Constructor.
	 *
	 * @param bitmap Bitmap to associate with this wrapper.
	 */
	public CompressibleDrawable(Bitmap bitmap)
	{
		m_bitmap = bitmap;
	}

	// GDrawable
	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean compress()
	{
		// Ensure we have a bitmap.
		if (null == m_bitmap)
		{
			return false;
		}

		// Clear any old data, then encode.
		clearBuffer();
		try
		{
			m_buffer = m_scaleEnabled
				? scaleAndEncode(m_bitmap, m_scaleWidth, m_scaleHeight, m_scaleMode, m_rotation, m_compressFormat, m_quality)
				: encodeBitmap(m_bitmap, m_compressFormat, m_rotation, m_quality);
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
			return false;
		}

		return true;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean decompress(boolean freeBuffer)
	{
		// Ensure we have a buffer.
		if (null == m_buffer)
		{
			return false;
		}

		// Decode the buffer, free buffer if necessary.
		m_bitmap = decodeBytes(m_buffer, m_scaleEnabled);
		if (freeBuffer)
		{
			clearBuffer();
		}

		return (null != m_bitmap);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void clearBuffer()
	{
		m_buffer = null;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public byte[] getBuffer()
	{
		return m_buffer;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public int getLength()
	{
		return (null == m_buffer) ? 0 : m_buffer.length;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void setBuffer(byte[] data, int length, boolean freeAllocator)
	{
		m_buffer = data;
	}

	// GDrawableExt
	/**
	 * @{inheritDoc}
	 */
	@Override
	public BitmapDrawable getImage()
	{
		// A new wrapper is built on each call, around whatever m_bitmap holds at the time,
		// including null.
		return new BitmapDrawable(ApplicationHolder.getAppContext().getResources(), m_bitmap);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void setCompression(int format, int quality)
	{
		m_compressFormat = format;
		m_quality = quality;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void setRotation(int rotation)
	{
		m_rotation = rotation;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void setScale(boolean enabled, int scaleMode, int scaleWidth, int scaleHeight)
	{
		m_scaleEnabled = enabled;
		m_scaleMode = scaleMode;
		m_scaleWidth = scaleWidth;
		m_scaleHeight = scaleHeight;
	}

	private Bitmap loadBitmap(String filePath, boolean resize)
	{
		if (Helpers.isEmpty(filePath))
		{
			return null;
		}

		// Any string containing "://" is treated as a URI. Everything else is treated as a plain
		// file path.
		return (filePath.contains("://"))
			? loadFromUri(filePath, resize)
			: decodeFile(filePath, resize);
	}

	@SuppressWarnings("deprecation")
	private Bitmap loadFromUri(String uriString, boolean resize)
	{
		try
		{
			// Build URI and context reference.
			Uri uri = Uri.parse(uriString);
			if (null == uri)
			{
				return null;
			}
			Context context = ApplicationHolder.resolveContext(null);
			if (null == context)
			{
				return null;
			}

			// Attempt to pull file path and orientation.
			String filePath = null;
			int orientation = 0;
			Cursor cursor = null;
			try
			{
				// Read from media store.
				cursor = MediaStore.Images.Media.query(context.getContentResolver(), uri, null);
				if ((null != cursor) && cursor.moveToFirst())
				{
					// Get file path if we can.
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column >= 0)
					{
						filePath = cursor.getString(column);
						// An empty or unreadable path is dropped, so the content-resolver stream
						// below is used instead.
						if (Helpers.isEmpty(filePath) || !(new File(filePath)).canRead())
						{
							filePath = null;
						}
					}

					// Read orientation.
					column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					orientation = (column >= 0) ? cursor.getInt(column) : 0;
				}
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
			finally
			{
				if (null != cursor)
				{
					cursor.close();
				}
			}

			// We have a file path... decode the bitmap there.
			if (!Helpers.isEmpty(filePath))
			{
				// The media-store orientation replaces the rotation given to the constructor, but
				// only on this file-path branch.
				m_rotation = orientation;
				return decodeFile(filePath, true);
			}

			InputStream stream;

			// Get dimensions.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds-only pass consumes the stream, so the URI is opened a second time for the
			// real decode.
			stream = context.getContentResolver().openInputStream(uri);
			try
			{
				BitmapFactory.decodeStream(stream, null, options);
			}
			finally
			{
				stream.close();
			}

			// Set sample size and decode.
			setSampleSize(options);
			stream = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap;
			try
			{
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			}
			finally
			{
				stream.close();
			}
			return bitmap;
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		return null;
	}

	private static void setSampleSize(BitmapFactory.Options options)
	{
		final int IMG_TARGET_SIZE = 320;
		int ss = 1;
		int ratio = (int)Math.floor(Math.min(options.outWidth, options.outHeight)/(double)IMG_TARGET_SIZE);
		// Picks the highest power of two set in ratio, starting from the largest positive int
		// power. The loop stops above 1, so a ratio below 2 leaves ss at 1. Example: 4000x3000
		// gives 3000/320 = 9.375, floored to 9, whose highest bit is 8. That decodes to about
		// 500x375.
		for (int i = 0x40000000; i > 1; i >>>= 1)
		{
			if (0 != (ratio & i))
			{
				ss = i;
				break;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = ss;
		// Clears the dimensions left behind by the bounds-only pass before the real decode.
		options.outWidth = 0;
		options.outHeight = 0;

		// For Android versions that support it, set inPurgeable.
		Field field;
		try
		{
			// Looked up by reflection because the field may be absent. If it is, the error is
			// ignored and decoding goes on without it.
			field = BitmapFactory.Options.class.getField("inPurgeable");
			field.set(options, true);
		}
		catch (Throwable ex)
		{
			// Nothing to do here.
		}
	}

	private static Bitmap decodeFile(String filePath, boolean resize)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (resize)
			{
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				setSampleSize(options);
			}
			return BitmapFactory.decodeFile(filePath, options);
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		return null;
	}

	private static Bitmap scaleBitmap(Bitmap data, int scaleWidth, int scaleHeight, int scaleMode)
	{
		// Ensure we have a source bitmap to work with and that target demensions are
		// sane.  Return null here if we cannot proceed.
		if ((null == data) || (scaleWidth <= 0) || (scaleHeight <= 0))
		{
			return null;
		}

		// Get source dimensions and calculate image dimensions we want.
		int sourceWidth = data.getWidth();
		int sourceHeight = data.getHeight();
		// Mode 0, or a source that already matches the target, is left at its size. Mode 1 fits
		// inside the box but never enlarges. Mode 2 fits inside the box. Mode 4 fills the box.
		// Mode 3 fills the box, but leaves the image alone when either side already fits. Any
		// other mode returns null.
		if ( (scaleMode != 0) &&
			 ((sourceWidth != scaleWidth) || (sourceHeight != scaleHeight)))
		{
			if ( (1 == scaleMode) &&
				 (sourceWidth <= scaleWidth) && (sourceHeight <= scaleHeight))
			{
				scaleWidth = sourceWidth;
				scaleHeight = sourceHeight;
			}
			else if (  (3 == scaleMode) &&
				 ((sourceWidth <= scaleWidth) || (sourceHeight <= scaleHeight)))
			{
				scaleWidth = sourceWidth;
				scaleHeight = sourceHeight;
			}
			else
			{
				double xScale;
				double yScale;
				if ( (2 == scaleMode) || (1 == scaleMode) )
				{
					xScale = scaleWidth / (double)sourceWidth;
					yScale = scaleHeight / (double)sourceHeight;
					// Example for fitting: 800x600 into 400x400 gives xScale 0.5 and yScale 0.667.
					// The smaller scale wins, so the result is 400x300.
					if (xScale <= yScale)
					{
						scaleHeight = (int)(sourceHeight * xScale);
					}
					else
					{
						scaleWidth = (int)(sourceWidth * yScale);
					}
				}
				else if ( (4 == scaleMode) || (3 == scaleMode) )
				{
					xScale = scaleWidth / (double)sourceWidth;
					yScale = scaleHeight / (double)sourceHeight;
					// Example for filling: 800x600 into 400x400 takes the larger scale, 0.667. The
					// width becomes 533, so the result is 533x400.
					if (xScale >= yScale)
					{
						scaleHeight = (int)(sourceHeight * xScale);
					}
					else
					{
						scaleWidth = (int)(sourceWidth * yScale);
					}
				}
				else
				{
					return null;
				}
			}
		}

		// Rescale image if we need to.
		if ((sourceWidth != scaleWidth) || (sourceHeight != scaleHeight))
		{
			data = Bitmap.createScaledBitmap(data, scaleWidth, scaleHeight, true);
		}

		return data;
	}

	private static byte[] scaleAndEncode(Bitmap data, int scaleWidth, int scaleHeight, int scaleMode, int rotation, int formatCode, int quality)
	{
		// Scaling happens before rotation, so the target size is compared with the unrotated
		// dimensions.
		return encodeBitmap(scaleBitmap(data, scaleWidth, scaleHeight, scaleMode), formatCode, rotation, quality);
	}

	private static Bitmap rotateBitmap(Bitmap data, int rotation)
	{
		if (0 == rotation)
		{
			return data;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(data, 0, 0, data.getWidth(), data.getHeight(), matrix, true);
	}

	private static byte[] encodeBitmap(Bitmap data, int formatCode, int rotation, int quality)
	{
		// Ensure we have a bitmap and lookup format by code.
		if (null == data)
		{
			return null;
		}
		data = rotateBitmap(data, rotation);
		Bitmap.CompressFormat format;
		// Code 0 selects JPEG and code 1 selects PNG. Any other code yields a null buffer.
		if (0 == formatCode)
		{
			format = Bitmap.CompressFormat.JPEG;
		}
		else if (1 == formatCode)
		{
			format = Bitmap.CompressFormat.PNG;
		}
		else
		{
			return null;

		}

		// Try the actual compression.
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			data.compress(format, quality, stream);
			byte[] output = stream.toByteArray();
			stream.close();
			return output;
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		return null;
	}

	private static Bitmap decodeBytes(byte[] data, boolean resize)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (resize)
			{
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				setSampleSize(options);
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		return null;
	}

	private Bitmap m_bitmap;
	private byte[] m_buffer = null;
	private boolean m_scaleEnabled = false;
	private int m_scaleMode = 0;
	private int m_scaleWidth = 0;
	private int m_scaleHeight = 0;
	private int m_compressFormat = 1;
	private int m_quality = 100;
	private int m_rotation = 0;
}
