package com.quanenia.jc3companion.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanenia.jc3companion.AppState;
import com.quanenia.jc3companion.MapActivity;
import com.quanenia.jc3companion.R;

public class MapFragment extends RelativeLayout {

	/**
	 * Assigned from outside this class; both exit paths call finish on it, so it must be set
	 * before a play touch or a video link.
	 */
	public MapActivity activity;
	private ImageButton play;
	private ImageView line;
	private ImageView mapimage;
	private TextView title, visit;
	private TextView description;
	private Context context;
	/**
	 * Id of the last touched marker, written only by markerListener.
	 */
	private int currentID = 0;
	/**
	 * File name of the clip picked by the last marker touch; it stays empty until a marker with a
	 * known id is touched, and play ignores touches while it is empty.
	 */
	private String content ="";
	/**
	 * Reset to false on each marker touch and set true only for the five town clips whose names
	 * end in "-loop".
	 */
	private boolean loopable = false;

	public MapFragment(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MapFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public MapFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Every child gets each event regardless of where the touch falls, and then normal dispatch
	 * runs too, which is why markerListener does its own hit test.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Must run before any marker is touched, since the listener repositions line, title,
	 * description, visit and play.
	 */
	public void addInfo() {
		line = new ImageView(getContext());
		// This id is set but never read in this class.
		line.setId(90991);
		line.setImageResource(R.drawable.linelong);
		RelativeLayout.LayoutParams parms_line = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms_line.width = 75;
		parms_line.height = 5;
		parms_line.leftMargin = 200;
		parms_line.topMargin = 200;
		line.setLayoutParams(parms_line);
		addView(line);

		title = new TextView(getContext());
		title.setText("Some text");
		RelativeLayout.LayoutParams parms_title = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms_title.width = 100;
		parms_title.height = 30;
		parms_title.leftMargin = 280;
		parms_title.topMargin = 190;
		title.setLayoutParams(parms_title);
		title.setTypeface(Typeface.SANS_SERIF);
		title.setTextSize(6.0f);
		title.setTextColor(Color.WHITE);
		title.setLayoutParams(parms_title);

		description = new TextView(getContext());
		description.setText("Lorum ipsum dolor sit amet. Lorum ipsum dolor sit amet. Lorum ipsum dolor sit amet. Lorum ipsum dolor sit amet.");
		RelativeLayout.LayoutParams parms_description = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms_description.width = 50;
		parms_description.height = 40;
		parms_description.leftMargin = 280;
		parms_description.topMargin = 190;
		description.setLayoutParams(parms_description);
		description.setTypeface(Typeface.SANS_SERIF);
		description.setTextSize(4.0f);
		description.setTextColor(Color.WHITE);
		
		visit = new TextView(getContext());
		visit.setText("VISIT NOW");
		RelativeLayout.LayoutParams parms_visit = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms_visit.width = 100;
		parms_visit.height = 30;
		parms_visit.leftMargin = 280;
		parms_visit.topMargin = 190;
		visit.setLayoutParams(parms_visit);
		visit.setTypeface(Typeface.SANS_SERIF);
		visit.setTextSize(6.0f);
		visit.setTextColor(Color.WHITE);
		visit.setLayoutParams(parms_visit);
		
		play = new ImageButton(getContext());
		// markerListener tells the play button apart from markers by this id, so addMarker must
		// never be given 99999.
		play.setId(99999);
		play.setImageResource(R.drawable.icon_pause);
		play.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams parms_play = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms_play.width = 40;
		parms_play.height = 40;
		parms_play.leftMargin = 200;
		parms_play.topMargin = 200;
		play.setLayoutParams(parms_play);
		
		// Play shares the marker listener and takes the id == 99999 branch in it.
		play.setOnTouchListener(markerListener);
		play.setClickable(true);
		play.setEnabled(true);
		play.setFocusable(true);
		play.setFocusableInTouchMode(true);
		play.setBackgroundColor(Color.TRANSPARENT);
		
		// Views added later draw above earlier ones, so the text views sit on top of play and the
		// line; their sizes here are replaced on the first marker touch.
		addView(play);
		addView(title);
		addView(description);
		addView(visit);
	}

	/**
	 * The point (x, y) is where the marker's tip sits: the 40x50 button is centred on x with its
	 * bottom edge at y. For example, x=300 and y=400 give left 280 and top 350. The id picks the
	 * panel text in markerListener; only 90001–90003 and 90005–90010 have entries.
	 */
	public void addMarker(int x, int y, int resourceid, int id) {
		ImageButton map_marker = new ImageButton(getContext());
		map_marker.setId(id);
		map_marker.setImageResource(resourceid);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms.width = 40;
		parms.height = 50;
		parms.leftMargin = x - parms.width / 2;
		parms.topMargin = y - parms.height;
		map_marker.setLayoutParams(parms);
		map_marker.setOnTouchListener(markerListener);
		map_marker.setClickable(true);
		map_marker.setEnabled(true);
		map_marker.setFocusable(true);
		map_marker.setFocusableInTouchMode(true);
		map_marker.setBackgroundColor(Color.TRANSPARENT);
		addView(map_marker);
	}

	private OnTouchListener markerListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			Rect rect = new Rect();
			v.getHitRect(rect);
			// The point is shifted down 125 pixels before it is tested against v's rectangle in
			// parent coordinates. For bounds (280,350)-(320,400), a touch at (300,250) becomes
			// (300,375) and hits. The action is not checked, so down, move and up events inside
			// the area each rerun this logic.
			if (rect.contains((int) ev.getX(), (int) ev.getY() + 125)) {
				// the play button starts the selected video
				if (v.getId() == 99999) {
					// No video is selected until a marker is touched.
					if (content.isEmpty())
						return true;
					// With content "alba-loop.mp4" this stores "/videos/alba-loop.mp4"; the loop
					// flag comes from the last marker touch.
					AppState.instance().content =  "/videos/"+content;
					AppState.instance().destination = 2;
					AppState.instance().loop= loopable;
					activity.finish();
				} else {				
					currentID = v.getId();
					loopable = false;
					// An id with no case falls to default, which keeps the previous title,
					// description and content, though loopable has already been cleared.
					switch (currentID) {
					case 90001:
						title.setText("Costa del Porto");
						description.setText("Costa del Porto translates roughly into 'Coastal Port' - a name that eloquently captures the town's quaint, no-frills history.");
						content = "costadelporto-loop.mp4";
						loopable = true;
						break;
					case 90002:
						title.setText("Alba");
						description.setText("The hilly, relatively quiet town of Alba is one of Medici’s top wine producers.");
						content = "alba-loop.mp4";
						loopable = true;
						break;
					case 90003:
						title.setText("Manaea");
						description.setText("Home of the ‘Manaea Strikers’ football team, this cliffside gem has some of Medici’s best views.");
						content = "manaea-loop.mp4";
						loopable = true;
						break;
					case 90005:
						title.setText("Surpicco");
						description.setText("Wrapped around a cliff with a large, ancient church at its heart, Surpicco is one of Medici’s more reknowned towns.");
						content = "surpicco-loop.mp4";
						loopable = true;
						break;
					case 90006:
						title.setText("Porto Vena");
						description.setText("Once a bustling, exotic market, the sprawling harbor of Porto Vena is now the largest military port in the Mediterranean.");
						content = "portovena-loop.mp4";
						loopable = true;
						break;
					case 90007:
						title.setText("Centrcom");
						description.setText("Grand tour of the central command station on top of this Medici mountain range. Enjoy the view and the fresh air.");
						content = "w4-centrcom-1920.mp4";
						break;
					case 90008:
						title.setText("Manaea Cliffs");
						description.setText("And beyond the cliffs of Manaea you'll find a beautiful rural countryside, low on traffic and great for walks and hiking.");
						content = "w4-manea-1920.mp4";
						break;
					case 90009:
						title.setText("Lighthouse");
						description.setText("'The Old Lighthouse' is one of last historical beacons on Medici. Still active today and has been marked for historic preservation.");
						content = "w4-lighthouse-1920.mp4";
						break;
					case 90010:
						title.setText("Vigilator Sud");
						description.setText("Vigilator Sud is a marvel of modern technology and engineering skills. Medici's largest TV station broadcasts from here.");
						content = "w4-vsud-1920.mp4";
						
						break;
					default:
						break;
					}
					RelativeLayout.LayoutParams parms_line = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					// All overlay views are placed relative to the touched marker. For a marker at
					// left 300, top 400: line (308,415), title (460,401), description (460,440), play
					// (413,515), visit (515,559).
					parms_line.setMargins(v.getLeft() + 8, v.getTop() + 15, 0, 0);
					parms_line.width = 150;
					parms_line.height = 10;
					line.setLayoutParams(parms_line);
					
					RelativeLayout.LayoutParams parms_title = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					parms_title.width = 400;
					parms_title.height = 100;
					
					parms_title.setMargins(v.getLeft() + 160, v.getTop() + 1, 0, 0);
					title.setLayoutParams(parms_title);

					RelativeLayout.LayoutParams parms_description = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					parms_description.width = 200;
					parms_description.height = 120;				
					parms_description.setMargins(v.getLeft() + 160, v.getTop() + 40, 0, 0);
					description.setLayoutParams(parms_description);
					
					RelativeLayout.LayoutParams parms_play = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					parms_play.width = 140;
					parms_play.height = 125;
					parms_play.setMargins(v.getLeft() + 113, v.getTop() + 110+5, 0, 0);
					play.setLayoutParams(parms_play);
					play.setBackgroundColor(Color.TRANSPARENT);
					
					RelativeLayout.LayoutParams parms_visit = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					parms_visit.width = 200;
					parms_visit.height = 50;
					parms_visit.setMargins(v.getLeft() + 150+65, v.getTop() + 150+9, 0, 0);					
					visit.setLayoutParams(parms_visit);
					
					// The map is dimmed to 60% opacity once a marker is chosen; nothing in this
					// class restores it.
					mapimage.setAlpha(0.6f);
				} 
			}

			// Every event is consumed, even a touch outside the shifted rectangle.
			return true;
		}

