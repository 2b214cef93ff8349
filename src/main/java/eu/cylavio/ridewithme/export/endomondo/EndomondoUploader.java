/*
 * Runs an upload of a recorded route to the remote mobile API at host_ as an AsyncTask, off the UI
 * thread, then reports the outcome in a dialog on the UI thread. doInBackground first calls
 * loginEndomondo and parseAuthToken to get a token. It then turns points_ into a
 * semicolon-separated text track while adding up distance, duration and speed, and sends that text
 * together with the summary values in the query string. The returned string is either the server's
 * raw reply or the "NOAUTH" sentinel, and onPostExecute picks a dialog from it.
 */
package eu.cylavio.ridewithme.export.endomondo;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class EndomondoUploader  extends AsyncTask<Void, Void, String> {

	/**
	 * Used by loginEndomondo for the unauthorized check and by onPostExecute for strings and
	 * dialogs.
	 */
	private final Activity ctx_;

	private String host_ = "https://api.mobile.endomondo.com";
	
	/**
	 * Only START and STOP are written, into the second field of the first and last track lines.
	 */
	private static final int INSTRUCTION_PAUSE = 0;
	private static final int INSTRUCTION_RESUME = 1;
	private static final int INSTRUCTION_START = 2;
	private static final int INSTRUCTION_STOP = 3;
	private static final int INSTRUCTION_NONE = 4;
	private static final int INSTRUCTION_GPS_OFF= 5;
	private static final int INSTRUCTION_LAP = 6;
	
	/**
	 * Consecutive entries form segments, so the list must be in recording order; entered is in
	 * seconds, since it is multiplied by 1000 before formatting.
	 */
	private final List<HistoryDetailsRecord> points_;
	
	private final String login;
	private final String password;
	private final String androidId;
	
	public EndomondoUploader(Activity ctx, String androidId, String login, String password, List<HistoryDetailsRecord> points) {
		super();
		this.points_ = points;
		this.ctx_ = ctx;
		this.androidId = androidId;
		this.login = login;
		this.password = password;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// If no token comes back, the track is not sent at all.
		String authToken = parseAuthToken(loginEndomondo());
		if(authToken==null || authToken.isEmpty()){
			return "NOAUTH";
		}
		// UTC formatting keeps the timestamps consistent with the literal " UTC" suffix written
		// after them.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		double distance = 0;
		double speed = 0;
		long duration = 0;
		
		StringWriter sw = new StringWriter();
		HistoryDetailsRecord previous = null;
		for(int i=0; i<points_.size(); i++){
			HistoryDetailsRecord p = points_.get(i);
			double segmentKm = 0;
			long segmentSeconds = 0;
			if(previous!=null){
				float[] dist = new float[1];
				Location.distanceBetween(previous.lat, previous.lon, p.lat, p.lon, dist);
				// Segment distance in kilometres, unrounded; the first point always gets 0.
				segmentKm = dist[0] / 1000.0;
				// Summing the differences gives the last time minus the first: entered values 100,
				// 130 and 190 give a duration of 30 + 60 = 90 seconds.
				segmentSeconds = p.entered - previous.entered;
				distance += segmentKm;
				duration += segmentSeconds;
			}
			// The first point's speed is included even though it has no segment.
			speed += p.speed;
			// Each line reads "time UTC;instruction;lat;lon;distance;speed;alt;", for example
			// "2020-01-01 10:00:00 UTC;2;50.1;14.4;0.0;0.0;230.0;".
			sw.write(sdf.format(p.entered * 1000L) + " UTC" + ";");
			// With a single point, i is both 0 and the last index, and this branch wins, so only
			// START is written.
			if(i==0){
				sw.write(INSTRUCTION_START + ";");
			}else if(i==points_.size()-1){
				sw.write(INSTRUCTION_STOP + ";");
			}else{
				// Middle lines leave the instruction field empty so the columns stay aligned.
				sw.write(";");
			}
			sw.write(p.lat + ";");
			sw.write(p.lon + ";");
			// The running distance from the start, in kilometres.
			sw.write(distance + ";");
			sw.write(p.speed + ";");
			sw.write(p.alt + ";");
			sw.write('\n');
			previous = p;
		}
		// The id is a random non-negative whole number below Integer.MAX_VALUE.
		long workoutId = (long) Math.floor(Math.random()*Integer.MAX_VALUE);
		// The speed sent is the mean of the points' speeds.
		if (!points_.isEmpty()) speed /= points_.size();
		
		// Duration is in seconds and distance is in kilometres; the token is inserted without
		// encoding.
		String url = host_+"/mobile/track" + "?authToken=" + authToken + "&workoutId=" + workoutId + "&sport=1" + "&duration=" + duration + "&speed=" + speed + "&distance=" + distance + "&gzip=true&extendedResponse=true";
		
		InputStream reply = HttpHelper.openHttpConnectionGZIP(url, sw.getBuffer().toString().getBytes());
		return HttpHelper.readFromHttpStandardOutput(reply);
	}
	
	/**
	 * Keeps the text after the 10-character "authToken=" prefix, with a later matching line
	 * overriding an earlier one. For example, "OK\nauthToken=abc" yields "abc". A reply with no
	 * such line yields "", which doInBackground turns into "NOAUTH".
	 */
	private String parseAuthToken(String reply){
		String[] lines = reply.split("\n");
		String authToken = "";
		for(String line : lines){
			if(line.startsWith("authToken=")){
				authToken = line.substring(10);
			}
		}
		return authToken;
	}
	
	/**
	 * Pairs the device by GET, passing the encoded credentials and androidId as the device id.
	 * processUnauthorized runs before the body is read.
	 */
	private String loginEndomondo(){
		String url = host_+"/mobile/auth";
		HttpConnectionResult hcr = HttpHelper.openHttpConnectionLegacy(url + "?email=" + encode(login) + "&password=" + encode(password) + "&country=EN" + "&deviceId=" + androidId + "&action=PAIR", null, "GET", HttpHelper.DEFAULT_READ_TIMEOUT);
		hcr.processUnauthorized(ctx_);
		return HttpHelper.readFromHttpStandardOutput(hcr.is);
	}
	
	// Escapes a value for use as a URL query parameter
	private static String encode(String value){
		// A null input comes back as null, which string concatenation in the query renders as the
		// text "null".
		if(value==null){
			return null;
		}
		try{
			return URLEncoder.encode(value, "UTF-8");
		}catch(UnsupportedEncodingException e){
			// UTF-8 is always supported by Java, so this fallback to the raw value is not expected
			// to run.
			return value;
		}
	}
	
    @Override
	protected void onPreExecute() {
    	super.onPreExecute();
	}
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	// A null or empty result is shown as a connection failure.
    	if(result==null || result.isEmpty()){
    		AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.connection_error), ctx_.getString(R.string.cannot_connect_to_endomondo));
    	}else if(result.equals("NOAUTH")){
    		AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.wrong_login_password), ctx_.getString(R.string.wrong_login_password_message));
		}
    	else{
    		String[] lines = result.split("\n");
    		// Success needs at least two lines, with "OK" first and a second line other than
    		// "workout.id=null". For example, "OK\nworkout.id=42" succeeds, while a lone "OK" line
    		// counts as an error.
    		if(lines.length>1 && lines[0].trim().equals("OK") && !lines[1].trim().equals("workout.id=null")){
    			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.endomondo_success_message));
    		}else{
    			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_error), ctx_.getString(R.string.try_again_or_contact_us));
    		}
    	}
	}
}
