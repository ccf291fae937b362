/*
 * Fetches one chart's track list. It sends a GET with the app's user agent through the shared HTTP
 * client, decodes the reply body as GBK text, and streams it through a SAX handler that gathers
 * the tracks. Any failure or non-OK status yields an empty list rather than null.
 */
package com.ixretia.music_ifl.top_tracks;

import android.content.Context;

import com.ixretia.music_ifl.Track;
import com.ixretia.music_ifl.utils.CommonUtils;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TopTracksHandler_zh {
	
	public static ArrayList<Track> getTopTracks(Context context, String link){
		// The client comes from the shared helper, so its connection settings are common to the
		// other network calls.
		DefaultHttpClient hc = CommonUtils.getHC();
		HttpGet hg = new HttpGet(link);
		hg.setHeader("User-Agent", CommonUtils.USER_AGENT);
		try{
			HttpResponse hr = hc.execute(hg);
			if(CommonUtils.isResponseOK(hr)){
				SAXParserFactory sf = SAXParserFactory.newInstance();
				SAXParser sp = sf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the downloaded document
				try{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}catch(Exception ignored){
					// Feature not supported by this parser
				}
				
				// Baidu
				BaiduTopTracksHandler btth = new BaiduTopTracksHandler();
				// The handler fills its list during parse(), so getBaiduTopTracks() is read only
				// after parsing finishes.
				xr.setContentHandler(btth);
				
				// Parse
				String content = EntityUtils.toString(hr.getEntity(), "GBK");
				// Decoding to a string first means the parser reads characters and never guesses
				// the encoding from the bytes.
				xr.parse(new InputSource(new StringReader(content)));
				
				return btth.getBaiduTopTracks();
			}
			// Abort releases the connection when the body of a non-OK reply is not read.
			hg.abort();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Callers get an empty list both on errors and on a non-OK status.
		return new ArrayList<Track>();
	}
}