		public void onClick(View v) {
			Log.d("CLICK", "CLICK" + v.getId());
		};
	};

	/**
	 * The layout is inflated into this view, so fragment_map must contain mapimage and webView2 or
	 * the lookups below return null.
	 */
	public void init() {
		inflate(getContext(), R.layout.fragment_map, this);
		mapimage = (ImageView) findViewById(R.id.mapimage);

		WebView webmap = ((WebView) findViewById(R.id.webView2));
		webmap.getSettings().setBuiltInZoomControls(true);
		webmap.getSettings().setDisplayZoomControls(false);
		webmap.getSettings().setJavaScriptEnabled(true);
		webmap.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The page starts at 60% scale, with built-in pinch zoom on and the on-screen zoom buttons
		// hidden.
		webmap.setInitialScale(60);
		webmap.setVerticalScrollBarEnabled(false);
		webmap.setHorizontalScrollBarEnabled(false);
		webmap.setBackgroundColor(Color.BLACK);
		webmap.setLongClickable(true);
		webmap.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed, so the WebView's default
				// handling still runs.
				return false;
			}
		});

		webmap.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean done = true;
				if (url.startsWith("video://")) {
					url = url.replace("video://", "");

					AppState.instance().content = "/videos/"+url;
					AppState.instance().loop = false;
					if (AppState.instance().content.contains("loop"))
						AppState.instance().loop = true;
					
					AppState.instance().destination = 2;

					// Returning true stops the WebView from loading the video URL itself, and
					// finish is posted to the activity's UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.finish();
						}
					});
				} else {
					// Any other scheme returns false, so the WebView loads that URL as usual.
					done = false;
				}

				return done;
			}
			
		});
		// The map page is loaded from the app's bundled assets.
		webmap.loadUrl("file:///android_asset/map.html");
	}

}
