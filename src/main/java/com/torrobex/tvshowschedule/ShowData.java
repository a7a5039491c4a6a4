package com.torrobex.tvshowschedule;

import android.content.Context;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Scanner;

/**
 * The Class ShowData.
 */
public class ShowData {

	/** The context. */
	public Context context;

	/** The show name. */
	public String showName;

	/** The show dir. */
	public String showDir;

	/** The data. */
	public ArrayList<String> data = new ArrayList<String>();

	/** The location. */
	private String location;

	/**
	 * Instantiates a new show data.
	 * 
	 * @param show
	 *            the show
	 * @param context
	 *            the context
	 * @param location
	 *            the location
	 */
	public ShowData(ShowSubscription show, Context context, String location) {
		showName = show.getShowName();
		showDir = show.getShowDir();
		this.context = context;
		this.location = location;
	}

	/**
	 * Fills the data list, from the weekly cache file or from the show's
	 * online guide.
	 */
	public void getData() {

		// Any failure not caught inside ends getData. Whatever was added to data until then stays.
		try {
			String showDir = this.showDir;
			Calendar now = Calendar.getInstance();
			// The cache file's first line holds the week number it was written in, with its year,
			// so the same week number in another year does not count as current.
			int week = now.get(Calendar.YEAR) * 100 + now.get(Calendar.WEEK_OF_YEAR);
			int updatedWeek;
			boolean update = true;

			try {
				FileInputStream input = context.openFileInput("show_data_"
						+ showDir);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(input));

				updatedWeek = Integer.parseInt(reader.readLine());
				reader.close();

				// A location change forces a refetch even within the same week.
				if (week == updatedWeek && !Main.locChanged)
					update = false;

			} catch (Exception e) {
				// If the file does not exist, an exception happens and update
				// is true.
			}

			if (update) {
				URL url;
				HttpURLConnection connection;
				BufferedReader reader;
				String line;
				FileOutputStream output;
				FileInputStream input;

				// In case of need of update, it opens a url connection and
				// gets the selected show's tv guide page.
				url = new URL(context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE).getString("guideServer", "https://epguides.com/") + showDir + "/");
				connection = (HttpURLConnection) url.openConnection();
				reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				output = context .openFileOutput("provShowPage", Context.MODE_PRIVATE);

				// The episode table of the guide is stored in a temporary
				// file, then a scanner reads the file counting the number of
				// times that the season header appears on it.
				while (!(line = reader.readLine()).contains("<td class='epinfo right'>")) {
				}

				// Copies the lines after the epinfo marker up to and including the first
				// "</table>" line. If the marker never appears, readLine returns null in the loop
				// above and the exception ends getData.
				while ((line = reader.readLine()) != null) {
					output.write((line + "\n").getBytes());

					if (line.contains("</table>"))
						break;
				}

				connection.disconnect();
				reader.close();
				output.close();

				input = context.openFileInput("provShowPage");

				Scanner counterScan = new Scanner(
						new BufferedInputStream(input));

				// One season header per table, counted so that all but the last two seasons can be
				// skipped.
				int tables = 0;

				while (counterScan.hasNextLine()) {
					line = counterScan.nextLine();

					if (line.contains("<td colspan='5' class='bold'>"))
						tables++;

				}
				counterScan.close();
				input.close();

				// Now it opens the stored raw guide, splits it by season
				// headers and skips all of them except the last two seasons.
				input = context.openFileInput("provShowPage");

				output = context.openFileOutput("show_data_" + showDir,
						Context.MODE_PRIVATE);

				// Week line first; the cached branch below skips it when reading.
				output.write((String.valueOf(week) + "\n").getBytes());

				Scanner bigScan = new Scanner(new BufferedInputStream(input));
				bigScan.useDelimiter("<tr><td colspan='5' class='bold'>");

				// Discards the text before the first season header.
				bigScan.next();

				// For example, with tables = 5 seasons 1 to 3 are skipped and the loop below reads
				// seasons 4 and 5. With fewer than two headers, a next() call throws and getData
				// stops.
				for (int z = 0; z < tables - 2; z++)
					bigScan.next();

				String end = "";

				// Only location "0" selects the US dates. A non-numeric location throws here.
				if (Integer.parseInt(location) == 0)
					end = "AMERICA";
				else
					end = "OTHERS";

				for (int w = 0; w < 2; w++) {
					Scanner guideScanner = new Scanner(bigScan.next());

					// The first two lines of each season block are not episode rows.
					guideScanner.nextLine();
					guideScanner.nextLine();

					while (guideScanner.hasNextLine()) {

						line = guideScanner.nextLine();

						// This row marks the end of the season's episodes.
						if (line.contains("<td colspan='5'>"))
							break;

						// The next part of the code manipulates line by line
						// the schedule. It leaves intact the raw text, searches
						// for specific sequences on this and reconstruct from
						// their location the show data. Then the US/Other and
						// Day/Month switch will be made.
						try {
							// Removes everything from the first "</a>" to the last "</td>", then
							// turns the remaining cell ends into spaces. Token 0 is ignored, token
							// 1 is the episode, tokens 2–4 are "Day Mon YY", and the rest is the
							// title. A row that does not fit is printed and skipped.
							line = line.replaceAll("</a>.*</td>", "");
							line = line.replace("</td>", " ");
							String[] data = Html.fromHtml(line).toString().split(" ");

							String episodeNumber = data[1];

							String showDate = data[2] + " " + data[3] + " "
									+ data[4];

							String showTitle = "";

							for (int i = 5; i < data.length; i++) {
								showTitle += data[i] + " ";
							}

							showTitle = showTitle.trim();

							// Record format is millis_dd/mm/yyyy_name_episode_title. The same
							// string goes to the cache, so cached and fresh reads give identical
							// lines.
							this.data.add(getDateMilis(showDate, end)
									+ "_"
									+ (updateWithLoc(
											stringMonthToIntMonth(showDate),
											end)) + "_" + this.showName + "_"
									+ episodeNumber + "_" + showTitle);

							output.write((getDateMilis(showDate,
									end)
									+ "_"
									+ (updateWithLoc(
											stringMonthToIntMonth(showDate),
											end)) + "_" + this.showName + "_"
									+ episodeNumber + "_" + showTitle + "\n")
									.getBytes());

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					guideScanner.close();
				}

				output.close();

				input.close();

				bigScan.close();

				// The temporary page file is removed only when every step above succeeded.
				context.deleteFile("provShowPage");

			} else {
				FileInputStream input = context.openFileInput("show_data_"
						+ showDir);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(input));

				String line;
				reader.readLine();
				while ((line = reader.readLine()) != null) {
					data.add(line);
				}
				reader.close();
				input.close();
			}
		} catch (Exception e) {
			// Errors are discarded; the caller sees only what data holds.
			e.toString();
		}
	}

	// Makes the conversion from 'Day Month Year' to milis
	/**
	 * Gets the date milis.
	 * 
	 * @param date
	 *            the date
	 * @param loc
	 *            the loc
	 * @return the date milis
	 */
	public String getDateMilis(String date, String loc) {
		// "14 Mar 13" gives day 14, month 2 (0-based), year 2013. For AMERICA the result is the
		// millis of 14 March 2013 00:00 local time; for any other location it is 15 March.
		Scanner dateScan = new Scanner(date);
		dateScan.useDelimiter(" ");

		int day, month, year;
		day = dateScan.nextInt();
		month = getMonth(dateScan.next()) - 1;
		year = Integer.parseInt("20" + dateScan.next());

		// Makes the change from US guide to Other countries guide
		if (!loc.contains("AM")) {
			// month is already 0-based, as GregorianCalendar wants it, so a month end rolls over
			// into the next month: "31 Mar 13" gives 1 April, as updateWithLoc does.
			GregorianCalendar temp = new GregorianCalendar(year, month, day);
			temp.add(Calendar.DATE, 1);

			day = temp.get(Calendar.DAY_OF_MONTH);
			month = temp.get(Calendar.MONTH);
			year = temp.get(Calendar.YEAR);
		}

		dateScan.close();

		return String.valueOf(new GregorianCalendar(year, month, day)
				.getTimeInMillis());
	}

	// Shifts the 'day/month/year' date for the location and pads it
	/**
	 * Update with loc.
	 * 
	 * @param date
	 *            the date
	 * @param loc
	 *            the loc
	 * @return the string
	 */
	public String updateWithLoc(String date, String loc) {
		// Takes "d/m/yy" with a 1-based month, e.g. "14/3/13". It returns "14/03/2013", or
		// "15/03/2013" outside AMERICA.
		Scanner dateScan = new Scanner(date);
		dateScan.useDelimiter("/");

		int day, month, year;
		day = dateScan.nextInt();
		month = dateScan.nextInt();
		year = Integer.parseInt("20" + dateScan.next());

		// Change again from US->OOC
		if (loc.contains("AM")) {
		} else {
			GregorianCalendar temp = new GregorianCalendar(year, --month, day);
			temp.add(Calendar.DATE, 1);

			day = temp.get(Calendar.DAY_OF_MONTH);
			month = temp.get(Calendar.MONTH) + 1;
			year = temp.get(Calendar.YEAR);
		}
		String dayS, monthS, yearS;
		dayS = String.valueOf(day);
		monthS = String.valueOf(month);
		yearS = String.valueOf(year);

		// Making the resulting form consistent
		if (day < 10)
			dayS = "0" + dayS;

		if (month < 10)
			monthS = "0" + monthS;

		dateScan.close();

		return dayS + "/" + monthS + "/" + yearS;
	}

	/**
	 * Gets the month.
	 * 
	 * @param monthS
	 *            the month s
	 * @return the month
	 */
	public static int getMonth(String monthS) {
		// Matches three-letter English abbreviations, case-sensitive. Returns 1–12, or 0 when
		// nothing matches.
		String[] monthTable = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
				"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		int month = 0;
		for (int i = 0; i < 12; i++) {
			if (monthS.equals(monthTable[i])) {
				month = i + 1;
				break;
			}
		}

		return month;
	}

	/**
	 * String month to int month.
	 * 
	 * @param date
	 *            the date
	 * @return the string
	 */
	public String stringMonthToIntMonth(String date) {
		// "14 Mar 13" becomes "14/3/13", with no zero padding.
		Scanner dateScan = new Scanner(date);
		dateScan.useDelimiter(" ");

		String day, month, year;
		day = dateScan.next();
		month = String.valueOf(getMonth(dateScan.next()));
		year = dateScan.next();
		dateScan.close();

		return day + "/" + month + "/" + year;
	}

}
