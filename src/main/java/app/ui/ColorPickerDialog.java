/*
 * Builds a dialog for choosing one color from a fixed palette shown as a grid of swatches.
 * createDialog preselects the palette entry closest to the given color. The adapter's cell
 * listeners and the grid item listener write the tapped position into the shared selectedColor
 * field, and the adapter uses that field to draw a border around the chosen swatch. OK reports the
 * palette color at that index through the callback, while Cancel, or OK with nothing selected,
 * calls onCancel.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.dortetia.synovia.sailtimer.R;

public class ColorPickerDialog {
	
	public interface ColorPickListener {
		public void onColorSelected(int color);
		public void onCancel();
	}
	
	public Integer[] colors = { 0xffff0000, 0xffff4400, 0xffff8800, 0xffffcc00, 0xffffff00, 0xffccff00, 0xff88ff00,  0xff44ff00, 0xff00ff00, 0xff00ff44, 0xff00ff88, 0xff00ffcc, 0xff00ffff, 0xff00ccff, 0xff0088ff, 0xff0044ff, 0xff0000ff, 0xff4400ff, 0xff8800ff, 0xffcc00ff, 0xffff00ff, 0xffff00cc, 0xffff0088, 0xffff0044   };
	
	/**
	 * Index into colors, or -1 when nothing is selected. createDialog resets it each time it
	 * builds a dialog.
	 */
	public int selectedColor = -1;
	
    public AlertDialog createDialog(Context context, int color, int title, final ColorPickListener callback)
    {
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Find out current Color
    	int dist = 0xffffff;
    	int sel = -1;
    	// Compares the packed int values directly and keeps the first entry whose absolute
    	// difference is smallest and below the starting distance. An exact palette color gives
    	// distance 0 and selects its own index; a color farther than the start from every entry
    	// leaves sel at -1.
    	for (int i = 0; i < colors.length; i++)
    	{
    		 if (Math.abs(colors[i] - color) < dist)
    		 {
    			 dist = Math.abs(colors[i] - color); 
    			 sel = i;
    		 }
    	}
    	selectedColor = sel;
    	
        builder.setTitle(title);
       	View view = li.inflate(R.layout.color_grid, null);
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
    	gridview.setAdapter(new ColorGridAdapter(context));
    	
        builder.setView(gridview);
    	
    	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	       selectedColor = position;
    	    }
    	    
    	});
    	
     	// Set negative Button     
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which)
            {
        		callback.onCancel();
                dialog.dismiss();
            }
        });
        
        // Set positive Button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which)
            {
        		// A -1 or out-of-range selection is reported as a cancel, so OK never passes an
        		// invalid color.
        		if (selectedColor >= 0 && selectedColor < colors.length)
        		{
        			int color = colors[selectedColor];
        			callback.onColorSelected(color);
        		}
        		else
        			callback.onCancel();
                dialog.dismiss();
            }
        });

                
    	return builder.create();
    }
    
    /**
     * An inner class, so it reads the outer colors and selectedColor directly; each cell is a
     * swatch whose background is its palette color.
     */
    public class ColorGridAdapter extends BaseAdapter {
    	
    	/** Context to load our assets from */
        public Context context;
    	public Drawable d;
        
        /**
         * Constructor, loads our local assets
         * @param context
         */
        public ColorGridAdapter(Context context) {
            this.context = context;
            // Loaded once and set only on the cell whose position matches the current selection.
            d = context.getResources().getDrawable(R.drawable.my_border_trans);
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
    		ImageView imageView;
        	// New cells are 80 by 80 pixels with 4 pixels of padding, so the border drawable sits
        	// inside the colored background; recycled cells keep these settings.
        	if(convertView == null){
        		imageView = new ImageView(context);
        		imageView.setLayoutParams(new AbsListView.LayoutParams(80, 80));
        		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		imageView.setPadding(4, 4, 4, 4);
        		imageView.setClickable(true);
        	}
        	else
        	{
        		imageView = (ImageView)convertView;
        	}	
        	// Replaced on every bind because a recycled cell may now stand for another position. A
        	// tap sets the selection, and notifyDataSetChanged redraws all cells so the border
        	// moves.
        	imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	selectedColor = position;
                	notifyDataSetChanged();
                }
            });

        	// The else branch clears the drawable, because a recycled cell may still carry the
        	// border from its previous position.
        	if (position == selectedColor)
        		imageView.setImageDrawable(d);
        	else
        		imageView.setImageDrawable(null);
        	
        	imageView.setBackgroundColor(colors[position]);
        	
            return  imageView;
        }
    }
}
