/*
 * Runs one file download as an AsyncTask. doInBackground fetches the URL in params[0], adds a
 * Cookie header from params[3] when present, and copies the body into params[2] under directory
 * params[1], creating the directory first. Progress and the result then reach the taskCallback on
 * the UI thread through onProgressUpdate and onPostExecute.
 */
package tw.com.velrenia.net;

import android.os.AsyncTask;

import com.talribex.config.EnvironmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params {url, directory, fileName[, cookie]} to directory/fileName. Progress goes to
 * the callback in percent; the saved path (null on failure) and then the status follow.
 */
public class ApkDownloader extends AsyncTask<String, Integer, String>
{
	public interface taskCallback
	{
		void doInBackground(int progress);
		void doPostExecute(String result);
		void doPostStatus(EnvironmentConfig.ResultStatus status);
	}

	private final taskCallback callback;

	public ApkDownloader(taskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(120 * 1000);
			conn.setReadTimeout(120 * 1000);
			if (params.length > 3 && params[3] != null)
				conn.setRequestProperty("Cookie", params[3]);
			// Any status other than 200 returns null without creating a file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			File dir = new File(params[1]);
			if (!dir.exists())
				dir.mkdirs();
			File file = new File(dir, params[2]);
			// getContentLength gives -1 when the length is unknown, and then no progress is
			// published. With a known length, 512000 bytes done of 2048000 gives 25; done is a
			// long, so done * 100 does not overflow.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long done = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				done += count;
				if (total > 0)
					publishProgress((int) (done * 100 / total));
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Any exception while connecting or copying gives null, which the callback then
			// reports as fail.
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		callback.doInBackground(values[0]);
	}

	@Override
	protected void onPostExecute(String result)
	{
		callback.doPostExecute(result);
		// The status follows the result: finish when a path came back, fail for null.
		callback.doPostStatus(result != null ? EnvironmentConfig.ResultStatus.finish : EnvironmentConfig.ResultStatus.fail);
	}
}
