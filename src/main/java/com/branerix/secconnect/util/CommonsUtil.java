/*
 * Static helpers shared across the package. They cover null-aware string checks, UTF-8 asset
 * loading into a caller's StringBuilder, URL normalization, org.json accessors that turn
 * JSONException into null or a no-op, an Activity superclass-name check, and a small XML
 * flattener. parseSimpleXml walks the text once, splitting markup characters from text, and passes
 * each finished element to mapPut, which lowercases names and gathers repeats into lists.
 */
package com.branerix.secconnect.util;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonsUtil {
	
	public static boolean equalsIgnoreCase(String s1, String s2) {
		
		// Two nulls count as equal. A null s1 with a non-null s2 is unequal, and a non-null s1
		// with a null s2 is unequal through String.equalsIgnoreCase.
		if ((s1 == null) && (s2 == null)) {
			return true;
		}
		
		if (s1 != null) {
			return s1.equalsIgnoreCase(s2);
		}
		
		return false;
	}
	
	public static boolean isEmptyString(Object obj) {
		if (obj == null) {
			return true;
		}
		
		// Any non-null object is judged by its toString text after trimming.
		return isEmptyString(obj.toString());
	}
	
	/**
	 * Check if a string is null, or it contains spaces only;
	 */
	public static boolean isEmptyString(String str) {
		
		return ((str == null) || (str.trim().length() == 0));
	}
	
	 public static void loadAsset(StringBuilder builder, AssetManager mgr, String filePath) 
         throws IOException {
		 
		 InputStream stream = null;
		 InputStreamReader reader = null;
		 try {
			 stream = mgr.open(filePath);
			 reader = new InputStreamReader(stream, "UTF-8");
			 
			 char[] buffer = new char[1024];
			 
			 // Reads 1024-character chunks and appends them to the caller's builder without
			 // clearing it first; the loop stops when read returns a non-positive count, which is
			 // -1 at the end of the stream.
			 int len = reader.read(buffer);
			 while (len > 0) {
				 builder.append(buffer, 0, len);
				 len = reader.read(buffer);
			 }
			 
		 } finally {
			 // Closing the reader also closes the stream it wraps.
			 if (reader != null) {
				 reader.close();
			 }
		 }
	 }
	 
	 public static String getEndpoint(String url) throws MalformedURLException{
		 URL u = getUrl(url);
		 return String.format("%s:%s", u.getHost(), u.getPort());
	 }
	 
	 public static URL getUrl(String urlStr) throws MalformedURLException{
		URL url = null;
		// Any text starting with "http", https included, is parsed as it is; everything else is
		// treated as a plain http address.
		if(urlStr.startsWith("http")){
			url = new URL(urlStr);
		}else{
			url = new URL("http://" + urlStr);
		}
		return url;
	 }
	 
	/**
	 * Swallows JSONException, so jobj is left unchanged when put fails.
	 */
	public static void setJsonAttr(String name, String value, JSONObject jobj) {
		try {
			jobj.put(name, value);
		} catch (JSONException e) {
		}
	}
		
	
	public static String getJsonAttr(String name, JSONObject jobj) {
		String s = null;
		try {
			// Null when the key is missing or its value cannot be read as a string.
			s = jobj.getString(name);
		} catch (JSONException e) {
		}
		
		return s;
	}
	
	public static JSONObject getJsonObj(String name, JSONObject jobj) {
		JSONObject obj = null;
		try {
			// Null when the key is missing or its value is not a JSON object.
			obj = jobj.getJSONObject(name);
		} catch (JSONException e) {
		}
		
		return obj;
	}
	
	public static boolean isDroidGap(Activity rootAct) {
		if (rootAct == null) {
			return false;
		}
						
		// Only the immediate superclass is checked, by the ending of its simple name.
		final Class<?> parent = rootAct.getClass().getSuperclass();
		return (parent.getSimpleName().endsWith("DroidGap"));
	}
	
	/**
	 * Parse a well-formed simple xml content;
	 */
	public static Map<String, Object> parseSimpleXml(String xml) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		//Find the index of the 2nd '<"
		int len = xml.length();
		int bracketCount = 0;
		int index = 0;
		// Leaves index on the second '<', which skips a leading declaration such as <?xml ...?>;
		// with fewer than two '<' it ends on the last character.
		for (int i = 0; i < len; i++) {
			if (bracketCount >= 2) {
				break;
			}
			if (xml.charAt(i) == '<') {
				bracketCount ++;
			}
			
			index = i;
		}

        StringBuilder builder = new StringBuilder();
        StringBuilder symBuilder = new StringBuilder(); 

        //Flag that indicates CDATA element start/end
        boolean isCDATA = false;
        
        char preC = 0;   
        String name = null;
        String preName = null;
        
        for (int i = index; i < len; i++) {
        	
        	
        	char c = xml.charAt(i);
        	
        	// Markup characters go to symBuilder and text goes to builder. Inside CDATA only '[',
        	// ']' and '>' count as markup, so a '<' in CDATA text stays in the value.
        	if (isCDATA && (c == '[' || c == ']' || c == '>')) {
        		symBuilder.append(c);
        	} else if (!isCDATA && (c == '<' || c == '>' || c == '/' || c == '!')) {
        		symBuilder.append(c);
        	} else if (preC == '<' && c == '!') {
        		symBuilder.append(c);
        	} else {
        		builder.append(c);
        	}
        	
        	String symbols = symBuilder.toString();
        	// A CDATA section builds the symbols "<![[]]>", while builder holds "CDATA" plus the
        	// content, hence substring(5). The value is stored under preName, the element closed
        	// just before. Example: <desc><![CDATA[hi]]></desc> stores desc=hi.
        	if (isCDATA && symbols.equals("<![[]]>")) {
        		isCDATA = false;
        		if (preName != null && preName.length() > 0) {
        			mapPut(map, preName.toLowerCase(), builder.substring(5).trim());
        			builder.delete(0, builder.length());
        		}
        		symBuilder.delete(0, 7);
        	} else if ("<>".equals(symbols)) {
        		//start element
        		name = builder.toString().trim();
        		builder.delete(0, builder.length());
        		symBuilder.delete(0, 2);
        	} else if (c == '<' && name != null && name.trim().length() > 0) {
        		//Element end
        		mapPut(map, name.toLowerCase(), builder.toString().trim());
        		builder.delete(0, builder.length());
        		preName = name;
        		name = null;
        	} else if ("</>".equals(symbols)) {
        		//Self-closing tag
        		builder.delete(0, builder.length());
        		// Closing tags such as </a> also reach this branch, and their tag text is
        		// discarded.
        		symBuilder.delete(0, 3);
        	} else if (symbols.equals("<!")) {
        		//CDATA
        		isCDATA = true;
        	}

        	preC = c;
        }
    		    	    	
		return map;
	}
	
	/**
	 * Stores a value under the given name; repeated names collect their values in a list.
	 */
	private static void mapPut(Map<String, Object> map, String name, String value) {
		// Blank names or values are skipped. A second value builds a list with the new value
		// first, and later values are appended, so a, b, c give [b, a, c].
		if (isEmptyString(name) || isEmptyString(value)) {
			return;
		}
		
		Object obj = map.get(name);
		if (obj == null) {
			map.put(name, value);	
		} else if (obj instanceof java.util.List) {
			((List)obj).add(value);
			
		} else if (obj instanceof String) {
			List<String> list = new ArrayList<String>();
			list.add(value);
			list.add((String)obj);
			
			map.put(name, list);
		}
	}

}
