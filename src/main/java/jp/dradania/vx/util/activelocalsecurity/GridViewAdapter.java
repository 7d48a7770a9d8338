/*
 * Shows one grid cell per map in the supplied list, with the map's title under
 * Const.KEY_MENU_BTNTITLE and the icon of the app whose package name is under
 * Const.KEY_MENU_PACKAGENAME. getView reuses or inflates the grid_view layout, finds its item_view
 * and fills it. Icons come from the platform PackageManager, and a missing package gives a null
 * icon. Only the context, list and font are kept from the constructor; the size, selection, colour
 * and flag arguments are accepted but not stored.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	private static final String TAG = "GridViewAdapter";
	private Context context;
	private List<HashMap<String, String>> list;
	private Typeface font;
	private LayoutInflater inflater;

	public GridViewAdapter(Context context,
						   List<HashMap<String, String>> list,
						   Typeface font,
						   float textSize,
						   int selected,
						   int incolor,
						   boolean showStatus,
						   boolean multiSelected) {
		Log.d(TAG,"GridViewAdapter");        
		this.context = context;        
		this.list = list;        
		this.font = font; 
		// The inflater is fetched once here so getView doesn't look up the system service for
		// every cell.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	}
	
	@Override    
	public int getCount() {        
		// A null list counts as zero cells, so the grid shows nothing instead of failing.
		if (list != null) {            
			return list.size();        
		}        
		return 0;    
	}
	
	@Override    
	public Object getItem(int position) {        
		// No null or range check here: a null list or a position outside 0..size-1 makes List.get
		// throw.
		return list.get(position);    
	}    
	
	@Override 
	public long getItemId(int position) {        
		// Every cell reports id 0, so ids cannot tell items apart.
		return 0;    
	}
	
	@Override    
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A view is inflated only when the grid has none to recycle; a recycled view keeps its
			// old icon and title until they are overwritten below.
			convertView = inflater.inflate(R.layout.grid_view, null);        
		}
		item_view grid = convertView.findViewById(R.id.item_view);
		String val;
		if (list != null && list.size() >0){            
			 if(position < list.size()) {                
				 grid.setTextTitleMaxLength(32);                
				 val = list.get(position).get(Const.KEY_MENU_BTNTITLE);
				 String pack = list.get(position).get(Const.KEY_MENU_PACKAGENAME);
				 Drawable drawableImage = null;
				 // A null or empty package name skips the lookup, so the cell gets a null icon.
				 if(!TextUtils.isEmpty(pack)){
					 drawableImage = getIconByPackageName(pack);                
				 }
				 grid.setImageIconDrawable(drawableImage);
				 grid.setTitleText(val);           
			}        
		}       
		return convertView;    
	}
	
	/**
	 * Returns the installed app's icon, or null after printing the stack trace when the package is
	 * not found.
	 */
	public Drawable getIconByPackageName(String packageName){
		PackageManager pm = context.getPackageManager();
		
    	try {
    		return pm.getApplicationIcon(packageName);
    	} catch (PackageManager.NameNotFoundException e1) {
    		e1.printStackTrace();
    	}
		return null;
	}
	

}
