/*
 * Turns a JSON array of item objects into Android item views, either on demand through getView for
 * a ListView or GridView, or by building whole layouts at once: a horizontally paged phone grid in
 * setGridLayout, and a table or a feed mosaic for tablets through setTabletLayout. prepareLayout
 * fills defaults from the layout options and string resources: column count, row count, row
 * height, JSON keys, font styles. For each cell, setItemView turns a "cell" JSON object into
 * shared fields (layout params, gravities, colours, scale type), and the caller then applies them
 * to the view it has just inflated, so setItemView must run before those fields are read. Images
 * go through Volley's NetworkImageView or ImageLoader, and relative paths get the application's
 * server prefix.
 */
package com.solmevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.solmevo.AppsBuilderApplication.OnJobCompleteListener;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ArrayAdapter<String> but never fills the superclass list; getCount and getView both read
 * the items JSON array instead.
 */
public class AppsBuilderAdapter extends ArrayAdapter<String> {
	/**
	 * Only used halved, as a 10 px bottom margin under the page indicator in setGridLayout.
	 */
	private static final int SCROLL_HORIZONTAL_MARGIN = 20;

	/**
	 * When true, getView builds the image path from the item's "type" field instead of reading
	 * imageJSkey.
	 */
	private boolean contactImage;

	private Activity activity;
	private int layout;
	/**
	 * Source data, one JSON object per cell; null makes getCount return 0.
	 */
	private JSONArray items;
	/**
	 * Default cell style, used when an item carries no usable "cell" object of its own.
	 */
	private JSONObject cellOptions;
	/**
	 * Layout-wide options (width percent, alignments, rows, row height, cell_margin, colorscheme);
	 * setItemView replaces a null value with an empty object and keeps it in this field.
	 */
	private JSONObject layoutOption;

	/*
	 * Variables for style
	 */
	// I need this boolean to force black font color
	private boolean forceBlackFont = false;
	
	/**
	 * Primary and fallback JSON keys for the title, plus the style name handed to
	 * Utilities.setFont; a null style makes getView drop the title view from binding.
	 */
	private String titleJSstyle, titleJSkey, titleJSkeyOld;
	/**
	 * Same as the title fields, for the description; setJSDescriptionKeys changes only the primary
	 * key and the style.
	 */
	private String descJSstyle, descJSkey, descJSkeyOld;
	
	/**
	 * imageJSkey names the image URL field in each item.
	 */
	private String imageJSkey, imagesizekey;
	/**
	 * Stays CENTER_INSIDE until the first setItemView call picks a scale from the image style.
	 */
	private ImageView.ScaleType imageScale = ImageView.ScaleType.CENTER_INSIDE;
	/**
	 * Rebuilt on every setItemView call and shared by all cells, so a view must receive them
	 * before the next cell is styled.
	 */
	private RelativeLayout.LayoutParams itemParams, imgParams, textParams, itemsContainerParams;
	/**
	 * Only the values "top", "middle" and "bottom" change these gravities; any other value keeps
	 * the one left by the previous call.
	 */
	private int itemParamsGravity, textParamsGravity;
	/**
	 * cellBgColor is a ColorDrawable built from the cell or colorscheme on phones, and comes from
	 * Utilities on tablets.
	 */
	private Drawable cellBgColor;
	/**
	 * The cell margins are in pixels, converted from the dip values in cell_margin, which is
	 * ordered top, right, bottom, left.
	 */
	private int cellMarginTop;
	private int cellMarginRight;
	private int cellMarginBottom;
	private int cellMarginLeft;
	private boolean showImage;
	/**
	 * A textBgColor of 0 leaves the text children's backgrounds untouched; imgdefaultsize is only
	 * stored by setJSImageKey.
	 */
	private int textBgColor, imgdefaultsize, textGravity;
	private boolean imgresizable;
	/**
	 * A value of 0 means the colour from the inflated layout is kept.
	 */
	private int titleColor, descColor;
	private boolean imgSetAdjustViewBounds;
	private boolean imageDefaultEnabled;

	/*
	 * Variables for layout properties
	 * 
	 */
	private int rowHeight;
	/**
	 * Percent of screen width as read by prepareLayout; setGridLayout overwrites it with the pixel
	 * width.
	 */
	private int layoutWidth;
	/**
	 * Zero or less means the row count is derived from the screen height.
	 */
	private int nRows;
	/**
	 * Zero after prepareLayout(null); getView treats it as one column.
	 */
	private int nColumn;
	private boolean isFeeds;
	private boolean isListView = false;
	/**
	 * Screen metrics, refreshed by each constructor and layout builder except the first
	 * constructor.
	 */
	private DisplayMetrics dm;
	private boolean isTablet;
	private String sLayoutHalign;
	private String sLayoutValign;
	private String sLayoutScroll;
	/**
	 * Pixel size of every gallery image, set only when the layout is galleryitem.
	 */
	private int galleryImgHeight;
	private int galleryImgWidth;
	private boolean isHome = false;

	/**
	 * Minimal constructor: it sets no items, metrics or layout defaults, so getCount returns 0
	 * until setItems is called.
	 */
	public AppsBuilderAdapter(Activity context, int layout) {
		super(context, layout);
		this.activity = context;
		this.layout = layout;
		this.isTablet = Utilities.isTablet(activity);
	}



	/**
	 * Constructor for an adapter that backs a grid view: prepareLayout reads the column count from
	 * the last character of layoutGrid, and the grid is then sized to the configured width and row
	 * height.
	 */
	public AppsBuilderAdapter(Activity context, int layout, JSONArray items,
			JSONObject layoutoption, boolean isFeeds, View grid, String layoutGrid) {
		super(context, layout);
		this.activity = context;
		this.layout = layout;
		this.items = items;
		this.layoutOption = layoutoption;
		this.isFeeds = isFeeds;

		// Must run before setNumColumns, because it is what sets nColumn.
		prepareLayout(layoutGrid);

		if (grid instanceof GridView) {
			((GridView) grid).setNumColumns(nColumn);
			grid.setVerticalScrollBarEnabled(false);
		}

		dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Apply window width
		int layoutWidthPixel = dm.widthPixels * layoutWidth / 100;

		int layoutHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

		// With no row count configured, rows are derived from the screen height, e.g. 1920 / 240 =
		// 8, and the grid height stays WRAP_CONTENT.
		if ( nRows < 1) {
			nRows = dm.heightPixels / rowHeight;
		} else {

			// Only the top and bottom margins (indices 0 and 2) are needed here; a short array or
			// a non-Integer entry resets both to 0.
			JSONArray cell_margin = layoutOption.optJSONArray("cell_margin");
			if (cell_margin != null) {
				try {
					cellMarginTop = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(0));
					cellMarginBottom = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(2));
				} catch (Exception e) {
					cellMarginTop = 0;
					cellMarginBottom = 0;
				}
			}

