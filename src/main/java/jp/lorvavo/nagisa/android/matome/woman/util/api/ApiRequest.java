/*
 * Builds the list API URLs from string resources and defines a Volley request whose reply body is
 * a zip archive. parseNetworkResponse turns the zipped body into one JSONArray per archive entry.
 * Volley then passes that list to deliverResponse, which forwards it to the listener.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import jp.lorvavo.nagisa.android.matome.woman.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ApiRequest extends Request<List<JSONArray>> {

	public Response.Listener<List<JSONArray>> mListener;
	
	public static final String APP_VERSION_CODE = "1.0.0";
	public static final String APP_ID = "woman";
	
	/**
	 * Returns null for a null category, so callers must check the result before building a
	 * request.
	 */
	public static String getEntryListUri(Context context, Category category) {
		if (category == null) {
			return null;
		}
		final String base = context.getString(R.string.api_base);
		return context.getString(R.string.api_entry, base, category.name, APP_VERSION_CODE, APP_ID);
	}
	
	public static String getSiteListUri(Context context) {
		final String base = context.getString(R.string.api_base);
		return context.getString(R.string.api_site, base, APP_VERSION_CODE, APP_ID);
	}
	
	public static String getAnalyticsUri(Context context, String uri) {
		return context.getString(R.string.api_analytics, uri);
	}
	
	public static enum Category {
		NEW("new"),
		DAILY("daily"),
		WEEKLY("weekly"),
		MONTHLY("monthly");

		/**
		 * This lowercase value goes into the entry URL in place of the enum constant name.
		 */
		final String name;
		Category(String name) {
			this.name = name;
		}
	}
	
	public ApiRequest(int method, String url, Response.Listener<List<JSONArray>> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<List<JSONArray>> parseNetworkResponse(NetworkResponse response) {
		List<JSONArray> array = new ArrayList<JSONArray>();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(response.data)));
		try {
			// IOUtils.readLines stops at the end of the current zip entry, so each archive entry
			// yields one JSONArray, in archive order.
			while (zis.getNextEntry() != null) {
				List<String> lines = IOUtils.readLines(zis);
				StringBuilder jsonBuilder = new StringBuilder();
				for (String line : lines) {
					// Lines are joined with no separator, so line breaks in the entry text are
					// dropped before parsing.
					jsonBuilder.append(line);
				}
				JSONArray json = new JSONArray(jsonBuilder.toString());
				array.add(json);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any read or parse failure discards the arrays already built and reports a single
			// VolleyError instead.
			return Response.error(new VolleyError("Read Error"));
		} catch (JSONException e) {
			e.printStackTrace();
			return Response.error(new VolleyError("JSON Error"));
		} finally {
			IOUtils.closeQuietly(zis);
		}
		// An archive with no entries still succeeds, with an empty list.
		return Response.success(array, getCacheEntry());
	}

	@Override
	protected void deliverResponse(List<JSONArray> response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
