/*
 * Lets the user pick a location on a map and hands it back to the caller. The map opens centred on
 * the lat/lng extras, and the szMoveLat/szMoveLng pair holds the currently chosen point. A finger
 * lift reads the coordinate under the pin shadow, the reset button restores the start point, and a
 * pick from the nearby list overwrites it. A finger lift also starts a background fetch of nearby
 * places and, after the pin's up-then-down bounce, an address lookup whose text fills the info
 * label. Send saves a screenshot and returns the point, name and image path with result code 4.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.location.AddressTask;
import com.fenlabex.location.IAddressTask;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.modules.MMImageButton;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LocationMap  extends MapActivity {

	private MapView mapView=null;
	private MMImageButton rightBtn=null;
	private MMImageButton leftBtn=null;
	private TextView titleText=null;
	private ImageView titleLogo=null;
	private ImageView titlePhone=null;
	private ImageView titleMute=null;
	private LinearLayout nvTitle=null;
	private LinearLayout titleToTop=null;
	private ProgressBar progressIcon=null;
	
	/**
	 * Address data for the chosen point. It is filled from the "json" extra, from the lookup
	 * result or from the picked place, and is passed on to the nearby-list screen.
	 */
	private FastJSONObject mLocationJson=null;
	private Intent intentRet=new Intent();
	private Bundle bundle =new Bundle();
	
	/**
	 * Label text in the form "city street number", each part followed by a space except the
	 * number.
	 */
	private String szLocationDetail;
	/**
	 * Currently chosen point as decimal-degree strings. Both background tasks read it, and the
	 * send button returns it.
	 */
	private String szMoveLat;
	private String szMoveLng;
	/**
	 * Point passed in by the caller, kept so the reset button can return to it.
	 */
	private String szStartLat;
	private String szStartLng;
	private String szNearPlaces;  //保存先前获得的附近地址
	/**
	 * Name returned to the caller: the street, a picked place's name, or the unknown string.
	 */
	private String szName;
	private int selectIdx=0;  //地址选择时关联到nearplace的id

	private MapController mc;
	private TextView txtLocationInfo;
	private ImageView imgLocationIcon;
	private ProgressBar progressBar;
	private LinearLayout linear_show;

	private TextView txtShadow;
	private TextView txtShadowSmall;
	private Button lbsBtn;

	double  getlatitude;
	double getlongitude;
	
	/**
	 * Pin bounce: animUp lifts the icon 30 px over 500 ms and its end starts animDown, which drops
	 * it back. Only animDown's end triggers the address lookup, so the lookup waits for the full
	 * bounce, and setFillAfter keeps each end position so the two halves join.
	 */
	private TranslateAnimation animUp;
	private TranslateAnimation animDown;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		 setContentView(R.layout.seletect_location);
		
		
		mapView=(MapView)findViewById(R.id.mapview);
		mc=mapView.getController();
		// Coordinates arrive as strings and are parsed only by str2gp; the start and moving points
		// both begin here.
		String xpoint = this.getIntent().getStringExtra("lat");
		String ypoint = this.getIntent().getStringExtra("lng");
		
		szMoveLat = szStartLat = xpoint;
		szMoveLng = szStartLng = ypoint;
		
		mc.setZoom(15);	
		mc.animateTo(this.str2gp(xpoint , ypoint));
		mapView.setBuiltInZoomControls(true);
		
		txtLocationInfo=(TextView)findViewById(R.id.txt_location_info);
		imgLocationIcon=(ImageView)findViewById(R.id.imageView1);
		progressBar=(ProgressBar)findViewById(R.id.progressBar1);
		linear_show=(LinearLayout)findViewById(R.id.linear_txt_loc);
		txtShadow=(TextView)findViewById(R.id.txt_shadow);
		txtShadowSmall=(TextView)findViewById(R.id.txt_shadow_small);
		lbsBtn = (Button)findViewById(R.id.btn_lbs_now);
		// Reset moves the chosen point back to the start and re-centres the map, but fetches
		// neither an address nor nearby places.
		lbsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				szMoveLat = szStartLat;
				szMoveLng = szStartLng;
				mc.animateTo(LocationMap.this.str2gp(szStartLat , szStartLng));
			}
		});
		lbsBtn.getBackground().setAlpha(200);


		animUp=new TranslateAnimation(0f, 0f, 0f, -30f);

		animUp.setDuration(500);      
		animUp.setInterpolator(new DecelerateInterpolator());
		animUp.setFillAfter(true);
		animUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				LocationMap.this.onAnimStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgLocationIcon.startAnimation(animDown);
			}
		});

		animDown=new TranslateAnimation(0f, 0f, -30f, 0f);
		animDown.setDuration(500);  
		animDown.setFillAfter(true);
		animDown.setInterpolator(new AccelerateInterpolator());
		animDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onAnimEnd();
			}
		});
		
		
		rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
	    nvTitle = (LinearLayout)findViewById(R.id.nav_title);
	    titleToTop = (LinearLayout)findViewById(R.id.title_to_top);
	    titlePhone=(ImageView) findViewById(R.id.title_phone);
		titleMute=(ImageView) findViewById(R.id.title_mute);
		titleLogo=(ImageView) findViewById(R.id.title_logo);
		titleText = (TextView)findViewById(R.id.title);
		if (titleText != null) {
			titleText.setText("");
		}
		// Send hides the title bar and reset button before the screenshot is taken. It saves the
		// image under a time-stamped name in the image cache and returns point, name and file path
		// with result code 4 before closing.
		setRightBtnAndListener(getString(R.string.send), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideOtherBtn();
				Bitmap bmpCache = Utils.takeScreenShot(LocationMap.this);
				String fn= FileManager.getImageCachePath(getApplicationContext())+System.currentTimeMillis()+"locatino.jpg";
				Utils.savePic(bmpCache, fn);
				bundle.putString("lat", szMoveLat);
				bundle.putString("lng", szMoveLng);
				bundle.putString("name", szName);
				bundle.putString("locationFn", fn);
				intentRet.putExtras(bundle);
				setResult(4,intentRet);
				finish();
			}
		});
		
		// Fills the label from the caller's address JSON: city is read first, and street and
		// street number are added only when present, e.g. city A, street B, number 7 gives "A B
		// 7". Any exception is printed and leaves the label as it was; the lookup started below
		// fills it anyway.
		try {
			mLocationJson = (FastJSONObject) JSON.parseObject(this.getIntent().getStringExtra("json"));
			szLocationDetail = mLocationJson.getJSONObject("address").getString("city") + " ";
			if (mLocationJson.getJSONObject("address").has("street")) {
				szLocationDetail += mLocationJson.getJSONObject("address").getString("street") + " ";
			}
			if (mLocationJson.getJSONObject("address").has("street_number")) {
				szLocationDetail += mLocationJson.getJSONObject("address").getString("street_number");
			}

			if (mLocationJson.getJSONObject("address").has("street")) {
				szName = mLocationJson.getJSONObject("address").getString("street");
			} 
			else {
				szName = this.getString(R.string.app_unknown);
			}
			txtLocationInfo.setText(szLocationDetail);
			txtLocationInfo.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The left title button is unused here; INVISIBLE keeps its layout space.
		leftBtn.setVisibility(View.INVISIBLE);
		// Both tasks start from the initial point: GetNearPlaces reads the fields directly, while
		// GetInfoByLoc gets them as parameters.
		new GetNearPlaces().execute();
		new GetInfoByLoc().execute(szMoveLat , szMoveLng);
			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child result with code 0 closes this screen as well.
		if (resultCode==0) {
			finish();
		}
		else {

			// Request 4 is the nearby-list screen opened by startSelectionLocation. Its "json" is
			// one place: geometry.location gives the new point, and name becomes szName and the
			// label text.
			if (requestCode == 4) {
				Bundle extras = null;
				if (data != null)
					extras = data.getExtras();
				String szReturn = extras.getString("json");  
				selectIdx = extras.getInt("index"); //保存选中的地址后，下次调用nearlist页面初始化时需要显示已选中提示
				try {
					mLocationJson = (FastJSONObject) JSON.parseObject(szReturn);
					szMoveLat = mLocationJson.getJSONObject("geometry").getJSONObject("location").getString("lat");
					szMoveLng = mLocationJson.getJSONObject("geometry").getJSONObject("location").getString("lng");
					mc.animateTo(str2gp(szMoveLat,szMoveLng));
					szName = mLocationJson.getString("name");
					txtLocationInfo.setText(szName);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Sees every touch before the map does and always passes it on, so map dragging keeps working.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) { 
		case MotionEvent.ACTION_DOWN: // 点下

			// Touches whose raw y, less 25, lies above the title bar's bottom are skipped, so
			// title-bar taps do not change the chosen point. A press elsewhere hides the address
			// panel while the map moves.
			if (ev.getRawY()-25 < nvTitle.getBottom())
				break;
			linear_show.setVisibility(View.INVISIBLE);

			break;
		case MotionEvent.ACTION_UP: // 抬起
			if (ev.getRawY()-25 < nvTitle.getBottom())
				break;

			// The chosen point is the map coordinate under the bottom centre of the pin shadow. E6
			// integers are divided by 1e6 as floats, so 39904200 gives about 39.9042.
			Projection proj = mapView.getProjection();
			GeoPoint loc = proj.fromPixels(
					(txtShadow.getLeft() + txtShadow.getRight())/2, txtShadow.getBottom());

			szMoveLat = Double.toString(loc.getLatitudeE6() /1.E6f);
			szMoveLng = Double.toString(loc.getLongitudeE6() /1.E6f);

			// The bounce's end triggers the address lookup, while the nearby places are fetched at
			// once.
			imgLocationIcon.startAnimation(animUp);

			new GetNearPlaces().execute();


			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * While the pin is lifted, the small shadow replaces the full one.
	 */
	private void onAnimStart(){

		txtShadow.setVisibility(View.GONE);
		txtShadowSmall.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the full shadow and looks up the address for the point read on finger lift.
	 */
	private void onAnimEnd(){

		txtShadow.setVisibility(View.VISIBLE);
		txtShadowSmall.setVisibility(View.GONE);

		new GetInfoByLoc().execute(szMoveLat , szMoveLng);
	}

	/**
	 * Shows the spinner in place of the label and re-shows the panel hidden on touch down.
	 */
	private void onGetLocStart(){

		txtLocationInfo.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		linear_show.setVisibility(View.VISIBLE); 
	}

	private void onGetLocEnd(){

		txtLocationInfo.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
    /**
     * Shows the left title button with text for a String or an image resource for an Integer
     * (other types throw ClassCastException) and sets its listener. Returns null when the button
     * is absent. A right button that is not visible is set to INVISIBLE, so it keeps its space.
     */
    public final  MMImageButton setLeftBtnAndListener(Object paramObject, View.OnClickListener paramOnClickListener)
	{
		MMImageButton localMMImageButton = null;
		if (this.leftBtn != null)
		{
			this.leftBtn.setVisibility(View.VISIBLE);
			if ((paramObject instanceof String))
			{
				this.leftBtn.setTxt((String)paramObject);
			}
			else
			{
				this.leftBtn.setImg(((Integer)paramObject).intValue());
			}
			this.leftBtn.setOnClickListener(paramOnClickListener);
			if ((this.rightBtn != null) && (this.rightBtn.getVisibility() != View.VISIBLE))
			{
				this.rightBtn.setVisibility(View.INVISIBLE);
			}
			localMMImageButton = leftBtn;
		}
		return localMMImageButton;
	}
	
	/**
	 * Same as setLeftBtnAndListener with the roles of the two buttons swapped.
	 */
	public final  MMImageButton setRightBtnAndListener(Object paramObject, View.OnClickListener paramOnClickListener)
	{
		MMImageButton localMMImageButton;
		if (this.rightBtn == null)
		{
			localMMImageButton = null;
		}
		else
		{
			this.rightBtn.setVisibility(View.VISIBLE);
			if ((paramObject instanceof String))
			{
				this.rightBtn.setTxt((String)paramObject);
			}
			else
			{
				this.rightBtn.setImg(((Integer)paramObject).intValue());
			}
			localMMImageButton = this.rightBtn;
			this.rightBtn.setOnClickListener(paramOnClickListener);
			if ((this.leftBtn != null) && (this.leftBtn.getVisibility() != View.VISIBLE))
			{
				this.leftBtn.setVisibility(View.INVISIBLE);
			}
		}
		return localMMImageButton;
	}
    
    /**
     * GONE removes the title bar and reset button from the layout; the send handler calls this
     * just before capturing the screen.
     */
    public void hideOtherBtn()
	{
    	nvTitle.setVisibility(View.GONE);
        lbsBtn.setVisibility(View.GONE);
	}
	

	/**
	 * Converts decimal-degree strings, latitude first, to a GeoPoint in microdegrees: "39.9042"
	 * becomes about 39904200 after float rounding. A null string throws NullPointerException and a
	 * non-numeric one throws NumberFormatException.
	 */
	public GeoPoint str2gp(String xpoint , String ypoint) {
		int nx = (int) (new Float(xpoint) * 1e6f);
		int ny = (int) (new Float(ypoint) * 1e6f);
		GeoPoint gp = new GeoPoint(nx, ny);

		return gp;
	}
	
	
	/**
	 * Opens the nearby-list screen with the raw nearby-places JSON, the current selection index
	 * and the current address JSON. Its answer arrives in onActivityResult as request 4, and
	 * mLocationJson must be non-null here.
	 */
	protected void startSelectionLocation() {
		Intent intentNear=new Intent();
		Bundle mBundle=new Bundle();
		mBundle.putString("places", szNearPlaces);
		mBundle.putInt("index", selectIdx);
		mBundle.putString("loc", mLocationJson.toString());
		intentNear.setClass(this, locationNear.class);
		intentNear.putExtras(mBundle);
		this.startActivityForResult(intentNear, 4);
	}
	
	/**
	 * Fetches places within 500 m of the current point as a raw JSON string and stores it in
	 * szNearPlaces. A network error or a non-200 status stores an empty string.
	 */
	private class GetNearPlaces extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

        	// The query reads szMoveLat/szMoveLng when the background step runs, not from task
        	// parameters.
        	String url=AVC.getApiHost() + "/maps/api/place/search/json?";
        	url=url+"location="+szMoveLat+","+szMoveLng;
        	url=url+"&radius=500";
        	url=url+"&sensor=false";
        	url=url+"&key=YOUR_API_KEY";
        	// Locale.toString gives a form like "en_US", which sets the response language.
        	url=url+"&language="+ Locale.getDefault().toString();
           HttpGet httpRequest =new  HttpGet(url);

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = null ;
            try {
            	httpResponse = httpclient.execute(httpRequest);
            }
            catch (ClientProtocolException e1) {
            	e1.printStackTrace();
            }
            catch (IOException e1) {
            	e1.printStackTrace();
            }

            String strResult = "";
            if(httpResponse != null && httpResponse.getStatusLine().getStatusCode()==200){
                try {
                	strResult = EntityUtils.toString(httpResponse.getEntity());
                }
                catch (ParseException e) {
                	e.printStackTrace();
                }
                catch (IOException e) {
                	e.printStackTrace();
                }
            }
            return strResult;

        }

        @Override
        protected void onPreExecute() {
        	// A fresh nearby list clears the previous pick, so the selection index resets to 0.
        	selectIdx = 0;
        	
        	super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
        	szNearPlaces = result;
        	
        	super.onPostExecute(result);
        }
    }
	
	
	/**
	 * Reverse-geocodes the given lat/lng strings through AddressTask in the background and shows
	 * the address. A timeout message on the handler covers a lookup that never finishes.
	 */
	private class GetInfoByLoc extends AsyncTask<String, Void, IAddressTask.MLocation> {

		private IAddressTask.MLocation locresp = null;
        @Override  
        protected IAddressTask.MLocation doInBackground(String... params) { 

        	try 
        	{
                 // Both parameters must parse as doubles; any failure, a parse error included, is
                 // printed and leaves locresp null.
                 locresp = (new AddressTask(LocationMap.this,0)).doGpsPost(new Double(params[0]),new Double(params[1]));
			}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
            return locresp;
        }

        @Override
        protected void onPreExecute() 
        {   
        	 super.onPreExecute();
        	 onGetLocStart();
        	 // Message 0 after 10 000 ms is the timeout. It is not removed on success, and the
        	 // handler's spinner check makes it do nothing once onGetLocEnd has hidden the
        	 // spinner.
        	 handler.sendEmptyMessageDelayed(0, 10000);
        }

        @Override 
        protected void onPostExecute(IAddressTask.MLocation result) 
        {
        	super.onPostExecute(result);
        	// the lookup failed; the handler's timeout shows the unknown text
        	if (result == null)
        		return;
            // Street and street number count as missing when null or the literal text "null"; e.g.
            // City A, Street B, number 7 gives "A B 7".
            if (result.Street!=null&&!result.Street.equals("null"))
            {
            	szLocationDetail=result.City+" "+result.Street+" ";
            }
            if (result.Street_number!=null&&!result.Street_number.equals("null"))
            {
            	szLocationDetail=szLocationDetail+result.Street_number;
            }
            szName=(result.Street!=null&&!result.Street.equals("null")) ? result.Street : LocationMap.this.getString(R.string.app_unknown);
            
            txtLocationInfo.setText(szLocationDetail);
            try {
            	// The lookup's raw JSON replaces the address data later passed to the nearby-list
            	// screen.
            	mLocationJson = (FastJSONObject) JSON.parseObject(result.mJson);
            } catch (Throwable e) {
            	e.printStackTrace();
            }
           onGetLocEnd();
        }
        
    }
    /**
     * Created with the activity, so messages run on that thread. A visible spinner at timeout
     * means the lookup is still pending, so the label falls back to the unknown text.
     */
    private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0 && progressBar.getVisibility()==View.VISIBLE){
				txtLocationInfo.setVisibility(View.VISIBLE);
	        	progressBar.setVisibility(View.GONE);
				txtLocationInfo.setText(R.string.app_unknown);
			}
		}
	};
}
