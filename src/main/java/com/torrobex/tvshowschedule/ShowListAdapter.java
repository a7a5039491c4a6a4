/*
 * Builds the rows of a list of show names used to add or remove subscriptions, depending on the
 * mode string given at construction. Tapping a row flashes it, then either appends the show to the
 * UserSubscriptions file or rewrites that file without it; after a write it clears Main.isUpdated,
 * starts a ShowRssInterface thread, calls the callback and shows a toast. Two buttons in each row
 * run a web search for the name on a background thread and open the page it leads to.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The Class ShowListAdapter.
 */
public class ShowListAdapter extends ArrayAdapter<String> {

	/** The items. */
	private ArrayList<String> items;
	
	/** The context. */
	private Context context;
	
	/** The mode. */
	private String mode;

	/**
	 * Told through returnServiceResponse after each add or remove has been written.
	 */
	private Callback callback;

	/**
	 * Instantiates a new show list adapter.
	 * @param mod the mode
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param items the items
	 * @param callback the callback
	 */
	public ShowListAdapter(String mod, Context context, int textViewResourceId, ArrayList<String> items, Callback callback) {
		super(context, textViewResourceId, items);
		mode = mod;
		this.items = items;
		this.context = context;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// First a listener is set. If mode is add, then the show's name will be selected to be added into the app's shows database, as well as it will be unsubscribed(removed from
		// database) when selected if in mode remove.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);

			// The icon is chosen only when a row is inflated; recycled rows keep theirs, which
			// holds because mode never changes. A mode other than "add" or "remove" gets no icon,
			// and its clicks only flash the row.
			if(mode.equals("add"))
				((ImageView)v.findViewById(R.id.rowIcon)).setImageResource(R.drawable.ic_add);
			else if(mode.equals("remove"))
				((ImageView)v.findViewById(R.id.rowIcon)).setImageResource(R.drawable.ic_remove);

		}

		final String item = items.get(position);
		if (item != null) {
			TextView label = (TextView) v.findViewById(R.id.Label);

			if (label != null) {
				label.setText(Html.fromHtml(item));
			}

		}
		
		v.findViewById(R.id.wikipediaLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {

						// Text in parentheses is removed and the doubled space this leaves is
						// closed, so "Name (US) Show" becomes "Name Show" before the suffix is
						// added.
						final String query = item.replaceAll("\\((.*?)\\)", "").replace("  ", " ").concat(" TV Show Wikipedia");
						
	          String pageUrl = "";
	          try {
							// btnI asks for the first result's redirect. HttpURLConnection follows
							// redirects, so getURL() is the final address. When it holds "?q=" the
							// part after it is taken as the page to open; else it is the page.
							URL urlAux = new URL(context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE).getString("searchServer", "http://www.google.com/") + "search?q=" + URLEncoder.encode(query) + "&btnI");
							HttpURLConnection conn = (HttpURLConnection) urlAux.openConnection();
							// pageUrl is set only on HTTP 200; on any other code it stays empty
							// and nothing is opened.
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									pageUrl = conn.getURL().toString();
									if (pageUrl.contains("?q="))
										pageUrl = pageUrl.substring(pageUrl.indexOf("?q=")+3);    
							}
							conn.disconnect();
							
							if(pageUrl != ""){
								Intent i = new Intent(Intent.ACTION_VIEW);
								// Required because context is not known to be an Activity.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setData(Uri.parse(pageUrl));
								context.startActivity(i);
							}
						} catch (Exception e) {
							 // Any network or parse failure ends the thread quietly, with nothing
							 // opened.
							 e.getCause();
						}
						
					}
				}).start();
			}
		});
		
		v.findViewById(R.id.imdb_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {

						// Same steps as the Wikipedia button, with " TV IMDB" as the suffix.
						final String query = item.replaceAll("\\((.*?)\\)", "").replace("  ", " ").concat(" TV IMDB");
						
	          String pageUrl = "";
	          try {
					URL urlAux = new URL(context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE).getString("searchServer", "http://www.google.com/") + "search?q=" + URLEncoder.encode(query) + "&btnI");
					HttpURLConnection conn = (HttpURLConnection) urlAux.openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						
						pageUrl = conn.getURL().toString();
						if (pageUrl.contains("?q="))
							pageUrl = pageUrl.substring(pageUrl.indexOf("?q=")+3);
					}
					conn.disconnect();
					
					if(pageUrl != ""){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(pageUrl));
						context.startActivity(i);
					}
				} catch (Exception e) {
					 e.getCause();
				}
						
					}
				}).start();
			}
		});

		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				InputMethodManager imm = (InputMethodManager) context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
				
				// Green at alpha 80 of 255, fading to transparent over 1000 ms as feedback for the
				// tap.
				ColorDrawable cd = new ColorDrawable(Color.GREEN);
				cd.setAlpha(80);
				
				ColorDrawable[] color = {cd, new ColorDrawable(Color.TRANSPARENT)};
				TransitionDrawable trans = new TransitionDrawable(color);
				arg0.setBackgroundDrawable(trans);
				trans.startTransition(1000);

				if (mode.equals("add")) {
					// If any step throws, the empty catch skips the rest, so no callback or toast
					// follows.
					try {
						// MODE_APPEND adds one line per tap, so tapping the same show twice stores
						// it twice.
						FileOutputStream out = context.openFileOutput("UserSubscriptions",
								Context.MODE_APPEND);
						out.write((new ShowSubscription(item, getContext()).getInStoreFormat() + "\n")
								.getBytes());
						out.flush();
						out.close();
						// Cleared after every change to the file, in both modes.
						Main.isUpdated = false;
						new Thread(new ShowRssInterface(context, "add", item)).start();
						
						callback.returnServiceResponse();

						Toast.makeText(
								context,
								context.getString(R.string.ConfMessage_1)
										+ item
										+ context.getString(R.string.addConfirmed_2),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}

				} else if (mode.equals("remove")) {
					try {
						ArrayList<String> subscriptions = new ArrayList<String>();
						FileInputStream in = context.openFileInput("UserSubscriptions");
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						String s;
						// Lines are matched by show name, ignoring case, so every copy of the show
						// is dropped, duplicates from repeated adds included.
						ShowSubscription toRemove = new ShowSubscription(item, "");
						while ((s = reader.readLine()) != null) {
							if (!(new ShowSubscription(s).getShowName()
									.equalsIgnoreCase(toRemove.getShowName())))
								subscriptions.add(s);
						}
						in.close();
						reader.close();

						// MODE_PRIVATE truncates the file, which then holds only the kept lines in
						// their old order.
						FileOutputStream out = context.openFileOutput("UserSubscriptions",
								Context.MODE_PRIVATE);
						for (int i = 0; i < subscriptions.size(); i++) {
							out.write((subscriptions.get(i) + "\n").getBytes());
						}
						out.flush();
						out.close();
						Main.isUpdated = false;
						new Thread(new ShowRssInterface(context, "delete", item)).start();
						callback.returnServiceResponse();

						Toast.makeText(
								context,
								context.getString(R.string.ConfMessage_1)
										+ item
										+ context.getString(R.string.removeConfirmed_2),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}
				}
			}
		});

		return v;
	}
}
