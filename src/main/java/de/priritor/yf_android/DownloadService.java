/*
 * Downloads a URL on the IntentService worker thread and reports through the ResultReceiver passed
 * in the intent. With a FILENAME extra the bytes go to that file; without one they are gathered in
 * memory. The steps run in a fixed order: connect, read the content length, open the stream, open
 * the file and copy. The first failing step sends UPDATE_ERROR with an ERRDESC text and stops.
 * Progress is sent after each read chunk, and UPDATE_FINISHED closes a successful run.
 */
package de.priritor.yf_android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.priritor.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService
{
	/**
	 * Callers put RECEIVER, URL and optionally FILENAME in the intent; the remaining names are
	 * keys in the result bundles.
	 */
	public static final String RECEIVER = "receiver";
	public static final String URL = "url";
	public static final String FILENAME = "filename";
	public static final String PROGRESS = "progress";
	public static final String PROGRESS_MAX = "progress_max";
	public static final String DATA = "data";
	public static final String ERRDESC = "errdesc";

	/**
	 * Sent as the resultCode of ResultReceiver.send; a receiver tells the message types apart by
	 * comparing against these constants.
	 */
	public static final int UPDATE_PROGRESS = 815;
	public static final int UPDATE_FINISHED = 655;
	public static final int UPDATE_ERROR = 792;

	public DownloadService()
	{
		// IntentService uses this name for its worker thread.
		super("DownloadService");
      }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra(URL);
		String filename = intent.getStringExtra(FILENAME);
		// Every report, error or success, goes through this receiver, so the intent must carry
		// one.
		ResultReceiver viewer = (ResultReceiver)intent.getParcelableExtra(RECEIVER);
		int len = 0;
		URL getfile_url;
		URLConnection connection;

		ByteBuffer b = null;
		// A null or empty filename selects memory mode. Only then is b created, so during the copy
		// exactly one of b and getfile_output is non-null.
		if ((filename == null) || ("".equals(filename)))
		{
			b = new ByteBuffer(0);
		}
		
		// Download the file

		try
		{
			// A malformed URL and a failed connect both fall into the same catch.
			getfile_url = new URL(url);
			connection = getfile_url.openConnection();
			connection.connect();
		} 
		catch (Exception e)
		{
			// Error loading file

			Bundle bundle_error = new Bundle();
			String errdesc = "unable to connect to URL " + url;
			bundle_error.putString(ERRDESC, errdesc);
			viewer.send(UPDATE_ERROR, bundle_error);
			return;
		}

		// this will be useful so that you can show a typical 0-100% progress bar
		try
		{
			// getContentLength gives -1 when the length is unknown, and that value is passed on
			// unchanged as PROGRESS_MAX.
			len = connection.getContentLength();
		} 
		catch (Exception e)
		{
			// Error loading file

			Bundle bundle_error = new Bundle();
			String errdesc = "unable to determine content length of URL "
					+ url;
			bundle_error.putString(ERRDESC, errdesc);
			viewer.send(UPDATE_ERROR, bundle_error);
			return;
		}

		// download the file
		InputStream getfile_input;
		try
		{
			// openStream opens a fresh connection to the same URL, so the bytes are not read
			// through the connection opened above.
			getfile_input = new BufferedInputStream(getfile_url.openStream());
		} 
		catch (Exception e)
		{
			// could not download from URL

			Bundle bundle_error = new Bundle();
			String errdesc = "unable to download from URL " + url;
			bundle_error.putString(ERRDESC, errdesc);
			viewer.send(UPDATE_ERROR, bundle_error);
			return;
		}

		// open file output stream
		OutputStream getfile_output = null;
		try
		{
			if ((filename != null) && !"".equals(filename))
			{
				getfile_output = new FileOutputStream(filename);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();

			// could not output file

			Bundle bundle_error = new Bundle();
			String errdesc = "unable to output to file " + filename;
			bundle_error.putString(ERRDESC, errdesc);
			viewer.send(UPDATE_ERROR, bundle_error);
			return;
		}

		// catch any I/O exceptions here...
		try
		{
			// Reads 1 KB at a time; each chunk is reported as the running byte total before it is
			// written.
			byte[] data = new byte[1024];
			long total = 0;
			int count;
			while ((count = getfile_input.read(data)) != -1)
			{
				total += count;
				// publishing the progress....
				Bundle resultData = new Bundle();
				resultData.putInt(PROGRESS,(int) total);
				resultData.putInt(PROGRESS_MAX, len);
				viewer.send(UPDATE_PROGRESS, resultData);

				// writing to file
				if (getfile_output != null)
				{
					getfile_output.write(data, 0, count);
				}
				else
				{
					if (b!=null)
					{
						b.append(data, 0, count);
					}
				}
			}

			if (getfile_output != null)
			{
				getfile_output.flush();
				// closing streams
				getfile_output.close();
			}
			getfile_input.close();

		} 
		catch (IOException e)
		{
			// error while downloading

			Bundle bundle_error = new Bundle();
			String errdesc = "error while downloading URL " + url;
			bundle_error.putString(ERRDESC, errdesc);
			viewer.send(UPDATE_ERROR, bundle_error);
			return;
		}

		// finished
		
        Bundle resultData = new Bundle();  
        // Progress updates carry byte totals, but the finish message carries a fixed 100.
        resultData.putInt(PROGRESS, 100);
        if (b!=null)
        {
        	// Only memory mode returns the bytes; in file mode the data is already in the named
        	// file.
        	resultData.putByteArray(DATA, b.getBytes());
        }		
        viewer.send(UPDATE_FINISHED, resultData);        
	}
}