			// Example: rowHeight 240, top margin 15 and 2 rows give (240 + 15) * 2 = 510 px.
			layoutHeight = (rowHeight + cellMarginTop) * nRows;
		}
		RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(layoutWidthPixel, layoutHeight);

		// Alignment rules come from sLayoutValign and sLayoutHalign, which prepareLayout has just
		// set.
		setViewLayoutParams(gridLayoutParams);
		grid.setLayoutParams(gridLayoutParams);		
	}

	/**
	 * Constructor for list or home screens; isListView and isFeeds are assigned before
	 * prepareLayout because it reads them to choose the row height and the JSON keys.
	 */
	public AppsBuilderAdapter(Activity context, int layout, JSONArray items,
			JSONObject layoutoption, boolean isFeeds, boolean isListView, boolean isHome) {
		super(context, layout);
		this.activity = context;
		this.layout = layout;
		this.items = items;
		this.layoutOption = layoutoption;
		this.isFeeds = isFeeds;
		this.isListView = isListView;
		this.isTablet = Utilities.isTablet(activity);
		this.isHome = isHome;

		dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
		.getMetrics(dm);

		// A null layout name leaves nColumn at 0, so getView lays items out one per row at full
		// width.
		prepareLayout(null);

		// Gallery images use fixed dip sizes on tablets, swapped between landscape and portrait;
		// on phones they are square at a quarter of the width, e.g. 1080 / 4 = 270 px.
		if (layout == com.solmevo.R.layout.galleryitem) {
			if (Utilities.isTablet(activity)) {
				if (Utilities.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
					galleryImgHeight = Utilities.getPixelsFromDips(activity, 196);
					galleryImgWidth  = Utilities.getPixelsFromDips(activity, 248);
				} else {
					galleryImgHeight = Utilities.getPixelsFromDips(activity, 248);
					galleryImgWidth  = Utilities.getPixelsFromDips(activity, 196);
				}

			} else {
				galleryImgHeight = dm.widthPixels / 4;
				galleryImgWidth  = dm.widthPixels / 4;
			}
		} else if (layoutOption != null) {
			// Same top and bottom margin read as in the grid constructor; the left and right
			// margins are filled later by setItemView.
			JSONArray cell_margin = layoutOption.optJSONArray("cell_margin");
			if (cell_margin != null) {
				try {
					cellMarginTop = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(0));
					cellMarginBottom = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(2));
				} catch (Exception e) {
					cellMarginTop = 0;
					cellMarginBottom = 0;
				}
			}
		}		
	}

	/**
	 * List constructor without layout options: the row height is fixed at 80 dip and images are
	 * on, while JSON keys and styles stay null until the setters are called.
	 */
	public  AppsBuilderAdapter(Activity context, int layout, boolean isListView) {
		super(context, layout);
		this.activity = context;
		this.layout = layout;
		this.isListView = isListView;
		this.showImage = true;
		this.isTablet = Utilities.isTablet(activity);

		this. rowHeight = Utilities.getPixelsFromDips(activity, 80);


		dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
		.getMetrics(dm);
	}

	/**
	 * Only swaps the data; the caller must notify the adapter for an attached list to refresh.
	 */
	public void setItems(JSONArray itemsJson) {
		this.items = itemsJson;
	}

	public void setCellView(JSONObject categoryCell) {
		this.cellOptions = categoryCell;
	}

	/**
	 * A null argument leaves showImage as it was; otherwise "hideimg" true turns images off.
	 */
	public void setOptions(JSONObject o) {
		if (o != null) {
			// Hides image
			this.showImage = !o.optBoolean("hideimg", false);
		}
	}

	/**
	 * Both title keys get the same value, so the fallback lookup in getView finds nothing new.
	 */
	public void setJSTitleKeys(String type, String key) {
		this.titleJSstyle = type;
		this.titleJSkeyOld = key;
		this.titleJSkey = key;
	}

	/**
	 * descJSkeyOld keeps whatever value it already had.
	 */
	public void setJSDescriptionKeys(String type, String key) {
		this.descJSstyle = type;
		this.descJSkey = key;
	}

	public void setBlackFont(boolean black) {
		this.forceBlackFont = black;
	}

	/**
	 * imageDefaultEnabled directly overrides showImage; a later prepareLayout call resets
	 * showImage to true.
	 */
	public void setJSImageKey(String key, boolean resizable, int imgdefaultsize,  boolean imageDefaultEnabled) {
		this.imgresizable  = resizable;
		this.imgdefaultsize = imgdefaultsize;
		this.imageJSkey = key;
		this.showImage = imageDefaultEnabled;

	}

	/**
	 * This method changes the layout of the item views
	 * @param LayoutCode
	 */
	public void setLayout(int LayoutCode) {
		// Only views inflated afterwards use the new layout; recycled convertViews keep the layout
		// they were inflated with.
		this.layout = LayoutCode;
	}

	@Override
	public int getCount() {
		// The count follows items alone, never the superclass list.
		int count = 0;

		if (this.items != null)
			count = this.items.length();

		return count;
	}


	/**
	 * Binds one item: it inflates or reuses a row view through the ViewHolder tag, then for
	 * gallery rows only sets the image; otherwise it runs setItemView for this item's cell and
	 * applies the resulting params, background, image, title, description and distance.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		ViewHolder holder;

		// A fresh inflation caches its child lookups in a ViewHolder stored as the view tag, so
		// recycled rows skip findViewById.
		if (rowView == null) {

			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layout, parent, false);

			
			// Gallery rows hold only an image, sized once to the precomputed gallery dimensions.
			if (layout == com.solmevo.R.layout.galleryitem) {
				holder.image = (NetworkImageView) rowView.findViewById(com.solmevo.R.id.image);

				LayoutParams imgParam = holder.image.getLayoutParams();
				imgParam.height = galleryImgHeight;
				imgParam.width  = galleryImgWidth;

				holder.image.setLayoutParams(imgParam);
			} else {
				holder.image = (NetworkImageView) rowView.findViewById(com.solmevo.R.id.image);
				holder.title = (TextView) rowView.findViewById(com.solmevo.R.id.title);
				holder.description = (TextView) rowView.findViewById(com.solmevo.R.id.description);
				
				// The distance views are looked up only when the layout contains layout_distance;
				// otherwise those holder fields stay null.
				if (rowView.findViewById(R.id.layout_distance) != null) {
					holder.layoutDistance = (LinearLayout) rowView.findViewById(R.id.layout_distance);
					if (rowView.findViewById(R.id.image_distance) != null)
						holder.imageDistance = (ImageView) rowView.findViewById(R.id.image_distance);
					if (rowView.findViewById(R.id.distance) != null)
						holder.distance = (TextView) rowView.findViewById(R.id.distance);
				}

				// A title without a known style is nulled in the holder, so binding below skips it
				// and the layout's own text remains.
				if (holder.title != null && titleJSstyle != null) {
					Utilities.setFont(activity, null, holder.title,
							this.titleJSstyle, false, forceBlackFont);

				} else {
					holder.title = null;
				}

				if (holder.description != null && descJSstyle != null) {
					Utilities.setFont(activity, null, holder.description, descJSstyle, false, forceBlackFont);
				} else {
					holder.description = null;
				}
				// The distance text uses the description style and is dropped when that style is
				// unknown.
				if (holder.distance != null && descJSstyle != null) {
					Utilities.setFont(activity, null, holder.distance, descJSstyle, false, forceBlackFont);
				} else {
					holder.distance = null;
				}

			}

			rowView.setTag(holder);

		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		try {
			// Everything below reads this item; a JSONException anywhere ends binding for this
			// row, but the row view is still returned.
			JSONObject elem = this.items.optJSONObject(position);
			
			if (layout == com.solmevo.R.layout.galleryitem) {

				String url = elem.optString(imageJSkey, "");
				setBitmapImage(url, holder.image);

			} else {
				JSONObject cell = this.cellOptions;
				// On phones an item's own non-empty "cell" replaces cellOptions; an empty "{}"
				// object is ignored, and on tablets cellOptions is always used.
				if (!isTablet && items.optJSONObject(position).optJSONObject("cell") != null) {
					JSONObject itemsCell = items.optJSONObject(position).optJSONObject("cell");
					if (!itemsCell.toString().equalsIgnoreCase("{}")){
						cell = this.items.optJSONObject(position).optJSONObject("cell");	
					}

				}

				JSONObject layoutoption = elem.optJSONObject("layoutoption");
				JSONObject pageoption = elem.optJSONObject("pageoption");

				// A "disabled" page makes the row itself clickable and focusable; a clickable row
				// view handles its own touches, so the enclosing list's item click listener does
				// not receive them.
				if (pageoption!= null && pageoption.has("disabled")) { 

					Boolean disabled = false;

					try {
						disabled = pageoption.optBoolean("disabled", false);
					} catch (Exception exc) {
						disabled = false;
					}

					if (disabled) {
						rowView.setClickable(true);
						rowView.setFocusable(true);
					} else {
						rowView.setClickable(false);
						rowView.setFocusable(false);
					}
				} else {
					rowView.setClickable(false);
					rowView.setFocusable(false);
				}

				// List rows wrap their content while grid rows use rowHeight; for example 1080 px
				// over 3 columns gives a 360 px cell, and 0 columns gives the full width.
				int hCell = 	this.isListView ? LinearLayout.LayoutParams.WRAP_CONTENT : this.rowHeight;
				int wCell = (this.nColumn > 0) ? dm.widthPixels/this.nColumn : dm.widthPixels;

				//Warning: column num can be 0, so i prevent exceptions
				if (this.nColumn == 0) this.nColumn = 1; 

				// x is the column and y the row, e.g. position 7 with 3 columns gives x = 1, y =
				// 2; setItemView uses their parity for colorscheme colours.
				setItemView(rowView, cell, position % this.nColumn, position / this.nColumn, wCell, hCell);

				// Margins are set on the params just rebuilt by setItemView, so they must follow
				// that call.
				if (this.isListView) {
					this.imgParams.setMargins(Utilities.getPixelsFromDips(activity, 5),
							Utilities.getPixelsFromDips(activity, 5), 
							Utilities.getPixelsFromDips(activity, 5),
							Utilities.getPixelsFromDips(activity, 5));

				} else {
					this.itemParams.setMargins(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);
				}

				if (rowView.findViewById(com.solmevo.R.id.item) != null) {

					rowView.findViewById(com.solmevo.R.id.item).setLayoutParams(itemParams);
					((RelativeLayout) rowView.findViewById(com.solmevo.R.id.item)).setGravity(itemParamsGravity);

					if (cellBgColor != null) {

						// setBackground exists from Jelly Bean on; older versions need
						// setBackgroundDrawable.
						if (Utilities.hasJellyBean()) {
							rowView.findViewById(com.solmevo.R.id.item).setBackground(cellBgColor);
						} else {
							rowView.findViewById(com.solmevo.R.id.item).setBackgroundDrawable(cellBgColor);
						}
					} else {
						rowView.findViewById(com.solmevo.R.id.item).setBackgroundColor(Color.TRANSPARENT);
					}
				}

				if (rowView.findViewById(com.solmevo.R.id.item_container) != null) {
				}

				// Image params and scale come from setItemView; images are hidden when showImage
				// is off or the layout has no image view.
				if (holder.image != null && showImage) {
					if (this.imgParams != null && holder.image != null) {
						holder.image.setLayoutParams(this.imgParams);
						holder.image.setScaleType(this.imageScale);
					}

					String imageUrl;

					if (contactImage) {
						imageUrl = "/images/default/category/" + elem.getString("type") + ".png";
					} else {
						imageUrl = elem.optString(imageJSkey, "");
					}

					// List rows with no image URL collapse the image; in other cases
					// setBitmapImage decides, substituting the app icon for feeds.
					if  (this.isListView && TextUtils.isEmpty(imageUrl)) {
						holder.image.setVisibility(View.GONE);
					} else {
						setBitmapImage(imageUrl, holder.image);
					}
				} else {
					if (holder.image != null) holder.image.setVisibility(View.GONE);
				}


				/*********************************TEXT*************************************************/ 
				RelativeLayout textItem = (RelativeLayout) rowView.findViewById(com.solmevo.R.id.text);

				if (textItem != null) {

					// List rows get a fixed 4 dip padding around the text block.
					if (this.isListView) {
						textItem.setPadding(Utilities.getPixelsFromDips(activity, 4),
								Utilities.getPixelsFromDips(activity, 4),  
								Utilities.getPixelsFromDips(activity, 4), 
								Utilities.getPixelsFromDips(activity, 4));
					}

					if (this.textParams != null) {
						textItem.setLayoutParams(this.textParams);
						textItem.setGravity(textParamsGravity);
					}

					// Paints each child of the text block, not the block itself, so the
					// transparent background set in setItemView stays on the container.
					if (this.textBgColor != 0) {
						for (int i = 0; i < textItem.getChildCount(); ++i) {
							textItem.getChildAt(i).setBackgroundColor(this.textBgColor);
						}
					}
				}

				String s;


				if (holder.title != null) {
					holder.title.setGravity(this.textGravity);
					s = "";

					// The primary key wins; the fallback key is tried only when the primary one is
					// missing.
					if (elem.has(this.titleJSkey)) {
						s = elem.getString(this.titleJSkey);
					} else if (elem.has(this.titleJSkeyOld) ){
						s = elem.getString(titleJSkeyOld);
					}

					// The title is hidden when empty or when the item's layoutoption sets
					// hideTitle.
					if (TextUtils.isEmpty(s) 
							|| (layoutoption != null 
							&& layoutoption.has("hideTitle") 
							&& layoutoption.optBoolean("hideTitle", false))
							) {
						holder.title.setVisibility(View.GONE);
					} else {
						holder.title.setVisibility(View.VISIBLE);
						holder.title.setText(s);
					}

					// The colour is reapplied on every bind because recycled views may carry
					// another item's colour.
					if (this.titleColor != 0) {
						holder.title.setTextColor(titleColor);
					}
				}

				if (holder.description != null) {
					holder.description.setGravity(this.textGravity);
					s = "";
					// Same key fallback as for the title.
					if (elem.has(this.descJSkey)) {
						s = elem.getString(this.descJSkey);
					} else if (elem.has(this.descJSkeyOld)){
						s = elem.getString(descJSkeyOld);
					}

					// The description stays visible when only a distance exists, so the distance
					// line can show even with an empty text.
					if ( (TextUtils.isEmpty(s) && TextUtils.isEmpty(elem.optString("distance","")))
							|| (layoutoption != null 
							&& layoutoption.has("hideDescription") 
							&& layoutoption.optBoolean("hideDescription", false))) {
						holder.description.setVisibility(View.GONE);
					} else {
						holder.description.setVisibility(View.VISIBLE);
						holder.description.setText(s);

						// The distance icon is tinted with descColor and scaled to the description
						// font size, and the distance number is formatted by
						// Utilities.getDistanceString.
						if (elem.has("distance") && holder.layoutDistance != null) {
							Drawable drawableDistance = activity.getResources().getDrawable(R.drawable.ic_distance);
							drawableDistance.setColorFilter(this.descColor, Mode.SRC_ATOP);
							holder.imageDistance.setImageDrawable(drawableDistance);
							
							holder.imageDistance.getLayoutParams().height = Utilities.getPixelsFromDips(activity, Utilities.getFontSize(activity, this.descJSstyle));
							holder.distance.setText(Utilities.getDistanceString(elem.optDouble("distance")));
							holder.layoutDistance.setVisibility(View.VISIBLE);
						}
					}

					if (this.descColor != 0) {
						holder.description.setTextColor(descColor);
						if (holder.distance != null) 
							holder.distance.setTextColor(descColor);
					}
				}		

			}
		} catch (JSONException e) {
			// Only JSON errors are caught, e.g. a missing "type" when contactImage is set; the row
			// keeps whatever was bound so far.
			e.printStackTrace();
		}

		return rowView;
	}

	/**
	 * Loads a URL into a NetworkImageView, so callers must pass that type. Feeds with an empty URL
	 * use the app icon path, and a leading "/" gets the server prefix. Spaces become %20 before
	 * URI.create, which throws IllegalArgumentException on other characters a URI forbids;
	 * toASCIIString then escapes non-ASCII characters. Example: "/img/a b.png" becomes server +
	 * "/img/a%20b.png".
	 */
	private void setBitmapImage(String sUrl, ImageView imageView){
		if (! showImage){
			imageView.setVisibility(View.GONE);
		} else {
			if(this.isFeeds && TextUtils.isEmpty(sUrl)) {
				sUrl = "/app/icon/" + activity.getString(R.string.app_id) ;
			}

			if (sUrl.startsWith("/")) {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				sUrl = app.getServer() + sUrl;
			}

			sUrl = URI.create(sUrl.replaceAll(" ", "%20")).toASCIIString();

			imageView.setVisibility(View.VISIBLE);
			((NetworkImageView) imageView).setImageUrl(sUrl, AppsBuilderApplication.getImageLoader(activity));
		}
	}

	public void prefecth(int startFrom, int maxImages ){
		int k=0;
		// k counts scanned entries, not requests, so entries without an image key still use up the
		// budget; startFrom 10 with maxImages 5 covers indices 10 to 14.
		for (int i=startFrom; i < items.length() && k<maxImages ; ++i, ++k){
			try {
				if (items.getJSONObject(i).has(imageJSkey)){
					// A detached view exists only to pass the URL through setBitmapImage with the
					// shared image loader.
					NetworkImageView img = new NetworkImageView(activity);
					JSONObject elem = items.optJSONObject(i);
					setBitmapImage(elem.optString(imageJSkey, ""), img);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Cached child views of one cell; the distance fields stay null for layouts without a distance
	 * row.
	 */
	static class ViewHolder {
		private NetworkImageView image;
		private TextView title;
		private TextView description;

		private LinearLayout layoutDistance;
		private ImageView imageDistance;
		private TextView distance;
	}


	/**
	 * Computes the style of one cell from its cell JSON and layoutOption into shared fields: item,
	 * image and text params, gravities, background, text colours and image scale. Of the view
	 * itself it only touches the text container, making it transparent when text is not overlaid.
	 * x and y are the column and row indices used for alternating colours, and wCell and hCell
	 * become the item size. Fields not reassigned on a given path keep the values from earlier
	 * calls.
	 */
	@SuppressLint("NewApi")
	private void setItemView(View view, JSONObject cell, int x, int y, int wCell, int hCell) {


		//values
		String sImgX, sImgY;

		//Parse json cell
		if (cell == null) {
			// A null cell becomes empty, so every optString below falls back to its default.
			cell = new JSONObject();
		}

		if (layoutOption == null)  { 
			layoutOption = new JSONObject();
		}

		// List rows default to centered content and grid cells to the top.
		String cellValign = cell.optString("cell_valign", isListView ? "center" : "top"); 

		// All four margins are read here; any bad entry zeroes all four, and an absent array
		// leaves the previous values.
		JSONArray cell_margin = layoutOption.optJSONArray("cell_margin");
		if (cell_margin != null) {
			try {
				cellMarginTop 	= Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(0));
				cellMarginRight = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(1));
				cellMarginBottom= Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(2));
				cellMarginLeft  = Utilities.getPixelsFromDips(activity, (Integer) cell_margin.get(3));
			} catch (Exception e) {
				cellMarginTop 	 = 0 ;
				cellMarginRight  = 0 ;
				cellMarginBottom = 0 ;
				cellMarginLeft   = 0 ;
			}
		}

		itemParams = new RelativeLayout.LayoutParams(wCell,hCell);


		if (cellValign.equalsIgnoreCase("bottom")) {
			itemParamsGravity = Gravity.BOTTOM;
		} else if (cellValign.equalsIgnoreCase("top")) {
			itemParamsGravity = Gravity.TOP;
		} else if (cellValign.equalsIgnoreCase("middle")) {
			itemParamsGravity = Gravity.CENTER_VERTICAL;
		}

		// Tablets take the background from Utilities; phones build it from the cell or from the
		// colorscheme.
		if (Utilities.isTablet(activity)) {
			cellBgColor = Utilities.getTabletCellBgColor(activity, this.isHome, cell);
		} else {

			String sCellBgColor = null;
			double sCellBgAlpha = 0d;

			// List rows ignore the cell's own background, so only the colorscheme can colour them.
			if (! this.isListView) {

				sCellBgColor = cell.optString("bg_bgcolor", null);
				sCellBgAlpha = cell.optDouble("bg_bgalpha", 1);
			}

			//replace if exists colorscheme			
			if (sCellBgColor == null || sCellBgColor.equalsIgnoreCase("#")) {
				JSONObject colorscheme = layoutOption.optJSONObject("colorscheme");

				if (colorscheme != null) {
					if (x % 2 != 0) {
						sCellBgColor = colorscheme.optString("col_even_bgcolor", null);
						sCellBgAlpha = colorscheme.optDouble("col_even_bgalpha", 1);
					} else {
						sCellBgColor = colorscheme.optString("col_odd_bgcolor", null);
						sCellBgAlpha = colorscheme.optDouble("col_odd_bgalpha", 1);
					}

					//Altro controllo aggiuntivo per vedere se applicare al colore di riga
					if (sCellBgColor == null || sCellBgColor.equalsIgnoreCase("#")) {
						// With no column colour, the same parity rule runs on rows: y = 2 reads
						// row_odd_bgcolor, y = 1 reads row_even_bgcolor.
						if (y % 2 != 0) {
							//riga dispari
							sCellBgColor = colorscheme.optString("row_even_bgcolor", null);
							sCellBgAlpha = colorscheme.optDouble("row_even_bgalpha", 1);
						} else {
							//riga pari
							sCellBgColor = colorscheme.optString("row_odd_bgcolor", null);
							sCellBgAlpha = colorscheme.optDouble("row_odd_bgalpha", 1);
						}
					}

				}
			}
			// On phones cellBgColor is always a new ColorDrawable, so the transparent branch in
			// the callers is only reached on tablets.
			cellBgColor = new ColorDrawable(Utilities.getFlatColor(sCellBgColor, sCellBgAlpha));
		}



		//Defaults in case of listView
		String textValign;
		String textAlign;
		Boolean overlay;
		String textPosition;

		// Lists force the text to sit beside the image, vertically centered and never overlaid;
		// "top" and "bottom" positions are replaced by "right".
		if (this.isListView) {
			textValign = "middle";
			textAlign = cell.optString("text_align", "left");
			overlay = false;
			textPosition = cell.optString("text_position", "right");

			//Controllo aggiuntivo che impedisca di avere il testo sopra o sotto a una immagine
			if (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) {
				textPosition = "right";
			}
		} else {
			textValign = cell.optString("text_valign", "middle");
			textAlign = cell.optString("text_align", "center");
			overlay = cell.optBoolean("overlay", false);
			textPosition = cell.optString("text_position", "bottom");
		}

		// On tablets only the title colour is set here; textBgColor and descColor keep their
		// earlier values.
		if (Utilities.isTablet(activity)) {
			this.titleColor = Utilities.getTabletTitleColor(activity, this.isHome, cell);
		} else {

			// A missing text_bgcolor or "#" gives argb(0, 255, 255, 255), which is non-zero, so
			// callers still paint the text children with this invisible colour.
			if (!cell.optString("text_bgcolor", "#").equalsIgnoreCase("#")) {
				String sTextBgColor = cell.optString("text_bgcolor", "#FFFFFF");
				double sTextBgAlpha = cell.optDouble("text_bgalpha", 0);

				textBgColor = Utilities.getFlatColor(sTextBgColor, sTextBgAlpha);

			} else {
				textBgColor = Color.argb(0, 255, 255, 255);
			}

			// title_color gates both text colours; without it only feedgriditem forces white, and
			// other layouts keep the earlier colours.
			if (cell.has("title_color")) {
				String sTitleColor = cell.optString("title_color", "#000000");
				double sTitleAlpha = cell.optDouble("title_alpha", 1);

				titleColor = Utilities.getFlatColor(sTitleColor, sTitleAlpha);

				String sDescColor = cell.optString("desc_color", "#000000");
				double sDescAlpha = cell.optDouble("desc_alpha", 1);
				descColor = Utilities.getFlatColor(sDescColor, sDescAlpha);
			} else {
				if (layout == com.solmevo.R.layout.feedgriditem) {
					titleColor = Color.WHITE;
					descColor = Color.WHITE;
				}
			}
		}

		if (!overlay) {
			//Controllo aggiuntivo per sfondo text al transparente!
			View textView = view.findViewById(com.solmevo.R.id.text);
			if (textView != null) {
				textView.setBackgroundColor(Color.TRANSPARENT);
			}
		}


		// Unknown align values keep the previous textGravity.
		if (textAlign.equalsIgnoreCase("left")) {
			textGravity = Gravity.LEFT;
		} else if (textAlign.equalsIgnoreCase("right")) {
			textGravity = Gravity.RIGHT;
		} else if (textAlign.equalsIgnoreCase("center")) {
			textGravity = Gravity.CENTER_HORIZONTAL;
		}

		/*******************************LAYOUTPARAMS TEXT****************************************/

		if (!overlay) {
			// Text above or below the image spans the width. For ALIGN_PARENT_* rules
			// RelativeLayout only checks that the second argument is non-zero, so the image id
			// acts as TRUE here.
			if (textPosition.equalsIgnoreCase("bottom") || textPosition.equalsIgnoreCase("top")) {
				textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				String imgStyle = cell.optString("img_style", "fill");
				if (imgStyle.equalsIgnoreCase("fill")) {
					if (textPosition.equalsIgnoreCase("bottom")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, com.solmevo.R.id.image);
					} else if (textPosition.equalsIgnoreCase("top")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, com.solmevo.R.id.image);
					}
				} else if (cell.optString("img_style").equalsIgnoreCase("fill-resize")) {
					if (textPosition.equalsIgnoreCase("bottom")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, com.solmevo.R.id.image);
					} else if (textPosition.equalsIgnoreCase("top")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, com.solmevo.R.id.image);
					}
				} else {
					if (textPosition.equalsIgnoreCase("bottom")) {
						textParams.addRule(RelativeLayout.BELOW, com.solmevo.R.id.image);
					} else if (textPosition.equalsIgnoreCase("top")) {

					}
				}

			}
			// Text beside the image fills the height and is anchored RIGHT_OF or LEFT_OF the
			// image; its inner gravity follows text_valign.
			if (textPosition.equalsIgnoreCase("right") || textPosition.equalsIgnoreCase("left")) {
				textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				if (textPosition.equalsIgnoreCase("right")) {
					textParams.addRule(RelativeLayout.RIGHT_OF, com.solmevo.R.id.image);
				} else if (textPosition.equalsIgnoreCase("left")) {
					textParams.addRule(RelativeLayout.LEFT_OF, com.solmevo.R.id.image);
				}

				if (textValign.equalsIgnoreCase("top")) {
					textParamsGravity = Gravity.TOP;
				} else if (textValign.equalsIgnoreCase("middle")) {

					if( isListView )
						textParams.addRule(RelativeLayout.CENTER_VERTICAL);
					textParamsGravity = Gravity.CENTER;

				} else if (textValign.equalsIgnoreCase("bottom")) {
					textParamsGravity = Gravity.BOTTOM;
				}
			}
		} else {
			//Text overlay the image
			textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (textValign.equalsIgnoreCase("top")) {
				textParams.addRule(RelativeLayout.ALIGN_TOP, com.solmevo.R.id.image);
			} else if (textValign.equalsIgnoreCase("middle")) {
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if (textValign.equalsIgnoreCase("bottom")) {
				textParams.addRule(RelativeLayout.ALIGN_BOTTOM, com.solmevo.R.id.image);
			}
		}



		/****************************************IMAGE********************************************************/

		String imgStyle;
		String imgValign;
		String imgHalign;

		// Lists allow only the "default" style, and a centered image is moved to the left so text
		// has room on the right.
		if (this.isListView) {
			//With list view there is only one valid img style
			imgStyle	= "default";
			imgValign 	= cell.optString("img_valign", 	"top");
			imgHalign 	= cell.optString("img_halign", 	"left");
			if (imgHalign.equalsIgnoreCase("center")) {
				imgHalign = "left";
			}

		} else if (this.layout == com.solmevo.R.layout.feedgriditem) {
			//default is fill
			imgStyle	= 	cell.optString("img_style", 	"fill");
			imgValign 	= 	cell.optString("img_valign", 	"middle");
			imgHalign 	=	cell.optString("img_halign", 	"center");
		}else {
			imgStyle	= cell.optString("img_style", 	"default");
			imgValign 	= cell.optString("img_valign", 	"middle");
			imgHalign 	= cell.optString("img_halign", 	"center");
		}

		// IMGHALIGN MUST BE OPPOSITE TO TEXTPOS when textpos is left or right!
		if (! cell.optBoolean("overlay", false) 
				&& imgHalign.equalsIgnoreCase(textPosition) ) {
			//textPosition = left|right : imgHalign is equal diff image must go to right or left
			if (imgHalign.equalsIgnoreCase("left")) {
				imgHalign = "right";
			} else if (imgHalign.equalsIgnoreCase("right")) {
				imgHalign = "left";
			}

		}

		int imgX = 0;
		int imgY = 0;

		// imgsize holds dip values [width, height]; a missing or unparsable array gives 60 by 60
		// dip.
		JSONArray imgSize = cell.optJSONArray("imgsize");

		if (imgSize != null) {
			try {
				sImgX = imgSize.get(0).toString(); //Image x size
				sImgY = imgSize.get(1).toString(); //Image y size
				imgX = Utilities.getPixelsFromDips(activity, Integer.valueOf(sImgX));
				imgY = Utilities.getPixelsFromDips(activity, Integer.valueOf(sImgY));
			} catch (Exception e) {
				imgX = Utilities.getPixelsFromDips(activity, 60);
				imgY = Utilities.getPixelsFromDips(activity, 60);
			}
		} else {
			imgX = Utilities.getPixelsFromDips(activity, 60);
			imgY = Utilities.getPixelsFromDips(activity, 60);
		}


		// "fill" crops to fill the space: full cell when overlaid or stacked with text (placed
		// below or above the text), or imgX wide beside text.
		if (imgStyle.equalsIgnoreCase("fill")) {
			if (overlay) {
				imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {

				if ((textPosition.equalsIgnoreCase("bottom")|| textPosition.equalsIgnoreCase("top"))) {
					imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

					if ( textPosition.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.BELOW, com.solmevo.R.id.text);
					} else {
						imgParams.addRule(RelativeLayout.ABOVE, com.solmevo.R.id.text);
					}	
				} else {
					imgParams = new RelativeLayout.LayoutParams(imgX,RelativeLayout.LayoutParams.MATCH_PARENT);
				}
			}



			imageScale = ImageView.ScaleType.CENTER_CROP;
		} else if (imgStyle.equalsIgnoreCase("fill-resize")) {		
			if (overlay) {
				imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				imageScale = ImageView.ScaleType.FIT_START;
			} else {

				if ( (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom"))) {
					imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

					if ( textPosition.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.BELOW, com.solmevo.R.id.text);

					} else {
						imgParams.addRule(RelativeLayout.ABOVE, com.solmevo.R.id.text);
					}	
				} else {
					imgParams = new RelativeLayout.LayoutParams(imgX,RelativeLayout.LayoutParams.MATCH_PARENT);
				}
			}


			// The scale follows the image alignment on the free axis, e.g. text at the bottom with
			// halign right gives FIT_END; when nothing matches, imageScale keeps the previous
			// value.
			if (((textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) && imgHalign.equalsIgnoreCase("left"))
					|| ((textPosition.equalsIgnoreCase("left")||(textPosition.equalsIgnoreCase("right"))) && imgValign.equalsIgnoreCase("top"))) {
				imageScale = ImageView.ScaleType.FIT_START;
			} else if (((textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) && imgHalign.equalsIgnoreCase("right"))
					|| ((textPosition.equalsIgnoreCase("left")||(textPosition.equalsIgnoreCase("right"))) && imgValign.equalsIgnoreCase("bottom"))) {
				imageScale = ImageView.ScaleType.FIT_END;
			} else if (((textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) && imgHalign.equalsIgnoreCase("center"))
					|| ((textPosition.equalsIgnoreCase("left")||(textPosition.equalsIgnoreCase("right"))) && imgValign.equalsIgnoreCase("middle"))) {
				imageScale = ImageView.ScaleType.FIT_CENTER;
			}
		} else {
			// custom
			imgParams = new RelativeLayout.LayoutParams(imgX,imgY);

			if (!overlay && (textPosition.equalsIgnoreCase("bottom") || textPosition.equalsIgnoreCase("top"))) {
				if (textPosition.equalsIgnoreCase("top")) {
					imgParams.addRule(RelativeLayout.BELOW, com.solmevo.R.id.text);
				}
			}

			if ( (isFeeds && isListView) ) {
				imageScale = ImageView.ScaleType.CENTER_CROP; 
			} else {
				imageScale = ImageView.ScaleType.FIT_XY;
			}
		}

		/// Common triple
		if (isTablet) {

			// i force the alignment
			if (! isListView) {
				imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}

		} else {

			//CUSTOM
			if (overlay || ! isListView && (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom"))) {
				if (imgHalign.equalsIgnoreCase("left")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else if (imgHalign.equalsIgnoreCase("right")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else if (imgHalign.equalsIgnoreCase("center")) {
					imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
			}

			//don't allow to change the y position when is overlay or there's a listview
			if (overlay || (textPosition.equalsIgnoreCase("left") || textPosition.equalsIgnoreCase("right")) ) {

				if (overlay || ! isListView) { 
					if (imgValign.equalsIgnoreCase("bottom")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					} else if (imgValign.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					} else if (imgValign.equalsIgnoreCase("middle")) {
						imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
					}
				}

				if (!overlay) {
					if (textPosition.equalsIgnoreCase("left")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else if (textPosition.equalsIgnoreCase("right")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
				}

			}
		}


		/*******************************ITEMS CONTAINER (LINEARLAYOUT)***************************************/

		itemsContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);


		if ( cellValign.equalsIgnoreCase("bottom")) {
			itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (cellValign.equalsIgnoreCase("top")) {
			itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);    		    	

		} else {
			itemsContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
	}

	//    /////*******************************************SET LAYOUT*****************************************************/
	public void setGridLayout(Activity activity, View view, String layout, Object listener, OnJobCompleteListener onJobCompleteListener) {
		if (activity != null ) {
			dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Resets keys, styles, layoutWidth and showImage, overriding earlier setter calls, and
			// restores the width percent so repeated calls don't reuse pixels.
			prepareLayout(layout);


			//******** Corrects rown height
			int height = dm.heightPixels - ((ActionBarActivity) activity).getSupportActionBar().getHeight();
			// Shrinks rows to fit below the action bar: 1920 - 168 = 1752 available against 240 *
			// 8 = 1920 needed gives rowHeight = 1752 / 8 = 219.
			if (height <= rowHeight * nRows ) {

				rowHeight = (((dm.heightPixels - ((ActionBarActivity) activity).getSupportActionBar().getHeight()))/ nRows);

			}


			// Now in pixels: 100% of 1080 is 1080, so with 3 columns each column is 360 px.
			layoutWidth = dm.widthPixels * layoutWidth / 100;
			int wColumn = layoutWidth/nColumn;

			int heightRow = rowHeight;



			LayoutInflater inflater;
			LinearLayout ll = new LinearLayout(activity);

			ViewPagerCompatHorizontalScrollView gridScroll = (ViewPagerCompatHorizontalScrollView)view.findViewById(com.solmevo.R.id.lowpanelH);
			// The scroll position is reset and old content dropped, so a rebuild starts on the
			// first page.
			gridScroll.scrollTo(0, 0);
			gridScroll.removeAllViews();		    

			//Get the indicator layout and clear it
			LinearLayout pageIndicator = (LinearLayout) view.findViewById(R.id.page_indicator);
			pageIndicator.removeAllViews();
			//Add the pageIndicator layout to the grid
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

			setViewLayoutParams(layoutParams);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.bottomMargin = SCROLL_HORIZONTAL_MARGIN / 2;
			pageIndicator.setLayoutParams(layoutParams);

			//set the scroll view indicator and pages count
			final int pagecount = items.length() % (nColumn * nRows) == 0 ? items.length() /(nColumn * nRows) : items.length() /(nColumn * nRows) + 1 ;
			gridScroll.setPageIndicator(pageIndicator, pagecount);
			//Set the scroll orientation to horizontal

			ll.setOrientation(LinearLayout.HORIZONTAL);


			ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			gridScroll.addView(ll);

			// The strip height counts both vertical margins of every row, e.g. (219 + 15 + 15) * 2
			// = 498.
			heightRow = rowHeight + cellMarginTop + cellMarginBottom;
			heightRow = heightRow * nRows;

			layoutParams = new RelativeLayout.LayoutParams(layoutWidth, heightRow);
			setViewLayoutParams(layoutParams);


			gridScroll.setLayoutParams(layoutParams);

			LinearLayout liV;
			// Column count is items / nRows + 1: 14 items in 2 rows gives 8 columns with one left
			// empty, and 13 items gives 7 with the last holding one cell.
			for (int x=0; x < items.length() / nRows + 1 ; ++x){
				liV = new LinearLayout(activity);
				liV.setOrientation(LinearLayout.VERTICAL);
				liV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ll.addView(liV);
			}

			try {
				View v;

				ViewHolder viewHolder;

				for (int i=0; i< items.length(); ++i) {
					// Column-major placement: with nRows 2, item 5 goes to column 2, row 1.
					int x = i / nRows;
					int y = i % nRows;

					JSONObject elem =  items.getJSONObject(i);
					JSONObject cell = this.cellOptions;

					// Unlike getView, an item's cell overrides cellOptions on any device, even
					// when empty.
					if (elem.optJSONObject("cell") != null) {
						cell = items.getJSONObject(i).optJSONObject("cell");
					} 

					inflater = activity.getLayoutInflater();

					v = inflater.inflate(this.layout, (ViewGroup)ll.getChildAt(x), false);
					// setItemView must run before the shared params below are applied to this
					// cell.
					setItemView(v, cell, x, y,wColumn, rowHeight);

					((ViewGroup) ll.getChildAt(x)).addView(v);

					viewHolder = new ViewHolder();
					viewHolder.image = (NetworkImageView) v.findViewById(com.solmevo.R.id.image);
					viewHolder.title = (TextView) v.findViewById(com.solmevo.R.id.title);
					viewHolder.description = (TextView) v.findViewById(com.solmevo.R.id.description);
					
					if (v.findViewById(R.id.layout_distance) != null) {
						viewHolder.layoutDistance = (LinearLayout) v.findViewById(R.id.layout_distance);
						if (v.findViewById(R.id.image_distance) != null)
							viewHolder.imageDistance = (ImageView) v.findViewById(R.id.image_distance);
						if (v.findViewById(R.id.distance) != null)
							viewHolder.distance = (TextView) v.findViewById(R.id.distance);
					}

					if (viewHolder.title != null && titleJSstyle != null) {
						Utilities.setFont(activity, null, viewHolder.title, this.titleJSstyle, false, forceBlackFont);
					}

					if (viewHolder.description != null && descJSstyle != null) {
						Utilities.setFont(activity, null, viewHolder.description, descJSstyle, false, forceBlackFont);
					}
					
					if (viewHolder.distance != null && descJSstyle != null) {
						Utilities.setFont(activity, null, viewHolder.distance, descJSstyle, false, forceBlackFont);
					} else {
						viewHolder.distance = null;
					}
					
					//Check the page option in order to enable or disable the layout elements
					try {
						JSONObject layoutoption = elem.optJSONObject("layoutoption");
						JSONObject pageoption = elem.optJSONObject("pageoption");

						if (pageoption!= null && pageoption.has("disabled")) {

							Boolean disabled = false;

							try {
								disabled = pageoption.optBoolean("disabled", false);
							} catch (Exception exc) {
								disabled = false;
							}

							// A disabled page disables the cell view; the listener and clickable
							// flag are still set further down.
							if (disabled) {
								v.setEnabled(false);
							} else {
								v.setClickable(true);
								v.setFocusable(true);
							}

						}

						// The right margin is taken out of the width first, e.g. 360 - 15 = 345.
						// The margins are then set on the same LayoutParams object the item view
						// now holds.
						itemParams.width -= cellMarginRight;

						v.findViewById(com.solmevo.R.id.item).setLayoutParams(itemParams);

						itemParams.setMargins(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);

						if (cellBgColor != null) {
							try {
								if (Utilities.hasJellyBean()) {
									v.findViewById(com.solmevo.R.id.item).setBackground(cellBgColor);
								} else {
									v.findViewById(com.solmevo.R.id.item).setBackgroundDrawable(cellBgColor);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							v.findViewById(com.solmevo.R.id.item).setBackgroundColor(Color.TRANSPARENT);
						}

						if (viewHolder.image != null && showImage) {
							if (imgParams != null && viewHolder.image != null) {
								// Bounds adjustment is turned off so the fixed params from
								// setItemView decide the image size.
								viewHolder.image.setAdjustViewBounds(false);
								viewHolder.image.setLayoutParams(imgParams);
								viewHolder.image.setScaleType(imageScale);
							}


							String url = elem.optString(imageJSkey, "");
							setBitmapImage(url, viewHolder.image);
						} else {
							if (viewHolder.image != null) viewHolder.image.setVisibility(View.GONE);
						}


						/*********************************TEXT*************************************************/ 
						RelativeLayout textItem = (RelativeLayout) v.findViewById(com.solmevo.R.id.text);

						if (textItem != null) {
							// A raw 5 px horizontal padding, not converted from dips.
							textItem.setPadding(5, 0, 5, 0);
							if (textParams != null) {
								textItem.setLayoutParams(textParams);
							}

							if (textBgColor != 0) {
								for (int m = 0; m < textItem.getChildCount(); ++m) {
									textItem.getChildAt(m).setBackgroundColor(textBgColor);
								}	
							}		    	
						}

						String s;

						if (viewHolder.title != null) {
							viewHolder.title.setGravity(textGravity);
							s = "";

							if (elem.has(this.titleJSkey)) {
								s = elem.getString(this.titleJSkey);
							} else if (elem.has(this.titleJSkeyOld) ){
								s = elem.getString(titleJSkeyOld);
							}

							if (TextUtils.isEmpty(s) 
									|| (layoutoption != null 
									&& layoutoption.has("hideTitle") 
									&& layoutoption.optBoolean("hideTitle", false))
									) {
								viewHolder.title.setVisibility(View.GONE);
							} else {
								viewHolder.title.setVisibility(View.VISIBLE);
								viewHolder.title.setText(s);
								// Here the title colour is applied only when the title is shown.
								if (titleColor != 0) {
									viewHolder.title.setTextColor(titleColor);
								}
							}
						}

						if (viewHolder.description != null) {
							viewHolder.description.setGravity(textGravity);
							s = "";
							if (elem.has(this.descJSkey)) {
								s = elem.getString(this.descJSkey);
							} else if (elem.has(this.descJSkeyOld)){
								s = elem.getString(descJSkeyOld);
							}

							// optString without a default gives "" for a missing distance,
							// matching the explicit default in getView.
							if ((TextUtils.isEmpty(s) && TextUtils.isEmpty(elem.optString("distance")))
									|| (layoutoption != null 
											&& layoutoption.has("hideDescription") 
											&& layoutoption.optBoolean("hideDescription", false))) {
								viewHolder.description.setVisibility(View.GONE);
							} else {
								viewHolder.description.setVisibility(View.VISIBLE);
								viewHolder.description.setText(s);

								if (elem.has("distance") && viewHolder.layoutDistance != null) {
									Drawable drawableDistance = activity.getResources().getDrawable(R.drawable.ic_distance);
									drawableDistance.setColorFilter(this.descColor, Mode.SRC_ATOP);
									viewHolder.imageDistance.setImageDrawable(drawableDistance);
									viewHolder.imageDistance.getLayoutParams().height = Utilities.getPixelsFromDips(activity, Utilities.getFontSize(activity, this.descJSstyle));
									viewHolder.distance.setText(Utilities.getDistanceString(elem.optDouble("distance")));
									viewHolder.layoutDistance.setVisibility(View.VISIBLE);
								}
								if (descColor != 0) {
									viewHolder.description.setTextColor(descColor);
									if (viewHolder.distance != null) 
										viewHolder.distance.setTextColor(descColor);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The tag carries the item index, so the shared listener can tell which item
					// was touched.
					v.setOnTouchListener((OnTouchListener) listener);
					v.setClickable(true);
					v.setOnClickListener((OnClickListener) listener);	    
					v.setTag(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			onJobCompleteListener.callback(AppsBuilderApplication.ABResult.SUCCESS);
		}


	}

	/**
	 * This method set the layoutParams of a view (the view is the parent layout of a grid)
	 * giving: positions and rules gravity
	 * 
	 * @param layoutParams
	 */
	private void setViewLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		//Apply vertical and horizontal alignement
		if (sLayoutValign.equalsIgnoreCase("bottom")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (sLayoutValign.equalsIgnoreCase("top")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);    		    	
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		}
		// An unknown horizontal value adds no rule, while an unknown vertical value falls through
		// to CENTER_VERTICAL.
		if (sLayoutHalign.equalsIgnoreCase("left")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (sLayoutHalign.equalsIgnoreCase("right")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);    		    	
		} else if (sLayoutHalign.equalsIgnoreCase("center")) {			
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
	}

	/**
	 * Sets layout defaults. The column count comes from the layout name's last character ("grid3"
	 * gives 3, other endings give 2, null gives 0). Width, alignments, rows and scroll come from
	 * layoutOption under resource-named keys, and row height depends on device and list mode.
	 * Title, description and image keys and styles are chosen for feeds or categories, and images
	 * are switched back on.
	 */
	private void prepareLayout(String layout) {
		int nColumn = 0;

		if (layout != null) {
			if (layout.endsWith("1")) {
				nColumn = 1;
			} else if (layout.endsWith("2")) {
				nColumn = 2;
			} else if (layout.endsWith("3")) {
				nColumn = 3;
			} else if (layout.endsWith("4")) {
				nColumn = 4;
			} else if (layout.endsWith("5")) {
				nColumn = 5;
			} else {
				//default 2
				nColumn = 2;
			}
		}

		this.nColumn = nColumn;

		/*
		 * - defaults for layout
		 */
		if (layoutOption != null) {
			// Keys and defaults are read from string resources; the width defaults to 100 percent
			// and the rows to 0.
			this.layoutWidth = layoutOption.optInt(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_WIDTH_KEY), 100);    
			this.sLayoutHalign = layoutOption.optString(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_KEY), activity.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_DEFAULT));
			this.nRows = layoutOption.optInt(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY), 0);
			this.sLayoutValign = layoutOption.optString(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_KEY),activity.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_DEFAULT));
			this.sLayoutScroll = layoutOption.optString(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY),activity.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));
		} else {
			this.layoutWidth = 100;
			this.sLayoutHalign = activity.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_LEFT);
			this.nRows = 0; // will be setted after
			this.sLayoutValign = activity.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_MIDDLE);
			this.sLayoutScroll = activity.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_VERTICAL);
		}

		// Row height in dips: 133 on tablets, 80 for lists, otherwise the layout option or 80.
		if (Utilities.isTablet(activity)) {
			this. rowHeight = Utilities.getPixelsFromDips(activity, 133);
		} else {
			//with list view I force rowheight
			if (this.isListView) {
				this.rowHeight = Utilities.getPixelsFromDips(activity, 80);
			} else {
				this. rowHeight = Utilities.getPixelsFromDips(activity, 
						layoutOption != null
								? layoutOption.optInt(activity.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY),
										/* Default row height */ 80)
								: 80);	
			}
		}

		//Set default values for title and description
		if (this.isFeeds) {

			this.titleJSkey = this.titleJSkeyOld = activity.getString(R.string.FEED_TITLE_KEY);
			this.titleJSstyle = activity.getString(R.string.FEED_TITLE_STYLE);
			this.descJSkey = this.descJSkeyOld = activity.getString(R.string.FEED_DESC_KEY);
			this.descJSstyle = activity.getString(R.string.FEED_DESC_STYLE);
			this.imageJSkey = activity.getString(R.string.FEED_IMG_KEY);
			this.imagesizekey = activity.getString(R.string.FEED_IMG_SIZE_KEY);

		} else  {

			//Title style and keys
			this.titleJSkey    	= this.titleJSkeyOld = activity.getString(R.string.CATEGORIES_TITLE_KEY);
			// Overwrites the old-key value just assigned on the line above, so primary and
			// fallback keys differ for categories.
			this.titleJSkeyOld 	= activity.getString(R.string.CATEGORIES_TITLE_KEY_OLD);
			this.titleJSstyle 	= activity.getString(R.string.CATEGORIES_TITLE_STYLE);

			//Description style and keys
			this.descJSkey    	= activity.getString(R.string.CATEGORIES_DESC_KEY);
			this.descJSkeyOld 	= activity.getString(R.string.CATEGORIES_DESC_KEY_OLD);
			this.descJSstyle 	= activity.getString(R.string.CATEGORIES_DESC_STYLE);

			this.imageJSkey 	= activity.getString(R.string.CATEGORIES_IMG_KEY);

		}

		// Undoes any earlier hideimg or setJSImageKey choice.
		this.showImage = true;
	}


	/*******************************************TABLET GRID LAYOUT*****************************************************/
	public void setTabletLayout(Activity activity, View view, String layout,  Object listener, OnJobCompleteListener onJobCompleteListener, boolean isFeeds, boolean isHome){
		if (isFeeds) {
			this.setFeedGridTabletLayout(activity, view, layout, listener, onJobCompleteListener);
		} else {
			this.setGridTabletLayout(activity, view, layout, listener, onJobCompleteListener, isHome);
		}
	}

	/**
	 * Builds a TableLayout whose rows each hold a LinearLayout of square cells sized from the
	 * screen width. The layout name decides cells per row, gravity and which positions get items.
	 * Unfilled positions stay INVISIBLE so the cells keep their space. The finished table replaces
	 * the content of the lowpanel scroll view; an empty item list reports FAILED and leaves the
	 * view alone.
	 */
	private void setGridTabletLayout(Activity activity, View view, String tabletLayout, Object listener, OnJobCompleteListener onJobCompleteListener, boolean isHome){
		if (this.activity != null ) {
			dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			TableLayout tableLayout = new TableLayout(activity);
			tableLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tableLayout.setStretchAllColumns(true);

			LayoutInflater inflater = activity.getLayoutInflater();
			final int LIST_ALIGN_LEFT = Gravity.LEFT;
			final int LIST_ALIGN_RIGHT = Gravity.RIGHT;

			//this data will be the parent's data
			int c_width, c_height, orientation, row_cell_number;
			int align = LIST_ALIGN_LEFT;

			// row counter, also used to choose which cells of a row are filled
			int row = 0;

			//setting row cell number (creative & standard => 3 or 4 cell)
			orientation = activity.getResources().getConfiguration().orientation;

			// Portrait fits 3 cells and landscape 4, each square, e.g. 1536 / 3 = 512 px.
			if (tabletLayout.equalsIgnoreCase("creative_alt")) {

				if (orientation == Configuration.ORIENTATION_PORTRAIT){
					row_cell_number = 3;
					c_width = dm.widthPixels / 3;
					c_height = c_width;

				} else {
					row_cell_number = 4;
					c_width = dm.widthPixels / 4;
					c_height = c_width;
				}		

			}else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT){
					row_cell_number = 3;
				} else {
					row_cell_number = 4;
				}

				c_width = dm.widthPixels / row_cell_number;
				c_height = c_width;
			}

			//Set up the layout for each type
			if (!tabletLayout.equalsIgnoreCase("standard")) {
				if (tabletLayout.equalsIgnoreCase("creative_rect")){
					row_cell_number = 1; //only 1 cell at row

				}else if (tabletLayout.equalsIgnoreCase("list_sx")) {
					align = LIST_ALIGN_LEFT;
					row_cell_number = 2;

				}else if (tabletLayout.equalsIgnoreCase("list_dx")){
					align = LIST_ALIGN_RIGHT;
					row_cell_number = 2;

				}else if (tabletLayout.equalsIgnoreCase("creative2")) {
					// row counting starts from 1
					row = 1;
				}
			}

			int col = 0;
			if (items.length() > 0 ) {
				// Each pass builds one table row; col counts items already placed, so the loop
				// ends once every item has a cell.
				while (col < items.length()) {
					//Table row
					TableRow tableRow = new TableRow(activity);
					tableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					//layout
					LinearLayout l = new LinearLayout(this.activity);
					l.setGravity(align);

					for (int i = 0; i < row_cell_number; i++){
						//creating view
						View cell = inflater.inflate(this.layout, l, false);
						cell.setLayoutParams(new LayoutParams(c_width, c_height));
						cell.setVisibility(View.INVISIBLE);

						l.addView(cell);

						// Skips past the end and, for creative_alt, makes a checkerboard: row 0
						// fills only cell 1, odd rows fill even cells and later even rows fill odd
						// cells, e.g. portrait gives _X_, X_X, _X_.
						if (col >= items.length() 
								|| ( 
										tabletLayout.equalsIgnoreCase("creative_alt") 
										&& !( ( (row != 0) || (i == 1) ) 
										&& ( (row % 2 == 0) || (i % 2 == 0) ) 
										&& ( (row % 2 != 0) || (i % 2 != 0) ) )
										)
								) 
							continue;

						// Cell i is filled only when i <= row: creative1 fills 1, 2, 3 cells on
						// rows 0, 1, 2, and creative2 starts at 2.
						if(tabletLayout.equalsIgnoreCase("creative1") || tabletLayout.equalsIgnoreCase("creative2")){
							if (row < i)
								continue;
						} else if (tabletLayout.equalsIgnoreCase("creative_rect")){
							// Single-cell rows zigzag by item index; even items go left in
							// portrait and right in landscape.
							if (orientation == Configuration.ORIENTATION_PORTRAIT){
								if (col % 2 == 0)
									l.setGravity(LIST_ALIGN_LEFT);
								else
									l.setGravity(LIST_ALIGN_RIGHT);
							} else {
								if (col % 2 == 0)
									l.setGravity(LIST_ALIGN_RIGHT);
								else
									l.setGravity(LIST_ALIGN_LEFT);

							}
						}

						// elem setting
						JSONObject elem =  items.optJSONObject(col);

						//cell background and title color taken from json
						JSONObject curr_cell = elem.optJSONObject("cell");
						// Tablet colours come from the item's own cell, which may be null.
						Drawable bg_cell = Utilities.getTabletCellBgColor(activity, isHome, curr_cell);
						int title_color = Utilities.getTabletTitleColor(activity, isHome, curr_cell);

						//element objects
						View cell_ = cell.findViewById(com.solmevo.R.id.item);
						NetworkImageView cell_img = (NetworkImageView) cell.findViewById(com.solmevo.R.id.image);
						TextView txt_title = (TextView) cell.findViewById(com.solmevo.R.id.title);

						//Cell background
						if (Utilities.hasJellyBean()) {
							cell_.setBackground(bg_cell);
						} else {
							cell_.setBackgroundDrawable(bg_cell);
						}

						//Title color
						Utilities.setFont(this.activity, null, txt_title, this.activity.getString(R.string.CATEGORIES_TITLE_STYLE), false, forceBlackFont);

						String title;

						// The title comes from "name", falling back to "nome".
						if (elem.has("name")) {
							title = elem.optString("name");
						} else { 
							title = elem.optString("nome");
						}

						txt_title.setText(title);

						txt_title.setTextColor(title_color);

						String imgPath = "";
						imgPath = elem.optString("img", "");

						//Place image only if "img" exists
						if (TextUtils.isEmpty(imgPath)) {
							//Centers the text in the layout
							txt_title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
							txt_title.setGravity(Gravity.CENTER);
						} else {
							setBitmapImage(imgPath, cell_img); 	
						}

						cell.setOnTouchListener((OnTouchListener) listener);
						cell.setClickable(true);
						cell.setOnClickListener((OnClickListener) listener);	    
						// The tag is the item index, so the listener can find the item.
						cell.setTag(col);

						cell.setVisibility(View.VISIBLE);

						col++;

					}

					tableRow.addView(l);
					tableLayout.addView(tableRow);
					row++;
				}


				ScrollView sv  = (ScrollView) view.findViewById(com.solmevo.R.id.lowpanel);
				sv.removeAllViews();


				// The table takes the full width and wraps its height inside the scroll view.
				LayoutParams tableParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				sv.setLayoutParams(tableParams);
				sv.addView(tableLayout);


				onJobCompleteListener.callback(AppsBuilderApplication.ABResult.SUCCESS);
			}else {
				onJobCompleteListener.callback(AppsBuilderApplication.ABResult.FAILED);
			}
		}
	}

	/**
	 * Builds the tablet feed mosaic in a GridLayout of 3 portrait or 4 landscape columns inside
	 * the lowpanel scroll view. Rows of mixed 1x1 and 2x2 tiles are added in repeating patterns
	 * until every item has a tile; a pattern can overrun the list, leaving invisible placeholder
	 * tiles. An empty list reports FAILED after the scroll view has been cleared.
	 */
	public void setFeedGridTabletLayout(Activity activity, View view, String tabletLayout, Object listener, OnJobCompleteListener onJobCompleteListener) {
		if (this.activity != null ) {
			((RelativeLayout)view.findViewById(R.id.list)).setPadding(15, 15, 15, 15);
			dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			int orientation = activity.getResources().getConfiguration().orientation;
			int row_cell_number;

			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				row_cell_number = 3;
			} else {
				row_cell_number = 4;
			}

			// The 15 px padding on each side is subtracted first: (1536 - 30) / 3 = 502 px per
			// unit.
			int size = (dm.widthPixels - 30) / row_cell_number;

			//clearing scroll view
			ScrollView sv  = (ScrollView) view.findViewById(com.solmevo.R.id.lowpanel);
			sv.removeAllViews();
			sv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			//Layout
			GridLayout gridLayout = new GridLayout(this.activity);

			gridLayout.setOrientation(GridLayout.HORIZONTAL);
			gridLayout.setColumnCount(row_cell_number);
			gridLayout.setRowCount(2);
			sv.addView(gridLayout);

			//Items
			if (items.length() > 0) {
				int cont = 0;
				// Starts at -1 because it is pre-incremented, so the first pattern is row 0.
				int row = -1;

				while (cont < items.length()) {
					if (row_cell_number == 4) {
						cont = addLandscapeFeedView(activity, gridLayout, ++row, cont, size, listener);
					}else {
						cont = addPortraitFeedView(activity, gridLayout, ++row, cont, size, listener);
					}
				}

				onJobCompleteListener.callback(AppsBuilderApplication.ABResult.SUCCESS);
			}else{
				onJobCompleteListener.callback(AppsBuilderApplication.ABResult.FAILED);
			}
		}
	}

	/**
	 * Six-row portrait cycle of three tiles each: rows 0 and 3 lead with a 2x2 tile, row 1 puts it
	 * in the middle, and the others are all 1x1. The return value is the next item index.
	 */
	private int addPortraitFeedView(Activity activity, GridLayout gridLayout, int row_number, int cont, int size, Object listener) {
		switch (row_number % 6) {
		//2x2-1x1-1x1
		case 0:
		case 3:
			for (int i = 0; i < 3; ++i) {
				int row, col;
				switch (i) {
				case 0:
					row = 2;
					col = 2;
					break;
				default:
					row = col = 1;
					break;
				}

				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, row, col, size);
			}
			break;

			//1x1-2x2-1x1
		case 1:
			for (int i = 0; i < 3; ++i) {
				int row, col;
				switch (i) {
				case 1:
					row = 2;
					col = 2;
					break;
				default:
					row = col = 1;
					break;
				}

				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, row, col, size);
			}
			break;

			//1x1-1x1-1x1
		case 2:
		case 4:
		case 5:
			for (int i = 0; i < 3; ++i) {
				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, 1, 1, size);
			}
			break;

		default:
			break;
		}

		return cont;
	}

	/**
	 * Five-row landscape cycle using 5, 5, 4, 2 and 5 tiles, so each full cycle consumes 21 items.
	 */
	private int addLandscapeFeedView(Activity activity, GridLayout gridLayout, int row_number, int cont, int size, Object listener) {
		switch (row_number % 5) {
		//2x2-1x1-1x1-1x1-1x1
		case 0:
			for (int i = 0; i < 5; ++i) {
				int row, col;
				switch (i) {
				case 0:
					row = 2;
					col = 2;
					break;
				default:
					row = col = 1;
					break;
				}

				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, row, col, size);
			}
			break;

			//1x1-1x1-2x2-1x1-1x1
		case 1:
			for (int i = 0; i < 5; ++i) {
				int row, col;
				switch (i) {
				case 2:
					row = 2;
					col = 2;
					break;
				default:
					row = col = 1;
					break;
				}

				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, row, col, size);
			}
			break;

			//1x1-1x1-1x1-1x1
		case 2:
			for (int i = 0; i < 4; ++i) {
				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, 1, 1, size);
			}
			break;

			//2x2-2x2
		case 3:
			for (int i = 0; i < 2; ++i) {
				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, 2, 2, size);
			}
			break;

			//1x1-2x2-1x1-1x1-1x1
		case 4:
			for (int i = 0; i < 5; ++i) {
				int row, col;
				switch (i) {
				case 1:
					row = 2;
					col = 2;
					break;
				default:
					row = col = 1;
					break;
				}

				final int cont_ = cont;
				cont++;
				tabletFill(activity, gridLayout, cont_, listener, row, col, size);
			}
			break;
		default:
			break;
		}

		return cont;
	}

	/**
	 * Inflates one feed tile into a FrameLayout and adds it with automatic placement, spanning the
	 * given cells at size px per unit. Every call passes equal span pairs, so the argument order
	 * does not matter. Tiles past the end stay as placeholders; others get the feed title, image,
	 * listener and item index tag.
	 */
	private void tabletFill(
			final Activity activity, 
			final GridLayout gridLayout, 
			final int cont,
			final Object listener, 
			final int col, 
			final int row, 
			final int size
			) {
		ViewGroup layout = new FrameLayout(this.activity);
		View cell = activity.getLayoutInflater().inflate(R.layout.tablet_feedgriditem, layout, false);
		layout.addView(cell);

		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = size * row;
		params.height = size * col;
		// UNDEFINED start lets GridLayout place the tile at the next free position in its
		// horizontal flow.
		params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED,row);
		params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,col);
		gridLayout.addView(layout, params);

		if (cont >= items.length()) {
			//View visibility must be invisible and not gone! Otherwise there won't be any affect!
			cell.setVisibility(View.INVISIBLE);
		} else {
			JSONObject elem =  items.optJSONObject(cont);

			/********************************* TEXT *************************************************/
			TextView title = (TextView) cell.findViewById(R.id.title);
			ImageView image = (ImageView) cell.findViewById(R.id.image);

			Utilities.setFont(this.activity, null, title, this.activity.getString(R.string.FEED_TITLE_STYLE), false, forceBlackFont);
			title.setText(elem.optString(this.activity.getString(R.string.FEED_TITLE_KEY), ""));

			/********************************* IMAGE ************************************************/
			String imageUrl = elem.optString(this.activity.getString(R.string.FEED_IMG_KEY), "");
			setBitmapImageTablet(activity, imageUrl, image);
			
			cell.setOnTouchListener((OnTouchListener) listener);
			cell.setClickable(true);
			cell.setOnClickListener((OnClickListener) listener);	    
			cell.setTag(cont);
		}
	}

	@SuppressLint("NewApi")
	private void setBitmapImageTablet(final Activity context, final String imageUrl, final ImageView imageView) {
		if (!TextUtils.isEmpty(imageUrl)){
			String sUrl = imageUrl;

			if (imageUrl.startsWith("/")) {
				AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
				sUrl = app.getServer() + imageUrl;
			}

			ImageLoader.ImageListener listener = new ImageListener()	{
				@Override
				public void onErrorResponse(VolleyError error) {}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {
						final Bitmap bmp = response.getBitmap();
						final View container = (View) imageView.getParent();

						// A container width of 0 means layout has not happened yet, and
						// setImageView needs a real width for its thresholds.
						if (container.getWidth() == 0) {
							//Utilizzo il viewtreeobserver per individuare il layout
							ViewTreeObserver viewTreeObserver = container.getViewTreeObserver();

							if (viewTreeObserver.isAlive()) {
								viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										// Removed first so the bitmap is placed once, not on every
										// later layout pass.
										container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

										setImageView(context, container, imageView, bmp);
									}
								});
							}
						} else {
							setImageView(context, container, imageView, bmp);
						}
					} else {
						//Apply a image 
						int color = Utilities.getTabletFeedBackground(context);
						Drawable outer = context.getResources().getDrawable(R.drawable.icn_feed);
						outer.setColorFilter(color ,PorterDuff.Mode.MULTIPLY);

						if (Utilities.hasJellyBean()){
							imageView.setBackground(outer);
						}
						else{
							imageView.setBackgroundDrawable(outer);
						}
					}
				}
			};

			//request the bitmap
			AppsBuilderApplication.getImageLoader(context).get(sUrl , listener, 2048, 2048);
		}
	}

	/**
	 * Chooses by bitmap width relative to the container, e.g. for 500 px: 600 is shown as is, 400
	 * (over 375) is stretched to match the parent, 300 (over 250) is shown as is, and 250 or less
	 * only gets the tinted placeholder background.
	 */
	private void setImageView(Activity context, View container,	ImageView imageView, Bitmap bmp) {
		if (bmp.getWidth() > container.getWidth()) {
			imageView.setImageBitmap(bmp);
		} else if (bmp.getWidth() > (container.getWidth() * 75 / 100)) {
			imageView.getLayoutParams().width  = LayoutParams.MATCH_PARENT;
			imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			imageView.setImageBitmap(bmp);
		} else if (bmp.getWidth() > (container.getWidth() * 50 / 100) ) {
			imageView.setImageBitmap(bmp);
		} else {

			//Apply a image 
			int color = Utilities.getTabletFeedBackground(context);
			Drawable outer = context.getResources().getDrawable(R.drawable.icn_feed);
			outer.setColorFilter(color ,PorterDuff.Mode.MULTIPLY);

			if (Utilities.hasJellyBean()){
				imageView.setBackground(outer);
			}
			else{
				imageView.setBackgroundDrawable(outer);
			}
		}

		// Redraw so the newly set bitmap or background shows up.
		imageView.invalidate();
	}
		
}
