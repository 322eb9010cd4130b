/*
 * Fetches an image on a new background thread, buffers the whole body, decodes it with
 * BitmapFactory and reports progress, failure or the bitmap to the Listener on the main thread.
 * Each download call starts its own thread, and all of them share the one listener. saveBitmap is
 * a separate synchronous helper that answers on the caller's thread.
 */
package com.seltatro.ruulaisj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image over HTTP on a thread of its own; the listener hears on the main thread.
 */
public final class ImageDownloader
{
	public enum Failure
	{
		DOWNLOAD, DECODE, SAVE
	}

	public interface Listener
	{
		void onError(Failure failure);

		void onProgress(int percent);

		void onSuccess(Bitmap bitmap);
	}

	public interface SaveCallback
	{
		void onSaved();

		void onError(Failure failure);
	}

	private final Listener listener;
	/**
	 * Bound to the main looper, so every listener call runs on the UI thread whichever thread
	 * posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Listener listener)
	{
		this.listener = listener;
	}

	public void download(final String url, final boolean followRedirects)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] data;
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(followRedirects);
					// Is -1 when the server sends no length, and then no progress is reported.
					int length = connection.getContentLength();
					InputStream input = connection.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int c; (c = input.read(buffer)) != -1;)
					{
						output.write(buffer, 0, c);
						// Example: 8192 of 20000 bytes gives 8192 * 100 / 20000 = 40 percent.
						if (length > 0)
							progress(output.size() * 100 / length);
					}
					input.close();
					connection.disconnect();
					data = output.toByteArray();
				}
				catch (Exception e)
				{
					fail(Failure.DOWNLOAD);
					return;
				}
				// Runs on the download thread; a null bitmap means the bytes are not a decodable
				// image.
				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null)
				{
					fail(Failure.DECODE);
					return;
				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onSuccess(bitmap);
					}
				});
			}
		}).start();
	}

	private void progress(final int percent)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onProgress(percent);
			}
		});
	}

	private void fail(final Failure failure)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onError(failure);
			}
		});
	}

	// Writes the bitmap to file in the given format; recycle frees the bitmap afterwards.
	public static void saveBitmap(File file, Bitmap bitmap, SaveCallback callback, Bitmap.CompressFormat format, boolean recycle)
	{
		try
		{
			FileOutputStream output = new FileOutputStream(file);
			// Quality 100 is the highest; PNG ignores the quality argument.
			bitmap.compress(format, 100, output);
			output.close();
		}
		catch (Exception e)
		{
			callback.onError(Failure.SAVE);
			return;
		}
		finally
		{
			// The finally block also runs on failure, so the bitmap is recycled after onError has
			// run.
			if (recycle)
				bitmap.recycle();
		}
		// Reached only without an exception; with recycle set, the bitmap is already recycled when
		// onSaved runs.
		callback.onSaved();
	}
}
