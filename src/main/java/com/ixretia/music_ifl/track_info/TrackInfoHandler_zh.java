/*
 * Builds a filled-in track from a chart entry in two network steps, both on one shared HTTP
 * client. It downloads the album cover into the app's file folder, keyed by album id so an
 * existing file is reused. It then posts the title and artist as a GBK form to a lyrics service
 * and reads the title, artist and album tags from the reply. If the cover request or the lyrics
 * step fails, it returns the copy of the input with none of the setters applied. Otherwise it
 * fills in missing fields from the input or from localized "unknown" strings.
 */
package com.ixretia.music_ifl.track_info;

import android.content.Context;
import android.text.TextUtils;

import com.ixretia.music_ifl.R;
import com.ixretia.music_ifl.Track;
import com.ixretia.music_ifl.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class TrackInfoHandler_zh {

	public static Track getTrackInfo(Context context, Track in){
		DefaultHttpClient hc = CommonUtils.getHC();
		Track out = new Track(in);
		
		// Get album Image
		String albumId = in.getImage();
		// On input the image field holds an album id; on output it is replaced with this local
		// path, or with "" when there is no image.
		String albumImagePath = CommonUtils.FILE_PATH + "/" + albumId + ".jpg";
		// An id of "0" means the entry has no album image, so nothing is downloaded.
		if(in.getImage().equalsIgnoreCase("0")){
			albumImagePath = "";
		}else if(!isInsideFolder(new File(albumImagePath), new File(CommonUtils.FILE_PATH + "/"))){
			albumImagePath = "";
		}else{
			// The last two characters of albumId
			String albumIdLastTwo = albumId.substring(albumId.length() - 2);
			// Integer.valueOf drops a leading zero, so an id of "12305" takes "05" and gives the
			// subfolder "5".
			String albumImageLink = CommonUtils.ALBUM_150_LINK + "/" + Integer.valueOf(albumIdLastTwo).toString() + "/" + albumId + ".jpg";
	
			HttpGet hg_I = new HttpGet(albumImageLink);
			hg_I.setHeader("User-Agent", CommonUtils.USER_AGENT);
			HttpResponse hr_I;
			try {
				hr_I = hc.execute(hg_I);
			} catch (Exception e) {
				e.printStackTrace();
				return out;
			}
			
			FileOutputStream os = null;
			try{
				if(CommonUtils.isResponseOK(hr_I)){
					File albumImage = new File(albumImagePath);
					// An existing file is treated as the cached cover and kept, and the unread
					// response is aborted.
					if(!albumImage.exists()){
						if(albumImage.createNewFile()){
							InputStream is = hr_I.getEntity().getContent();
							os = new FileOutputStream(albumImage);
							byte[] buffer = new byte[1024];
							int len = is.read(buffer);
							// read() returns -1 at the end of the stream, which ends the copy
							// loop.
							while (len > 0) {
								os.write(buffer, 0, len);
								len = is.read(buffer);
							}
							is.close();
							os.close();
						}else{
							hg_I.abort();
							albumImagePath = "";
						}
					}else{
						hg_I.abort();
					}
				}else{
					hg_I.abort();
					albumImagePath = "";
				}
			}catch(Exception e){
				e.printStackTrace();
				// A failed copy releases the connection and the file, and deletes the partial image
				// so that it is not taken as cached later.
				hg_I.abort();
				if(os != null){
					try{
						os.close();
					}catch(IOException ex){
					}
				}
				new File(albumImagePath).delete();
				albumImagePath = "";
			}
		}
		
		// Get Lyrics, and grab Title, Artist and Album
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("song", in.getTitle()));
		postParams.add(new BasicNameValuePair("singer", in.getArtist()));
		// The down value is sent exactly as the service expects it.
		postParams.add(new BasicNameValuePair("down", "2"));
		HttpPost hp = new HttpPost(CommonUtils.MUSIC_LYRIC_URL);
		hp.setHeader("User-Agent", CommonUtils.USER_AGENT);
		// With Expect: 100-continue turned off, the form body goes out with the headers instead of
		// waiting for an interim reply.
		HttpProtocolParams.setUseExpectContinue(hp.getParams(), false);
		try{
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(postParams, "GBK");
			hp.setEntity(postEntity);
		}catch(Exception e){
			e.printStackTrace();
			return out;
		}
		String title = "";
		String artist = "";
		String album = "";
		try{			
			// Get Response
			HttpResponse hr_L = hc.execute(hp);
			if(!CommonUtils.isResponseOK(hr_L)){
				hp.abort();
				return out;
			}
			
			// Parse the lyrics text
			HttpEntity resultEntity = hr_L.getEntity();
			// Only the first lines of the lyrics reply are looked at, for tag markers.
			BufferedReader br = new BufferedReader(new StringReader(EntityUtils.toString(resultEntity)));
			String line = br.readLine();
			int flag = 0;
			// Only the title, artist and album tags are needed
			while (flag < 3 && line != null) {
				if(line.contains(CommonUtils.TI_START)){
					// The value is the text after the marker up to the first BRACKET_END after it.
					// A line with no closing bracket throws, and the catch below then returns the
					// unchanged copy. A later matching line overwrites an earlier value.
					title = line.substring(line.indexOf(CommonUtils.TI_START) + CommonUtils.TI_START.length(), line.indexOf(CommonUtils.BRACKET_END, line.indexOf(CommonUtils.TI_START) + CommonUtils.TI_START.length()));
				}else if(line.contains(CommonUtils.AR_START)){
					artist = line.substring(line.indexOf(CommonUtils.AR_START) + CommonUtils.AR_START.length(), line.indexOf(CommonUtils.BRACKET_END, line.indexOf(CommonUtils.AR_START) + CommonUtils.AR_START.length()));
				}else if(line.contains(CommonUtils.AL_START)){
					album = line.substring(line.indexOf(CommonUtils.AL_START) + CommonUtils.AL_START.length(), line.indexOf(CommonUtils.BRACKET_END, line.indexOf(CommonUtils.AL_START) + CommonUtils.AL_START.length()));
				}
				line = br.readLine();
			}
		}catch(Exception e){
			e.printStackTrace();
			return out;
		}

		// The image path is set even when it is "", so callers can test for an empty string to
		// know there is no cover.
		out.setImage(albumImagePath);
		out.setTitle(title);
		out.setArtist(artist);
		out.setAlbum(album);
		// An empty parsed title falls back to the title sent in the request.
		if(TextUtils.isEmpty(out.getTitle())){
			out.setTitle(in.getTitle());
		}
		if(TextUtils.isEmpty(out.getArtist())){
			// The artist falls back first to the input artist and then to the localized
			// unknown-artist string.
			if(TextUtils.isEmpty(in.getArtist())){
				out.setArtist(context.getString(R.string.unknown_artist));
			}else{
				out.setArtist(in.getArtist());
			}
		}
		if(TextUtils.isEmpty(out.getAlbum())){
			out.setAlbum(context.getString(R.string.unknown_album));
		}
				
		return out;
	}

	/**
	 * Returns true only when the file's canonical path begins with the folder's canonical path
	 * plus a separator. The separator stops a sibling such as "files2/a.jpg" from matching the
	 * folder "files". If either path cannot be resolved, it returns false.
	 */
	private static boolean isInsideFolder(File file, File folder){
		try{
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}catch(IOException e){
			return false;
		}
	}
}
