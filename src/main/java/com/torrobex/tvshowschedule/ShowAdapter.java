package com.torrobex.tvshowschedule;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The Class ShowAdapter.
 */
public class ShowAdapter extends ArrayAdapter<ShowEntry> {

	/** The items. */
	private ArrayList<ShowEntry> items;

	/** The context. */
	private Context context;

	/** The extended. */
	protected boolean extended = false;

	/** The translation active. */
	protected boolean translationActive;

	/** The language and location selected. */
	protected String languageSelected, locationSelected;

	/**
	 * Instantiates a new show adapter.
	 * 
	 * @param context
	 *            the context
	 * @param textViewResourceId
	 *            the text view resource id
	 * @param items
	 *            the items
	 * @param extended
	 *            the extended
	 * @param translation
	 *            the translation active
	 * @param language
	 *            the language selected
	 * @param loc
	 *            the location selected
	 */
	public ShowAdapter(Context context, int textViewResourceId,
			ArrayList<ShowEntry> items, boolean extended,
			boolean translation, String language, String loc) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.extended = extended;
		translationActive = translation;
		languageSelected = language;

		locationSelected = loc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row gets the new show's texts and click listener below, and starts with its
		// sinopsis closed.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row, null);
		}

		final ShowEntry show = items.get(position);
		if (show != null) {
			// The tag tells a sinopsis that arrives for the row's last show from one for this one.
			v.setTag(show);
			v.findViewById(R.id.sinopsisProgress).setVisibility(View.GONE);
			TextView name = (TextView) v.findViewById(R.id.ppal);
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView episodeNumber = (TextView) v.findViewById(R.id.cap);
			TextView episodeName = (TextView) v.findViewById(R.id.cap_name);
			if (name != null) {
				name.setText(show.getName());
			}
			if (date != null) {
				date.setText(show.getDate());
			}
			if (episodeNumber != null) {
				// A cap such as "2-05" is shown as "2x05". getCap() must not be null here.
				String aux = show.getCap().replace('-', 'x');
				episodeNumber.setText(aux);
			}
			if (episodeName != null) {
				String epN = show.getCapName();
				episodeName.setEllipsize(TextUtils.TruncateAt.END);
				episodeName.setText(epN);
			}

			// A new listener is built on every bind, so each row owns its own downloader, target
			// view and handler.
			v.setOnClickListener(new CallbackOnClickListener() {

				private SinopsisDownloader downloader;

				private View sinopsisView;

				// The no-argument Handler binds to the thread running getView, so handleMessage
				// runs there even though the downloader thread triggers it.
				private Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// handling the server's callback, unless the row shows another show now
						if (sinopsisView.getTag() != show)
							return;
						if (downloader.sinopsis.length() > 0) {
							// Non-empty text: the spinner gives way to the caption and styled
							// text. An empty sinopsis takes the else branch and shows
							// noSinopsisText instead.
							sinopsisView.findViewById(R.id.sinopsisProgressBar)
									.setVisibility(View.GONE);

							WebView sinopsisText = (WebView) sinopsisView
									.findViewById(R.id.sinopsisText);
							// Transparent so the row background shows behind the text.
							sinopsisText.setBackgroundColor(Color.TRANSPARENT);
							sinopsisText
									.loadData(
											"<html><body>"
													+ "<p align=\"justify\">"
													+ "<font size=\"3\">"
													+ "<i><span style=\"color: rgb(102, 102, 102)\">"
													+ Html.toHtml(Html.fromHtml(downloader.sinopsis.trim()))
													+ "</span></font></p>"
													+ "</body></html>",
											"text/html; charset=utf-8", "utf-8");
							sinopsisView.findViewById(R.id.sinopsisText)
									.setVisibility(View.VISIBLE);
							sinopsisView.findViewById(R.id.sinopsisCaption)
									.setVisibility(View.VISIBLE);

							sinopsisView.findViewById(R.id.noSinopsisText)
									.setVisibility(View.GONE);
							sinopsisView.requestLayout();
						} else {
							sinopsisView.findViewById(R.id.sinopsisProgressBar)
									.setVisibility(View.GONE);
							sinopsisView.findViewById(R.id.sinopsisText)
									.setVisibility(View.GONE);

							sinopsisView.findViewById(R.id.sinopsisCaption)
									.setVisibility(View.GONE);

							sinopsisView.findViewById(R.id.noSinopsisText)
									.setVisibility(View.VISIBLE);
						}
					}
				};

				// Toggles on each click. sinopsisProgress being GONE means closed, so a click
				// opens it and starts a download; otherwise it closes.
				@Override
				public void onClick(View view) {
					// If the selected show's sinopsis is not shown this code
					// shows the sinopsis and animates it as a progress bar until
					// the server returns a response. And when it does, it will
					// be shown on the provided handler.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						view.findViewById(R.id.sinopsisText)
								.setBackgroundColor(0x01000000);
					else
						view.findViewById(R.id.sinopsisText)
								.setBackgroundColor(Color.TRANSPARENT);

					if (view.findViewById(R.id.sinopsisProgress)
							.getVisibility() == View.GONE) {
						view.findViewById(R.id.sinopsisProgress).setVisibility(
								View.VISIBLE);
						view.findViewById(R.id.sinopsisProgressBar)
								.setVisibility(View.VISIBLE);

						view.findViewById(R.id.sinopsisText).setVisibility(
								View.GONE);

						view.findViewById(R.id.sinopsisCaption).setVisibility(
								View.GONE);

						view.findViewById(R.id.noSinopsisText).setVisibility(
								View.GONE);
						// Both fields are set before the thread starts, because the handler reads
						// them when the response arrives.
						sinopsisView = view;
						downloader = new SinopsisDownloader(context, show
								.getName(), show.getDate(), show.getCap(),
								this, translationActive, languageSelected,
								locationSelected);
						// Every opening click starts a new download thread. Closing does not stop
						// a running one.
						new Thread(downloader).start();
					} else {
						// If the selected show's sinopsis is shown this code
						// will call De-Animaton dynamics of the progress bar
						// and hide the sinopsis.
						view.findViewById(R.id.sinopsisProgress).setVisibility(
								View.GONE);
						view.findViewById(R.id.sinopsisProgressBar)
								.setVisibility(View.GONE);
						view.findViewById(R.id.sinopsisText).setVisibility(
								View.GONE);
						view.findViewById(R.id.sinopsisCaption).setVisibility(
								View.GONE);

						view.findViewById(R.id.noSinopsisText).setVisibility(
								View.GONE);
					}

				}

				// Called from the downloader thread; the empty message moves the UI update onto
				// the handler's thread.
				@Override
				public void returnServiceResponse() {
					// when called this will do a callback to the handler on the
					// view.
					handler.sendEmptyMessage(0);

				}
			});

			// The row starts closed, so this click opens it.
			if (extended) {
				// If called to be extended the view is clicked to simulate
				// showing of the sinopsis and animation of the progress bar
				// until the server returns a response.
				v.performClick();
			}
		}
		return v;
	}
}
