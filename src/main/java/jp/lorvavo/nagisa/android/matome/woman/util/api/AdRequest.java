/*
 * Fetches ad posts with a Volley GET and turns the JSON reply into Entry objects flagged as ads.
 * The URL comes from a string resource filled with three fixed values. AdListener reads the
 * "posts" array, parses each post on its own, and hands the resulting list to the subclass through
 * onResponseEntry.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest extends JsonObjectRequest {

	private static final String AD_POST_TYPE = "romly-list-ad";
	private static final String AD_SLUG = "romly-woman-android";
	private static final String AD_TAG = "ver1.0.0";

	public AdRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, getAdUri(context), null, listener, errorListener);
	}      

	public static String getAdUri(Context context) {
		return context.getString(R.string.api_ad, AD_POST_TYPE, AD_SLUG, AD_TAG);
	}
	
	public static abstract class AdListener implements Response.Listener<JSONObject> {
		
		/**
		 * Each listener has its own formatter for the post's "date" field; text that does not fit
		 * this pattern fails in parse below.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				List<Entry> entryList = new ArrayList<Entry>();
				JSONArray entries = response.getJSONArray("posts");
				for (int i = 0; i < entries.length(); i++) {
					// A post that throws JSONException is skipped alone, so one malformed post
					// does not drop the others.
					try {
						JSONObject entry = entries.getJSONObject(i);
						Entry e = parsePost(entry);
						entryList.add(e);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// This runs even when every post failed, and then passes an empty list; only a
				// missing "posts" array skips the callback.
				onResponseEntry(entryList);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		public abstract void onResponseEntry(List<Entry> entries);
		
		private Entry parsePost(JSONObject post) throws JSONException {
			System.out.println(post);
			long id = post.getLong("id");
			// The value is not needed, but getString still throws when "slug" is absent, so such a
			// post is dropped.
			post.getString("slug");
			String title = post.getString("title");
			String date = post.getString("date");
			JSONObject customFields = post.getJSONObject("custom_fields");
			// Each custom field is an array, and only its first element is read; an absent or
			// empty array throws and drops the whole post.
			String link = customFields.getJSONArray("link").getString(0);
			double timeNew = customFields.getJSONArray("time-new").getDouble(0);
			int rankDaily = customFields.getJSONArray("rank-daily").getInt(0);
			int rankWeekly = customFields.getJSONArray("rank-weekly").getInt(0);
			int rankMonthly = customFields.getJSONArray("rank-monthly").getInt(0);
			String excludeUrlScheme = customFields.getJSONArray("exclude-url-scheme").getString(0);
			String thumb = customFields.getJSONArray("thumb").getString(0); 
			Entry e = new Entry();
			try {
				// Dividing milliseconds by 1000 gives seconds, so 1500 ms becomes 1. On
				// ParseException, created is left as the new Entry had it, and the post is still
				// returned.
				e.setCreated(dateFormat.parse(date).getTime() / 1000);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			e.setTitle(title);
			e.setLink(link);
			e.setThumbUrl(thumb);
			e.setId(id);
			e.setAdTimeNew(timeNew);
			e.setAdRankDaily(rankDaily);
			e.setAdRankWeekly(rankWeekly);
			e.setAdRankMonthly(rankMonthly);
			e.setAdExcludeUriScheme(excludeUrlScheme);
			e.setAd(true);
			return e;
		}
	}
}
