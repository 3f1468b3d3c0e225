/*
 * Holds one map point for the clustering library. The position is built once from lat and lng, and
 * the object id, display title, type code and info text are stored alongside it.
 */
package com.caldezo.cianexp;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

class MyItem implements ClusterItem {
  LatLng mPosition;
  String title;
  String obj_id;
  String type;
  String info;

  public MyItem(double lat, double lng, String _obj_id, String _title, String _type, String _info) {
    mPosition = new LatLng(lat, lng);
    obj_id = _obj_id;
    title = _title;
    type = _type;
    info = _info;
  }

  /* (non-Javadoc)
   * @see com.google.maps.android.clustering.ClusterItem#getPosition()
   */
  @Override
  public LatLng getPosition() {
    return mPosition;
  }

  public String getTitle() {
	  return title;	  
  }
  
  public String getId() {
	  return obj_id;	  
  }

  public String getType() {
	  return type;	  
  }
  
  public String getInfo() {
	  return info;	  
  }
}
