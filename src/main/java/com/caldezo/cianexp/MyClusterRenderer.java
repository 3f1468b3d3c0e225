/*
 * Draws clustered listing markers. Each single item gets an IconGenerator bubble whose text is the
 * item title and whose style is chosen from its type code, and the item info becomes the marker
 * title. Items whose obj_id appears in SearchMapActivity.seen_items are faded to 0.4 alpha, once
 * when the marker options are built and again on the rendered marker. Groups become clusters only
 * above a size threshold.
 */
package com.caldezo.cianexp;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

class MyClusterRenderer extends DefaultClusterRenderer<MyItem> {

  /**
   * Kept because a new IconGenerator is built for every item.
   */
  Context c;
  
  public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
    super(context, map, clusterManager);
    c = context;
  }

  @Override
  protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
    super.onBeforeClusterItemRendered(item, markerOptions);
    
    boolean seen = false;
    
    // The check scans a snapshot of the shared seen list and compares obj_id values linearly for
    // every marker, so the cost grows with the number of seen items.
    List<MyItem> test_items = new ArrayList<MyItem>();
    test_items.addAll(SearchMapActivity.seen_items);
    
    for (int i = 0; i < test_items.size(); i++) {
    	MyItem itm = test_items.get(i);
    	if (itm.obj_id.equals(item.obj_id)) {
    		seen = true;
    	}
    }

    
    // Type codes "0" to "6" each select a style, and "5" and "6" share one. Any other code keeps
    // the generator's default style.
    IconGenerator iconFactory = new IconGenerator(c);

    // marker style depends on the object type
    if (item.getType().equals("0")) {
    	iconFactory.setStyle(IconGenerator.STYLE_PURPLE);
    }
    if (item.getType().equals("1")) {
    	iconFactory.setStyle(IconGenerator.STYLE_BLUE);
    }
    if (item.getType().equals("2")) {
    	iconFactory.setStyle(IconGenerator.STYLE_ORANGE);

    }
    if (item.getType().equals("3")) {
    	iconFactory.setStyle(IconGenerator.STYLE_GREEN);
    }
    if (item.getType().equals("4")) {
    	iconFactory.setStyle(IconGenerator.STYLE_RED);

    }
    if (item.getType().equals("5")) {
    	iconFactory.setStyle(IconGenerator.STYLE_WHITE);
    }
    if (item.getType().equals("6")) {
    	iconFactory.setStyle(IconGenerator.STYLE_WHITE);
    }

    
// Both branches build the same icon and title. The only difference is the 0.4 alpha for seen
// items.
if (seen == false) {
    markerOptions.
    icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(item.getTitle()))).title(item.getInfo());
  }
  
  if (seen == true) {
		    
		    markerOptions.
		    icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(item.getTitle()))).title(item.getInfo()).alpha(0.4f);
		    
	}
  
  
  }
  
  @Override
  protected void onClusterItemRendered(MyItem item, Marker marker) {
          super.onClusterItemRendered(item, marker);
          boolean seen = false;
          
          List<MyItem> test_items = new ArrayList<MyItem>();
          test_items.addAll(SearchMapActivity.seen_items);
         
          for (int i = 0; i < test_items.size(); i++) {
          	MyItem itm = test_items.get(i);
          	if (itm.obj_id.equals(item.obj_id)) {
          		seen = true;
          	}
          }
          
          // Unseen markers are left untouched here, so their alpha stays whatever it already is.
          if (seen == true) {marker.setAlpha(0.4f); }
  }
  
  /**
   * For example, three nearby items stay as three markers, while four collapse into one cluster
   * icon.
   */
  @Override
  protected boolean shouldRenderAsCluster(Cluster cluster) {
    // Render as a cluster only when it holds more than three items.
    return cluster.getSize() > 3;
  }
}
