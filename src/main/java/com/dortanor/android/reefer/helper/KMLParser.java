/*
 * Loads locations from KML, read either from a bundled asset or by HTTP POST to a fixed server
 * address, and turns each Placemark into a Location sorted by name. buildLocations does the
 * parsing for both sources, with parseAddressHTML and parseDetails splitting the HTML description
 * into name, street and phone. It also offers a great-circle distance and a decimal rounding
 * helper.
 */
package com.dortanor.android.reefer.helper;

import android.content.res.Resources;

import com.dortanor.android.reefer.application.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KMLParser {
	/**
	 * Returns the response body as text, or null after a network or protocol failure.
	 */
	private static String getXmlFromUrl(String urlString) {
		String xml = null;
		try {
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlString);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			xml = EntityUtils.toString(httpEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// return XML
		return xml;
	}

	/**
	 * Reads the whole stream as UTF-8 in 2048-char chunks and closes it even when reading fails.
	 */
	private static String convertStreamToString(InputStream is)
			throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[2048];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return writer.toString();
	}

	/**
	 * Each Placemark must list its elements in this exact order; any other tag makes require
	 * throw, and the method then returns only the placemarks read so far, unsorted.
	 */
	public static ArrayList<Location> buildLocations(String input) {
		ArrayList<Location> locList = new ArrayList<Location>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(input));

			// get root
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "kml");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "Document");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "Placemark");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "Style");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "IconStyle");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "Icon");
				parser.nextTag();
				String iconUrl = parser.nextText();
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "Icon");
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "IconStyle");
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "Style");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "address");

				// the address element holds Latitude,Longitude
				List<String> co = Arrays.asList(parser.nextText().split(
						"\\s*,\\s*"));
				// The text is split on commas with optional spaces; fewer than two parts or a
				// non-number throws an exception that the catches here do not handle.
				Double latitude = Double.valueOf(co.get(0));
				Double longitude = Double.valueOf(co.get(1));

				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "description");
				String address = parser.nextText();
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "Point");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "coordinates");
				String coordinates = parser.nextText();
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "Point");
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "Placemark");

				// Fields come from parts 1 to 3 of the cleaned description, so it must split into
				// at least four parts; part 0 is skipped.
				address = parseAddressHTML(address);
				List<String> rawAddress = parseDetails(address);
				String name = rawAddress.get(1);
				String street = rawAddress.get(2);
				String phoneNumber = rawAddress.get(3);

				Location curLocation = new Location(name, street, phoneNumber,
						longitude, latitude, iconUrl, coordinates);
				locList.add(curLocation);
			}
			parser.require(XmlPullParser.END_TAG, null, "Document");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "kml");
			
			Collections.sort(locList, new CompareLocations());
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return locList;
	}

	public static ArrayList<Location> getLocationsFromKml(Resources resources) {
		ArrayList<Location> locList = new ArrayList<Location>();
		try {
			// Only IOException is caught here, so a runtime error from buildLocations reaches the
			// caller.
			InputStream is = resources.getAssets().open("kml/TKlocations.kml");
			locList = buildLocations(convertStreamToString(is));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return locList;
	}
	
	public static ArrayList<Location> getLocationsFromKml() {
		ArrayList<Location> locList = new ArrayList<Location>();
		try {
			// A failed download gives null, and StringReader throws on null, which this catch
			// turns into an empty list.
			locList = buildLocations(getXmlFromUrl("https://apps.tracking.example/Combo/kml/TKlocations.kml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locList;
	}

	/**
	 * Uses the haversine formula: the arc is scaled by an earth radius in miles, then by 1609
	 * metres per mile and 0.001 to give kilometres, so one degree of latitude comes to about 111.2
	 * km.
	 */
	public static double distanceInKM(double lat1, double lon1, double lat2,
			double lon2) {
		double radius = 3958.75;// approximately miles
		int unit = 1609;// miles ->meters
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math
				.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double miles = radius * c;
		double meters = unit * miles;
		return meters * 0.001;
	}

	/**
	 * Going through Double.toString rounds the printed decimal, so 2.675 with two decimals becomes
	 * 2.68 rather than 2.67.
	 */
	public double round(double d, int decimals) {
		return new BigDecimal(Double.toString(d)).setScale(decimals,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Turns tags into ~ separators and drops labels: "<b>Name: Depot</b><br/>Street 1" becomes
	 * "Depot~Street 1" once ~~ is collapsed.
	 */
	public static String parseAddressHTML(String address) {
		return address.replace("<H4>", "").replace("</H4>", "~")
				.replace("<b>", "").replace("</b>", "~")
				.replace("<br/>", "~").replace("~~", "~").replace("Name: ", "")
				.replace("Address: ", "").replace("Phone: ", "");
	}

	/**
	 * Text without ~ gives a one-element list; split drops trailing empty parts, so "a~b~" gives
	 * two parts.
	 */
	public static List<String> parseDetails(String details) {
		return details.contains("~") ? Arrays.asList(details.split("~"))
				:  Arrays.asList(new String[] { details });
	}

}
