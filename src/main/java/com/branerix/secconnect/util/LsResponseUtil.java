/*
 * Pulls values out of a login response body, decoded with the platform default charset. Hidden
 * form fields come from a regex, and session-update URLs come either from an XML body through
 * CommonsUtil.parseSimpleXml or from urlArr script assignments. Null or blank content yields an
 * empty, mutable collection.
 */
package com.branerix.secconnect.util;

import com.branerix.secconnect.net.LsResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LsResponseUtil {
	
	private static Pattern sessionUpdtUrlPattern = Pattern.compile("urlArr\\[.+?\\]\\s*?=\\s*?\"(.+?SESSIONUPDATE.+?)\"");
	
	/**
	 * Matches only hidden inputs whose type, name and value attributes appear in that order and
	 * use double quotes.
	 */
	private static Pattern wsLoginFieldPattern = Pattern.compile("<input[\\s.]*type=\"hidden\"[\\s.]*name=\"([^>\"]*)\"[^>]*?value=\"([^\"]*)\"[^>]*?>");
	
	/**
	 * Parse and get necessary web login fields(in form of hidden inputs) from login response content;
	 * @param response Http response retrieved from web login
	 */
	public static Map<String, String> parseWsLoginFields(LsResponse response) {
		Map<String, String> fields = new HashMap<String, String>();
		if (response == null || 
				response.responseContents == null) {
			return fields;
		}
		
		String contents = new String(response.responseContents);
		if (CommonsUtil.isEmptyString(contents)) {
			return fields;
		}
		
		Matcher m = wsLoginFieldPattern.matcher(contents);
		while (m.find()) {
			if (m.groupCount() == 2) {
				// A repeated field name keeps its last value.
				fields.put(m.group(1), m.group(2));
			}
		}
		
		return fields;
	}
	
	/**
	 * Get session-update urls included in login response;
	 */
	public static List<String> parseSessionUpdateUrls(LsResponse response) {
		List<String> list = new ArrayList<String>();
		
		if (response == null || 
				response.responseContents == null) {
			return list;
		}
		
		String contents = new String(response.responseContents);
		if (CommonsUtil.isEmptyString(contents)) {
			return list;
		}
		
		// Only these two exact spellings of the declaration select the XML path.
		if (contents.indexOf("<?xml") >= 0 || contents.indexOf("<?XML") >= 0) {
			//xml login response
			
			Map<String, Object> map = CommonsUtil.parseSimpleXml(contents);
			// parseSimpleXml lowercases names, so any casing of sessionUpdateUrl matches, and
			// repeated elements arrive as a list.
			if (map.containsKey("sessionupdateurl")) {
				Object obj = map.get("sessionupdateurl");
				if (obj != null && obj instanceof String) {
					list.add((String)obj);
				} else if (obj != null && obj instanceof List) {
					list.addAll((List<String>)obj);
				}
			}
			
		} else {
			//in http response
			Matcher m = sessionUpdtUrlPattern.matcher(contents);						 
			// Captures the quoted value in lines such as urlArr[0] = "...SESSIONUPDATE...", which
			// needs at least one character on each side of SESSIONUPDATE; matches are added in
			// document order.
			while (m.find()) {
				list.add(m.group(1));
			}
		}
		
		return list;
	}

}
